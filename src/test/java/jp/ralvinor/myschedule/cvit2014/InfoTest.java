/*
 * Runs the information menu, the what's-new list and the Twitter button against the example
 * database and a local server that the class starts once, before all its tests. Pages, PDFs and
 * detail screens are checked through the intents they start and the URLs their WebViews load. For
 * what's new, the checks also cover the generated HTML and the JavaScript bridge calls made on it
 * through PagesTest.link. What's new is read from a tab-separated file whose location comes from
 * the whatsnew_file_url setting, so a test can swap in its own file by changing that setting on
 * its own TestServer.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.PagesTest.html;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.link;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.webViews;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Information pages, what's new and the Twitter link. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private SQLiteDatabase db_;

	/**
	 * Started once per class, unlike the database, which example() reloads before each test.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppHost.startServer();
	}

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
	}

	@Test
	public void informationOpensPagesAndPdfs() throws Exception {
		ListActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The menu holds three entries: entry 0 opens a page whose title is its row and which
		// loads a local html file, and entry 2 opens a PDF.
		assertEquals(3, menu.getListAdapter().getCount());
		menu.getListView().performItemClick(null, 0, 0);
		Activity page = AppHost.follow();
		assertEquals("会長挨拶", text(page.getWindow().getDecorView(), R.id.TextView01));
		assertEquals("file://" + new File(MyResources.getHtmlPath(page), "greeting_ja.html").getPath(),
				shadowOf(webViews(page.getWindow().getDecorView()).get(0)).getLastLoadedUrl());

		menu.getListView().performItemClick(null, 2, 2);
		Intent pdf = next();
		assertEquals("application/pdf", pdf.getType());
		// The PDF is handed to a viewer as a file whose parent folder is named cvit2014 and whose
		// bytes start with the PDF header.
		File copy = new File(pdf.getData().getPath());
		assertTrue(TestServer.read(new FileInputStream(copy)).startsWith("%PDF"));
		assertEquals("cvit2014", copy.getParentFile().getName());

		// With this set, starting an activity that nothing can handle fails, so the same click
		// must show the message that no PDF app is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu.getListView().performItemClick(null, 2, 2);
		assertEquals(menu.getString(R.string.ja_noInstallPdfApplication), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void whatsNewMarksReadLinesAndOpensTheirDetail() throws Exception {
		Activity news = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		WebView page = webViews(news.findViewById(R.id.LinearLayout02)).get(0);
		String html = html(page);
		// Lines sit in a table under the important-notices heading, with each row's id being the
		// line's number; unread rows show the unread icon.
		assertTrue(html, html.contains("<div style=\"display:;\"><h4>重要なお知らせ</h4><table><tr id=\"1\" class=\"list\">"));
		assertTrue(html.contains("Android.writeStatus(2,'2014\\u002d06\\u002d02T09\\u003a00');Android.showDetail('http\\u003a"));
		assertTrue(html.contains("<tr id=\"3\" class=\"list\"><td><img id=\"icon_3\" src=\"whats_midoku.png\" /></td>"));
		// One link is disabled by an empty href and pointer-events:none.
		assertTrue(html.contains("href=\"\" style=\"pointer-events:none;\""));

		link(page, "writeStatus", 2, "2014-06-02T09:00");
		link(page, "showDetail", "http://localhost:8790/news/2.html");
		Activity detail = AppHost.follow();
		assertEquals("http://localhost:8790/news/2.html", shadowOf(webViews(detail.getWindow().getDecorView()).get(0)).getLastLoadedUrl());

		news.findViewById(R.id.reload).performClick();
		assertTrue(news.isFinishing());
		Activity reloaded = AppHost.follow();
		assertTrue(html(webViews(reloaded.findViewById(R.id.LinearLayout02)).get(0)).contains("<tr id=\"2\" class=\"read\">"));
		assertEquals(2, new News("http://localhost:8790/news.tsv").getNotRead(db_));

		reloaded.findViewById(R.id.home).performClick();
		Intent home = next();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("noUpdate", false));
	}

	@Test
	public void linesOutsideTheirWindowAreHiddenAndEmptyNewsSaySo() throws Exception {
		TestServer server = new TestServer();
		server.files.put("/news.tsv", ("1\t\t0\tpast\t2014/06/01 09:00:00\t2014/06/02 09:00:00\t\tS\ta\n"
				+ "2\t\t0\tfuture\t2099/06/01 09:00:00\t\t\tS\tb\n"
				+ "3\t\t0\tnow\t2014/06/01 09:00:00\t2099/06/02 09:00:00\t\tS\tc\n").getBytes("UTF-8"));
		server.files.put("/empty.tsv", new byte[0]);
		server.setSetting(db_, "whatsnew_file_url", "/news.tsv");
		Activity news = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		String html = html(webViews(news.findViewById(R.id.LinearLayout02)).get(0));
		assertTrue(html.contains(">now</a>"));
		assertFalse(html.contains(">past</a>"));
		assertFalse(html.contains(">future</a>"));

		// An empty file must show the no-news text, and a missing file an error dialog titled
		// canNotGetNews.
		server.setSetting(db_, "whatsnew_file_url", "/empty.tsv");
		Activity empty = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		assertEquals(empty.getString(R.string.ja_noNews), text(empty.getWindow().getDecorView(), R.id.noNews));

		server.setSetting(db_, "whatsnew_file_url", "/missing.tsv");
		Activity missing = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		assertEquals(missing.getString(R.string.ja_canNotGetNews), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.stop();
	}

	@Test
	public void twitterOpensTheFeedInABrowser() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("noUpdate", true)).setup().get();
		// The Twitter button opens the feed address with ACTION_VIEW.
		main.getCurrentActivity().findViewById(R.id.twitter).performClick();
		Intent feed = next();
		assertEquals(Intent.ACTION_VIEW, feed.getAction());
		assertEquals("http://feed.example/twitter/", feed.getData().toString());
	}
}
