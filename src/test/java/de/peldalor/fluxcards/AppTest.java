package de.peldalor.fluxcards;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.peldalor.fluxcards.connectors.FreezingBlueFileConnector;
import de.peldalor.fluxcards.database.CardsDbAdapter;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts on a fresh database, the app's singletons dropped, on a device whose external
 * storage is mounted and whose servers are on this machine. AsyncTasks run when settle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private PausedExecutorService background;

	@Before
	public void resetApp() throws Exception {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		setStatic(CardsDbAdapter.class, "INSTANCE", null);
		setStatic(SmartWatchReceiver.class, "teacher", null);
		setStatic(SmartWatchReceiver.class, "flippedCount", 0);
		Teacher.getInstance().deleteObservers();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File(Constants.BASE_PATH)); // the app's folders outlive a test
		delete(new File(FreezingBlueFileConnector.BASE_PATH));
		for (String server : new String[] {"fluxcards.teaserServer", "fluxcards.feedbackServer", "fluxcards.setApi"}) {
			if (System.getProperty(server) == null) {
				System.setProperty(server, "http://127.0.0.1:9/"); // no server: nothing leaves this machine
			}
		}
	}

	/**
	 * Runs background tasks and the main looper until neither has anything left.
	 */
	protected void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static Card card(String question, String answer, Long lastKnown, Integer streak) {
		CardSide q = new CardSide();
		q.setText(question);
		CardSide a = new CardSide();
		a.setText(answer);
		return new Card(null, q, a, lastKnown, streak);
	}

	static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** A field of the object's class or of one of its superclasses, private ones too. */
	static Object field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field.get(owner);
				}
			}
		}
	}

	/** A finger on the view: one event at (x, y). */
	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
