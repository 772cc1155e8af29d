/*
 * Opens the app database and, on first creation, builds it by running assets/schema.sql through
 * execScript. MyResources also uses execScript for the update scripts.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリのデータベース(assets/schema.sql で作成)
 * @access public
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "myschedule.db";
	private static final int DB_VERSION = 1;

	private Context context_;

	public MySQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		context_ = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			InputStream in = context_.getAssets().open("schema.sql");
			// The \A delimiter makes next() return the whole file as one string.
			execScript(db, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * ';' で区切られたSQL文を順に実行する(文字列リテラル中の ';' では区切らない)
	 * @param db
	 * @param script
	 */
	public static void execScript(SQLiteDatabase db, String script) {
		StringBuilder sql = new StringBuilder();
		boolean quoted = false;
		for (char c : script.toCharArray()) {
			if (c == '\'') {
				// Every apostrophe flips the flag, so an escaped '' inside a literal flips twice
				// and stays quoted.
				quoted = !quoted;
			}
			if (c == ';' && !quoted) {
				// For example "INSERT INTO t VALUES('a;b'); SELECT 1" runs as two statements;
				// whitespace-only pieces are skipped.
				if (sql.toString().trim().length() > 0) {
					db.execSQL(sql.toString());
				}
				sql.setLength(0);
			} else {
				sql.append(c);
			}
		}
		// A final statement without a trailing ';' still runs.
		if (sql.toString().trim().length() > 0) {
			db.execSQL(sql.toString());
		}
	}
}
