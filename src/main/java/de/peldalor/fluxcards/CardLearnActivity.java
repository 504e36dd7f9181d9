/*
 * Runs a flashcard learning screen on AndEngine. It shows a card's question and hides the answer
 * under a cover rectangle that the user drags or taps away, then shows four rating buttons. The
 * Teacher singleton notifies this activity as an Observer: update() queues each event, a Handler
 * drains the queue on the activity's looper thread, and scene changes are handed to the engine's
 * update thread. Orientation comes from the accelerometer or a preference and rotates one parent
 * layer. Images are requested from FileCacher, which calls onFileReady, and are then downscaled
 * and loaded as sprites. onLoadResources must run before onLoadComplete, which builds the scene
 * and starts learning.
 */
package de.peldalor.fluxcards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.Card.State;
import de.peldalor.fluxcards.entity.CardSide;
import de.peldalor.fluxcards.event.FoundSuspiciousCardsEvent;
import de.peldalor.fluxcards.event.LoadingDoneEvent;
import de.peldalor.fluxcards.event.NewCardChosenEvent;
import de.peldalor.fluxcards.event.NoCardsFoundEvent;
import de.peldalor.fluxcards.event.PremiumRequiredEvent;
import de.peldalor.fluxcards.event.StatsChangedEvent;
import de.peldalor.fluxcards.language.TextDirection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationAtModifier;
import org.anddev.andengine.entity.modifier.RotationModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;

public class CardLearnActivity extends AndEngineActivity implements Scene.IOnSceneTouchListener, Observer, SensorEventListener, IFileUser {


	/**
	 * A cover drag released within this many milliseconds always reveals the answer. A longer drag
	 * reveals it only if the cover ends at or below the answer's bottom edge; otherwise the cover
	 * snaps back.
	 */
	private static final long MIN_DRAG_TIME_MILLIS = 300L;
	private static final float QUESTION_MARGIN_TOP = 5;
	/**
	 * Length in seconds of most move and rotate animations in this class.
	 */
	private static final float DURATION = 0.8f;
	public static final int EDIT_CARD_REQUEST_CODE = 1;

	/**
	 * Maps each card state to the color of its rating button; populateFields later copies those
	 * button colors onto the question text.
	 */
	private static final Map<State, Integer> STATE_COLORS = new HashMap<Card.State, Integer>();
	
	static {
		STATE_COLORS.put(State.UNKNOWN, Color.RED);
		STATE_COLORS.put(State.DUE, Color.GRAY);
		STATE_COLORS.put(State.NEW, Color.BLUE);
		STATE_COLORS.put(State.KNOWN, Color.GREEN);
	}
	
	/**
	 * Hides the answer during the question phase. It is a child of questionLayer, so it scrolls
	 * with the text. It stays null until onLoadComplete, and setOrientation and
	 * updateCoverCardContent test for that.
	 */
	private Rectangle coverCard;
	private final PointF oldDragPoint = new PointF();
	/**
	 * Start time of the current drag, read by endDrag to tell a tap from a drag.
	 */
	private long dragTime=0;
	private Sprite kaSpriteAnswer, kaSpriteQuestion;
	private FileCacher fileCacher;
	/**
	 * Captured in onResume so onPause can restore it and so errors this activity does not handle
	 * can be passed on to it.
	 */
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

	
	
	private enum DragTarget {COVER_CARD, TEXT, NONE} 
	/**
	 * True while the answer is covered. populateFields sets it to true for each new card, and
	 * endDrag sets it to false when the answer is revealed.
	 */
	boolean isQuestionPhase= true;
	
	/**
	 * The Handler is created during construction, so it binds to the looper of the thread that
	 * builds the activity, and queued events are drained there.
	 */
	private Handler handler = new EventQueueHandler(this); 
	
	/**
	 * Holds the activity only weakly, so a pending message does not keep a destroyed activity
	 * alive. Any message drains the whole queue; the message content is ignored.
	 */
	private static class EventQueueHandler extends Handler {
		private final WeakReference<CardLearnActivity> mActivity; 
		
		public EventQueueHandler(CardLearnActivity activity) {
			mActivity = new WeakReference<CardLearnActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CardLearnActivity activity = mActivity.get();
			if (activity != null) {
				activity.processEventQueue();
			}
		}
	}
	
	private ChangeableText cardsLearnedText;
	private Rectangle newButton;
	private Rectangle knownButton;
	private Rectangle dueButton;
	private ChangeableText dueText;
	private ChangeableText unknownText;
	private Rectangle unknownButton;
	private ChangeableText newText;
	private ChangeableText knownText;
	private ChangeableText nextTimeText;
	private TextureRegion dueTextureRegion;
	private TextureRegion unknownTextureRegion;
	private AlertDialog cramDialog;
	/**
	 * Chosen on touch down and reset to NONE on release; drag and endDrag switch on it.
	 */
	private DragTarget dragTarget = DragTarget.NONE;
	private TextureRegion editTextureRegion;
	private ChangeableText questionText;
	private ChangeableText answerText;
	private ChangeableText cardSetText;
	private TextureRegion kaTextureRegion;
	private Sprite questionSprite, answerSprite;
	private TextureRegion knownTextureRegion;
	/**
	 * Width used to wrap and center text: the screen width in portrait, and the screen height
	 * minus the rating-button strip in landscape.
	 */
	private int questionWidth;

	/**
	 * Holds the texts, images and cover card. It slides out and back in on each new card and
	 * scrolls when the text is dragged.
	 */
	private Entity questionLayer;

	/**
	 * Parent of questionLayer that is moved and rotated as a whole when the orientation changes.
	 */
	private Entity questionAnswerLayer;

	private ScreenOrientation orientation;

	private SensorManager sensorManager;

	/**
	 * A concurrent queue, because update() adds to it while the handler's drain loop polls it,
	 * possibly from different threads.
	 */
	private final Queue<Object> eventQueue = new ConcurrentLinkedQueue<Object>();	
	private CardSide question;
	private CardSide answer;
	private int rateButtonsHeight;
	private TextureRegion eyesTextureRegion;
	private Sprite premiumButton;
	private TextureRegion premiumTextureRegion;
	private TextureRegion optionsTextureRegion;
	private Sprite optionsButton;
	/**
	 * Stays null until the first onResume, so a first load can be told apart from a changed
	 * alignment preference.
	 */
	private Boolean alignLeft;
	/**
	 * Gives a non-premium user a single rotation preview per activity; setOrientation clears it on
	 * the first tilt.
	 */
	private boolean notYetTilted = true;
	/**
	 * Set in onResume and onLoadComplete and cleared in onPause. While it is false, events stay
	 * queued instead of being processed.
	 */
	private boolean running = false;
	/**
	 * Card set names from the launching intent; passed to the Teacher for learning and for
	 * cramming.
	 */
	private String[] cardSets;
	private CardsDbAdapter dbAdapter;

	private enum ScreenOrientation {PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT}
	
	private Teacher getTeacher() {
		return Teacher.getInstance();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts in portrait, which the layout built in onLoadComplete assumes.
		orientation = ScreenOrientation.PORTRAIT;
		fileCacher = new FileCacher(this, getContentResolver());
		Bundle extras = getIntent().getExtras(); 
		dbAdapter = CardsDbAdapter.getInstance(this);
		// The extras are assumed to be present.
		cardSets = extras.getStringArray("cardSet");
		
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized(this) {
			switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Readings are cut to whole m/s². Gravity is about 9.8, so an axis reading of 9 or
				// more means that axis is nearly vertical.
				int vX = (int)event.values[0];
				int vY = (int)event.values[1];
				int V_LIM = 9;
				// When neither axis reaches 9 (the device is flat or halfway tilted), the current
				// orientation is kept; this stops flicker between orientations.
				if (Math.abs(vX) < V_LIM && Math.abs(vY) < V_LIM) return;

				ScreenOrientation newOrientation;
				// When Y dominates, an upside-down reading (vY below 0) keeps the current
				// orientation instead of switching.
				if (Math.abs(vY) > Math.abs(vX)) {
					if (vY < 0) {
						newOrientation = orientation;
					} else {
						newOrientation = ScreenOrientation.PORTRAIT;
					}
				} else {
					// When X dominates, its sign picks the side. For example, values (-9.6, 1.2)
					// become vX=-9 and vY=1; X dominates and is negative, so the result is
					// LANDSCAPE_RIGHT.
					if (vX < 0){
						newOrientation = ScreenOrientation.LANDSCAPE_RIGHT; 
					} else {
						newOrientation = ScreenOrientation.LANDSCAPE_LEFT; 
					}
				}
				setOrientation(newOrientation);
				break;
			}			
		}
	}

	/**
	 * Does nothing before the scene is built or when the orientation is unchanged.
	 */
	private void setOrientation(ScreenOrientation newOrientation) {
		if (coverCard != null && newOrientation != orientation) {
			orientation = newOrientation;
			// The layer is animated only toward portrait, for premium users, or during the single
			// free preview. The orientation field is updated even when no animation runs.
			if (orientation == ScreenOrientation.PORTRAIT || dbAdapter.isPremium() || notYetTilted) {
				float oldX = questionAnswerLayer.getX();
				float oldY = questionAnswerLayer.getY();
				float oldRotation = questionAnswerLayer.getRotation();

				float y;
				float x; 
				float rotation;

				switch (orientation) {
				case PORTRAIT:
					questionWidth = width;
					y = 0;
					x = 0;
					rotation = 0;
					coverCard.setSize(width, height);
					break;
				case LANDSCAPE_LEFT:
					// Turns the layer 90 degrees about its origin and moves that origin to
					// x=width, so the rotated content lies on the screen. Text then wraps to the
					// screen height minus the button strip.
					questionWidth = height - rateButtonsHeight;
					x = width; 
					y = 0;
					rotation = 90;
					questionAnswerLayer.setRotationCenter(0,0);
					coverCard.setSize(height - font.getLineHeight(), width);
					break;
				case LANDSCAPE_RIGHT:
					questionWidth = height - rateButtonsHeight;
					x = 0;
					// Turns the layer -90 degrees and puts its origin just above the rating-button
					// strip, so the content runs upward from there.
					y = height - rateButtonsHeight;
					rotation = -90;
					coverCard.setSize(height - font.getLineHeight(), width);
					break;
				default:
					questionWidth = width;
					y = 0;
					x = 0;
					rotation = 0;
					coverCard.setSize(width, height);
					break;
				}
				
				// Drops any running rotation. The new animation starts from the position and angle
				// read above, even if those were mid-animation.
				questionAnswerLayer.clearEntityModifiers();

				RotationAtModifier rotationAtModifier = new RotationAtModifier(DURATION, oldRotation, rotation, 0, 0, EaseQuadOut.getInstance());

				MoveModifier moveModifier = new MoveModifier(DURATION, oldX, x, oldY, y, EaseQuadOut.getInstance());
				ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(moveModifier, rotationAtModifier);
				questionAnswerLayer.registerEntityModifier(parallelEntityModifier);

			}
			if (!dbAdapter.isPremium() && notYetTilted) { // disable after 5 seconds
				// Cleared before the delayed task is posted, so the portrait call inside that task
				// and any later tilt schedule no second revert. The task's own call always
				// animates, because portrait is always allowed.
				notYetTilted  = false;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CardLearnActivity.this, "Premium required!", Toast.LENGTH_LONG).show();
						setOrientation(ScreenOrientation.PORTRAIT);
					}
				}, 5000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Saves the current default handler, both to restore it in onPause and to pass on errors
		// this one does not handle.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, Throwable ex) {
				Log.d("FluxCards", "CardLearnActivity.java::uncaughtException ");
				
				
				final String message = ex.getMessage();
				// Only handled when all three checks hold: the failure is on the GL thread, it is
				// an IllegalArgumentException, and its message says a bitmap came back null.
				boolean canHandleThis = true;
				canHandleThis &= thread.getName().equals("GLThread");
				canHandleThis &= ex instanceof IllegalArgumentException;
				canHandleThis &= message != null && message.contains("returned a null Bitmap");
				
				if (canHandleThis) {
					// Takes the path between "(/" and ") returned a null Bitmap"; the +1 keeps the
					// leading slash. For "x (/dir/a.png) returned a null Bitmap" the result is
					// "/dir/a.png".
					int start = message.indexOf("(/") + 1;
					int end = message.lastIndexOf(") returned a null Bitmap");
					final String filename = message.substring(start, end);
					
					// The toast has to be posted to the UI thread, because this handler runs on
					// the GL thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CardLearnActivity.this, "ignoring " + filename, Toast.LENGTH_LONG).show();
						}
					});
					// Opens the editor for the current card and closes this screen, instead of
					// letting the process crash.
					startEditCardActivity();
					finish();
				} else if (defaultUncaughtExceptionHandler != null) {
					defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		});
		// Set before the queue is drained below, because processEventQueue stops when this is
		// false.
		running = true;
		// Rebuilds the cover card so that changed display preferences take effect. Before
		// onLoadComplete this does nothing.
		updateCoverCardContent();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The font size is stored as a string and multiplied by density to compare it with the
		// pixel size in use. For "25" at density 1.5, the int assignment gives 37.
		int tmpFontSize = Integer.parseInt(prefs.getString("font_size", "25"));
		tmpFontSize *= density;
		
		// The font is built only once per session, so a changed size only produces a warning.
		if (font != null && tmpFontSize != fontSize) {
			Toast.makeText(this, R.string.font_changes_take_effect_on_next_learning_session, Toast.LENGTH_LONG).show();
		}
		boolean tmpAlignLeft = prefs.getBoolean("checkbox_align_left", false);
		// Warns only when a previous value exists; the first resume just records the setting.
		if (alignLeft != null && tmpAlignLeft != alignLeft) {
			Toast.makeText(this, R.string.font_changes_take_effect_on_next_learning_session, Toast.LENGTH_LONG).show();
		}
		alignLeft = tmpAlignLeft;
		getTeacher().setBackPercentage(Integer.parseInt(prefs.getString("back_percentage", "0")));
		// Processes events that arrived while the activity was paused.
		processEventQueueInHandler();
		
		// Upper-cased with Locale.US so the comparison does not depend on the device locale. A
		// fixed choice is applied after a delay; AUTO listens to the accelerometer until onPause
		// unregisters it.
		String orientationString = prefs.getString("orientation", "AUTO").toUpperCase(Locale.US);
		if ("PORTRAIT".equals(orientationString)) {
			delayedOrientate(ScreenOrientation.PORTRAIT);
		} else if ("LANDSCAPE_L".equals(orientationString)) {
			delayedOrientate(ScreenOrientation.LANDSCAPE_LEFT);
		} else if ("LANDSCAPE_R".equals(orientationString)) {
			delayedOrientate(ScreenOrientation.LANDSCAPE_RIGHT);
		} else if ("AUTO".equals(orientationString)) {
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e("FluxCards", "CardLearnActivity.onResume: unknown orientation setting " + orientationString);
		}
	}


	/**
	 * Applies the orientation three seconds later through the handler; setOrientation ignores the
	 * call if the cover card does not exist yet.
	 */
	private void delayedOrientate(final ScreenOrientation tmpOrientation) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setOrientation(tmpOrientation);
			}
		}, 3000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Closes the cram dialog so its window does not outlive the paused activity.
		if (cramDialog != null) {
			cramDialog.dismiss();
		}
		// Stops the drain loop; new events build up in the queue until onResume.
		running = false;
		LearnProgressWidgetUpdater.updateWidgets(this);
		Intent intent = new Intent("de.peldalor.fluxcards.quitlearning");
		sendBroadcast(intent);
		sensorManager.unregisterListener(this);
		// Puts back the handler saved in onResume, so the GL-thread handling applies only while
		// this screen is in the foreground.
		Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Teacher is a singleton, so it would keep notifying, and keep a reference to, this
		// activity unless removed here.
		getTeacher().deleteObserver(this);
	}

	/**
	 * In the question phase the cover slides to just below the question. Otherwise it slides below
	 * the answer content or to the bottom of the visible area, whichever is lower.
	 */
	private void updateCoverCardPosition() {
		coverCard.clearEntityModifiers(); 	
		if (isQuestionPhase) {	
			coverCard.registerEntityModifier(new MoveModifier(DURATION, coverCard.getX(), 0, coverCard.getY(), getAnswerY(), EaseQuadOut.getInstance()));
		} else {
			RectangularShape view = answerText;
			if (answerSprite != null) {
				view = answerSprite;
			}
			float verticalSpace = height;
			if (orientation != ScreenOrientation.PORTRAIT) {
				verticalSpace = width;
			}
			// For example, in portrait with height 800 and an answer text at y 120 that is 60
			// high, y is max(800, 180) = 800, which pushes the cover off screen. In landscape the
			// rotated layer's vertical extent is the screen width.
			float y = Math.max(verticalSpace, view.getY() + view.getHeightScaled());
			coverCard.registerEntityModifier(new MoveModifier(DURATION, coverCard.getX(), 0, coverCard.getY(), y, EaseQuadOut.getInstance()));
		}
	}
	
	/**
	 * In the question phase only the count strip at the top of each button shows; once the answer
	 * is revealed the whole button slides up. The delays stagger the buttons so the known button
	 * moves first.
	 */
	private void updateButtonPositions() {
		if (isQuestionPhase) {
			easeY(unknownButton, height - unknownText.getHeight(), 0.6f);
			easeY(dueButton, height - dueText.getHeight(), 0.4f);
			easeY(newButton, height - newText.getHeight(), 0.2f);
			easeY(knownButton, height - knownText.getHeight(), 0f);
		} else {
			easeY(unknownButton, height - unknownButton.getHeight(), 0.6f);
			easeY(dueButton, height - dueButton.getHeight(), 0.4f);
			easeY(newButton, height - newButton.getHeight(), 0.2f);
			easeY(knownButton, height - knownButton.getHeight(), 0f);
		}
	}
	
	private void startEditCardActivity() {
		getTeacher().startEditActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_CARD_REQUEST_CODE) {
			getTeacher().initLearning(cardSets);
		}
	}
	
	
	/**
	 * Scene changes must run on the engine's update thread, which is detected by name; if already
	 * on it, the change runs at once. A new card also closes any open cram dialog.
	 */
	private void populateFieldsOnUpdateThread(final Card card, final State state) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (cramDialog != null) cramDialog.dismiss();
				populateFields(card, state);
			}
		};
		if (Thread.currentThread().getName().equals("UpdateThread")) {
			Log.w("FluxCards", "CardLearnActivity.populateFieldsOnUpdateThread: called from update thread.");
			runnable.run();
		} else {
			runOnUpdateThread(runnable);
		}
	}
	
	/**
	 * Slides the layer out to the left, then in from the right. The content is swapped when the
	 * slide-in starts, while the layer is off screen.
	 */
	private void populateFields(final Card card, final State state) {
		isQuestionPhase = true;
		question = card.getQuestion();
		answer = card.getAnswer();
		
		IEntityModifier moveOutModifier = new MoveXModifier(0.4f, questionLayer.getX(), -questionWidth);
		// The slide-in also sets y back to 0, which undoes any scrolling from the previous card.
		IEntityModifier moveInModifier = new MoveModifier(0.4f, questionWidth, 0f, 0f, 0f, new IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				// The previous card's images are detached and their textures unloaded; onFileReady
				// attaches the new ones later.
				if (questionSprite != null) {
					questionLayer.detachChild(questionSprite);
					mEngine.getTextureManager().unloadTexture(questionSprite.getTextureRegion().getTexture());
					questionSprite = null;
				}
				if (answerSprite != null) {
					questionLayer.detachChild(answerSprite);
					mEngine.getTextureManager().unloadTexture(answerSprite.getTextureRegion().getTexture());
					answerSprite = null;
					kaSpriteAnswer.setVisible(false);
				}
				
				// isQuestionPhase was set above, so the answer text is hidden here.
				answerText.setVisible(!isQuestionPhase);
				float x;
				// Left alignment uses a 2.5% margin. Centered text gets a center x, and updateText
				// subtracts half the text width.
				if (alignLeft) {
					x = questionWidth * 0.025f;
				} else {
					x = questionWidth/2;
				}
				updateText(questionText, question.getText(), x, QUESTION_MARGIN_TOP, alignLeft);
				// Placed after the question text is updated, because getAnswerY reads that text's
				// height.
				updateText(answerText, answer.getText(), x, (int) getAnswerY(), alignLeft);
				// The ka sprite shows over an image slot only if the side has an image URL, the
				// user is not premium, and the user is an early adopter.
				if (question.getImageUrl() != null && ! "".equals(question.getImageUrl()) && ! dbAdapter.isPremium() && dbAdapter.isEarlyAdopter()) {
					kaSpriteQuestion.setVisible(true);
				} else {
					kaSpriteQuestion.setVisible(false);
				}
				if (answer.getImageUrl() != null && ! "".equals(answer.getImageUrl()) && ! dbAdapter.isPremium() && dbAdapter.isEarlyAdopter()) {
					kaSpriteAnswer.setVisible(true);
				} else {
					kaSpriteAnswer.setVisible(false);
				}

				updateCoverCardPosition();			
				
				// Colors the question like the rating button of the card's current state.
				switch (state) {
				case NEW:
					questionText.setColor(newButton.getRed(), newButton.getGreen(), newButton.getBlue());
					break;
				case UNKNOWN:
					questionText.setColor(unknownButton.getRed(), unknownButton.getGreen(), unknownButton.getBlue());
					break;
				case DUE:
					questionText.setColor(dueButton.getRed(), dueButton.getGreen(), dueButton.getBlue());
					break;
				case KNOWN:
					questionText.setColor(knownButton.getRed(), knownButton.getGreen(), knownButton.getBlue());
					break;
				}

				
				// A null streak counts as 0. Outside cram mode it is raised by one, so the known
				// button shows the interval for the next streak; a streak of 2 is passed to
				// Tools.getStreakText as 3.
				int streak;
				if (card.getStreak() == null) {
					streak = 0;
				} else {
					streak = card.getStreak();
				}
				if (!getTeacher().isCramming()) {
					streak += 1;
				}
				String timeString = Tools.getStreakText(streak);
				// nextTimeText is a child of the known button, which is width/4 wide, so width/8
				// is that button's center.
				updateText(nextTimeText, timeString, width/8, knownText.getHeight(), false);
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {

				// Once the new card is in place, its image files are requested; FileCacher reports
				// each one through onFileReady.
				fileCacher.cacheFiles(question.getImageUrl(), answer.getImageUrl());
				
			}
		}, EaseQuadOut.getInstance());

		
		// Clearing first drops any unfinished slide or scroll, so only this sequence moves the
		// layer.
		IEntityModifier textChangeModifier = new SequenceEntityModifier(moveOutModifier, moveInModifier);
		questionLayer.clearEntityModifiers();
		questionLayer.registerEntityModifier(textChangeModifier);
		updateButtonPositions();
	}

	/**
	 * Waits duration seconds, then moves over DURATION. Existing modifiers are cleared even when
	 * no move is needed, which stops any pending move.
	 */
	private void easeY(Entity e, float y, float duration) {
		e.clearEntityModifiers();
		if (e.getY() != y) {
			IEntityModifier delayModifier = new DelayModifier(duration);
			IEntityModifier moveYModifier = new MoveYModifier(DURATION, e.getY(), y, EaseQuadOut.getInstance());
			IEntityModifier seq = new SequenceEntityModifier(delayModifier, moveYModifier);
			e.registerEntityModifier(seq);
		}
	}

	/**
	 * Posts the text change to the engine's update thread, the only thread where the scene graph
	 * is changed.
	 */
	private void updateTextOnUpdateThread(final ChangeableText text, final String string, final float x, final float y, final boolean alignLeft) {
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				updateText(text, string, x, y, alignLeft);
			}
		});
	}
	
	/**
	 * Passes the string through TextDirection.arabic, then wraps it at 95% of questionWidth.
	 * Unless left-aligned, x is treated as the center: x 240 and a wrapped width of 100 give a
	 * left edge of 190.
	 */
	private void updateText(ChangeableText text, String string, float x, float y, boolean alignLeft) {
		
		text.setText(wrapAt(TextDirection.arabic(string), questionWidth * 0.95f));
		
		if (!alignLeft) {
			x -= text.getWidthScaled()/2;
		}
		text.setPosition(x, y);
	}
	
	@Override
	public void onLoadResources() {
		super.onLoadResources();
		// All icons share one 1024×256 atlas, placed side by side. x moves by each icon's fixed
		// width plus a 1-pixel gap: 257, 322, 414, 495, 587, 679, 771, 836. That ends within 1024,
		// and the final value is logged.
		BitmapTextureAtlas texture = new BitmapTextureAtlas(1024, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		int x = 0;
		kaTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/ka.png", x, 0);
		x += 256 + 1;
		optionsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/options.png", x, 0);
		x += 64 + 1;
		unknownTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/not-available.svg.png", x, 0);
		x += 91 + 1;
		dueTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/move-participant-to-waiting-red-grey.svg.png", x, 0);
		x += 80 + 1;
		editTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/pen.svg.png", x, 0);
		x += 91 + 1;
		knownTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/available.svg.png", x, 0);
		x += 91 + 1;
		eyesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/monitoring.svg.png", x, 0);
		x += 91 + 1;
		premiumTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, this, "gfx/subscription.png", x, 0);
		x += 64 + 1;
		Log.d("FluxCards", "CardLearnActivity.onLoadResources: " + x);

		getEngine().getTextureManager().loadTexture(texture);
		
	}

	@Override
	public void onLoadComplete() {
		// Each of the four rating buttons is a quarter of the screen width.
		int w = width/4;
		
		questionWidth = width;
		
		// buttons
		rateButtonsHeight = (int)(font.getLineHeight()*2 + editTextureRegion.getHeight() * density);
		
		// Button height is two text lines plus the edit icon scaled by density. For example,
		// lineHeight 30, icon 64 and density 1.5 give 156; on an 800-high screen the buttons start
		// at y 644.
		int y = height - rateButtonsHeight;
		
		questionLayer = new Entity();
		questionAnswerLayer = new Entity();
		// The outer layer rotates and the inner one slides and scrolls, so the two kinds of motion
		// do not interfere.
		layer.attachChild(questionAnswerLayer); 
		questionAnswerLayer.attachChild(questionLayer);
		HorizontalAlign align;
		if (alignLeft) {
			align = HorizontalAlign.LEFT;
		} else {
			align = HorizontalAlign.CENTER;
		}
		// The ChangeableText can hold at most 3000 characters.
		questionText = new ChangeableText(0, 0, font, "", align, 3000);
		questionLayer.attachChild(questionText);
		questionText.setColor(0.3f, 0, 0);

		updateText(questionText, getString(R.string.loading_), width * 0.5f, QUESTION_MARGIN_TOP, false);

		answerText = new ChangeableText(0, 0, font, "", align, 3000);
		answerText.setColor(0.1f, 0.1f, 0.1f);
		questionLayer.attachChild(answerText);
		updateText(answerText, getString(R.string.answer), width * 0.5f, getAnswerY(), false);
		
		// getButton attaches to the root layer, so the cover is moved into questionLayer at child
		// index 2, after the two texts, so that it draws over them.
		coverCard = getButton(0, (int)getAnswerY(), questionWidth, height, Color.rgb(220, 220, 245)); // lightish blue
		layer.detachChild(coverCard);
		coverCard.setZIndex(10000);
		questionLayer.attachChild(coverCard, 2);
		
		// Created here, but attached only by updateCoverCardContent, depending on preferences.
		cardsLearnedText = new ChangeableText(width * 0.5f, 0, font, "", HorizontalAlign.CENTER, 30);
		cardSetText = new ChangeableText(width * 0.5f, 0, font, "", HorizontalAlign.CENTER, 30);

		// The cover card now exists, so its content can be built.
		updateCoverCardContent();
		// The buttons run left to right as unknown, due, new and known, at x 0, w, 2w and 3w. Each
		// has a count on top and an icon two lines down; the first two also have a fixed interval
		// label.
		unknownButton = getButton(w*0, y, w, rateButtonsHeight, STATE_COLORS.get(State.UNKNOWN));
		unknownText = new ChangeableText(w * 0.5f, 0, font, "0", HorizontalAlign.CENTER, 5);
		unknownText.setColor(0, 0, 0);
		unknownButton.attachChild(unknownText);
		Text text = new Text(w * 0.5f, unknownText.getHeight(), font, "0h");
		text.setPosition(text.getX() - text.getWidth()/2, text.getY());
		unknownButton.attachChild(text);
		attachSprite(unknownButton, unknownTextureRegion);

		dueButton = getButton(w*1, y, w, rateButtonsHeight, STATE_COLORS.get(State.DUE));
		dueText = new ChangeableText(w * 0.5f, 0, font, "0", HorizontalAlign.CENTER, 5);
		dueText.setColor(0, 0, 0);
		dueButton.attachChild(dueText);
		Text text2 = new Text(w * 0.5f, dueText.getHeight(), font, "12h");
		text2.setPosition(text2.getX() - text2.getWidth()/2, text2.getY());
		dueButton.attachChild(text2);
		attachSprite(dueButton, dueTextureRegion);

		newButton = getButton(w*2, y, w, rateButtonsHeight, STATE_COLORS.get(State.NEW));
		newText = new ChangeableText(w * 0.5f, 0, font, "0", HorizontalAlign.CENTER, 5);
		newText.setColor(0, 0, 0);
		newButton.attachChild(newText);
		// The new button carries the edit icon, and touching it opens the editor instead of rating
		// the card.
		attachSprite(newButton, editTextureRegion);
		
		knownButton = getButton(w*3, y, w, rateButtonsHeight, STATE_COLORS.get(State.KNOWN));
		knownText = new ChangeableText(w * 0.5f, 0, font, "0", HorizontalAlign.CENTER, 5);
		knownText.setColor(0, 0, 0);
		knownButton.attachChild(knownText);
		nextTimeText = new ChangeableText(w * 0.5f, knownText.getHeight(), font, "", 10);
		// Borrows the position of the due button's label, so the interval text sits at the same
		// spot inside the known button until updateText centers it.
		nextTimeText.setPosition(text2.getX() - text2.getWidth()/2, text2.getY());
		knownButton.attachChild(nextTimeText);
		attachSprite(knownButton, knownTextureRegion);
		
		kaSpriteQuestion = new Sprite(0, 0, kaTextureRegion);
		// 3600 degrees over 40 seconds is 90 degrees per second, repeated forever; the answer
		// sprite below turns the opposite way.
		IEntityModifier rotationModifier = new RotationModifier(40, 0, 360 * 10);
		IEntityModifier loopModifier = new LoopEntityModifier(rotationModifier);
		kaSpriteQuestion.registerEntityModifier(loopModifier);
		kaSpriteQuestion.setVisible(false);
		questionLayer.attachChild(kaSpriteQuestion);

		kaSpriteAnswer = new Sprite(0, 0, kaTextureRegion);
		IEntityModifier rotationModifier2 = new RotationModifier(40, 0, -360 * 10);
		IEntityModifier loopModifier2 = new LoopEntityModifier(rotationModifier2);
		kaSpriteAnswer.registerEntityModifier(loopModifier2);
		kaSpriteAnswer.setVisible(false);
		questionLayer.attachChild(kaSpriteAnswer, 1);
		
		// Registers as an observer before initialising the Teacher, so events that init or
		// initLearning publish reach the queue.
		getTeacher().addObserver(this);
		running = true;
		
		Teacher.getInstance().init(dbAdapter);
		Teacher.getInstance().initLearning(cardSets);
	}
	
	/**
	 * Rebuilds every child of the cover each time: options at the top left, premium at the top
	 * right (hidden until a PremiumRequiredEvent), then the optional eyes icon and the text lines.
	 */
	private void updateCoverCardContent() {
		if (coverCard != null) {
			coverCard.detachChildren();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			int lineHeight = font.getLineHeight();
			optionsButton = new Sprite(lineHeight * 0.2f, lineHeight * 0.2f, optionsTextureRegion);
			optionsButton.setScaleCenter(0, 0);
			// Scales the icon to 1.5 line heights; with lineHeight 30 and a 64-high icon the scale
			// is about 0.70.
			optionsButton.setScale(lineHeight * 1.5f / optionsButton.getHeight());
			coverCard.attachChild(optionsButton);

			premiumButton = new Sprite(questionWidth - lineHeight * 0.2f - premiumTextureRegion.getWidth(), lineHeight * 0.2f, premiumTextureRegion);
			// Scales about the right edge, so the icon shrinks toward the right margin.
			premiumButton.setScaleCenter(premiumButton.getWidth(), 0);
			premiumButton.setScale(lineHeight * 1.5f / premiumButton.getHeight());
			premiumButton.setVisible(false);
			coverCard.attachChild(premiumButton);

			float y = 0;
			if (prefs.getBoolean("checkbox_show_eyes", true)) {
				Sprite sprite = new Sprite((questionWidth - eyesTextureRegion.getWidth())/2, 0, eyesTextureRegion);
				sprite.setScaleCenterY(0);
				sprite.setScale(lineHeight * 2 / sprite.getHeight()); // 2 lines high
				coverCard.attachChild(sprite);
				y += sprite.getHeightScaled();
			}
			
			if (prefs.getBoolean("checkbox_show_options_cards_learned", false)) {
				cardsLearnedText.setPosition((questionWidth - cardsLearnedText.getWidth())/2, y);
				cardsLearnedText.setColor(0, 0.5f, 0);
				// Clears the parent link left by the previous attach before attaching again.
				cardsLearnedText.setParent(null);
				coverCard.attachChild(cardsLearnedText);
			}
			
			if (prefs.getBoolean("checkbox_show_options_card_set", false)) {
				// The card set line goes 2.2 line heights below the eyes icon, leaving room for
				// the cards-learned line.
				cardSetText.setPosition((questionWidth - cardSetText.getWidth())/2, lineHeight * 2.2f + y);
				cardSetText.setColor(0, 0, 0.5f);
				cardSetText.setParent(null);
				coverCard.attachChild(cardSetText);
			}
		}
	}

	/**
	 * The top margin plus the question text height (if there is text) plus the scaled question
	 * image height. With a 40-high text and no image this is 45.
	 */
	private float getAnswerY() {
		float y = QUESTION_MARGIN_TOP;
		if (questionText.getText().length() > 0) {
			y += questionText.getHeightScaled();
		}
		if (questionSprite != null) {
			y += questionSprite.getHeightScaled();
		}
		return y;
	}
	
	private void attachSprite(Rectangle r, TextureRegion tr) {
		// Centers the icon inside a quarter-width button, two lines from the top. The scale is the
		// smaller of density and 80% of the button width over the icon width; a 91-wide icon on a
		// 480-wide screen at density 1.5 gets about 1.05.
		Sprite sprite = new Sprite((width / 4 - tr.getWidth())/2, font.getLineHeight() * 2, tr);
		sprite.setScaleCenterY(0);
		float scale = Math.min(density, 0.8f * width / sprite.getWidth() / 4);
		sprite.setScale(scale);
		r.attachChild(sprite);
		
	}

	private Rectangle getButton(int x, int y, int width, int height, int color) {
		Rectangle rectangle = new Rectangle(x, y, width, height);
		// Turns the 0–255 channels into 0–1 fractions by dividing by 256, so 255 becomes about
		// 0.996.
		float red = 1f/256 * Color.red(color);
		float green = 1f/256 * Color.green(color);
		float blue = 1f/256 * Color.blue(color);
		rectangle.setColor(red, green, blue);
		layer.attachChild(rectangle);
		return rectangle;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Observer callback: queues the event and asks the handler to process the queue.
		eventQueue.add(data);
		processEventQueueInHandler();
	}

	private void processEventQueueInHandler() {
		handler.sendEmptyMessage(0);
	}
	
	private void processEventQueue() {
		Object object;
		// Stops early when paused or finishing; the remaining events stay queued for the next
		// drain.
		while (running && !isFinishing() && (object = eventQueue.poll()) != null) {
			processEvent(object);
		}
	}
	
	private void processEvent(Object data) {
		if (data instanceof NewCardChosenEvent) {
			NewCardChosenEvent chosenEvent = (NewCardChosenEvent) data;
			populateFieldsOnUpdateThread(chosenEvent.getCard(), chosenEvent.getState());

			// Shows the new card's set name, centered on the card.
			updateTextOnUpdateThread(cardSetText, ""+chosenEvent.getCard().getSet(), questionWidth / 2, cardSetText.getY(), false);
		} else if (data instanceof StatsChangedEvent) {
			StatsChangedEvent changedEvent = (StatsChangedEvent) data;
			// All buttons have the same width, so half the known button's width centers a count in
			// any of them.
			int x = (int)(knownButton.getWidth() / 2);
			updateTextOnUpdateThread(unknownText, "" + changedEvent.getUnknownCards(), x, unknownText.getY(), false);
			updateTextOnUpdateThread(dueText, "" + changedEvent.getDueCards(), x, dueText.getY(), false);
			updateTextOnUpdateThread(newText, "" + changedEvent.getNewCards(), x, newText.getY(), false);
			updateTextOnUpdateThread(knownText, "" + changedEvent.getKnownCards(), x, knownText.getY(), false);
			updateTextOnUpdateThread(cardsLearnedText, getString(R.string.cards_learned_cover_card, ""+changedEvent.getLearnedCards()), questionWidth / 2, cardsLearnedText.getY(), false);
		} else if (data instanceof NoCardsFoundEvent) {
			askCramQuestion();
		} else if (data instanceof FoundSuspiciousCardsEvent) {
			askMaintenanceQuestion();
		} else if (data instanceof LoadingDoneEvent) {
			long t=System.currentTimeMillis();
			// Prepares glyphs for every character the loaded cards use. More than 100 distinct
			// characters triggers a warning that some letters may be missing.
			char[] usedChars = getTeacher().getUsedChars();
			font.prepareLetters(usedChars);
			if (usedChars.length > 100) {
				Toast.makeText(this, R.string.if_letters_are_missing_please_use_a_smaller_font_, Toast.LENGTH_LONG).show();
			}
			Log.d("FluxCards", "CardLearnActivity.processEvent: prepared all " + usedChars.length + " letters in " + (System.currentTimeMillis() - t)+"ms");
		} else if (data instanceof PremiumRequiredEvent) {
			showHighlightPremiumButton();
		}
	}

	private void showHighlightPremiumButton() {
		premiumButton.setVisible(true);
		if (!dbAdapter.isEarlyAdopter()) {
			Toast.makeText(this, R.string.premium_needed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Offers cram spans. Item 0 (and anything unmatched) finishes the activity; items 1 to 4 map
	 * to a day, a week, a month or Long.MAX_VALUE for all cards. Item 5 opens an explanation and
	 * finishes. For example, item 2 calls initCramming with MILLIS_PER_WEEK.
	 */
	private void askCramQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.finished_learning);

		String[] items = new String[] {
				getString(R.string.enough_for_today),
				getString(R.string.cram_tomorrow),
				getString(R.string.cram_next_week),
				getString(R.string.cram_next_month),
				getString(R.string.cram_all_cards),
				getString(R.string.what_s_bad_about_cram_mode_button)
		};
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long cramTimeSpanMillis = 0;
						switch (which) {
						case 1:
							cramTimeSpanMillis = Constants.MILLIS_PER_DAY;
							break;
						case 2:
							cramTimeSpanMillis = Constants.MILLIS_PER_WEEK;
							break;
						case 3:
							cramTimeSpanMillis = Constants.MILLIS_PER_MONTH;
							break;
						case 4:
							cramTimeSpanMillis =  Long.MAX_VALUE;
							break;
						case 5:
							String extraString = getString(R.string.what_s_bad_about_cram_mode);
							Intent intent = new Intent(CardLearnActivity.this, OneTextViewActivity.class);
							intent.putExtra(OneTextViewActivity.EXTRA_TEXT, extraString);
							startActivity(intent);
							finish();
							return;
						default:
							finish();
							return;
						}
						getTeacher().initCramming(cardSets, cramTimeSpanMillis);
					}
				});

		// Cancelling, for example with back, also closes the learning screen.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Kept so that onPause, or a newly chosen card, can close the dialog.
		cramDialog = builder.show();
	}
	
	private void askMaintenanceQuestion() {
		// Shows today's date in the device's format so the user can check the clock. OK calls
		// fixCardTimes on the database; Cancel does nothing.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		String date = dateFormat.format(new Date());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = getString(R.string.is_your_time_right, date);
		builder.setTitle(title);
		builder.setIcon(R.drawable.expired);
		String message = getString(R.string.found_old_cards, date);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CardsDbAdapter dbAdapter = CardsDbAdapter.getInstance(CardLearnActivity.this);
				dbAdapter.fixCardTimes();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent event) {
		final PointF point = new PointF(event.getX(), event.getY());
		// Cancel and outside events count as a release. Every touch is consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // start
			touchDown(point);
			break;
		case MotionEvent.ACTION_MOVE: // drag
			drag(point);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP: // end
			touchUp();
			break;
		}
		return true;
	}

	private void touchDown(PointF point) {
		// In the answer phase the rating buttons are checked first: unknown, due and known
		// broadcast the rating, and new opens the editor. Otherwise a touch on options or on the
		// visible premium button opens a screen; any other touch starts dragging the cover
		// (question phase) or the layer (answer phase).
		if (!isQuestionPhase) {

			if (unknownButton.contains(point.x, point.y)) {
				broadcastCardState(State.UNKNOWN);
				return;
			} else if (dueButton.contains(point.x, point.y)) {
				broadcastCardState(State.DUE);
				return;
			} else if (newButton.contains(point.x, point.y)) {
				startEditCardActivity();
				return;
			} else if (knownButton.contains(point.x, point.y)) {
				broadcastCardState(State.KNOWN);
				return;
			}
		} 
		if (optionsButton.contains(point.x, point.y)) {
			startActivity(new Intent(CardLearnActivity.this, LearningPreferencesActivity.class));
		} else if (premiumButton.isVisible() && premiumButton.contains(point.x, point.y)) {
			startActivity(new Intent(CardLearnActivity.this, FluxCardsActivity.class));
		} else {
			if (isQuestionPhase) {
				dragTarget = DragTarget.COVER_CARD;
				startDrag(point);
			} else {
				dragTarget = DragTarget.TEXT;
				startDrag(point);
			}
		}
	}

	/**
	 * Sends the rating as the state's name string in an extra; a receiver outside this class
	 * handles the rating.
	 */
	private void broadcastCardState(Card.State state) {
		Intent intent = new Intent("de.peldalor.fluxcards.cardlearned");
		intent.putExtra("de.peldalor.fluxcards.known", state.toString());
		sendBroadcast(intent);
	}

	private void touchUp() {
		endDrag();
	}

	/**
	 * Shows the answer as soon as dragging starts, so it is visible under the moving cover. It
	 * also stops the target's running animation so the animation does not fight the finger.
	 */
	private void startDrag(PointF point) {
		dragTime = System.currentTimeMillis();
		oldDragPoint.set(point);
		answerText.setVisible(true);
		if (answerSprite != null) {
			answerSprite.setVisible(true);
		}
		switch (dragTarget) {
		case COVER_CARD:
			coverCard.clearEntityModifiers();
			break;
		case TEXT:
			questionLayer.clearEntityModifiers();
			break;
		case NONE:
			Log.w("FluxCards", "dragTarget was NONE");
			break;
		}
	}
	
	/**
	 * Deltas come from scene coordinates, like the start point, and are rotated into the layer's
	 * frame. In LANDSCAPE_LEFT a move of (10, 0) becomes (0, -10). oldDragPoint is updated to the
	 * point after every move.
	 */
	private void drag(PointF point) {
		float dx = point.x - oldDragPoint.x;
		float dy = point.y - oldDragPoint.y;
		
		switch (orientation) {
		case LANDSCAPE_LEFT:
			float tmp = dx;
			dx = dy;
			dy = -tmp;
			break;
		case LANDSCAPE_RIGHT:
			tmp = dx;
			dx = -dy;
			dy = tmp;
			break;
		}
		
		switch (dragTarget) {
		case COVER_CARD:
			// The cover cannot move above the answer's start, so the question always stays
			// uncovered.
			float y = coverCard.getY() + dy;
			y = Math.max(y, getAnswerY());
			coverCard.setPosition(coverCard.getX() + dx, y);
			break;
		case TEXT:
			// Moves freely on both axes; endDrag sets x back to 0 and clamps y.
			questionLayer.setPosition(questionLayer.getX() + dx, questionLayer.getY() + dy);
			break;
		case NONE:
			Log.w("FluxCards", "dragTarget was NONE");
			break;
		}
		oldDragPoint.set(point);
	}
	
	private void endDrag() {
		float y;
		switch (dragTarget) {
		case COVER_CARD:
			// Snaps back only if the drag lasted longer than MIN_DRAG_TIME_MILLIS and left the
			// cover above the answer's bottom. A 500 ms drag ending at y 100 with the answer
			// bottom at 180 snaps back; a 200 ms tap reveals.
			if (System.currentTimeMillis() - dragTime > MIN_DRAG_TIME_MILLIS && coverCard.getY() < answerText.getY() + answerText.getHeightScaled()) {
				coverCard.clearEntityModifiers(); 
				coverCard.registerEntityModifier(new MoveModifier(DURATION, coverCard.getX(), 0, coverCard.getY(), getAnswerY(), EaseQuadOut.getInstance()));
			} else { 
				// Reveals the answer: the cover moves below the content and the buttons slide
				// fully up.
				isQuestionPhase = false;
				
				updateCoverCardPosition();
				updateButtonPositions();
				
				// move questionLayer

				float verticalSpace = height - unknownButton.getHeight();
				// In landscape the rotated layer's vertical extent is the screen width.
				if (orientation != ScreenOrientation.PORTRAIT) {
					verticalSpace = width;
				}
				
				// Content height: the answer start plus the answer text and image, at least the
				// visible space, plus the cover height.
				float cardHeight = getAnswerY() + answerText.getHeightScaled();
				if (answerSprite != null) {
					cardHeight += answerSprite.getHeightScaled();
				}
				cardHeight = Math.max(cardHeight, verticalSpace);
				cardHeight += coverCard.getHeightScaled();
				// The result is 0 when the content fits. Otherwise the layer scrolls up by the
				// overflow, but never past the answer's start. With space 644, content 900 and
				// answerY 45, y is max(-45, -256) = -45.
				float minY = -getAnswerY();
				float maxY = verticalSpace - cardHeight + coverCard.getHeightScaled();
				y = Math.max(minY, maxY);
				y = Math.min(y, 0);
				IEntityModifier textChangeModifier = new MoveModifier(DURATION, questionLayer.getX(), 0, questionLayer.getY(), y, EaseQuadOut.getInstance());
				questionLayer.registerEntityModifier(textChangeModifier);	
			}
			break;
		case TEXT:
			// After a text drag, x returns to 0 and y is clamped between 0 and the lowest scroll
			// that still fills the view. For space 644, content 700 and cover 800, the floor is
			// -856: a current y of -1000 becomes -856, and +50 becomes 0.
			float verticalSpace = height - unknownButton.getHeight();
			if (orientation != ScreenOrientation.PORTRAIT) {
				verticalSpace = width;
			}
			float cardHeight = getAnswerY() + answerText.getHeightScaled();
			if (answerSprite != null) {
				cardHeight += answerSprite.getHeightScaled();
			}
			cardHeight = Math.max(cardHeight, verticalSpace);
			cardHeight += coverCard.getHeightScaled();
			float currentY = questionLayer.getY();
			float maxY = verticalSpace - cardHeight;
			y = Math.max(currentY, maxY); 
			y = Math.min(y, 0);
			IEntityModifier textChangeModifier = new MoveModifier(DURATION, questionLayer.getX(), 0, questionLayer.getY(), y, EaseQuadOut.getInstance());
			questionLayer.registerEntityModifier(textChangeModifier);
			break;
		}
		// Cleared so that a release without a start does nothing.
		dragTarget = DragTarget.NONE;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //handle menu using button
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
        	// The hardware menu key opens the learning preferences, like the options icon does.
        	startActivity(new Intent(CardLearnActivity.this, LearningPreferencesActivity.class));
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onFileReady(String cache, final String url) {
		// Files for a card that is no longer shown are ignored. New sprites go in at child index
		// 0, under everything else; the answer image stays hidden during the question phase.
		if (url.equals(question.getImageUrl()) || url.equals(answer.getImageUrl())) {
			makeSureSmallImageExists(cache);
			if (url.equals(question.getImageUrl())) {
				// If question and answer share a URL, only the question branch runs.
				questionSprite = getSprite(cache);
				questionLayer.attachChild(questionSprite, 0);
			} else if (url.equals(answer.getImageUrl())) {
				answerSprite = getSprite(cache);
				answerSprite.setVisible(!isQuestionPhase);
				questionLayer.attachChild(answerSprite, 0);
			} else {
				Log.e("FluxCards", "CardLearnActivity.onFileReady: WTF?");
			}
			arrangeQuestionLayer();
		}
	}

	/**
	 * Loads the downscaled cache copy into its own 1024×1024 atlas; the caller has made sure that
	 * copy exists and fits. populateFields unloads the texture later.
	 */
	private Sprite getSprite(String cache) {
		File file = new File(Constants.CACHE_PATH_SMALL + cache);
		FileBitmapTextureAtlasSource bitmapSource = new FileBitmapTextureAtlasSource(file);
		BitmapTextureAtlas bitmapTextureAtlas = new BitmapTextureAtlas(1024, 1024);
		TextureRegion textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromSource(bitmapTextureAtlas, bitmapSource, 0, 0);
		mEngine.getTextureManager().loadTextures(bitmapTextureAtlas);
		
		return new Sprite(0, 0, textureRegion);
	}

	/**
	 * Decoding with inJustDecodeBounds reads only the size. Each result is written to a temp path
	 * and then renamed, so the small path that smallImageExists checks never holds a half-written
	 * file.
	 */
	private void makeSureSmallImageExists(String cache) {
		if (!smallImageExists(cache)) {
			String filename = Constants.CACHE_PATH + cache;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// determine if we need a downscale
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			String filenameSmall = Constants.CACHE_PATH_SMALL + cache;
			String filenameTmp = Constants.CACHE_PATH_TMP + cache;
			// An image no larger than 1024 on either side is copied unchanged.
			if (options.outWidth <= 1024 && options.outHeight <= 1024) {
				// no downscale necessary
				copyFile(filename, filenameTmp);
				new File(filenameTmp).renameTo(new File(filenameSmall));
			} else {
				// A larger image is scaled down to fit 1024×1024 and saved as PNG.
				Bitmap scaledBitmap = FileCacher.getDownScaledBitmap(filename, 1024, 1024);
				FileOutputStream out;
				try {
					out = new FileOutputStream(filenameTmp);
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();

					new File(filenameTmp).renameTo(new File(filenameSmall));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}

	/**
	 * Copies in 1 KB chunks. Errors are logged and the partial copy is deleted.
	 */
	private void copyFile(String in, String out) {
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.flush();
		} catch (Exception e) {
			Log.d("FluxCards", "CardLearnActivity.copyFile: " + e.getMessage());
			new File(out).delete();
		}
	}

	private boolean smallImageExists(String cache) {
		return new File(Constants.CACHE_PATH_SMALL + cache).exists();
	}

	@Override
	public void onStorageNotReady() {		
		// Posted to the UI thread so the callback can safely come from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CardLearnActivity.this, "External Storage not ready!", Toast.LENGTH_SHORT).show();				
			}
		});
	}

	/**
	 * Stacks the question text, question image, answer text and answer image from the top margin
	 * down, then moves the cover to match.
	 */
	private void arrangeQuestionLayer() {
		float y = QUESTION_MARGIN_TOP;
		if (question.getText() != null && question.getText().length() > 0) {
			questionText.setPosition(alignLeft ? questionWidth * 0.025f : (questionWidth - questionText.getWidthScaled()) / 2, y);
			y += questionText.getHeightScaled();
		}
		if (questionSprite != null) {
			questionSprite.setPosition((questionWidth - questionSprite.getWidth()) / 2, y);
			questionSprite.setScaleCenter(questionSprite.getWidth()/2, 0);
			// Images scale to fill questionWidth, at most 2×. With width 480, a 200-wide image
			// gets 2 and a 600-wide one gets 0.8. The scale center is the image's middle, so it
			// stays centered.
			float scale = Math.min(questionWidth / questionSprite.getWidth(), 2);
			questionSprite.setScale(scale);
			float px = questionSprite.getX() + (questionSprite.getWidth() - kaSpriteQuestion.getWidth()) / 2;
			// Centers the spinning ka sprite over the image's scaled area.
			float py = questionSprite.getY() + (questionSprite.getHeightScaled() - kaSpriteQuestion.getHeightScaled()) / 2;
			kaSpriteQuestion.setPosition(px, py);

			y += questionSprite.getHeightScaled();
		}
		if (answer.getText() != null && answer.getText().length() > 0) {
			answerText.setPosition(alignLeft ? questionWidth * 0.025f : (questionWidth - answerText.getWidthScaled()) / 2, y);
			y += answerText.getHeightScaled();
		}
		if (answerSprite != null) {
			answerSprite.setPosition((questionWidth - answerSprite.getWidth()) / 2, y);
			answerSprite.setScaleCenter(answerSprite.getWidth()/2, 0);
			float scale = Math.min(questionWidth / answerSprite.getWidth(), 2);
			answerSprite.setScale(scale);
			float px = answerSprite.getX() + (answerSprite.getWidth() - kaSpriteAnswer.getWidth()) / 2;
			float py = answerSprite.getY() + (answerSprite.getHeightScaled() - kaSpriteAnswer.getHeightScaled()) / 2;
			kaSpriteAnswer.setPosition(px, py);
			y += answerSprite.getHeightScaled();
		}
		updateCoverCardPosition();
	}

	/**
	 * Nothing is needed here, because onFileReady already handles each file as it arrives.
	 */
	@Override
	public void onAllFilesReady() {
	}

	@Override
	public void onStartDownload() {
		// Posted to the UI thread, as in onStorageNotReady.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CardLearnActivity.this, "Downloading missing file.", Toast.LENGTH_SHORT).show();				
			}
		});
	}
}
