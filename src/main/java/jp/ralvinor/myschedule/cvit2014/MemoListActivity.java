/*
 * Lists every saved memo, newest first, with a title line and a memo text line, and opens
 * MemoActivity for the tapped memo. The list is rebuilt in onResume, so changes saved or deleted
 * in MemoActivity appear on return. memos_ keeps the rows in display order, so a click position
 * maps straight to its memo.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * 保存したメモの一覧(新しい順)。行を選ぶとメモを開く
 * @access public
 */
public class MemoListActivity extends ListActivity {

	private List<Map<String, String>> memos_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.session_list_view);
		((TextView) findViewById(android.R.id.empty)).setText(ResourceConverter.convertId(R.string.ja_noMemo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt from scratch on each resume, replacing the list the previous adapter used.
		memos_ = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		// メモの対象の名前(1:セッション 2:演題 4:展示 5:人)
		Cursor cursor = db.rawQuery("SELECT pk_trn_memo, type, memo, CASE type "
				+ "WHEN 1 THEN (SELECT session_name FROM trn_session WHERE pk_trn_session = pk_trn_memo) "
				+ "WHEN 2 THEN (SELECT endai_name FROM trn_endai WHERE pk_trn_endai = pk_trn_memo) "
				+ "WHEN 4 THEN (SELECT company FROM trn_exhibitor WHERE pk_trn_exhibitor = pk_trn_memo) "
				+ "ELSE name END FROM trn_memo ORDER BY last_modified DESC, rowid DESC", null);
		// Types other than 1, 2 and 4 take their title from trn_memo.name, which MemoActivity
		// fills for type 5. rowid DESC orders memos saved within the same second, latest insert
		// first.
		while (cursor.moveToNext()) {
			Map<String, String> memo = new HashMap<String, String>();
			memo.put("memoId", cursor.getString(0));
			memo.put("type", cursor.getString(1));
			memo.put("memo", cursor.getString(2));
			memo.put("title", Common.toPlainText(cursor.getString(3)));
			memos_.add(memo);
		}
		cursor.close();
		db.close();
		setListAdapter(new SimpleAdapter(this, memos_, android.R.layout.simple_list_item_2,
				new String[]{"title", "memo"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		Intent intent = new Intent(this, MemoActivity.class);
		// Passes the same three extras that MemoActivity reads; the title is already plain text.
		for (String key : new String[]{"memoId", "type", "title"}) {
			intent.putExtra(key, memos_.get(position).get(key));
		}
		startActivity(intent);
	}
}
