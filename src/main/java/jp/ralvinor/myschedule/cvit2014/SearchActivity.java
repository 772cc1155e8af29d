/*
 * Collects search conditions and starts the result screen. The session button opens
 * SessionListActivity and the endai button opens EndaiListActivity, both with the same base extras
 * built by makeIntent. The affiliation button lists matching affiliation names and opens
 * ShozokuActivity for the one chosen. setChoices fills the three spinners from master tables, and
 * each parallel ID list maps a spinner position back to its ID, with "0" at position 0 meaning no
 * condition. Text fields left blank add no extra at all.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * 検索条件の入力。セッションはセッション一覧、演題は演題一覧で結果を表示する
 * "isProgram": プログラム検索(演者の条件を隠す) "isSpeakers": 演者検索(プログラムの条件を隠す)
 * @access public
 */
public class SearchActivity extends Activity {

	/**
	 * Each list runs parallel to its spinner's entries: index i holds the ID of spinner item i.
	 */
	private List<String> nitteiIds_;
	private List<String> kaijoIds_;
	private List<String> keisikiIds_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.search);

		int title = R.string.ja_searchTitle;
		// Program mode hides the person fields. Speakers mode hides the program fields and the
		// session button, leaving only the endai and affiliation searches.
		if (getIntent().getBooleanExtra("isProgram", false)) {
			title = R.string.ja_searchProgram;
			findViewById(R.id.personFields).setVisibility(View.GONE);
		} else if (getIntent().getBooleanExtra("isSpeakers", false)) {
			title = R.string.ja_searchSpeakers;
			findViewById(R.id.programFields).setVisibility(View.GONE);
			findViewById(R.id.searchSession).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(title));
		((TextView) findViewById(R.id.labelNittei)).setText(ResourceConverter.convertId(R.string.ja_searchNittei));
		((TextView) findViewById(R.id.labelKaijo)).setText(ResourceConverter.convertId(R.string.ja_searchKaijo));
		((TextView) findViewById(R.id.labelKeisiki)).setText(ResourceConverter.convertId(R.string.ja_searchKeisiki));
		setHint(R.id.sessionName, R.string.ja_searchSessionName);
		setHint(R.id.endaiName, R.string.ja_searchEndaiName);
		setHint(R.id.personName, R.string.ja_searchPersonName);
		setHint(R.id.shozokuName, R.string.ja_searchShozokuName);

		// One connection serves all three spinner queries and is closed once they are filled.
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		nitteiIds_ = setChoices(db, R.id.nittei, "SELECT pk_mst_nittei, kaisaibi FROM mst_nittei ORDER BY pk_mst_nittei");
		kaijoIds_ = setChoices(db, R.id.kaijo, "SELECT pk_mst_kaijo, kaijo_name FROM mst_kaijo ORDER BY pk_mst_kaijo");
		keisikiIds_ = setChoices(db, R.id.keisiki, "SELECT pk_mst_keisiki, keisiki_name FROM mst_keisiki ORDER BY pk_mst_keisiki");
		db.close();

		Button searchSession = (Button) findViewById(R.id.searchSession);
		searchSession.setText(ResourceConverter.convertId(R.string.ja_searchSession));
		searchSession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = makeIntent(SessionListActivity.class);
				// The displayed date text is sent as kaisaibi, in addition to the nitteiId already
				// in the base extras.
				if (!getSelectedId(R.id.nittei, nitteiIds_).equals("0")) {
					// 日程を指定した場合は開始時刻順
					intent.putExtra("kaisaibi", ((Spinner) findViewById(R.id.nittei)).getSelectedItem().toString());
				}
				// The person name goes to sessions as choshaName and to endai as enjaName.
				putText(intent, "choshaName", R.id.personName);
				startActivity(intent);
			}
		});
		Button searchEndai = (Button) findViewById(R.id.searchEndai);
		searchEndai.setText(ResourceConverter.convertId(R.string.ja_searchEndai));
		searchEndai.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = makeIntent(EndaiListActivity.class);
				putText(intent, "enjaName", R.id.personName);
				if (intent.hasExtra("enjaName")) {
					// 演題一覧は登録された氏名だけから空白を除いて比べるので、入力の全角・半角スペースもここで除く
					intent.putExtra("enjaName", intent.getStringExtra("enjaName").replaceAll("　| ", ""));
				}
				startActivity(intent);
			}
		});
		Button searchShozoku = (Button) findViewById(R.id.searchShozoku);
		searchShozoku.setText(ResourceConverter.convertId(R.string.ja_searchShozoku));
		searchShozoku.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectShozoku();
			}
		});
	}

	/**
	 * 入力を含む所属名を選ばせ、選んだ所属の画面を開く
	 */
	private void selectShozoku() {
		// Blank input gives "%%", which matches every non-null affiliation name.
		String like = "%" + ((EditText) findViewById(R.id.shozokuName)).getText().toString().trim() + "%";
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		// UNION merges names from both affiliation tables and drops duplicates; ORDER BY sorts the
		// combined result.
		Cursor cursor = db.rawQuery("SELECT shozoku_name FROM trn_chosha_shozoku WHERE shozoku_name LIKE ?"
				+ " UNION SELECT shozoku_name FROM trn_sikai_shozoku WHERE shozoku_name LIKE ? ORDER BY shozoku_name", new String[]{like, like});
		final String[] names = new String[cursor.getCount()];
		while (cursor.moveToNext()) {
			// The cursor position indexes the array sized from getCount, so names keeps the query
			// order.
			names[cursor.getPosition()] = cursor.getString(0);
		}
		cursor.close();
		db.close();
		// When nothing matches, a message is shown instead of an empty choice dialog.
		if (names.length == 0) {
			Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_searchShozoku)), getString(ResourceConverter.convertId(R.string.ja_noMatchDatas)));
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(ResourceConverter.convertId(R.string.ja_searchShozokuName))
			.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row, matching the index into names.
					startActivity(new Intent(SearchActivity.this, ShozokuActivity.class).putExtra("name", names[which]));
				}
			})
			.show();
	}

	private Intent makeIntent(Class<?> resultActivity) {
		Intent intent = new Intent(this, resultActivity);
		// Spinner IDs are always sent, with "0" when nothing is selected; text extras are added
		// only when non-blank.
		intent.putExtra("nitteiId", getSelectedId(R.id.nittei, nitteiIds_));
		intent.putExtra("kaijoId", getSelectedId(R.id.kaijo, kaijoIds_));
		intent.putExtra("keisikiId", getSelectedId(R.id.keisiki, keisikiIds_));
		putText(intent, "sessionName", R.id.sessionName);
		putText(intent, "endaiName", R.id.endaiName);
		putText(intent, "shozokuName", R.id.shozokuName);
		return intent;
	}

	private void putText(Intent intent, String key, int viewId) {
		// Trimmed, so a field holding only spaces is treated as empty.
		String text = ((EditText) findViewById(viewId)).getText().toString().trim();
		if (!text.equals("")) {
			intent.putExtra(key, text);
		}
	}

	private void setHint(int viewId, int hintId) {
		((EditText) findViewById(viewId)).setHint(ResourceConverter.convertId(hintId));
	}

	/**
	 * 先頭に「指定なし」(ID "0")を置いた選択肢
	 * @return 選択肢のID
	 */
	private List<String> setChoices(SQLiteDatabase db, int viewId, String sql) {
		List<String> ids = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Position 0 is always the no-selection entry with ID "0", so IDs from the query start at
		// position 1.
		ids.add("0");
		adapter.add(getString(ResourceConverter.convertId(R.string.ja_noSelect)));
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
			adapter.add(Common.toPlainText(cursor.getString(1)));
		}
		cursor.close();
		((Spinner) findViewById(viewId)).setAdapter(adapter);
		return ids;
	}

	private String getSelectedId(int viewId, List<String> ids) {
		// Works only after setChoices has filled the spinner with entries from the same list.
		return ids.get(((Spinner) findViewById(viewId)).getSelectedItemPosition());
	}
}
