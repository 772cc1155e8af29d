/*
 * Tests the area guide screens against example data reloaded before each test: the menu, the
 * facility map, the facility list and one facility's page. locate() gives the shadow
 * LocationManager a GPS fix for the distance and route checks. map() reaches the GoogleMap inside
 * the screen's SupportMapFragment, whose markers, camera and listeners are read directly. Screens
 * the app starts are checked with ProgrammeTest.next or built with AppHost.follow.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.PagesTest.webViews;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.row;
import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The area guide: weather, facility maps and lists, and the facility page. */
@RunWith(RobolectricTestRunner.class)
public class AreaGuideTest {

	/**
	 * Writable database from loadExample, used to check the bookmarks that screens write.
	 */
	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
	}

	/** The device is at Tokyo Station with location on. */
	private static void locate() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6813);
		here.setLongitude(139.7660);
		// The provider is enabled and given a last known location, so screens can read a position
		// without waiting for updates.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	private static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	@Test
	public void menuOpensWeatherAndTheFacilityMaps() throws Exception {
		ListActivity menu = Robolectric.buildActivity(ShisetuActivity.class).setup().get();
		assertEquals(7, menu.getListAdapter().getCount());
		assertEquals("天気", text(row(menu, 0), R.id.text));
		menu.getListView().performItemClick(null, 0, 0);
		// follow builds the weather screen from the recorded intent, and its WebView's last URL is
		// the Japanese weather setting.
		Activity weather = AppHost.follow();
		assertEquals("http://localhost:8790/weather_ja.html", shadowOf(webViews(weather.getWindow().getDecorView()).get(0)).getLastLoadedUrl());
		menu.getListView().performItemClick(null, 3, 3);
		// Menu row 3 asks for the facility map of category 3; next only reads the intent without
		// starting it.
		Intent restaurants = next();
		assertEquals(3, restaurants.getIntExtra("category", 0));
		assertEquals("レストラン", restaurants.getStringExtra("categoryName"));
	}

	@Test
	public void facilityMapShowsMarkersAndTheDetailPanel() throws Exception {
		locate();
		FragmentActivity shuhen = Robolectric.buildActivity(ShuhenMapActivity.class,
				new Intent().putExtra("category", 3).putExtra("categoryName", "レストラン")).setup().get();
		GoogleMap map = map(shuhen);
		// In the example data, category 3 has three markers, and the camera starts at the venue
		// latitude used later in this class.
		assertEquals(3, map.markers_.size());
		assertEquals(35.6812, map.camera_.target_.latitude, 1e-6);
		assertEquals(View.GONE, shuhen.findViewById(R.id.shisetuDetail).getVisibility());

		// The first marker is facility 3, as the bookmark check below shows, and clicking it opens
		// the detail panel.
		Marker soba = map.markers_.get(0);
		map.onMarkerClickListener_.onMarkerClick(soba);
		assertEquals(View.VISIBLE, shuhen.findViewById(R.id.shisetuDetail).getVisibility());
		assertEquals("東京都千代田区丸の内3-3", text(shuhen.getWindow().getDecorView(), R.id.textAddress));
		assertEquals("03-4444-5555", text(shuhen.getWindow().getDecorView(), R.id.textTel));
		assertEquals("(予約)", text(shuhen.getWindow().getDecorView(), R.id.textTelInfo));
		// Only the unit is checked, since the exact distance depends on the located position.
		assertTrue(text(shuhen.getWindow().getDecorView(), R.id.textDistance).endsWith("m"));
		shuhen.findViewById(R.id.bookmark).performClick();
		assertTrue(BookmarkOther.isBookmarked(2, 3, db_));
		shuhen.findViewById(R.id.map).performClick();
		// The route intent carries the facility's coordinates as daddr.
		assertTrue(next().getData().toString().contains("daddr=35.68,139.769"));

		// The current-position button moves the camera to the longitude set by locate(), and the
		// venue button moves it to the venue's longitude.
		shuhen.findViewById(R.id.genzaichi).performClick();
		assertEquals(139.7660, map.camera_.target_.longitude, 1e-6);
		shuhen.findViewById(R.id.kaijo).performClick();
		assertEquals(139.7671, map.camera_.target_.longitude, 1e-6);
		// A map click, here at the marker's own position without a marker click, hides the panel.
		map.onMapClickListener_.onMapClick(soba.getPosition());
		assertEquals(View.GONE, shuhen.findViewById(R.id.shisetuDetail).getVisibility());
		shuhen.findViewById(R.id.goList).performClick();
		Intent list = next();
		assertEquals(ShisetuListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(3, list.getIntExtra("category", 0));
	}

	@Test
	public void facilityListSortsFiltersAndOpensThePage() throws Exception {
		locate();
		Location here = ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		ActivityController<ShisetuListActivity> shown = Robolectric.buildActivity(ShisetuListActivity.class, new Intent().putExtra("category", 3)
				.putExtra("categoryName", "レストラン").putExtra("categoryShosai", 0).putExtra("myPoint", here)).setup();
		Activity list = shown.get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Under sub-category 0 the list shows two restaurants. Clicking the first asks for
		// facility 4's page.
		assertEquals(2, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("すし善 Sushi Zen", text(first, R.id.title));
		assertTrue(text(first, R.id.textDistance).endsWith("m"));
		first.performClick();
		assertEquals(4, next().getIntExtra("id", 0));

		list.findViewById(R.id.shosaiCategory).performClick();
		// Choosing dialog item 1 narrows the list to one facility.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("そば処 Soba House", text(rows.getAdapter().getView(0, null, rows), R.id.title));

		// Facility 4 is bookmarked directly and the sub-category is reset to item 0, so the
		// bookmark filter leaves only that row.
		BookmarkOther.updateBookmark(2, 4, db_);
		list.findViewById(R.id.shosaiCategory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		list.findViewById(R.id.bookmarkBtn).performClick();
		assertEquals(1, rows.getAdapter().getCount());
		// After pause and resume, the bookmark button still shows its "on" drawable, so the filter
		// state survives the lifecycle.
		shown.pause().resume();
		assertEquals(R.drawable.bookmark_tenji_on, shadowOf(((ImageView) list.findViewById(R.id.bookmarkBtn)).getDrawable()).getCreatedFromResId());
		list.findViewById(R.id.goMap).performClick();
		assertEquals(ShuhenMapActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void facilityPageShowsItsMarkerAndTools() throws Exception {
		FragmentActivity page = Robolectric.buildActivity(ShisetuBookmarkActivity.class, new Intent().putExtra("id", 1)).setup().get();
		assertEquals(1, map(page).markers_.size());
		assertEquals("国際会議場 Conference Center", text(page.getWindow().getDecorView(), R.id.title));
		// Two clicks toggle facility 1's bookmark on and then off again.
		page.findViewById(R.id.bookmark).performClick();
		assertTrue(BookmarkOther.isBookmarked(2, 1, db_));
		page.findViewById(R.id.bookmark).performClick();
		assertFalse(BookmarkOther.isBookmarked(2, 1, db_));
		page.findViewById(R.id.detail).performClick();
		assertEquals("http://localhost:8790/center.html", next().getData().toString());
		page.findViewById(R.id.map).performClick();
		// With no location available, the route button shows a confirmation dialog instead of
		// starting an intent.
		assertEquals(page.getString(R.string.ja_confirmSettingPositionTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		locate();
		page.findViewById(R.id.map).performClick();
		// Once located, saddr holds the device position and daddr holds facility 1's position.
		assertTrue(next().getData().toString().contains("saddr=35.6813,139.766&daddr=35.6812,139.7671"));
	}
}
