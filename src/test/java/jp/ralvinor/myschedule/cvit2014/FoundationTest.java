/*
 * Tests the app's data layer on a fresh database from MySQLiteOpenHelper. It covers the initial
 * settings row and view, the zip update that loads SQL, HTML and images from a local TestServer,
 * the two bookmark stores, session alerts on AlarmManager and the export of bookmarks to a
 * CalendarProvider. The session() helper seeds one day, one room and one session with two
 * presentations, and the bookmark, alert and calendar tests all read that session, so it must run
 * first in them. Results are checked by querying the tables directly or through the Robolectric
 * shadows of the alarm manager, dialogs and content resolver.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/**
	 * Application context handed to the code under test for resources, file paths and system
	 * services.
	 */
	private Context context_;
	private SQLiteDatabase db_;

	@Before
	public void open() {
		context_ = RuntimeEnvironment.getApplication();
		// Each test gets a new application and so a database built from scratch by the helper,
		// with no example data.
		db_ = new MySQLiteOpenHelper(context_).getWritableDatabase();
	}


	/** Session 10 on 2014/7/17 10:00-11:30 in room 1 with presentations 100 and 101. */
	private void session() {
		// Values are given by position, so this row follows the table's column order, and the last
		// column holds the date as yyyyMMdd for sorting.
		db_.execSQL("INSERT INTO mst_nittei VALUES (1, '7/17', '2014/7/17', '20140717')");
		db_.execSQL("INSERT INTO mst_kaijo VALUES (1, 'Room A', 'A', '')");
		db_.execSQL("INSERT INTO trn_session (pk_trn_session, session_name, fk_mst_nittei, fk_mst_kaijo, start_time, end_time) "
				+ "VALUES (10, 'Opening', 1, 1, '10:00', '11:30')");
		// Two presentations in one session let the status tests tell a partly bookmarked session
		// from a fully bookmarked one.
		db_.execSQL("INSERT INTO trn_endai (pk_trn_endai, fk_trn_session) VALUES (100, 10), (101, 10)");
	}

	@Test
	public void freshDatabaseHasTheSettingsRow() {
		// The helper must create the settings row with pk 3 and these defaults, along with the
		// vw_session view.
		Cursor cursor = db_.rawQuery("SELECT font_size, app_lock, update_url FROM sys_settei WHERE pk_sys_settei = 3", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(14, cursor.getInt(0));
		assertEquals(0, cursor.getInt(1));
		assertEquals("http://localhost:8790/update.zip", cursor.getString(2));
		cursor.close();
		assertEquals(1, AppHost.count("SELECT COUNT(*) FROM sqlite_master WHERE name = 'vw_session' AND type = 'view'"));
	}

	@Test
	public void updateAppliesTheZipAndReportsAFailure() throws Exception {
		TestServer server = new TestServer();
		// The SQL has a semicolon inside a quoted name, so the count check below fails if the
		// script is split on every semicolon rather than only between statements.
		server.files.put("/update.zip", TestServer.zip(
				"data.sql", "INSERT INTO mst_kaijo VALUES (1, 'Hall; A', 'A', 'place_all_01.png');\nINSERT INTO mst_gakkai VALUES (1, 'X');",
				"html/page_ja.html", "<p>page</p>", "img/pin.png", "png"));
		// setSetting points update_url at the test server, which then serves this path.
		server.setSetting(db_, "update_url", "/update.zip");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		MyResources.update(activity);
		waitForDialog();
		assertEquals(1, AppHost.count("SELECT COUNT(*) FROM mst_kaijo WHERE kaijo_name = 'Hall; A'"));
		// Files under html/ and img/ in the zip must land in the app's html and image directories.
		assertEquals("<p>page</p>", TestServer.read(new FileInputStream(new File(MyResources.getHtmlPath(context_), "page_ja.html"))));
		assertTrue(new File(MyResources.getImgPath(context_), "pin.png").exists());

		// A path the server lacks must end in an error dialog titled canNotUpdateDataTitle once
		// the progress dialog closes.
		server.setSetting(db_, "update_url", "/missing.zip");
		MyResources.update(activity);
		waitForDialog();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.ja_canNotUpdateDataTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.stop();
	}

	private static void waitForDialog() throws InterruptedException {
		// Takes the latest dialog at call time, which must be the update's progress dialog. It
		// then polls for up to 200 rounds of 20 ms, about 4 seconds, running queued main-looper
		// work each round so the background result can close the dialog.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void otherBookmarksToggle() {
		// Each call flips the mark for the pair of ids, so a second call clears it, and another
		// pair with the same second id stays unmarked.
		BookmarkOther.updateBookmark(1, 5, db_);
		assertTrue(BookmarkOther.isBookmarked(1, 5, db_));
		assertFalse(BookmarkOther.isBookmarked(2, 5, db_));
		BookmarkOther.updateBookmark(1, 5, db_);
		assertFalse(BookmarkOther.isBookmarked(1, 5, db_));
	}

	@Test
	public void sessionStatusFollowsItsPresentations() {
		session();
		// Status 0 means no presentation of the session is bookmarked, 1 some and 2 all. One of
		// two is not enough for isSessionBookmarked.
		assertEquals(0, Bookmark.bookmarkStatus(10, db_));
		Bookmark.setBookmark(100, db_, context_);
		assertEquals(1, Bookmark.bookmarkStatus(10, db_));
		assertFalse(Bookmark.isSessionBookmarked(10, db_));
		Bookmark.setAllBookmarks(10, db_, context_);
		assertEquals(2, Bookmark.bookmarkStatus(10, db_));
		// Marking the whole session stores one row per presentation.
		assertEquals(2, AppHost.count("SELECT COUNT(*) FROM trn_bookmark"));
		Bookmark.resetAllBookmarks(10, db_, context_);
		assertEquals(0, Bookmark.bookmarkStatus(10, db_));
	}

	@Test
	public void alertRingsTenMinutesBeforeTheSession() {
		session();
		AlarmManager alarmManager = (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE);
		Alert alert = new Alert(context_, alarmManager);
		alert.setAlert(10, db_);
		assertTrue(Alert.isAlerted(10, db_));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		// Ten minutes before the 10:00 start: the alarm must fire at 9:50 on the session day and
		// carry the session id in its pending intent.
		Calendar expected = Common.stringToCalendar("2014/7/17 9:50");
		assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(10, shadowOf(alarm.operation).getSavedIntent().getIntExtra("sessionId", 0));

		alert.cancelAlert(10, db_);
		assertFalse(Alert.isAlerted(10, db_));
		// Cancelling must clear both the stored flag and the scheduled alarm.
		assertEquals(null, shadowOf(alarmManager).getNextScheduledAlarm());
	}

	@Test
	public void exportedBookmarkGoesToTheCalendarAndBack() {
		session();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// Turns on calendar export to the calendar named Work in the settings row.
		db_.execSQL("UPDATE sys_settei SET cal_renkei = 1, cal_name = 'Work' WHERE pk_sys_settei = 3");
		Bookmark.setBookmark(100, db_, context_);
		Bookmark.setBookmark(101, db_, context_);
		Cursor events = context_.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID}, null, null, null);
		// Two bookmarked presentations of one session give a single event named after the session,
		// in calendar 2.
		assertEquals(1, events.getCount());
		events.moveToFirst();
		assertEquals("Opening", events.getString(0));
		assertEquals(2, events.getLong(1));
		events.close();

		Bookmark.resetBookmark(100, db_, context_);
		Bookmark.resetBookmark(101, db_, context_);
		events = context_.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		// Removing both bookmarks must delete that event.
		assertEquals(0, events.getCount());
		events.close();
	}
}
