/*
 * Main menu for card sets, built from six tiles. Each tile is a RelativeLayout whose image and
 * text children are filled by assignButtonToImageAndText, and the tiles lead to creating,
 * transferring, listing, editing and deleting sets and to a set browser. Four tiles simply start
 * their activity. Edit and delete first open CardSetListActivity for a result, and
 * onActivityResult continues by request code. Editing opens CardSetManagementActivity with the
 * first chosen name, and deleting lists the chosen names in a confirmation dialog before removing
 * them through CardsDbAdapter.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;

public class CardSetsManagementActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	protected static final int EDIT_CARDS_SET_CARDS = 1;
	protected static final int DELETE_CARD_SETS = 2;
	protected static final int EDIT_CARD_SET = 3;

	private CardsDbAdapter dbAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_card_sets);
		dbAdapter = CardsDbAdapter.getInstance(this);


		assignButtonToImageAndText(R.id.createCardSet, R.string.createCardSet,
				R.drawable.add);
		assignButtonToImageAndText(R.id.transferCardSet,
				R.string.transferCardSet, R.drawable.transfer_down_up);
		assignButtonToImageAndText(R.id.editCardSet, R.string.editCardSet,
				R.drawable.pen);
		assignButtonToImageAndText(R.id.deleteCardSet, R.string.deleteCardSet,
				R.drawable.trash);
		assignButtonToImageAndText(R.id.listCards, R.string.list_cards_button_label,
				R.drawable.table);
		assignButtonToImageAndText(R.id.startQuizletSearch, R.string.start_quizlet_search_label,
				R.drawable.q);

		assignButtonToActivity(R.id.createCardSet,
				CardSetManagementActivity.class);
		assignButtonToActivity(R.id.transferCardSet,
				CardSetTransferActivity.class);
		assignButtonToActivity(R.id.listCards, CardListActivity.class);
		assignButtonToActivity(R.id.startQuizletSearch, QuizletSetBrowserActivity.class);

		initEditCardSetButton();
		initDeleteCardSetsButton();
	}

	private void assignButtonToImageAndText(int id, int textResource,
			int imageResource) {
		// Each tile id must name a RelativeLayout that holds views with the ids imageViewButton
		// and textButton, otherwise the cast or the later calls on the looked-up views fail.
		RelativeLayout view = (RelativeLayout) findViewById(id);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.imageViewButton);
		imageView.setBackgroundResource(imageResource);
		TextView textView = (TextView) view.findViewById(R.id.textButton);
		textView.setText(textResource);
	}

	private void initEditCardSetButton() {
		View bottomLeftButton = findViewById(R.id.editCardSet);
		bottomLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// let the user choose a card set
				Intent i = new Intent(CardSetsManagementActivity.this,
						CardSetListActivity.class);
				// false asks the list for a single choice, which matches onActivityResult, since
				// it only uses the first returned name.
				i.putExtra(CardSetListActivity.MULTIPLE_CHOICE, false);
				startActivityForResult(i, EDIT_CARD_SET);
			}
		});
	}

	private void initDeleteCardSetsButton() {
		View bottomRightButton = findViewById(R.id.deleteCardSet);
		bottomRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// let the user choose card sets
				Intent i = new Intent(CardSetsManagementActivity.this,
						CardSetListActivity.class);
				startActivityForResult(i, DELETE_CARD_SETS);
			}
		});
	}

	private void assignButtonToActivity(int id, final Class<? extends Activity> c) {
		View view = findViewById(id);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CardSetsManagementActivity.this, c));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled or failed pick returns a code other than RESULT_OK and is ignored without
		// any message.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == EDIT_CARD_SET) {
				Intent i = new Intent(this, CardSetManagementActivity.class);
				final String[] cardSetNames = data.getExtras().getStringArray(
						CardSetListActivity.CARD_SET_NAMES_EXTRA);
				// An empty array means nothing was picked, so the user is told and
				// CardSetManagementActivity is not started.
				if (cardSetNames.length < 1) {
					toast(getString(R.string.no_card_set_selected));
				} else {
					String cardSetName = cardSetNames[0];
					i.putExtra("cardSet", cardSetName);
					startActivity(i);
				}
			} else if (requestCode == DELETE_CARD_SETS) {
				String message = getString(R.string.deleteConfirmation) + "\n";
				final String[] cardSetNames = data.getExtras().getStringArray(
						CardSetListActivity.CARD_SET_NAMES_EXTRA);
				if (cardSetNames.length < 1) {
					toast(getString(R.string.no_card_sets_selected));
				} else {
					// Each name goes on its own line after an empty line, so names A and B give
					// the confirmation text, then an empty line, then A and B on one line each.
					for (String name : cardSetNames) {
						message += "\n" + name;
					}
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.create();
					alertDialog.setTitle(getString(R.string.deleteCardSet));
					alertDialog.setMessage(message);
					alertDialog.setButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletion runs only on OK; deleteCardSets returns how many
									// cards went with the sets, and that count fills the
									// deleted_n_cards message.
									int deletedCardCount = dbAdapter
											.deleteCardSets(cardSetNames);
									toast(getString(R.string.deleted_n_cards,
											deletedCardCount));
								}
							});
					alertDialog.setButton2(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
					alertDialog.show();
				}
			} else {
				// A result whose request code matches neither of the two above still shows the
				// unknown text.
				toast(getString(R.string.unknown));
			}
		}
	}

	private void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
}
