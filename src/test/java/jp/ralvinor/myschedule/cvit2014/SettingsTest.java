/*
 * Drives SettingActivity with Robolectric clicks. It then checks the results in the app's SQLite
 * tables, in the calendar provider and in the most recent alert dialog. server() runs once for the
 * whole class, and open() gives each test a fresh application context, a writable database and a
 * registered CalendarProvider. The helpers confirm(), setLoginId() and sync() press buttons in the
 * order the app asks for them: first the button that opens a dialog, then that dialog's positive
 * button. The two sync tests each build a login ID from System.nanoTime, so neither can receive
 * data sent under the other's ID.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: data update, calendar export, login ID and web sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * open() sets both fields again before every test; rows written through db_ are the ones the
	 * app's screens are expected to read.
	 */
	private Context context_;
	private SQLiteDatabase db_;

	/**
	 * Runs once for the class, not once per test.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppHost.startServer();
	}

	/**
	 * The calendar provider must be registered before any calendar query; without it the resolver
	 * has no provider for CalendarContract.AUTHORITY and the event queries in
	 * calendarExportFollowsTheSettings cannot run.
	 */
	@Before
	public void open() {
		context_ = RuntimeEnvironment.getApplication();
		db_ = new MySQLiteOpenHelper(context_).getWritableDatabase();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}


	/**
	 * Presses the positive button of the dialog shown last, so it must come right after the click
	 * that opens a dialog; otherwise an older dialog's button is pressed instead.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	/**
	 * Tests compare this title with string resources to tell which dialog the app chose.
	 */
	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Types the ID into the dialog's custom view, which must be an EditText or the cast throws,
	 * then confirms.
	 */
	private static void setLoginId(Activity settings, String id) {
		settings.findViewById(R.id.SetLoginId).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(id);
		confirm();
	}

	/**
	 * A login ID must be set first; loginIdIsShownAndKept shows that without one the sync button
	 * opens a can-not-sync dialog instead.
	 */
	private static void sync(Activity settings) throws Exception {
		settings.findViewById(R.id.SyncBookmark).performClick();
		confirm();
		AppHost.waitWhileShowing();
	}

	/**
	 * After an update the venue table must hold 3 rows and the session list must show 5 entries;
	 * both numbers come from the data the server sends.
	 */
	@Test
	public void updateDataDownloadsTheConference() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.updateData).performClick();
		confirm();
		AppHost.waitWhileShowing();
		assertEquals(3, AppHost.count("SELECT COUNT(*) FROM mst_kaijo"));
		assertEquals(5, ((android.app.ListActivity) Robolectric.buildActivity(SessionListActivity.class).setup().get()).getListAdapter().getCount());
	}

	/**
	 * RegisterCalendar turns cal_renkei on (1) and shows a confirmation dialog, and pressing it a
	 * second time at the end turns it off (0).
	 */
	@Test
	public void calendarExportFollowsTheSettings() throws Exception {
		AppHost.loadExample();
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Spinner calendars = (Spinner) settings.findViewById(R.id.SelectCalendar);
		assertEquals(3, calendars.getCount());
		assertEquals("Work", calendars.getItemAtPosition(2));
		settings.findViewById(R.id.RegisterCalendar).performClick();
		assertEquals(1, AppHost.count("SELECT cal_renkei FROM sys_settei WHERE pk_sys_settei = 3"));
		assertEquals(settings.getString(R.string.ja_confirmSettingCalendarTitle), dialogTitle());
		// The selection must take effect before the bookmark click; the event below is expected in
		// calendar 2.
		calendars.setSelection(2);
		AppHost.idle(0);

		// The bookmark button toggles: the first click must add exactly one event, and the second
		// click must leave the events table empty.
		Activity page = Robolectric.buildActivity(SessionInfoActivity.class, new Intent().putExtra("text", "10")).setup().get();
		page.findViewById(R.id.bookmark).performClick();
		Cursor events = context_.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{CalendarContract.Events.CALENDAR_ID}, null, null, null);
		assertEquals(1, events.getCount());
		events.moveToFirst();
		assertEquals(2, events.getLong(0));
		events.close();
		page.findViewById(R.id.bookmark).performClick();
		events = context_.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		assertEquals(0, events.getCount());
		events.close();

		settings.findViewById(R.id.RegisterCalendar).performClick();
		assertEquals(0, AppHost.count("SELECT cal_renkei FROM sys_settei WHERE pk_sys_settei = 3"));
	}

	/**
	 * Without an ID the button shows the warning text and sync refuses with the can-not-sync
	 * dialog.
	 */
	@Test
	public void loginIdIsShownAndKept() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(settings.getString(R.string.ja_warningToInputLoginId), ((Button) settings.findViewById(R.id.SetLoginId)).getText().toString());
		settings.findViewById(R.id.SyncBookmark).performClick();
		assertEquals(settings.getString(R.string.ja_canNotSyncTitle), dialogTitle());
		setLoginId(settings, "someone@example.com");
		// A newly built screen must still show the ID, so the ID has to be stored rather than held
		// in the first activity.
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("ログインID：someone@example.com", ((Button) again.findViewById(R.id.SetLoginId)).getText().toString());
	}

	/**
	 * Round trip: data is sent under a new ID, the local tables are emptied as on a fresh install,
	 * and a second sync must bring back every item.
	 */
	@Test
	public void syncCarriesBookmarksAlertsAndMemosToAnotherInstall() throws Exception {
		AppHost.loadExample();
		String id = "dr.a+" + System.nanoTime() + "@example.com";
		Bookmark.setBookmark(100, db_, context_);
		BookmarkOther.updateBookmark(1, 2, db_);
		new Alert(context_, (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE)).setAlert(10, db_);
		// The memo holds '&', '%' and non-ASCII text, so any missing form-encoding or escaping
		// step on either side of the sync would alter it.
		db_.execSQL("INSERT INTO trn_memo (pk_trn_memo, type, memo, last_modified) VALUES (10, 1, 'スライド & 質問 100%', '2014/07/17 09:00:00')");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setLoginId(settings, id);
		sync(settings);

		// Emptying the four tables that the sync fills means anything found after the next sync
		// can only have come from the server.
		for (String table : new String[]{"trn_bookmark", "trn_bookmark_other", "trn_alerm", "trn_memo"}) {
			db_.delete(table, null, null);
		}
		// This screen never sets an ID, so the one set above must have been stored.
		sync(Robolectric.buildActivity(SettingActivity.class).setup().get());
		assertEquals(1, AppHost.count("SELECT COUNT(*) FROM trn_bookmark WHERE fk_trn_endai = 100"));
		assertEquals(1, AppHost.count("SELECT COUNT(*) FROM trn_bookmark_other WHERE type = 1 AND id = 2"));
		assertTrue(Alert.isAlerted(10, db_));
		Cursor memo = db_.rawQuery("SELECT memo FROM trn_memo WHERE pk_trn_memo = 10 AND type = 1", null);
		memo.moveToFirst();
		assertEquals("スライド & 質問 100%", memo.getString(0));
		memo.close();
	}

	/**
	 * Stores a bookmark list under a new ID that mixes unknown presentation 999 with a known 100.
	 * The app's sync must then reject the whole import, with a dialog naming 999 and no rows
	 * written to either table, not even 100.
	 */
	@Test
	public void unknownPresentationRejectsTheWholeImport() throws Exception {
		AppHost.loadExample();
		String id = "dr.b+" + System.nanoTime() + "@example.com";
		// The URL is fixed to localhost:8790, so the server started in server() must be listening
		// there.
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8790/sync").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("JSON_smart_bookmark=" + URLEncoder.encode("{\"smart_uid\":\"" + id + "\",\"smart_bookmark\":[999,100],\"smart_exhibitor_bookmark\":[2]}", "UTF-8")).getBytes("UTF-8"));
		}
		// A 200 only means the post was taken; the failure is expected later, in the app.
		assertEquals(200, post.getResponseCode());
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setLoginId(settings, id);
		sync(settings);
		assertEquals(settings.getString(R.string.ja_canNotImportTitle), dialogTitle());
		assertEquals("演題 999 は登録されていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_bookmark"));
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_bookmark_other"));
	}
}
