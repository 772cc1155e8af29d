/*
 * Bookmarks affiliation names in trn_bookmark_shozoku, with the same insert, delete-all and count
 * pattern keyed on the exact name string.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 所属のブックマーク
 * @access public
 */
public class BookmarkShozoku {

	/**
	 * Matching is exact on shozoku_name; names differing in spacing or character width count as
	 * different.
	 */
	public static boolean isBookmarked(String shozokuName, SQLiteDatabase db) {
		return Common.queryLong(db, "SELECT COUNT(*) FROM trn_bookmark_shozoku WHERE shozoku_name = ?", shozokuName) > 0;
	}

	public static void setBookmark(String shozokuName, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("shozoku_name", shozokuName);
		db.insert("trn_bookmark_shozoku", null, values);
	}

	/**
	 * Removes every row with that name, so duplicate inserts are cleared together.
	 */
	public static void resetBookmark(String shozokuName, SQLiteDatabase db) {
		db.delete("trn_bookmark_shozoku", "shozoku_name = ?", new String[]{shozokuName});
	}
}
