/*
 * Drives the memo, evaluation and alert screens under Robolectric against the example database,
 * which the @Before step reloads for every test. The tests check the rows written to trn_memo and
 * trn_evaluation and the button images the session page draws from them. The memo helper builds
 * MemoActivity from intent extras, types a text and presses save, so tests call it several times
 * in a row to create, overwrite or empty the same memo. Activities started by clicks are read back
 * with ProgrammeTest.next, which returns the started intents one at a time, in the order they were
 * started.
 */
package jp.ralvinor.myschedule.cvit2014;

import static jp.ralvinor.myschedule.cvit2014.ProgrammeTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Memos, evaluations and session alerts. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * Handle from AppHost.loadExample; the alert test passes it to Alert.setAlert.
	 */
	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
	}


	/**
	 * Returns the resource id the ImageView's drawable was created from, so a test can compare it
	 * against an R.drawable constant instead of inspecting the image itself.
	 */
	private static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * memoId, type and title are passed exactly as given; the tests use this helper for session
	 * memos (type "1") and for person memos (type "5").
	 */
	private static Activity memo(String memoId, String type, String title, String text) {
		Activity memo = Robolectric.buildActivity(MemoActivity.class,
				new Intent().putExtra("memoId", memoId).putExtra("type", type).putExtra("title", title)).setup().get();
		((EditText) memo.findViewById(R.id.memo)).setText(text);
		memo.findViewById(R.id.save).performClick();
		return memo;
	}

	@Test
	public void memoIsSavedShownAndRemovedWhenEmptied() throws Exception {
		// Saving an empty text for a memo that does not exist yet leaves trn_memo with no rows.
		memo("10", "1", "Opening", "");
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_memo"));
		Activity saved = memo("10", "1", "Opening", "bring slides");
		// A non-empty save finishes the memo screen, and a freshly built page for session 10 then
		// shows the memo button in its on state.
		assertTrue(saved.isFinishing());
		Activity page = Robolectric.buildActivity(SessionInfoActivity.class, new Intent().putExtra("text", "10")).setup().get();
		assertEquals(R.drawable.btn_memo_on, image(page, R.id.memo));

		// Reopening the memo with the same extras shows the passed title and loads the stored text
		// back into the editor.
		Activity again = Robolectric.buildActivity(MemoActivity.class,
				new Intent().putExtra("memoId", "10").putExtra("type", "1").putExtra("title", "Opening")).setup().get();
		assertEquals("Opening", ((TextView) again.findViewById(R.id.title)).getText().toString());
		assertEquals("bring slides", ((EditText) again.findViewById(R.id.memo)).getText().toString());
		// Text made only of a space counts as empty: saving it deletes the stored row, so the
		// count returns to zero.
		memo("10", "1", "Opening", " ");
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM trn_memo"));

		memo("20141106093000", "5", "佐藤 花子", "ask about stents");
		// A person memo is stored with type 5 and the person's name in the name column.
		assertEquals(1, AppHost.count("SELECT COUNT(*) FROM trn_memo WHERE type = 5 AND name = '佐藤 花子'"));
	}

	@Test
	public void memoListShowsEachMemoWithItsTitle() throws Exception {
		memo("100", "2", "PCI today", "question");
		memo("1", "4", "Alpha Medical", "visit");
		ListActivity list = Robolectric.buildActivity(MemoListActivity.class).setup().get();
		assertEquals(2, list.getListAdapter().getCount());
		// Position 1 holds the type "2" memo even though it was saved first, so the list is not in
		// save order. Its title extra carries the fuller stored title rather than the title given
		// when saving.
		list.getListView().performItemClick(null, 1, 0);
		Intent intent = next();
		assertEquals("100", intent.getStringExtra("memoId"));
		assertEquals("PCIの現在 PCI today", intent.getStringExtra("title"));
	}

	@Test
	public void evaluationTurnsTheButtonOn() throws Exception {
		Activity evaluate = Robolectric.buildActivity(EvaluateActivity.class, new Intent().putExtra("id", "10").putExtra("type", "1")).setup().get();
		((RatingBar) evaluate.findViewById(R.id.rating)).setRating(4);
		evaluate.findViewById(R.id.save).performClick();
		// Here count reads the stored rating itself, so 4 matches the stars set above; the row
		// must also have status 1.
		assertEquals(4, AppHost.count("SELECT evaluation FROM trn_evaluation WHERE pk_trn_evaluation = 10 AND type = 1 AND status = 1"));
		Activity page = Robolectric.buildActivity(SessionInfoActivity.class, new Intent().putExtra("text", "10")).setup().get();
		assertEquals(R.drawable.review_on, image(page, R.id.evaluate));
	}

	@Test
	public void alertNotifiesAndLeadsToTheSession() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Schedules an alert for session 10, then hands the alarm's saved intent straight to
		// NotificationReceiver instead of waiting for the alarm to fire.
		new Alert(context, alarmManager).setAlert(10, db_);
		Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		new NotificationReceiver().onReceive(context, alarm);

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 10, the same number as the session.
		Notification notification = shadowOf(notifications).getNotification(10);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		// Opening the notification's content intent starts the alert screen, whose name, date and
		// room texts come from session 10 in the example data.
		Activity alert = AppHost.start(opened);
		assertEquals("オープニングシンポジウム Opening Symposium", ((TextView) alert.findViewById(R.id.sessionName)).getText().toString());
		assertEquals("7/17(Thu) 09:00 - 10:30", ((TextView) alert.findViewById(R.id.sessionDate)).getText().toString());
		assertEquals("第1会場 Room A", ((TextView) alert.findViewById(R.id.sessionKaijo)).getText().toString());
		alert.findViewById(R.id.showSession).performClick();
		assertEquals("10", next().getStringExtra("text"));
	}
}
