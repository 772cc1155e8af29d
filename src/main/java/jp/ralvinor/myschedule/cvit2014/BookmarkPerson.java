package jp.ralvinor.myschedule.cvit2014;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 人名のブックマーク
 * @access public
 */
public class BookmarkPerson {

	public static boolean isBookmarked(String name, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark_sikai_chosha WHERE name = ?", new String[]{name});
		cursor.moveToFirst();
		boolean bookmarked = cursor.getInt(0) > 0;
		cursor.close();
		return bookmarked;
	}

	public static void setBookmark(String name, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.insert("trn_bookmark_sikai_chosha", null, values);
	}

	public static void resetBookmark(String name, SQLiteDatabase db) {
		db.delete("trn_bookmark_sikai_chosha", "name = ?", new String[]{name});
	}
}
