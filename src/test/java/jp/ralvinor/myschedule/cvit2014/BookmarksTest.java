/*
 * Tests the bookmark tab with the example data; the tab lists one expandable group per bookmark
 * kind under bookmarkContent. open() clicks a group header and waits 300 ms so worker threads can
 * fill the group's rows. The calendar provider is registered in @Before because removing a
 * scheduled exhibitor also deletes its calendar event.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bookmark tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	private SQLiteDatabase db_;
	/**
	 * Application context, used for the model calls and the calendar content resolver.
	 */
	private Context context_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
		context_ = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}


	private static ViewGroup groups(Activity tab) {
		return (ViewGroup) tab.findViewById(R.id.bookmarkContent);
	}

	private static String title(ViewGroup group) {
		return ((TextView) group.findViewById(R.id.bookmarkTitle)).getText().toString();
	}

	/** Opens a group and returns its rows. */
	private static ViewGroup open(ViewGroup group) throws Exception {
		group.findViewById(R.id.bookmarkHeader).performClick();
		AppHost.settle(300);
		// The rows are read from the group's child at index 1.
		return (ViewGroup) group.getChildAt(1);
	}

	@Test
	public void bookmarksAppearByGroupAndOpenTheirScreens() throws Exception {
		// Each kind gets at least one bookmark through the model classes before the tab is built,
		// so all six groups appear.
		Bookmark.setAllBookmarks(10, db_, context_);
		BookmarkPerson.setBookmark("佐藤 花子", db_);
		BookmarkShozoku.setBookmark("大阪大学病院 Osaka University Hospital", db_);
		BookmarkOther.updateBookmark(3, 1, db_);
		BookmarkOther.updateBookmark(1, 1, db_);
		BookmarkOther.updateBookmark(2, 3, db_);
		Activity tab = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
		AppHost.settle(300);
		assertEquals(6, groups(tab).getChildCount());
		// Group titles carry their count in full-width parentheses: sessions come first and
		// facilities last.
		assertEquals("セッション（1）", title((ViewGroup) groups(tab).getChildAt(0)));
		assertEquals("施設（1）", title((ViewGroup) groups(tab).getChildAt(5)));

		ViewGroup sessions = open((ViewGroup) groups(tab).getChildAt(0));
		assertEquals(2, sessions.getChildCount());
		// Row 1 of the session group asks for session 10 and marks the request as coming from a
		// bookmark.
		sessions.getChildAt(1).findViewById(R.id.table).performClick();
		Intent session = next();
		assertEquals("10", session.getStringExtra("text"));
		assertTrue(session.hasExtra("isFromBookmark"));
		String page = PagesTest.html(PagesTest.webViews(Robolectric.buildActivity(SessionInfoActivity.class, session).setup().get().getWindow().getDecorView()).get(0));
		// The session page built from that intent takes its fromBookmark script branch, which
		// hides noBookmark elements.
		assertTrue(page, page.contains("var fromBookmark = true;\nif (fromBookmark) {\n  document.write('<style>.noBookmark { display: none; }</style>');"));
		((ViewGroup) groups(tab).getChildAt(0)).findViewById(R.id.bookmarkHeader).performClick();
		assertEquals(0, ((ViewGroup) ((ViewGroup) groups(tab).getChildAt(0)).getChildAt(1)).getChildCount());

		// Each remaining group's last row must hide its nowOn marker and open the screen paired
		// with it here.
		Object[][] opens = {{1, ZachoEnjaActivity.class}, {2, ShozokuActivity.class}, {3, BunyaListActivity.class},
			{4, TenjiActivity.class}, {5, ShisetuBookmarkActivity.class}};
		for (Object[] kind : opens) {
			ViewGroup rows = open((ViewGroup) groups(tab).getChildAt((Integer) kind[0]));
			assertEquals(View.GONE, rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.nowOn).getVisibility());
			rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.table).performClick();
			assertEquals(((Class<?>) kind[1]).getName(), next().getComponent().getClassName());
		}

		tab.findViewById(R.id.large).performClick();
		// The large font button sets the saved size to 16.
		assertEquals(16, MyFontSize.getFontSize(tab));
	}

	@Test
	public void removingAScheduledExhibitorDropsTheScheduleAndEvent() throws Exception {
		// Turning on the calendar link in settings row 3 makes the schedule create a real calendar
		// event.
		db_.execSQL("UPDATE sys_settei SET cal_renkei = 1, cal_name = 'Personal' WHERE pk_sys_settei = 3");
		MyCalendarEvent visit = new MyCalendarEvent();
		visit.title_ = "Alpha Medical";
		ContentValues schedule = new ContentValues();
		schedule.put("fk_trn_exhibitor", 1);
		// The event id from StdCalendar is stored with exhibitor 1, and the exhibitor is then
		// bookmarked as kind 1.
		schedule.put("event_id", new StdCalendar(context_).insert(db_, visit));
		db_.insert("trn_personal_schedule", null, schedule);
		BookmarkOther.updateBookmark(1, 1, db_);

		Activity tab = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
		ViewGroup rows = open((ViewGroup) groups(tab).getChildAt(0));
		// This is the only bookmark, so group 0 holds it. Its bookmark button asks for
		// confirmation before removing.
		rows.getChildAt(0).findViewById(R.id.bookmark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.ja_confirmDeleteTenjiBookmark), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(300);
		assertFalse(BookmarkOther.isBookmarked(1, 1, db_));
		// Confirming removes the bookmark, the schedule row and the calendar event, and the tab
		// then shows its empty message.
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_personal_schedule"));
		Cursor events = context_.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		assertEquals(0, events.getCount());
		events.close();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.noData).getVisibility());
		assertEquals(tab.getString(R.string.ja_noBookmarks), ((TextView) tab.findViewById(R.id.noData)).getText().toString());
	}

	@Test
	public void backReturnsToTheHomeTab() throws Exception {
		// MainActivity is built directly with noUpdate, without AppHost.launch's splash path.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("noUpdate", true)).setup().get();
		TabHost tabs = main.getTabHost();
		tabs.setCurrentTab(4);
		Activity tab = main.getCurrentActivity();
		assertTrue(tab instanceof BookmarkHolderActivity);
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the bookmark tab (tab 4) returns to tab 0.
		assertEquals(0, tabs.getCurrentTab());
	}
}
