package de.peldalor.fluxcards;

import android.os.Environment;
import android.os.Looper;

import de.peldalor.fluxcards.connectors.FreezingBlueFileConnector;
import de.peldalor.fluxcards.database.CardsDbAdapter;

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

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
