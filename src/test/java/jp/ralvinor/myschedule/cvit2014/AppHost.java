/*
 * Helpers shared by the Robolectric tests. startServer runs a server process on the example data.
 * loadExample fills the app database and image folder. launch drives the app from its splash
 * screen to MainActivity, and follow and start turn intents the app records into running
 * activities. idle advances the paused main looper. settle and waitWhileShowing also sleep, so
 * background threads can post their results. Tests usually call loadExample in @Before, then build
 * an activity and check the next screen.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in tests and in the start example: the stand-in server on the example data,
 * the clock, and each activity the app starts (tabs run through TabShadows).
 */
public class AppHost {

	/**
	 * Kept so the shutdown hook can destroy it; it stays null when a server was already answering.
	 */
	private static Process server_;

	/** Starts stubs/server on stubs/data at localhost:8790 unless a server answers there already. */
	public static synchronized void startServer() throws Exception {
		// Reusing an answering server keeps several test classes from starting a second process on
		// the same port.
		if (answers()) {
			return;
		}
		// The server source is run with the current JVM's launcher, and its output is discarded.
		server_ = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Server.java", "stubs/data", "8790")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server_::destroy));
		// Polls every 100 ms, at most 300 times (about 30 seconds), and returns even if the server
		// never answers.
		for (int i = 0; i < 300 && !answers(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		// Any accepted connection counts as an answer; try-with-resources closes the socket at
		// once.
		try (Socket socket = new Socket("127.0.0.1", 8790)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The example conference without the server: its data update applied and the bundled pages copied. */
	public static SQLiteDatabase loadExample() throws Exception {
		SQLiteDatabase db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		MySQLiteOpenHelper.execScript(db, new String(Files.readAllBytes(Paths.get("stubs/data/update/data.sql")), "UTF-8"));
		Robolectric.buildActivity(PasswordCheckActivity.class).setup();
		// Any intent the password screen started is dropped, so later follow or next calls see
		// only what the test itself triggered.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (File map : new File("stubs/data/update/img").listFiles()) {
			// Files.copy without options throws if the target already exists.
			Files.copy(map.toPath(), new File(MyResources.getImgPath(RuntimeEnvironment.getApplication()), map.getName()).toPath());
		}
		return db;
	}

	/** Launches the app and follows it to the tab host, as a device with a calendar would. */
	public static MainActivity launch() throws Exception {
		// The calendar provider is registered before the splash screen starts.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Three seconds of posted main-thread work are run. The first started activity is then
		// built and discarded, and the second is returned as MainActivity.
		idle(3000);
		follow();
		MainActivity main = (MainActivity) follow();
		waitWhileShowing();
		return main;
	}

	/** Starts the activity the app asked for last. */
	public static Activity follow() throws ClassNotFoundException {
		// If no activity was started, the intent is null and start throws NullPointerException.
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	public static Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The intent is passed through so its extras reach the activity, and setup runs it through
		// create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first number the query gives. */
	public static long count(String sql, String... args) {
		// The query must return at least one row; with none, getLong on the unpositioned cursor
		// throws.
		Cursor cursor = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	public static void idle(long millis) {
		// idleFor advances the main looper's clock and runs the tasks that come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets worker threads finish while the latest dialog (a progress dialog) is showing. */
	public static void waitWhileShowing() throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Up to 500 rounds of 20 ms (about 10 seconds). It returns at once when no dialog has been
		// shown.
		for (int i = 0; i < 500 && dialog != null && dialog.isShowing(); i++) {
			Thread.sleep(20);
			idle(0);
		}
	}

	/** Lets worker threads run for a while, handling what they post. */
	public static void settle(long millis) throws InterruptedException {
		// For example, settle(300) runs 15 rounds, each a 20 ms sleep followed by running the main
		// looper's due work.
		for (long waited = 0; waited < millis; waited += 20) {
			Thread.sleep(20);
			idle(0);
		}
	}
}
