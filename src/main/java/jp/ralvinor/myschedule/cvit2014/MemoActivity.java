/*
 * Edits one free-text memo keyed by the memoId and type extras. onCreate loads any saved text into
 * the editor. The Save button writes the text back, deleting the row when the text is blank, then
 * finishes with RESULT_OK. The title extra is only displayed, except for type 5 memos, where it is
 * also stored as the name that the memo list shows.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * メモの入力("memoId", "type" 1:セッション 2:演題 4:展示 5:人, "title")
 * 空にして保存するとメモを削除する
 * @access public
 */
public class MemoActivity extends Activity {

	private String memoId_;
	private String type_;
	private String title_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.memo);
		memoId_ = getIntent().getStringExtra("memoId");
		type_ = getIntent().getStringExtra("type");
		title_ = getIntent().getStringExtra("title");

		((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_memoTitle));
		((TextView) findViewById(R.id.title)).setText(Common.toPlainText(title_));
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		// memoId and type together identify the row, so the caller has to supply both extras.
		Cursor cursor = db.rawQuery("SELECT memo FROM trn_memo WHERE pk_trn_memo = ? AND type = ?", new String[]{memoId_, type_});
		if (cursor.moveToFirst()) {
			((EditText) findViewById(R.id.memo)).setText(cursor.getString(0));
		}
		cursor.close();
		db.close();

		Button save = (Button) findViewById(R.id.save);
		save.setText(ResourceConverter.convertId(R.string.ja_save));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(((EditText) findViewById(R.id.memo)).getText().toString());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void save(String memo) {
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getWritableDatabase();
		String[] key = new String[]{memoId_, type_};
		// Whitespace-only text counts as empty; for example "  " removes the memo instead of
		// saving it.
		if (memo.trim().equals("")) {
			db.delete("trn_memo", "pk_trn_memo = ? AND type = ?", key);
		} else {
			ContentValues values = new ContentValues();
			values.put("memo", memo);
			// The zero-padded, year-first format sorts correctly as text, which the memo list's
			// ORDER BY last_modified relies on.
			values.put("last_modified", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
			if (type_.equals("5")) {
				values.put("name", title_);
			}
			// Update first and insert only when no row matched, so saving twice never creates a
			// second memo for the same key.
			if (db.update("trn_memo", values, "pk_trn_memo = ? AND type = ?", key) == 0) {
				values.put("pk_trn_memo", memoId_);
				values.put("type", type_);
				db.insert("trn_memo", null, values);
			}
		}
		db.close();
	}
}
