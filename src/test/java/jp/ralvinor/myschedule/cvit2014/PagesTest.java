/*
 * Exercises the session page, the paged abstract view, and the person, affiliation, field and
 * chart screens, all over the example database that is reloaded before each test. Pages drawn in
 * WebViews are checked through the HTML last passed to loadDataWithBaseURL. Their JavaScript links
 * are imitated by link, which reflectively calls a method on the object registered under the name
 * "Android". List screens are checked through tableRows. Each click that starts an activity is
 * matched by one ProgrammeTest.next call, because next takes the oldest intent that has not yet
 * been read.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The session page, the abstract pages and the pages they link to. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
	}


	/** Calls a method of the page's bridge object, as a link of the page would. */
	static void link(WebView page, String method, Object... args) throws Exception {
		// Invokes the first declared method whose name matches, without comparing parameter types.
		// A name that is not found ends the test with an AssertionError carrying that name.
		Object bridge = shadowOf(page).getJavascriptInterface("Android");
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		}
		throw new AssertionError(method);
	}

	static String html(WebView page) {
		// Only the data of the most recent loadDataWithBaseURL call is returned, so a page loaded
		// twice shows only its latest HTML.
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void sessionPageShowsTheSessionAndItsTools() throws Exception {
		Activity page = Robolectric.buildActivity(SessionInfoActivity.class, new Intent().putExtra("text", "10")).setup().get();
		// The session page's WebView is the first child of LinearLayout02.
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.LinearLayout02)).getChildAt(0);
		String html = html(web);
		assertTrue(html, html.contains("<h3>オープニングシンポジウム Opening Symposium</h3>"));
		assertTrue(html.contains("座長）佐藤 花子"));
		assertTrue(html.contains("Android.showSessionByKaijo('1')"));
		assertTrue(html.contains("Android.showEndai('101')"));
		// No raw "{ZATYO" text may remain anywhere in the generated page.
		assertFalse(html.contains("{ZATYO"));
		assertTrue(html.contains("var fromBookmark = false;"));

		// The small button stores 12 in row 3 of sys_settei, the same value MyFontSize then reads,
		// and disables itself.
		page.findViewById(R.id.small).performClick();
		assertEquals(12, AppHost.count("SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3"));
		assertEquals(12, MyFontSize.getFontSize(page));
		assertFalse(page.findViewById(R.id.small).isEnabled());

		// Two clicks toggle the bookmark: the status reads 2 after the first click and 0 after the
		// second.
		page.findViewById(R.id.bookmark).performClick();
		assertEquals(2, Bookmark.bookmarkStatus(10, db_));
		page.findViewById(R.id.bookmark).performClick();
		assertEquals(0, Bookmark.bookmarkStatus(10, db_));

		// The memo button passes the session id as memoId with type "1". The map button passes the
		// room as the int extra "no", which is 1 for session 10.
		page.findViewById(R.id.memo).performClick();
		Intent memo = next();
		assertEquals("10", memo.getStringExtra("memoId"));
		assertEquals("1", memo.getStringExtra("type"));
		page.findViewById(R.id.evaluate).performClick();
		assertEquals(EvaluateActivity.class.getName(), next().getComponent().getClassName());
		page.findViewById(R.id.map).performClick();
		assertEquals(1, next().getIntExtra("no", 0));

		// Each bridge call below starts one activity and passes its argument on as kaijoNo, name
		// or text respectively.
		link(web, "showSessionByKaijo", "1");
		assertEquals("1", next().getStringExtra("kaijoNo"));
		link(web, "searchSessionByZatyo", "佐藤 花子");
		assertEquals("佐藤 花子", next().getStringExtra("name"));
		link(web, "showEndai", "101");
		assertEquals("101", next().getStringExtra("text"));
	}

	@Test
	public void lockedAbstractAsksForThePassword() throws Exception {
		// With app_lock on and a password set, the page still lists the title of talk 100 but
		// leaves out its abstract text.
		db_.execSQL("UPDATE sys_settei SET app_lock = 1, password = 'secret' WHERE pk_sys_settei = 3");
		Activity page = Robolectric.buildActivity(SessionInfoActivity.class, new Intent().putExtra("text", "10")).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.LinearLayout02)).getChildAt(0);
		assertTrue(html(web).contains("PCIの現在 PCI today") && !html(web).contains("Abstract of S-1"));
		link(web, "showEndai", "100");
		// With the lock on, showEndai opens a password dialog instead of starting the abstract
		// page.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the posted work so the error dialog exists before its title is checked. A
		// wrong password starts nothing, so next returns null.
		AppHost.idle(0);
		assertEquals(page.getString(R.string.ja_passwordErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(next());

		link(web, "showEndai", "100");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The right password starts the abstract page for talk 100 and also sets app_lock back to
		// 0 in the database.
		AppHost.idle(0);
		assertEquals("100", next().getStringExtra("text"));
		assertEquals(0, AppHost.count("SELECT app_lock FROM sys_settei WHERE pk_sys_settei = 3"));
	}

	@Test
	public void abstractPagesSwipeWithinTheSession() throws Exception {
		// Clearing shoroku for talk 101 makes its page show the no-abstract string.
		db_.execSQL("UPDATE trn_endai SET shoroku = NULL WHERE pk_trn_endai = 101");
		Activity page = Robolectric.buildActivity(EndaiActivity.class, new Intent().putExtra("text", "100")).setup().get();
		ViewPager pager = (ViewPager) page.findViewById(R.id.shorokuPager);
		// The pager holds the two talks of the session; page 0 is talk 100, and page 1, reached
		// below, is talk 101.
		assertEquals(2, pager.getAdapter().getCount());
		WebView first = webViews(pager).get(0);
		String html = html(first);
		assertTrue(html, html.contains("S-1 PCIの現在 PCI today"));
		assertTrue(html.contains("Android.searchEndaiByChosha('山田 太郎')"));
		assertTrue(html.contains("Android.showBunyaList('1')"));
		link(first, "showSession", "10");
		assertEquals("10", next().getStringExtra("text"));
		link(first, "searchEndaiByChosha", "山田 太郎");
		assertEquals("山田 太郎", next().getStringExtra("name"));
		link(first, "showBunyaList", "1");
		assertEquals(1, next().getIntExtra("pkMstBunya", 0));
		link(first, "showChart", "chart.png");
		assertEquals("chart.png", next().getStringExtra("imgFileName"));
		// Moving to page 1 and idling builds that page's WebView, so webViews now finds a second
		// one.
		pager.setCurrentItem(1);
		AppHost.idle(0);
		assertTrue(html(webViews(pager).get(1)).contains(page.getString(R.string.ja_shorokuNoAbstract)));

		// The toolbar buttons act on the page currently shown, so after the move the bookmark,
		// memo and evaluate buttons refer to talk 101 with type "2".
		page.findViewById(R.id.bookmark).performClick();
		assertTrue(Bookmark.isEndaiBookmarked(101, db_));
		assertFalse(Bookmark.isEndaiBookmarked(100, db_));
		page.findViewById(R.id.large).performClick();
		assertEquals(16, AppHost.count("SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3"));
		page.findViewById(R.id.memo).performClick();
		Intent memo = next();
		assertEquals("101", memo.getStringExtra("memoId"));
		assertEquals("2", memo.getStringExtra("type"));
		page.findViewById(R.id.evaluate).performClick();
		Intent evaluate = next();
		assertEquals("101", evaluate.getStringExtra("id"));
		assertEquals("2", evaluate.getStringExtra("type"));
		page.findViewById(R.id.map).performClick();
		assertEquals(1, next().getIntExtra("no", 0));
	}

	/**
	 * Collects WebViews depth first, in child order. Once a WebView is found, its own children are
	 * not searched.
	 */
	static java.util.List<WebView> webViews(View view) {
		java.util.List<WebView> found = new java.util.ArrayList<WebView>();
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** The clickable rows (tables) of a list screen's adapter, in order. */
	private static java.util.List<View> tableRows(android.app.ListActivity list) {
		java.util.List<View> rows = new java.util.ArrayList<View>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Each row is built afresh with a null convertView, so no recycled state carries
			// between rows. Rows whose table view is not VISIBLE are left out.
			View row = list.getListAdapter().getView(i, null, list.getListView());
			if (row.findViewById(R.id.table).getVisibility() == View.VISIBLE) {
				rows.add(row.findViewById(R.id.table));
			}
		}
		return rows;
	}

	@Test
	public void personPageListsChairedSessionsAndKeepsBookmarkAndMemo() throws Exception {
		android.app.ListActivity person = Robolectric.buildActivity(ZachoEnjaActivity.class, new Intent().putExtra("name", "佐藤 花子")).setup().get();
		java.util.List<View> sessions = tableRows(person);
		// The person page lists two chaired sessions, and the first one opens session 10.
		assertEquals(2, sessions.size());
		sessions.get(0).performClick();
		assertEquals("10", next().getStringExtra("text"));
		person.findViewById(R.id.bookmark).performClick();
		assertTrue(BookmarkPerson.isBookmarked("佐藤 花子", db_));
		person.findViewById(R.id.memo).performClick();
		Intent memo = next();
		assertEquals("5", memo.getStringExtra("type"));
		assertEquals("佐藤 花子", memo.getStringExtra("title"));
		// The large button sets the stored font size to 16, and this page reads it back.
		person.findViewById(R.id.large).performClick();
		assertEquals(16, MyFontSize.getFontSize(person));

		// A speaker whose name begins with the searched name is added before the speaker page is
		// built, and three talk rows are expected with it present.
		db_.execSQL("INSERT INTO trn_chosha VALUES (111, 2, '', '山田 太郎丸(やまだ たろうまる)', 'やまだ たろうまる', '1')");
		android.app.ListActivity speaker = Robolectric.buildActivity(ZachoEnjaActivity.class, new Intent().putExtra("name", "山田 太郎")).setup().get();
		java.util.List<View> talks = tableRows(speaker);
		assertEquals(3, talks.size());
		talks.get(0).performClick();
		assertEquals("100", next().getStringExtra("text"));
	}

	@Test
	public void affiliationPageListsSessionsAndPresentations() throws Exception {
		String name = "大阪大学病院 Osaka University Hospital";
		android.app.ListActivity affiliation = Robolectric.buildActivity(ShozokuActivity.class, new Intent().putExtra("name", name)).setup().get();
		java.util.List<View> rows = tableRows(affiliation);
		// Two session rows come first, then four talk rows. Index 0 opens session 10, and index 2,
		// the first talk, opens EndaiActivity.
		assertEquals(2 + 4, rows.size());
		rows.get(0).performClick();
		assertEquals("10", next().getStringExtra("text"));
		rows.get(2).performClick();
		assertEquals(EndaiActivity.class.getName(), next().getComponent().getClassName());
		affiliation.findViewById(R.id.bookmark).performClick();
		assertTrue(BookmarkShozoku.isBookmarked(name, db_));
		affiliation.findViewById(R.id.small).performClick();
		assertEquals(12, MyFontSize.getFontSize(affiliation));
	}

	@Test
	public void fieldPageGroupsPresentationsByDay() throws Exception {
		Activity field = Robolectric.buildActivity(BunyaListActivity.class, new Intent().putExtra("pkMstBunya", 1)).setup().get();
		// bunyaContent holds one child per day; the day title ends with the talk count, 5 here.
		ViewGroup days = (ViewGroup) field.findViewById(R.id.bunyaContent);
		assertEquals(1, days.getChildCount());
		assertEquals("7/17(Thu)（5）", ((android.widget.TextView) days.findViewById(R.id.bunyaTitle)).getText().toString());
		// Clicking the header expands the day. settle(200) lets the expansion run before the talk
		// rows, the second child of the day view, are counted.
		days.findViewById(R.id.bunyaHeader).performClick();
		AppHost.settle(200);
		ViewGroup talks = (ViewGroup) ((ViewGroup) days.getChildAt(0)).getChildAt(1);
		assertEquals(5, talks.getChildCount());
		talks.getChildAt(0).findViewById(R.id.table).performClick();
		assertEquals("100", next().getStringExtra("text"));
		field.findViewById(R.id.bookmark).performClick();
		// The field bookmark is checked with the arguments 3 and field id 1.
		assertTrue(BookmarkOther.isBookmarked(3, 1, db_));
		// The field screen's onKeyDown returns false for a volume-up press.
		assertFalse(field.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void chartViewerShowsTheChartOrAsksForTheNetwork() throws Exception {
		Intent chart = new Intent().putExtra("imgFileName", "chart.png");
		Activity local = Robolectric.buildActivity(ZuhyoActivity.class, chart).setup().get();
		WebView web = webViews(local.getWindow().getDecorView()).get(0);
		// Without chart_url, the chart is loaded as a file URL from the folder given by
		// MyResources.getImgPath.
		assertEquals("file://" + MyResources.getImgPath(local).getPath() + "/chart.png", shadowOf(web).getLastLoadedUrl());

		// Once chart_url is set and there is no active network, a newly built viewer shows the
		// need-internet text in TextView01.
		db_.execSQL("UPDATE sys_settei SET chart_url = 'http://localhost:8790/chart/' WHERE pk_sys_settei = 3");
		android.net.ConnectivityManager network = (android.net.ConnectivityManager) local.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(ZuhyoActivity.class, chart).setup().get();
		assertEquals(offline.getString(R.string.ja_needInternet), ((android.widget.TextView) offline.findViewById(R.id.TextView01)).getText().toString());
	}
}
