/*
 * Checks start-up and the home screen: the splash timing and the files it copies, the password
 * lock, the home icons and tabs, the language switch, the news badge and device registration.
 * Tests follow the app through nextStarted(), which takes the next recorded activity start. Each
 * start is taken only once and in order, so a start left unread by one click is what the next
 * check sees. japanese() puts the static LANGUAGE_MODE back to 1 after each test, because
 * languageButtonRestartsInEnglish switches to English and static fields outlive a test.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		AppHost.startServer();
	}

	@After
	public void japanese() {
		ResourceConverter.LANGUAGE_MODE = 1;
	}

	/**
	 * A new helper on every call; tests use it to change settings row 3 before the activity that
	 * reads it is built.
	 */
	private static SQLiteDatabase db() {
		return new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}


	/**
	 * Returns null when nothing was started, Intent.class for an intent without a component, and
	 * otherwise the target activity class.
	 */
	private static Class<?> nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? Intent.class : classOf(intent);
	}

	/**
	 * A name that cannot be loaded fails the test with an AssertionError instead of a checked
	 * exception.
	 */
	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A splash that is paused and stopped must still be waiting after 3000 ms and move to the
	 * password check only after restart and resume. A fresh splash must be waiting at 2900 ms and
	 * finishing at 3000 ms; that 100 ms step pins the delay.
	 */
	@Test
	public void launchCopiesThePagesAndLoadsTheConference() throws Exception {
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
		AppHost.idle(3000);
		assertEquals(null, nextStarted());
		left.restart().resume();
		AppHost.idle(3000);
		assertEquals(PasswordCheckActivity.class, nextStarted());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.splashImg).getBackground());
		AppHost.idle(2900);
		assertEquals(null, nextStarted());
		AppHost.idle(100);
		assertTrue(splash.isFinishing());
		// With no lock set, the password check must have copied the pages and images and then
		// finished on its own.
		Activity check = AppHost.follow();
		assertTrue(check instanceof PasswordCheckActivity);
		assertTrue(new File(MyResources.getHtmlPath(check), "session_ja.html").exists());
		assertTrue(new File(MyResources.getImgPath(check), "pin.png").exists());
		assertTrue(check.isFinishing());

		// MainActivity then downloads the conference: 3 venues, the floor map image, HomeActivity
		// in the current tab and 5 tabs in all.
		MainActivity main = (MainActivity) AppHost.follow();
		AppHost.waitWhileShowing();
		assertEquals(3, AppHost.count("SELECT COUNT(*) FROM mst_kaijo"));
		assertTrue(new File(MyResources.getImgPath(main), "place_all_ja.png").exists());
		assertTrue(main.getCurrentActivity() instanceof HomeActivity);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void noUpdateSkipsTheDownload() {
		// With the noUpdate extra nothing is downloaded, so mst_kaijo stays empty.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("noUpdate", true)).setup();
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM mst_kaijo"));
	}

	@Test
	public void lockedAbstractsAskForThePasswordAtStart() throws Exception {
		// Locks the app with the password 'secret'. A wrong entry shows a second dialog whose
		// positive button still goes on to MainActivity but keeps app_lock at 1; the right entry
		// goes on and clears it to 0.
		db().execSQL("UPDATE sys_settei SET app_lock = 1, password = 'secret' WHERE pk_sys_settei = 3");
		Robolectric.buildActivity(PasswordCheckActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(MainActivity.class, nextStarted());
		assertEquals(1, AppHost.count("SELECT app_lock FROM sys_settei WHERE pk_sys_settei = 3"));

		Robolectric.buildActivity(PasswordCheckActivity.class).setup();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(MainActivity.class, nextStarted());
		assertEquals(0, AppHost.count("SELECT app_lock FROM sys_settei WHERE pk_sys_settei = 3"));
	}

	@Test
	public void everyHomeIconOpensItsScreenOrTab() throws Exception {
		MainActivity main = AppHost.launch();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		TabHost tabHost = main.getTabHost();
		assertEquals(2, ((android.widget.LinearLayout) home.findViewById(R.id.llmain)).getChildCount());
		// Each row pairs a home icon with the tab index it must select (an Integer) or the class
		// it must start (Intent.class for an implicit intent). For example, R.id.schedule must
		// select tab 3 and leave the tab bar visible.
		Object[][] icons = {
			{R.id.whatsonnow, KaisaiSessionListActivity.class}, {R.id.programoverview, 2}, {R.id.floormap, KaijoListActivity.class},
			{R.id.messages, WhatsNewActivity.class}, {R.id.information, MenuActivity.class}, {R.id.search, 1},
			{R.id.exhibitors, TenjiListActivity.class}, {R.id.program, SearchActivity.class}, {R.id.speakers, SearchActivity.class},
			{R.id.schedule, 3}, {R.id.bookmark, 4}, {R.id.note, MemoListActivity.class}, {R.id.aroundme, Intent.class},
			{R.id.twitter, ShisetuActivity.class}, {R.id.areaGuide, SettingActivity.class}, {R.id.sync, WebViewActivity.class}};
		for (Object[] icon : icons) {
			// Going back to tab 0 before each click means a tab switch made by the previous icon
			// cannot hide a failure.
			tabHost.setCurrentTab(0);
			home.findViewById((Integer) icon[0]).performClick();
			AppHost.idle(0);
			if (icon[1] instanceof Integer) {
				assertEquals(icon[1], tabHost.getCurrentTab());
				assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
			} else {
				// The icon's resource name is the assertion message, so a failure names the icon.
				assertEquals(home.getResources().getResourceEntryName((Integer) icon[0]), icon[1], nextStarted());
			}
		}
		// The help icon is hidden here, where Bluetooth LE is off; the next test expects it once
		// the feature is on.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.help).getVisibility());
	}

	@Test
	public void withBluetoothLeAroundMeAndHelpShow() throws Exception {
		// The feature has to be set before launch(), which builds the home screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		HomeActivity home = (HomeActivity) AppHost.launch().getCurrentActivity();
		home.findViewById(R.id.aroundme).performClick();
		assertEquals(KaijoTenjiListBeaconActivity.class, nextStarted());
		home.findViewById(R.id.help).performClick();
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The help page is chosen through the "file" extra, and the page built from that intent
		// must show the info title.
		assertEquals("myschedule_ja.html", help.getStringExtra("file"));
		Activity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
		assertEquals(home.getString(R.string.ja_myScheduleInfo), ((TextView) page.findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void languageButtonRestartsInEnglish() throws Exception {
		MainActivity main = AppHost.launch();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		((Button) home.findViewById(R.id.changeLang)).performClick();
		assertTrue(home.isFinishing());
		assertEquals(0, ResourceConverter.getLanguageFromPreferences(home));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class, classOf(intent));

		MainActivity english = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppHost.waitWhileShowing();
		HomeActivity englishHome = (HomeActivity) english.getCurrentActivity();
		assertNotNull(englishHome.findViewById(R.id.hsvmain));
		assertEquals("Home", ((TextView) english.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
	}

	/** A device without the push service: its check throws, as the service's own does. */
	@Implements(com.google.android.gcm.GCMRegistrar.class)
	public static class NoPushService {
		/**
		 * This stub check always throws, so the test runs as it would on a device where the push
		 * check fails.
		 */
		@Implementation
		protected static void checkDevice(android.content.Context context) {
			throw new UnsupportedOperationException("no push service");
		}
	}

	/**
	 * A shadow reaches a library class only if its package is instrumented, hence
	 * instrumentedPackages. The badge is the second child of R.id.badge's parent, and it must read
	 * 3 and open WhatsNewActivity.
	 */
	@Test
	@Config(shadows = NoPushService.class, instrumentedPackages = "com.google.android.gcm")
	public void newsBadgeCountsUnreadLinesWithoutPushAndOpensWhatsNew() throws Exception {
		MainActivity main = AppHost.launch();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		AppHost.settle(1000);
		View badge = ((android.view.ViewGroup) home.findViewById(R.id.badge).getParent()).getChildAt(1);
		assertEquals("3", ((TextView) badge).getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.performClick();
		assertEquals(WhatsNewActivity.class, nextStarted());
	}

	@Test
	public void homeRegistersTheDevice() throws Exception {
		// A second server on a free port takes the registration post; setSetting aims
		// device_registration_url at its /register path before launch.
		TestServer server = new TestServer();
		server.setSetting(db(), "device_registration_url", "/register");
		AppHost.launch();
		AppHost.settle(1000);
		String body = server.posted.get("/register");
		// If nothing was posted, body is null and startsWith throws instead of failing the
		// assertion; the body is the assertion's message otherwise.
		assertTrue(body, body.startsWith("os=android&device_id=APA91"));
		server.stop();
	}
}
