/*
 * Bookmarks names by exact string in trn_bookmark_sikai_chosha. setBookmark inserts a row,
 * resetBookmark deletes every row with the name, and isBookmarked counts them.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 人名のブックマーク
 * @access public
 */
public class BookmarkPerson {

	public static boolean isBookmarked(String name, SQLiteDatabase db) {
		return Common.queryLong(db, "SELECT COUNT(*) FROM trn_bookmark_sikai_chosha WHERE name = ?", name) > 0;
	}

	/**
	 * Inserts without checking, but one resetBookmark deletes every row with the name, so repeated
	 * sets are still fully undone.
	 */
	public static void setBookmark(String name, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.insert("trn_bookmark_sikai_chosha", null, values);
	}

	public static void resetBookmark(String name, SQLiteDatabase db) {
		db.delete("trn_bookmark_sikai_chosha", "name = ?", new String[]{name});
	}
}
