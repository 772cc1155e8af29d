/*
 * Covers the programme screens: the list of sessions running now, the day timetable with its
 * filter and list mode, the full session list, and the search screen that feeds the result lists.
 * Each test reloads the example database, and sessionNow rewrites session dates so that session 10
 * is running whenever the test runs. The helpers next, row and text are also used by the other
 * test classes. next takes started intents in order, row builds an adapter row without a recycled
 * view, and text reads a TextView's string. Timetable boxes are TextViews under
 * relativeLayoutBody, gathered by boxes and found by text with box.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {

	private SQLiteDatabase db_;

	@Before
	public void example() throws Exception {
		db_ = AppHost.loadExample();
	}

	static Intent next() {
		// Returns null when no started intent is left, which PagesTest relies on after a wrong
		// password.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// Passing null as convertView makes the adapter build a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Moves day 1 to today and session 10 to the whole of it. */
	private void sessionNow() {
		// Day 1 is rewritten to today's date in yyyy/M/d form, and session 10 is stretched from
		// 00:00 to 23:59, so it counts as running at any time of day.
		db_.execSQL("UPDATE mst_nittei SET kaisaibi_naibu = ? WHERE pk_mst_nittei = 1", new Object[]{new SimpleDateFormat("yyyy/M/d").format(new Date())});
		db_.execSQL("UPDATE trn_session SET start_time = '00:00', end_time = '23:59' WHERE pk_trn_session = 10");
	}

	@Test
	public void whatsOnNowListsRunningSessionsByRoom() throws Exception {
		// Before sessionNow runs, nothing is on now: the adapter is empty and the empty view shows
		// the no-session string.
		ListActivity empty = Robolectric.buildActivity(KaisaiSessionListActivity.class).setup().get();
		assertEquals(0, empty.getListAdapter().getCount());
		assertEquals(empty.getString(R.string.ja_noNowOnSession), text(empty.getWindow().getDecorView(), android.R.id.empty));

		sessionNow();
		ListActivity now = Robolectric.buildActivity(KaisaiSessionListActivity.class).setup().get();
		// One running session gives two rows: row 0 is the room heading and row 1 is the session.
		// Its start time prints as 0:00, with no leading zero on the hour.
		assertEquals(2, now.getListAdapter().getCount());
		assertEquals("第1会場 Room A", text(row(now, 0), R.id.date));
		View session = row(now, 1);
		assertEquals("0:00-23:59", text(session, R.id.time));
		// The click goes to sessionLayout inside the row rather than to a list item click, and it
		// starts the session page for id 10.
		session.findViewById(R.id.sessionLayout).performClick();
		Intent intent = next();
		assertEquals(SessionInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("10", intent.getStringExtra("text"));
	}

	/** The texts of the session boxes on the timetable body (child 0 is the background). */
	private static java.util.List<String> boxes(Activity timetable) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		ViewGroup body = (ViewGroup) timetable.findViewById(R.id.relativeLayoutBody);
		// Starts at index 1 because child 0 is the background; children that are not TextViews are
		// skipped.
		for (int i = 1; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) body.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	private static View box(Activity timetable, String start) {
		ViewGroup body = (ViewGroup) timetable.findViewById(R.id.relativeLayoutBody);
		for (int i = 1; i < body.getChildCount(); i++) {
			// Returns the first box whose text contains the given string, so the string has to be
			// unique among the boxes. No match ends the test with an AssertionError.
			if (body.getChildAt(i) instanceof TextView && ((TextView) body.getChildAt(i)).getText().toString().contains(start)) {
				return body.getChildAt(i);
			}
		}
		throw new AssertionError(start);
	}

	@Test
	public void timetableDrawsTheDayAndOpensItsBoxes() throws Exception {
		// Adds talk 201 to session 20 before the screen is built, so that session has more talks
		// to list.
		db_.execSQL("INSERT INTO trn_endai VALUES (201, 20, 2, 'P-3', 'ポスター演題3 Poster talk 3', '', '0', '', '')");
		Activity timetable = Robolectric.buildActivity(NitteihyoActivity.class).setup().get();
		// idle runs the posted drawing work, so the counts below see the finished timetable.
		AppHost.idle(0);
		assertEquals(2, ((ViewGroup) timetable.findViewById(R.id.nitteis)).getChildCount());
		assertEquals("7/17(Thu)", text(timetable.getWindow().getDecorView(), R.id.TextView01));
		ViewGroup societies = (ViewGroup) timetable.findViewById(R.id.gakkaiContent);
		assertEquals(2, societies.getChildCount());
		assertEquals(timetable.getString(R.string.ja_zenGakkai), ((TextView) societies.getChildAt(0)).getText().toString());
		assertEquals(16, ((ViewGroup) timetable.findViewById(R.id.relativeLayoutTop)).getChildCount());
		assertEquals(4, ((ViewGroup) timetable.findViewById(R.id.relativeLayoutSide)).getChildCount());
		// Day 1 shows three boxes, and the poster box's text is its name followed by a newline and
		// its time range.
		assertEquals(3, boxes(timetable).size());
		assertTrue(boxes(timetable).contains("ポスターセッション Poster Session\n09:00-10:00"));

		box(timetable, "Opening").performClick();
		assertEquals("10", next().getStringExtra("text"));
		// The poster box starts a list activity with a numeric sessionId extra instead of a
		// session page, and starting that intent shows two entries.
		box(timetable, "Poster Session").performClick();
		Intent posters = next();
		assertEquals(1090003, posters.getIntExtra("sessionId", 0));
		ListActivity shared = (ListActivity) AppHost.start(posters);
		assertEquals(2, shared.getListAdapter().getCount());
		((ViewGroup) timetable.findViewById(R.id.relativeLayoutSide)).getChildAt(1).performClick();
		// Clicking child 1 of the side column started the room page with kaijoNo "1".
		assertEquals("1", next().getStringExtra("kaijoNo"));

		// Scrolling scene_scroller sideways moves horizontalScrollView to the same x, 100 here.
		timetable.findViewById(R.id.scene_scroller).scrollTo(100, 0);
		assertEquals(100, timetable.findViewById(R.id.horizontalScrollView).getScrollX());

		((ViewGroup) timetable.findViewById(R.id.nitteis)).getChildAt(1).performClick();
		// After tapping the second day tab, the body is redrawn with one box and the heading
		// changes to the second day.
		assertEquals(1, boxes(timetable).size());
		assertEquals("7/18(Fri)", text(timetable.getWindow().getDecorView(), R.id.TextView01));

		// The nitteiId extra 2 opens the timetable directly on the second day.
		Activity secondDay = Robolectric.buildActivity(NitteihyoActivity.class, new Intent().putExtra("nitteiId", 2)).setup().get();
		assertEquals("7/18(Fri)", text(secondDay.getWindow().getDecorView(), R.id.TextView01));
	}

	@Test
	public void timetableFilterAndListMode() throws Exception {
		Activity timetable = Robolectric.buildActivity(NitteihyoActivity.class).setup().get();
		// The filter works in two dialogs. Choosing category 0 opens a second list; checking its
		// item 0 and pressing filterSelect leaves only the opening symposium box.
		timetable.findViewById(R.id.filter).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		ListView categoryList = (ListView) ((ViewGroup) categories.findViewById(R.id.filterCategoryList)).getChildAt(0);
		categoryList.performItemClick(null, 0, 0);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) ((ViewGroup) types.findViewById(R.id.filterList)).getChildAt(0)).setItemChecked(0, true);
		types.findViewById(R.id.filterSelect).performClick();
		assertEquals(1, boxes(timetable).size());
		assertTrue(boxes(timetable).get(0).startsWith("オープニングシンポジウム"));

		// switchBtn shows sessionlist, which holds the same single filtered session, and clicking
		// it opens session 10.
		timetable.findViewById(R.id.switchBtn).performClick();
		ListView list = (ListView) timetable.findViewById(R.id.sessionlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("10", next().getStringExtra("text"));
	}

	@Test
	public void sessionListShowsEverySessionAndKeepsAffiliationsOnRecycledRows() throws Exception {
		ListActivity sessions = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		assertEquals(5, sessions.getListAdapter().getCount());
		ListView list = sessions.getListView();
		// Row 3 has no affiliation, so its shozoku view is GONE. Reusing that same view for row 0
		// must make shozoku visible again and fill in the numbered affiliation text.
		View noAffiliation = list.getAdapter().getView(3, null, list);
		assertEquals("ポスター2 Poster 2", text(noAffiliation, R.id.TextViewSessionName));
		assertEquals(View.GONE, noAffiliation.findViewById(R.id.shozoku).getVisibility());
		View recycled = list.getAdapter().getView(0, noAffiliation, list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.shozoku).getVisibility());
		assertEquals("1:大阪大学病院 Osaka University Hospital", text(recycled, R.id.TextViewShozoku));
		// Position 4, the last of the five sessions, opens session 30.
		list.performItemClick(null, 4, 0);
		assertEquals("30", next().getStringExtra("text"));
	}

	@Test
	public void searchFeedsTheResultLists() throws Exception {
		// isProgram hides personFields. Picking spinner entry 2 and searching leads, through
		// AppHost.follow, to a list with one session.
		Activity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("isProgram", Boolean.TRUE)).setup().get();
		assertEquals(View.GONE, search.findViewById(R.id.personFields).getVisibility());
		((Spinner) search.findViewById(R.id.nittei)).setSelection(2);
		search.findViewById(R.id.searchSession).performClick();
		ListActivity sessions = (ListActivity) AppHost.follow();
		assertEquals(1, sessions.getListAdapter().getCount());

		// With no extras, a partial name alone finds three sessions.
		Activity tab = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) tab.findViewById(R.id.personName)).setText("山田");
		tab.findViewById(R.id.searchSession).performClick();
		assertEquals(3, ((ListActivity) AppHost.follow()).getListAdapter().getCount());

		// isSpeakers hides programFields, and searching talks by the full name gives six rows.
		Activity speakers = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("isSpeakers", Boolean.TRUE)).setup().get();
		assertEquals(View.GONE, speakers.findViewById(R.id.programFields).getVisibility());
		((EditText) speakers.findViewById(R.id.personName)).setText("山田 太郎");
		speakers.findViewById(R.id.searchEndai).performClick();
		ListActivity endais = (ListActivity) AppHost.follow();
		assertEquals(6, endais.getListAdapter().getCount());
		// Row 1 opens the abstract page for talk 100 with an items extra of "[100]". Row 0 opens
		// session 10 instead.
		endais.getListView().performItemClick(null, 1, 0);
		Intent abstractPage = next();
		assertEquals(EndaiActivity.class.getName(), abstractPage.getComponent().getClassName());
		assertEquals("100", abstractPage.getStringExtra("text"));
		assertEquals("[100]", abstractPage.getStringExtra("items"));
		endais.getListView().performItemClick(null, 0, 0);
		assertEquals("10", next().getStringExtra("text"));
	}

	@Test
	public void searchOpensAnAffiliationPage() throws Exception {
		Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.shozokuName)).setText("zzz");
		search.findViewById(R.id.searchShozoku).performClick();
		// A name with no match shows only the no-match message and starts nothing.
		assertEquals(search.getString(R.string.ja_noMatchDatas), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) search.findViewById(R.id.shozokuName)).setText("o");
		search.findViewById(R.id.searchShozoku).performClick();
		AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(names).getItems().length);
		shadowOf(names).clickOnItem(1);
		Intent page = next();
		assertEquals("大阪大学病院 Osaka University Hospital", page.getStringExtra("name"));
		ListActivity affiliation = (ListActivity) AppHost.start(page);
		assertEquals(11, affiliation.getListAdapter().getCount());
	}
}
