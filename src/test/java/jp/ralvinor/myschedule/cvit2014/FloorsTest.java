/*
 * Drives the venue, floor-map, pin-map and room-session screens through Robolectric against the
 * example database, and checks each screen by the intents it starts. Before each test, example()
 * reloads the example database. Taps reach the map WebViews through tap(), which sends raw touch
 * events at image pixel coordinates. JavaScript bridge calls, HTML reads, row lookups and the
 * retrieval of the next started intent come from helpers in PagesTest and ProgrammeTest. Some
 * tests first edit rows or delete an image file to reach the empty and missing cases, so the
 * database handle is kept in a field.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.PagesTest.html;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.link;
import static jp.ralvinor.myschedule.cvit2014.PagesTest.webViews;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.row;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Floor maps and the rooms' sessions. */
@RunWith(RobolectricTestRunner.class)
public class FloorsTest {

	/**
	 * Handle to the example database, kept so a test can change rows before it builds the activity
	 * that reads them.
	 */
	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		// Runs before every test, so row edits made by one test never reach the next.
		db_ = AppHost.loadExample();
	}

	/** A tap at a point of the image (the tests' maps are shown at scale 1). */
	static void tap(WebView map, int x, int y) {
		// Both events share the point and the down time, and the UP is stamped 50 ms later, so the
		// pair forms one short press with no movement between down and up.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void venueMapListsFloorsAndRooms() throws Exception {
		// The venue screen shows the overview image in a WebView, a list of two floors and a room
		// picker, and each choice is checked by the extras of the intent it starts.
		Activity venue = Robolectric.buildActivity(KaijoListActivity.class).setup().get();
		WebView overview = webViews(venue.findViewById(R.id.kaijo_map)).get(0);
		assertTrue(html(overview).contains("place_all_ja.png"));
		ListView floors = (ListView) venue.findViewById(R.id.list_view);
		assertEquals(2, floors.getCount());
		// Position 1 is the second floor row and must carry zumenId 2.
		floors.performItemClick(null, 1, 1);
		assertEquals(2, next().getIntExtra("zumenId", 0));

		venue.findViewById(R.id.selectKaijo).performClick();
		AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, rooms.getListView().getCount());
		// Position 2 in the three-room dialog is room 3, which lies on floor 2, so both ids travel
		// in the intent.
		rooms.getListView().performItemClick(null, 2, 2);
		Intent room = next();
		assertEquals(3, room.getIntExtra("pkMstKaijo", 0));
		assertEquals(2, room.getIntExtra("zumenId", 0));

		// On the overview, the point (200, 60) falls in room 2 of floor 1 and opens that floor's
		// map with the room given.
		tap(overview, 200, 60);
		Intent floor = next();
		assertEquals(KaijoKaisaiSessionImageActivity.class.getName(), floor.getComponent().getClassName());
		assertEquals(2, floor.getIntExtra("pkMstKaijo", 0));
		assertEquals(1, floor.getIntExtra("zumenId", 0));
		// Lets time pass before the second tap, which must again open a floor map, this time for
		// room 1 at (60, 60).
		AppHost.idle(1000);
		tap(overview, 60, 60);
		assertEquals(1, next().getIntExtra("pkMstKaijo", 0));
	}

	@Test
	public void floorMapOpensTheTappedRoomAndItsPin() throws Exception {
		// Floor 1's map is a TouchableWebView. A tap inside a room's area opens that room's
		// sessions by its number as a string, and taps elsewhere start nothing.
		Activity floor = Robolectric.buildActivity(KaijoKaisaiSessionImageActivity.class, new Intent().putExtra("zumenId", 1)).setup().get();
		WebView map = webViews(floor.findViewById(R.id.LinearLayout02)).get(0);
		assertTrue(map instanceof TouchableWebView);
		tap(map, 60, 100);
		assertEquals("1", next().getStringExtra("kaijoNo"));
		tap(map, 200, 100);
		// next() yields null here, so the tap at (200, 100) started no activity.
		assertEquals(null, next());
		// A fresh activity makes the tap at (160, 100) the first one on its map.
		floor = Robolectric.buildActivity(KaijoKaisaiSessionImageActivity.class, new Intent().putExtra("zumenId", 1)).setup().get();
		tap(webViews(floor.findViewById(R.id.LinearLayout02)).get(0), 160, 100);
		assertEquals(null, next());

		Activity pinned = Robolectric.buildActivity(PinDropMapActivity.class, new Intent().putExtra("no", 2)).setup().get();
		WebView pinMap = webViews(pinned.findViewById(R.id.LinearLayout02)).get(0);
		assertTrue(html(pinMap).contains("place_all_01_ja.png"));
		// Finishing the page load makes the activity call dropPin through a javascript: URL for
		// the pin of room 2.
		shadowOf(pinMap).getWebViewClient().onPageFinished(pinMap, "about:blank");
		assertEquals("javascript:dropPin(0)", shadowOf(pinMap).getLastLoadedUrl());
		// The page's showSessionByKaijo bridge call must open room 2's session list.
		link(pinMap, "showSessionByKaijo");
		assertEquals("2", next().getStringExtra("kaijoNo"));
	}

	@Test
	public void missingMapsShowTheirTexts() throws Exception {
		// Floor 9 has no map, so the screen shows the no-map text instead of a WebView.
		Activity missing = Robolectric.buildActivity(KaijoKaisaiSessionImageActivity.class, new Intent().putExtra("zumenId", 9)).setup().get();
		assertEquals(missing.getString(R.string.ja_noMapFile), text(missing.getWindow().getDecorView(), R.id.TextView01));
		// With room 3's pin rows gone, its floor still opens on the floor 2 image.
		db_.execSQL("DELETE FROM mst_pin_zahyo WHERE fk_mst_kaijo = 3");
		Activity noPin = Robolectric.buildActivity(KaijoKaisaiSessionImageActivity.class,
				new Intent().putExtra("zumenId", 2).putExtra("pkMstKaijo", 3)).setup().get();
		assertTrue(html(webViews(noPin.findViewById(R.id.LinearLayout02)).get(0)).contains("place_all_02_ja.png"));
		// An empty map_file for the room gives the room's own no-map text instead.
		db_.execSQL("UPDATE mst_kaijo SET map_file = '' WHERE pk_mst_kaijo = 3");
		Activity noMap = Robolectric.buildActivity(KaijoKaisaiSessionImageActivity.class,
				new Intent().putExtra("zumenId", 2).putExtra("pkMstKaijo", 3)).setup().get();
		assertEquals(noMap.getString(R.string.ja_noKaijoMapFile), text(noMap.getWindow().getDecorView(), R.id.TextView01));

		// With the overview image deleted, the home screen's floor-map button opens floor 1's map
		// directly.
		new File(MyResources.getImgPath(missing), "place_all_ja.png").delete();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("noUpdate", true)).setup().get();
		main.getCurrentActivity().findViewById(R.id.floormap).performClick();
		Intent floor = next();
		assertEquals(KaijoKaisaiSessionImageActivity.class.getName(), floor.getComponent().getClassName());
		assertEquals(1, floor.getIntExtra("zumenId", 0));
	}

	@Test
	public void roomSessionsByTab() throws Exception {
		// Moves schedule day 2 to 2099-12-31 by both its sort key and its shown date, so its
		// sessions count as upcoming.
		db_.execSQL("UPDATE mst_nittei SET kaisaibi_sort = '20991231', kaisaibi = '12/31' WHERE pk_mst_nittei = 2");
		ListActivity room = Robolectric.buildActivity(KaijoKaisaiSessionListActivity.class, new Intent().putExtra("kaijoNo", "1")).setup().get();
		assertEquals("第1会場 Room A", text(room.getWindow().getDecorView(), R.id.TextTitle));
		// running: none; upcoming: 12/31 with session 30
		assertEquals(5, room.getListAdapter().getCount());
		// Row 1 holds the message for no running session, row 3 the date and row 4 the session
		// itself.
		assertEquals(room.getString(R.string.ja_noNowOnSessions), text(row(room, 1), R.id.message));
		assertEquals("12/31", text(row(room, 3), R.id.date));
		row(room, 4).findViewById(R.id.sessionLayout).performClick();
		assertEquals("30", next().getStringExtra("text"));

		// The past tab lists this room's earlier sessions in three rows, with the third row
		// showing the time range.
		room.findViewById(R.id.pastBtn).performClick();
		assertEquals(3, room.getListAdapter().getCount());
		assertEquals("9:00-10:30", text(row(room, 2), R.id.time));

		// The map button passes the room's number as the int extra no, the same extra
		// PinDropMapActivity is started with above.
		room.findViewById(R.id.map).performClick();
		assertEquals(1, next().getIntExtra("no", 0));
		// Home returns to MainActivity with noUpdate set, just as the tests build it themselves.
		room.findViewById(R.id.home).performClick();
		Intent home = next();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("noUpdate", false));
	}
}
