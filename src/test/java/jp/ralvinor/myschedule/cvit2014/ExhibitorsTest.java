/*
 * Tests the exhibitor screens on the example data: the searchable list and category chooser, the
 * exhibitor page built from a template, the schedule entry tied to the device calendar, the hall
 * map and the nearby list. shown() turns a list into its visible section headers and company
 * names, so whole lists compare as one string. Pages are inspected through PagesTest's html and
 * link helpers. Hall taps go through FloorsTest.tap.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.FloorsTest.tap;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.html;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.link;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.webViews;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.row;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exhibitors, the exhibitor page, its schedule entry and the exhibition hall. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

	/**
	 * Writable example database, used both to change data and to check bookmarks.
	 */
	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
		// The calendar provider must be registered before any schedule is saved or deleted.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}


	/** Section headers and company names as the list shows them. */
	private static List<String> shown(ListActivity list) {
		// A row can show a section header, a company entry or both; headers are bracketed, so a
		// list reads as "[A], name, ...".
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			View row = row(list, i);
			if (row.findViewById(R.id.sepalator).getVisibility() == View.VISIBLE) {
				shown.add("[" + text(row, R.id.sepalatorString) + "]");
			}
			if (row.findViewById(R.id.table).getVisibility() == View.VISIBLE) {
				shown.add(text(row, R.id.name));
			}
		}
		return shown;
	}

	@Test
	public void exhibitorListSearchesAndFilters() throws Exception {
		ListActivity list = Robolectric.buildActivity(TenjiListActivity.class).setup().get();
		// Three exhibitors, each under its own initial header, with the kana header last.
		assertEquals("[[A], Alpha Medical, [G], Gamma Devices, [ハ], ベータ製薬 Beta Pharma]", shown(list).toString());
		EditText keyword = (EditText) list.findViewById(R.id.keyword);
		// The keyword match ignores case, since "gamma" finds the capitalised name.
		keyword.setText("gamma");
		assertEquals("[[G], Gamma Devices]", shown(list).toString());
		// The booth button switches the keyword to booth-number search.
		list.findViewById(R.id.boothBtn).performClick();
		keyword.setText("B 5");
		assertEquals("[[ハ], ベータ製薬 Beta Pharma]", shown(list).toString());
		list.findViewById(R.id.cancel).performClick();
		// Cancel restores the full list: three headers and three names.
		assertEquals(6, shown(list).size());

		BookmarkOther.updateBookmark(1, 3, db_);
		// With exhibitor 3 bookmarked as kind 1, the bookmark filter leaves only that exhibitor.
		list.findViewById(R.id.bookmarkBtn).performClick();
		assertEquals("[[G], Gamma Devices]", shown(list).toString());

		row(list, 1).findViewById(R.id.table).performClick();
		Intent page = next();
		assertEquals(3, page.getIntExtra("id", 0));
		// The page is asked for with showLink 1.
		assertEquals(1, page.getIntExtra("showLink", 0));
		list.findViewById(R.id.mapBtn).performClick();
		assertEquals(TenjiHallActivity.class.getName(), next().getComponent().getClassName());

		list.findViewById(R.id.categoryBtn).performClick();
		Activity categories = AppHost.follow();
		ListActivity chooser = (ListActivity) categories;
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		chooser.findViewById(R.id.bookmarkBtn).performClick();
		// The chooser's bookmark button changes its row count from 1 to 2. Row 1 shows "1" in its
		// second text view, and clicking it returns category 2 as the result.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		View pharma = row(chooser, 1);
		assertEquals("1", ((android.widget.TextView) ((android.view.ViewGroup) pharma).getChildAt(1)).getText().toString());
		pharma.performClick();
		assertTrue(categories.isFinishing());
		Intent chosen = shadowOf(categories).getResultIntent();
		assertEquals(2, chosen.getIntExtra("category", 0));
	}

	@Test
	public void exhibitorPageShowsTheTemplateAndTools() throws Exception {
		Activity page = Robolectric.buildActivity(TenjiActivity.class, new Intent().putExtra("id", 1).putExtra("showLink", 1)).setup().get();
		WebView web = webViews(page.findViewById(R.id.LinearLayout02)).get(0);
		String html = html(web);
		assertTrue(html, html.contains("<h3>Alpha Medical</h3>"));
		assertTrue(html.contains("http://localhost:8790/logo/alpha.png"));
		assertTrue(html.contains("Android.showSessionBySessionNo('O1')"));
		assertTrue(html.contains("Android.showMap(1)"));
		// Every session placeholder in the template is replaced, and the page links call the
		// Android bridge with a session number and exhibitor id.
		assertFalse(html.contains("{SESSION"));
		// Session link O1 asks for session 11, showMap for exhibitor 1, and showCategory for
		// category 1.
		link(web, "showSessionBySessionNo", "O1");
		assertEquals("11", next().getStringExtra("text"));
		link(web, "showMap", 1);
		assertEquals(1, next().getIntExtra("id", 0));
		link(web, "showCategory", 1);
		assertEquals(1, next().getIntExtra("category", 0));

		// The next and previous buttons move between exhibitors, so the page shows another
		// exhibitor before returning.
		page.findViewById(R.id.nextpage).performClick();
		assertTrue(html(webViews(page.findViewById(R.id.LinearLayout02)).get(0)).contains("<h3>Gamma Devices</h3>"));
		page.findViewById(R.id.prepage).performClick();
		page.findViewById(R.id.small).performClick();
		assertEquals(12, MyFontSize.getFontSize(page));
		page.findViewById(R.id.memo).performClick();
		// The memo screen receives the exhibitor id and type "4" as strings.
		Intent memo = next();
		assertEquals("1", memo.getStringExtra("memoId"));
		assertEquals("4", memo.getStringExtra("type"));

		page.findViewById(R.id.bookmark).performClick();
		// Item 1 of the bookmark dialog bookmarks without a schedule; the next click on a
		// bookmarked exhibitor removes the bookmark without a dialog choice.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertTrue(BookmarkOther.isBookmarked(1, 1, db_));
		page.findViewById(R.id.bookmark).performClick();
		assertFalse(BookmarkOther.isBookmarked(1, 1, db_));
	}

	@Test
	public void exhibitorPageWithoutBoothOrCategoryOrKnownSessions() throws Exception {
		// Exhibitor 3 loses its area, booth and categories, and gets one session number that is
		// absent from the data.
		db_.execSQL("UPDATE trn_exhibitor SET area = '', booth = '', session_no = 'S9,P1' WHERE pk_trn_exhibitor = 3");
		db_.execSQL("DELETE FROM trn_exhibitor_category WHERE fk_trn_exhibitor = 3");
		Activity page = Robolectric.buildActivity(TenjiActivity.class, new Intent().putExtra("id", 3)).setup().get();
		String html = html(webViews(page.findViewById(R.id.LinearLayout02)).get(0));
		assertTrue(html, html.contains("Android.showSessionBySessionNo('P1')"));
		// Only the known session is linked, and the booth placeholder is removed rather than left
		// in the page.
		assertFalse(html.contains("S9") || html.contains("{BOOTHNO}"));
	}

	@Test
	public void scheduleEntryGoesToTheCalendarAndCanBeDeleted() throws Exception {
		Activity page = Robolectric.buildActivity(TenjiActivity.class, new Intent().putExtra("id", 1).putExtra("showLink", 1)).setup().get();
		page.findViewById(R.id.bookmark).performClick();
		// With the calendar link off, item 0 shows the schedule confirmation dialog instead of
		// opening the input screen.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals(page.getString(R.string.ja_confirmSettingSchedule), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		db_.execSQL("UPDATE sys_settei SET cal_renkei = 1, cal_name = 'Personal' WHERE pk_sys_settei = 3");
		page.findViewById(R.id.bookmark).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// With the link on, the input screen opens prefilled with the company name and the booth
		// as the location.
		Activity input = AppHost.follow();
		assertEquals("Alpha Medical", ((EditText) input.findViewById(R.id.scheduleTitle)).getText().toString());
		assertEquals("A 12", ((EditText) input.findViewById(R.id.scheduleLocation)).getText().toString());
		((EditText) input.findViewById(R.id.startTime)).setText("15:00");
		input.findViewById(R.id.save).performClick();
		assertTrue(BookmarkOther.isBookmarked(1, 1, db_));
		Cursor events = page.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}, null, null, null);
		assertEquals(1, events.getCount());
		events.moveToFirst();
		assertEquals("Alpha Medical", events.getString(0));
		// Saving at 15:00 bookmarks the exhibitor and creates one event on the exhibition date at
		// that time.
		assertEquals(Common.stringToCalendar("2014/7/17 15:00").getTimeInMillis(), events.getLong(1));
		events.close();

		page.findViewById(R.id.bookmark).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Activity edit = AppHost.follow();
		// With a schedule in place, item 0 opens the edit screen showing the saved time.
		assertEquals("15:00", ((EditText) edit.findViewById(R.id.startTime)).getText().toString());
		page.findViewById(R.id.bookmark).performClick();
		// Item 1 removes the bookmark, the schedule row and the calendar event together.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertFalse(BookmarkOther.isBookmarked(1, 1, db_));
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_personal_schedule"));
		events = page.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		assertEquals(0, events.getCount());
		events.close();
	}

	@Test
	public void hallPinsTheExhibitorAndListsAZone() throws Exception {
		Activity hall = Robolectric.buildActivity(TenjiHallActivity.class, new Intent().putExtra("id", 2)).setup().get();
		WebView map = webViews(hall.findViewById(R.id.LinearLayout02)).get(0);
		assertTrue(html(map).contains("place_all_100_ja.png"));
		// Finishing the page load triggers pinning, so the last script sent is dropPin.
		shadowOf(map).getWebViewClient().onPageFinished(map, "about:blank");
		assertEquals("javascript:dropPin()", shadowOf(map).getLastLoadedUrl());

		// With scroll at 0, the tap's screen position maps to image pixels through the scale
		// alone.
		map.scrollTo(0, 0);
		tap(map, 60, 100);
		AlertDialog zone = ShadowAlertDialog.getLatestAlertDialog();
		// The zone at that point holds two exhibitors. The second, by furigana order, is exhibitor
		// 3.
		assertEquals(2, zone.getListView().getCount());
		zone.getListView().performItemClick(null, 1, 1);
		assertEquals(3, next().getIntExtra("id", 0));
		hall.findViewById(R.id.goList).performClick();
		assertEquals(TenjiListActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aroundMeListsTheExhibitors() {
		ListActivity around = Robolectric.buildActivity(KaijoTenjiListBeaconActivity.class).setup().get();
		// The nearby list shows the same six entries as the unfiltered exhibitor list.
		assertEquals(6, shown(around).size());
	}
}
