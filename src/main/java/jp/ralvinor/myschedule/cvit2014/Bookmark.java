/*
 * Stores bookmarks per presentation row (trn_endai) in trn_bookmark and derives a session's state
 * from how many of its presentations are marked. Every change, whether to one presentation or a
 * whole session, ends with exportToCalendar. That method compares the session's state with
 * trn_calendar_event. A newly bookmarked session gets a calendar event and a mapping row, and a
 * session with no bookmarks left loses both. Events are added through StdCalendar only when a
 * calendar has been chosen.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 演題のブックマーク(セッションのブックマークは演題から決まる)
 * カレンダー連携中は、ブックマークのあるセッションをカレンダーにも登録する
 * @access public
 */
public class Bookmark {

	/**
	 * 演題がブックマークされているかどうか
	 */
	public static boolean isEndaiBookmarked(int pkTrnEndai, SQLiteDatabase db) {
		return Common.queryLong(db, "SELECT COUNT(*) FROM trn_bookmark WHERE fk_trn_endai = ?", pkTrnEndai) > 0;
	}

	/**
	 * 演題をブックマーク
	 * @return 成功した場合true
	 */
	public static boolean setBookmark(int pkTrnEndai, SQLiteDatabase db, Context context) {
		ContentValues values = new ContentValues();
		values.put("fk_trn_endai", pkTrnEndai);
		// insert returns -1 on failure, which becomes false; the calendar sync below runs either
		// way.
		boolean result = db.insert("trn_bookmark", null, values) != -1;
		// The sync comes after the insert, so bookmarkStatus already sees the new row.
		exportToCalendar(getSessionId(pkTrnEndai, db), db, context);
		return result;
	}

	/**
	 * 演題のブックマークを解除
	 * @return 成功した場合true
	 */
	public static boolean resetBookmark(int pkTrnEndai, SQLiteDatabase db, Context context) {
		// True only if at least one row was removed; false when the presentation was not
		// bookmarked.
		boolean result = db.delete("trn_bookmark", "fk_trn_endai = ?", new String[]{String.valueOf(pkTrnEndai)}) > 0;
		exportToCalendar(getSessionId(pkTrnEndai, db), db, context);
		return result;
	}

	/**
	 * セッションの全演題がブックマークされているかどうか
	 */
	public static boolean isSessionBookmarked(int pkTrnSession, SQLiteDatabase db) {
		// A session with no presentations has 0 bookmarked, so its status is 0 and it never counts
		// as bookmarked.
		return bookmarkStatus(pkTrnSession, db) == 2;
	}

	/**
	 * セッションの全演題をブックマーク
	 * @return 成功した場合true
	 */
	public static boolean setAllBookmarks(int pkTrnSession, SQLiteDatabase db, Context context) {
		// The NOT IN subquery skips presentations already bookmarked, so calling this twice adds
		// no duplicates.
		db.execSQL("INSERT INTO trn_bookmark (fk_trn_endai) SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session = ? "
				+ "AND pk_trn_endai NOT IN (SELECT fk_trn_endai FROM trn_bookmark)", new Object[]{pkTrnSession});
		exportToCalendar(pkTrnSession, db, context);
		// Returns true in every case that does not throw.
		return true;
	}

	/**
	 * セッションの全演題のブックマークを解除
	 * @return 成功した場合true
	 */
	public static boolean resetAllBookmarks(int pkTrnSession, SQLiteDatabase db, Context context) {
		// Removes only bookmarks whose presentation belongs to this session; other sessions'
		// bookmarks stay.
		db.delete("trn_bookmark", "fk_trn_endai IN (SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session = ?)",
				new String[]{String.valueOf(pkTrnSession)});
		exportToCalendar(pkTrnSession, db, context);
		return true;
	}

	/**
	 * セッションのブックマーク状態
	 * @return 0:なし 1:一部の演題 2:全演題
	 */
	public static int bookmarkStatus(int pkTrnSession, SQLiteDatabase db) {
		int all = (int) Common.queryLong(db, "SELECT COUNT(*) FROM trn_endai WHERE fk_trn_session = ?", pkTrnSession);
		int bookmarked = (int) Common.queryLong(db, "SELECT COUNT(*) FROM trn_endai INNER JOIN trn_bookmark ON pk_trn_endai = fk_trn_endai "
				+ "WHERE fk_trn_session = ?", pkTrnSession);
		// Example: a session with 5 presentations gives 0 with none marked, 1 with 2 marked, and 2
		// with all 5 marked.
		if (bookmarked == 0) {
			return 0;
		}
		return bookmarked < all ? 1 : 2;
	}

	/**
	 * カレンダー連携中は、ブックマークのあるセッションをカレンダーに登録し、なくなったセッションを削除する
	 */
	private static void exportToCalendar(int pkTrnSession, SQLiteDatabase db, Context context) {
		String[] args = new String[]{String.valueOf(pkTrnSession)};
		// queryLong returns -1 when no mapping row exists, which stands for "no event yet".
		long eventId = Common.queryLong(db, "SELECT event_id FROM trn_calendar_event WHERE fk_trn_session = ?", pkTrnSession);
		boolean bookmarked = bookmarkStatus(pkTrnSession, db) != 0;

		// Only the two mismatched cases act. When the event and the bookmark state already agree,
		// nothing happens, so repeated calls have no further effect.
		if (eventId != -1 && !bookmarked) {
			new StdCalendar(context).delete(eventId);
			db.delete("trn_calendar_event", "fk_trn_session = ?", args);
		} else if (eventId == -1 && bookmarked) {
			StdCalendar calendar = new StdCalendar(context);
			// With no calendar chosen, neither event nor mapping row is written; eventId stays -1,
			// so a later change tries again.
			if (!calendar.calendarSelected(db)) {
				return;
			}
			Cursor cursor = db.rawQuery("SELECT session_name, kaijo_name, kaisaibi_naibu, start_time, end_time FROM trn_session "
					+ "INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei INNER JOIN mst_kaijo ON fk_mst_kaijo = pk_mst_kaijo "
					+ "WHERE pk_trn_session = ?", args);
			if (cursor.moveToFirst()) {
				MyCalendarEvent event = new MyCalendarEvent();
				event.title_ = Common.toPlainText(cursor.getString(0));
				event.eventLocation_ = cursor.getString(1);
				// Both times are built on the internal date kaisaibi_naibu so they parse with the
				// "yyyy/M/d H:mm" pattern.
				event.dtstart_ = Common.stringToCalendar(cursor.getString(2) + " " + cursor.getString(3));
				event.dtend_ = Common.stringToCalendar(cursor.getString(2) + " " + cursor.getString(4));
				ContentValues values = new ContentValues();
				values.put("fk_trn_session", pkTrnSession);
				// The id returned by StdCalendar.insert is kept so the delete branch can later
				// remove this exact event.
				values.put("event_id", calendar.insert(db, event));
				db.insert("trn_calendar_event", null, values);
			}
			cursor.close();
		}
	}

	/**
	 * Returns -1 when the presentation row is absent.
	 */
	private static int getSessionId(int pkTrnEndai, SQLiteDatabase db) {
		return (int) Common.queryLong(db, "SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?", pkTrnEndai);
	}

}
