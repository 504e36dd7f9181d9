/*
 * Lets the user edit the cards of one card set one at a time: question and answer texts, an image
 * on each side, stepping to the next or previous card, and deleting. The shared field rowId picks
 * the card. populateFields loads that row into fresh CardSide objects and the views and takes the
 * Undo snapshot. saveToDb writes the edit fields back when isDirty reports a change, inserting a
 * row while rowId is negative. Images come from the camera, the gallery or FingerPaint;
 * onActivityResult stores the URL, and FileCacher later reports the cached file through the
 * IFileUser callbacks, which show it and record its cache name.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public class CardManagementActivity extends Activity implements IFileUser {

	/**
	 * Request codes for startActivityForResult, read back in onActivityResult: gallery picks are 0
	 * and 1, camera photos 2 and 3, and drawings 4 and 5, the question side first in each pair.
	 */
	private static final int REQUEST_CODE_QUESTION = 0;
	private static final int REQUEST_CODE_ANSWER = 1;
	private static final int REQUEST_CODE_TAKE_QUESTION_PICTURE = 2;
	private static final int REQUEST_CODE_TAKE_ANSWER_PICTURE = 3;
	private static final int REQUEST_CODE_DRAW_QUESTION_PICTURE = 4;
	private static final int REQUEST_CODE_DRAW_ANSWER_PICTURE = 5;

	private CardsDbAdapter dbAdapter;
	/**
	 * Set when an image URL or cache name changes, or by isDirty when an edit field differs from
	 * its CardSide text; only populateFields clears it.
	 */
	private boolean dirty = false;

	private String cardSetName;
	private EditText questionText;
	private EditText answerText;
	private CardSide question, answer;
	private TextView cardSetTextView;
	private TextView dueTextView;
	private TextView streakTextView;
	private ImageView questionImageView;
	private ImageView answerImageView;
	// if user has a card open that isn't in the database
	protected static final long NEW_CARD = -2;
	/**
	 * Positive for a stored card and NEW_CARD for a blank card that is not saved yet;
	 * populateFields replaces any other negative value with the id of the set's last card.
	 */
	private long rowId;
	private FileCacher fileCacher;
	/**
	 * The smaller display dimension, used as both width and height bound when downscaling bitmaps
	 * in onFileReady.
	 */
	private int maxImageSize;
	/**
	 * Undo snapshot of the texts as loaded, written by saveOriginalValues.
	 */
	private String origQuestionText;
	private String origAnswerText;
	/**
	 * The camera writes to this file and gives no data back in its result, so the URI is kept here
	 * and survives a configuration change and, in the saved state, the end of the process.
	 */
	private Uri takePhotoUri;

	/**
	 * Carries rowId and the pending photo URI across a configuration change; onCreate prefers it
	 * over the saved Bundle and the Bundle over the intent extras.
	 */
	private class LastNonConfigurationInstance {
		Long rowId;
		Uri takePhotoUri;
	}

	/**
	 * Snapshot for Undo. It is taken whenever populateFields loads a card, so Undo restores the
	 * texts of the card shown now.
	 */
	private void saveOriginalValues() {
		this.origQuestionText = this.question.getText();
		this.origAnswerText = this.answer.getText();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_card);

		// The activity is passed as the IFileUser, so caching results arrive in onFileReady and
		// the other callbacks below.
		fileCacher = new FileCacher(this, this.getContentResolver());

		// define the max needed size of images to be shown
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// For example, a 480 x 800 display gives 480, so a bitmap is scaled to fit 480 x 480.
		maxImageSize = Math.min(d.getWidth(), d.getHeight());

		this.dbAdapter = CardsDbAdapter.getInstance(this);
		this.questionText = (EditText) findViewById(R.id.question);
		this.answerText = (EditText) findViewById(R.id.answer);
		this.questionImageView = (ImageView) findViewById(R.id.questionImageView);
		this.answerImageView = (ImageView) findViewById(R.id.answerImageView);

		this.questionImageView
				.setOnClickListener(getImageClickListener(true));
		this.answerImageView
				.setOnClickListener(getImageClickListener(false));

		// Done on the answer keyboard saves and moves on, the same as the Next button.
		this.answerText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveToDb();
					navigateNext();
					handled = true;
				}

				return handled;
			}
		});

		this.cardSetTextView = (TextView) findViewById(R.id.card_set_label);
		this.dueTextView = (TextView) findViewById(R.id.due_label);
		this.streakTextView = (TextView) findViewById(R.id.streak_label);
		Button saveButton = (Button) findViewById(R.id.save);
		Bundle extras = getIntent().getExtras();

		// check if we're restoring
		final LastNonConfigurationInstance lnci = (LastNonConfigurationInstance) getLastNonConfigurationInstance();
		if (lnci != null) {
			this.rowId = lnci.rowId;
			this.takePhotoUri = lnci.takePhotoUri;
		} else if (savedInstanceState != null) {
			this.rowId = savedInstanceState.getLong("_id");
			this.takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
		} else {
			// Without an "_id" extra this is -1, which populateFields turns into the last card of
			// the set, or a blank card if the set is empty.
			this.rowId = extras.getLong("_id", -1L);
		}
		// The set name always comes from the intent, including after a restore.
		this.cardSetName = extras.getString("cardSet");
		// If we didn't get cardSetName, retrieve it from the database
		if (this.cardSetName == null) {
			// This lookup reads the row for rowId, so it depends on rowId naming a stored card.
			Cursor cursor = this.dbAdapter.fetchCard(this.rowId);
			this.cardSetName = cursor.getString(cursor
					.getColumnIndexOrThrow("cardSet"));
			cursor.close();
		}

		populateFields();

		Button undoButton = (Button) findViewById(R.id.undo);
		// Only the edit fields are reset. They then match the loaded CardSide texts, so isDirty
		// sees no text change, but image changes that were already saved stay.
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				questionText.setText(origQuestionText);
				answerText.setText(origAnswerText);
			}
		});

		// No save call is needed here because finishing runs onPause, which calls saveToDb.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});

		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveToDb();
				navigateNext();
			}
		});

		Button previous = (Button) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Saving first keeps the edits, and gives a new card its id before the view moves.
				saveToDb();

				// we're currently at a card that isn't in the list yet? Select
				// the last one
				long currentId = CardManagementActivity.this.rowId;
				// NEW_CARD is negative, so Long.MAX_VALUE is used instead as the starting point
				// for the lookup.
				if (currentId == NEW_CARD) {
					currentId = Long.MAX_VALUE;
				}

				Long previousId = CardManagementActivity.this.dbAdapter
						.getPreviousId(currentId,
								CardManagementActivity.this.cardSetName);
				if (previousId != null) {
					CardManagementActivity.this.rowId = previousId;
					populateFields();
				} else {
					Toast.makeText(CardManagementActivity.this,
							R.string.first_card, Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only a stored card has a positive id; NEW_CARD and -1 show a hint instead of the
				// dialog.
				if (CardManagementActivity.this.rowId > 0) {
					AlertDialog alert = new AlertDialog.Builder(
							CardManagementActivity.this).create();
					String title = getString(R.string.deleteCard);
					alert.setTitle(title);
					String message = getString(R.string.deleteCardConfirmation);
					alert.setMessage(message);
					alert.setButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// rowId still holds the deleted id here, so navigateNext looks
									// up the card after it, or goes to a blank card if it was the
									// last one.
									if (CardManagementActivity.this.dbAdapter
											.deleteCard(CardManagementActivity.this.rowId)) {
										Toast.makeText(
												CardManagementActivity.this,
												R.string.card_deleted,
												Toast.LENGTH_SHORT).show();
										navigateNext();
									}
								}
							});
					// A null listener makes Cancel only dismiss the dialog.
					alert.setButton2(getString(android.R.string.cancel),
							(DialogInterface.OnClickListener) null);

					alert.show();
				} else {
					Toast.makeText(CardManagementActivity.this,
							R.string.select_a_card_to_delete,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		final LastNonConfigurationInstance lnci = new LastNonConfigurationInstance();
		lnci.rowId = this.rowId;
		lnci.takePhotoUri = this.takePhotoUri;

		return lnci;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", this.rowId);
		outState.putParcelable("takePhotoUri", this.takePhotoUri);
	}

	/**
	 * Builds the image menu for one side; isQuestion is captured and passed to each action.
	 */
	private View.OnClickListener getImageClickListener(final boolean isQuestion) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CardManagementActivity.this);
				builder.setTitle(R.string.want_an_image);
				String[] items = new String[] {
						CardManagementActivity.this.getString(R.string.no_image),
						CardManagementActivity.this.getString(R.string.photo),
						CardManagementActivity.this.getString(R.string.gallery),
						CardManagementActivity.this.getString(R.string.doodle),
						CardManagementActivity.this
								.getString(android.R.string.cancel) };
				builder.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Positions follow the items array: 0 no image, 1 photo, 2 gallery, 3
						// doodle; 4, Cancel, falls to default and does nothing.
						switch (which) {
						case 0:
							removeImage(isQuestion);
							break;
						case 1:
							takePhoto(isQuestion);
							break;
						case 2:
							pickImageFromGallery(isQuestion);
							break;
						case 3:
							drawImage(isQuestion);
							break;
						default:
							break;
						}
					}

					/**
					 * Starts the finger paint activity to draw an image
					 * 
					 * @param isQuestion
					 *            question or answer
					 */
					private void drawImage(boolean isQuestion) {
						Intent intent = new Intent(
								CardManagementActivity.this,
								FingerPaint.class);
						CardManagementActivity.this
								.startActivityForResult(
										intent,
										isQuestion ? REQUEST_CODE_DRAW_QUESTION_PICTURE
												: REQUEST_CODE_DRAW_ANSWER_PICTURE);
					}

					/**
					 * Removes the image of the card side
					 * 
					 * @param isQuestion
					 *            question or answer
					 */
					private void removeImage(boolean isQuestion) {
						ImageView imageView;
						CardSide cardSide;
						if (isQuestion) {
							imageView = CardManagementActivity.this.questionImageView;
							cardSide = CardManagementActivity.this.question;
						} else {
							imageView = CardManagementActivity.this.answerImageView;
							cardSide = CardManagementActivity.this.answer;
						}
						// nothing to do without a card side
						if (cardSide != null) {
							// An empty URL means "no image", which is also what the empty-card
							// check in saveToDb tests for. Setting dirty before saving makes the
							// removal persist even when the texts are unchanged.
							cardSide.setImageUrl("");
							CardManagementActivity.this.dirty = true;
							CardManagementActivity.this
									.saveToDb();
							imageView
									.setImageResource(R.drawable.add_frameless);
						}
					}

					/**
					 * Starts a new activity in the Android camera
					 * Application to take a photo
					 * 
					 * @param isQuestion
					 *            question side
					 */
					private void takePhoto(boolean isQuestion) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						try {
							// Tools.md5 names the target file in the temporary cache folder. If it
							// throws, the camera is not started and the error is only logged.
							String tmpName = Tools.md5();
							File photo = new File(
									Constants.CACHE_PATH_TMP, tmpName);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photo));
							// The camera returns no data for EXTRA_OUTPUT, so setPhoto later reads
							// the target file from this field.
							CardManagementActivity.this.takePhotoUri = Uri
									.fromFile(photo);
							CardManagementActivity.this
									.startActivityForResult(
											intent,
											isQuestion ? REQUEST_CODE_TAKE_QUESTION_PICTURE
													: REQUEST_CODE_TAKE_ANSWER_PICTURE);
						} catch (NoSuchAlgorithmException e) {
							Log.e("FluxCards",
									"CardManagementActivity.takePhoto: "
											+ e.getStackTrace());
						}
					}

					/**
					 * Picks an image from a new Intent in the Gallery
					 * 
					 * @param isQuestion
					 *            question or answer
					 */
					private void pickImageFromGallery(boolean isQuestion) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);

						CardManagementActivity.this
								.startActivityForResult(
										intent,
										isQuestion ? REQUEST_CODE_QUESTION
												: REQUEST_CODE_ANSWER);
					}
				});
				builder.show();
			}
		};
	}

	/**
	 * Receives images picked from the gallery, taken as photo or drawn
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results other than RESULT_OK are ignored. Gallery and drawing results carry the image
		// URI in the intent, while camera results use takePhotoUri.
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_QUESTION:
				setImage(this.question, intent.getData().toString());
				break;
			case REQUEST_CODE_ANSWER:
				setImage(this.answer, intent.getData().toString());
				break;
			case REQUEST_CODE_TAKE_QUESTION_PICTURE:
				setPhoto(this.question);
				break;
			case REQUEST_CODE_TAKE_ANSWER_PICTURE:
				setPhoto(this.answer);
				break;
			case REQUEST_CODE_DRAW_QUESTION_PICTURE:
				setImage(this.question, intent.getData().toString());
				break;
			case REQUEST_CODE_DRAW_ANSWER_PICTURE:
				setImage(this.answer, intent.getData().toString());
				break;
			}
		}
	}

	private void setPhoto(CardSide cardSide) {
		Uri selectedImage = this.takePhotoUri;
		// Notifies content observers of this URI that the file was written.
		getContentResolver().notifyChange(selectedImage, null);
		setImage(cardSide, selectedImage.toString());
	}

	/**
	 * Order matters. The URL is stored and saved first, which also inserts a new card. Then
	 * caching starts, and its result comes back in onFileReady, which sets the cache name and
	 * marks the card dirty again for the next save.
	 */
	private void setImage(CardSide cardSide, String url) {
		cardSide.setImageUrl(url);
		this.dirty = true;
		saveToDb();
		this.fileCacher.cacheFiles(url);
	}

	/**
	 * From a stored card this moves to the next id in the set, or to NEW_CARD after the last card.
	 * From NEW_CARD it stays and shows a hint. Either way the fields are reloaded. After saveToDb
	 * inserts a card, rowId is no longer NEW_CARD.
	 */
	private void navigateNext() {
		if (this.rowId != NEW_CARD) {
			Long nextId = this.dbAdapter.getNextId(this.rowId,
					this.cardSetName);
			if (nextId == null) {
				this.rowId = NEW_CARD;
			} else {
				this.rowId = nextId;
			}
		} else {
			Toast.makeText(this, R.string.beyond_the_last_card,
					Toast.LENGTH_SHORT).show();

		}

		populateFields();
	}

	/**
	 * load the fields from database row with id this.rowId
	 */
	private void populateFields() {
		// Defaults for a blank card; lastKnown 0 makes the labels below show "unknown" and "--".
		String cardSet = "";
		long due = 0;
		int streak = 0;
		long lastKnown = 0;

		// Replace invalid IDs with the ID of the last card in the set
		if (this.rowId != NEW_CARD && this.rowId < 0 && this.cardSetName != null) {
			Long lastId = this.dbAdapter.getLastId(this.cardSetName);
			this.rowId = lastId == null ? -1L : lastId;
		}

		// Fresh CardSide objects keep the texts and images of the previous card from carrying
		// over.
		this.dirty = false;
		this.question = new CardSide();
		this.answer = new CardSide();
		if (this.rowId > 0) {
			Cursor cursor = this.dbAdapter.fetchCard(this.rowId);
			this.question
					.setText(cursor.getString(
							cursor.getColumnIndexOrThrow("question")));
			this.question
					.setImageCache(
							cursor.getString(
									cursor.getColumnIndexOrThrow(
											"questionImageCache")));
			this.question
					.setImageUrl(
							cursor.getString(
									cursor.getColumnIndexOrThrow(
											"questionImageUrl")));
			this.answer
					.setText(cursor.getString(
							cursor.getColumnIndexOrThrow("answer")));
			this.answer
					.setImageCache(
							cursor.getString(
									cursor.getColumnIndexOrThrow(
											"answerImageCache")));
			this.answer
					.setImageUrl(
							cursor.getString(
									cursor.getColumnIndexOrThrow(
											"answerImageUrl")));
			cardSet = cursor.getString(cursor
					.getColumnIndexOrThrow("cardSet"));
			lastKnown = cursor.getLong(cursor
					.getColumnIndexOrThrow("lastKnown"));
			streak = cursor.getInt(cursor
					.getColumnIndexOrThrow("streak"));
			// The due time comes from the time the card was last known and its streak, using
			// Card.getDueTime.
			due = Card.getDueTime(lastKnown, streak);

			cursor.close();
		} else {
			this.questionText.requestFocus();
			this.question.setText("");
			this.answer.setText("");
		}

		this.questionText.setText(this.question.getText());
		this.answerText.setText(this.answer.getText());
		// The placeholder shows until onFileReady replaces it with the cached image.
		this.questionImageView.setImageResource(R.drawable.add_frameless);
		this.answerImageView.setImageResource(R.drawable.add_frameless);
		this.fileCacher.cacheFiles(this.question.getImageUrl(),
				this.answer.getImageUrl());
		this.cardSetTextView.setText(cardSet);
		java.text.DateFormat sdf = android.text.format.DateFormat
				.getDateFormat(this);
		String dueString;
		String streakString;
		// A lastKnown of 0 marks a card that was never learned, so no date or streak is shown for
		// it.
		if (lastKnown == 0) {
			dueString = getString(R.string.unknown_card);
			streakString = "--";
		} else {
			dueString = sdf.format(due);
			streakString = "" + streak;
		}
		this.dueTextView.setText(dueString);
		this.streakTextView.setText(streakString);
		saveOriginalValues();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes any pending edits whenever the activity leaves the foreground, including on
		// finish.
		saveToDb();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so an image saved there is reloaded here from the
		// database.
		populateFields();
	}

	private void saveToDb() {
		if (isDirty()) {
			this.question.setText(this.questionText.getText().toString());
			this.answer.setText(this.answerText.getText().toString());
			// If both texts and both image URLs are empty, nothing is written and rowId and the
			// dirty flag stay as they are.
			if ("".equals(this.question.getText())
					&& "".equals(this.answer.getText())
					&& "".equals(this.question.getImageUrl())
					&& "".equals(this.answer.getImageUrl())) {
				Toast.makeText(this,
						R.string.not_saving_empty_card, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Any negative id inserts a row and takes the new id, so later saves update that row.
			if (this.rowId < 0) {
				this.rowId = this.dbAdapter.createCard(this.cardSetName, new Card(null,
						this.question, this.answer, null, null));
			} else {
				this.dbAdapter.updateCardContent(this.rowId, this.question,
						this.answer);
			}

			Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The flag is combined with OR, so it stays true once set. For example, if "cat" is loaded,
	 * edited to "cats" and then typed back to "cat", the card is still dirty.
	 */
	public boolean isDirty() {
		this.dirty |= !this.questionText.getText().toString()
				.equals(this.question.getText());
		this.dirty |= !this.answerText.getText().toString()
				.equals(this.answer.getText());
		return this.dirty;
	}

	/**
	 * Downloaded a file; show in imageview if question/answer matches
	 * 
	 * @param cache
	 *            name the file is cached under
	 * @param file
	 *            URL of the file
	 */
	public void onFileReady(String cache, String file) {
		// A null cache name means the file could not be cached.
		if (cache == null) {
			Toast.makeText(this, "problem loading image " + file,
					Toast.LENGTH_LONG).show();
		} else {
			CardSide cardSide;
			ImageView imageView;
			// The file is matched by URL, so a result for an image that is no longer on the shown
			// card is dropped.
			if (file.equals(this.question.getImageUrl())) {
				cardSide = this.question;
				imageView = this.questionImageView;
			} else if (file.equals(this.answer.getImageUrl())) {
				cardSide = this.answer;
				imageView = this.answerImageView;
			} else {
				return;
			}

			// if the image is ready, set the image cache accordingly and mark
			// the card dirty
			if (!cache.equals(cardSide.getImageCache())) {
				this.dirty = true;
				cardSide.setImageCache(cache);
			}
			// The cache name is relative to Constants.CACHE_PATH.
			cache = Constants.CACHE_PATH + cache;
			Bitmap pic = FileCacher.getDownScaledBitmap(cache, this.maxImageSize,
					this.maxImageSize);
			if (pic == null) {
				Toast.makeText(this, "problems loading " + cache,
						Toast.LENGTH_LONG).show();
				imageView.setImageResource(R.drawable.missing_file);
			} else {
				imageView.setImageBitmap(pic);
			}
		}
	}

	public void onAllFilesReady() {
	}

	public void onStartDownload() {
		// The toast is posted with runOnUiThread, so this callback can run on any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CardManagementActivity.this,
						"Downloading missing file.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onStorageNotReady() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CardManagementActivity.this,
						"External Storage not ready!", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
