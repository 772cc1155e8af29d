/*
 * Toggles non-presentation bookmarks held in trn_bookmark_other, keyed by the pair of type and id.
 * It also answers lookups on an exhibitor's row in trn_personal_schedule. The schedule lookups
 * rely on Common.queryLong returning -1 when no row matches.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 演題以外のブックマーク(種別 1:展示 2:施設 3:分野)と展示のスケジュール
 * @access public
 */
public class BookmarkOther {

	/**
	 * ブックマークされているかどうか
	 */
	public static boolean isBookmarked(int type, int id, SQLiteDatabase db) {
		return Common.queryLong(db, "SELECT COUNT(*) FROM trn_bookmark_other WHERE type = ? AND id = ?", type, id) > 0;
	}

	/**
	 * ブックマークの登録と解除を切り替える
	 */
	public static void updateBookmark(int type, int id, SQLiteDatabase db) {
		// An existing pair is deleted and a missing one is inserted, so each call flips the state.
		if (isBookmarked(type, id, db)) {
			db.delete("trn_bookmark_other", "type = ? AND id = ?", new String[]{String.valueOf(type), String.valueOf(id)});
		} else {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("id", id);
			db.insert("trn_bookmark_other", null, values);
		}
	}

	/**
	 * 展示がスケジュールに登録されているかどうか
	 */
	public static boolean isSchedule(int pkTrnExhibitor, SQLiteDatabase db) {
		// -1 from the lookup means the exhibitor has no schedule row.
		return getPkTrnPersonalScheduleOfSchedule(pkTrnExhibitor, db) != -1;
	}

	/**
	 * 展示のスケジュールのカレンダーイベントID
	 */
	public static long getEventId(int pkTrnExhibitor, SQLiteDatabase db) {
		// Returns -1 when no schedule exists; if several rows share the exhibitor, the first row
		// returned is used.
		return Common.queryLong(db, "SELECT event_id FROM trn_personal_schedule WHERE fk_trn_exhibitor = ?", pkTrnExhibitor);
	}

	/**
	 * 展示のスケジュールのID(ない場合は-1)
	 */
	public static int getPkTrnPersonalScheduleOfSchedule(int pkTrnExhibitor, SQLiteDatabase db) {
		// The primary key is narrowed to int; -1 stays -1.
		return (int) Common.queryLong(db, "SELECT pk_trn_personal_schedule FROM trn_personal_schedule WHERE fk_trn_exhibitor = ?", pkTrnExhibitor);
	}
}
