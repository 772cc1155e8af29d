/*
 * Shows search results as a flat list in which each session's header row comes before that
 * session's presentation rows. onCreate stores the font size read from sys_settei, then
 * loadObjects runs the query that getSql builds from the intent extras. loadObjects turns the
 * result into CustomData rows: type 1 for a session header and type 2 for a presentation.
 * CustomAdapter draws every row on demand with its own database queries. onResume rebuilds the
 * list and onPause empties it. A click gathers the record ids of the same session and passes them
 * to startSecondActivity.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * A ListActivity whose rows are built entirely in code; setLayout, getSql, startSecondActivity and
 * the header hooks are protected so a subclass can swap them.
 */
public class EndaiListActivity extends ListActivity {

	/**
	 * Adapter over objects_; replaced together with objects_ on every onResume.
	 */
	protected CustomAdapter customAdapater_;
	/**
	 * Flat list of header and presentation rows in query order; a type 1 row always comes before
	 * its session's type 2 rows.
	 */
	protected List<CustomData> objects_;
	/**
	 * Position of the last clicked row, used in onResume to scroll back to it; 0 until the first
	 * click, so the list opens at the top.
	 */
	private int position_ = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language mode is assigned before any ResourceConverter.convertId lookup that this
		// activity makes below.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		// フォントサイズを取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// Reads font_size from the row whose pk_sys_settei is 3. moveToNext's result is not
		// checked, so that row has to exist for getInt(0) to succeed.
		Cursor cursor = mDB.query("sys_settei", new String[]{"font_size"}, "pk_sys_settei=3", null, null, null, null);

		cursor.moveToNext();
		// The stored size is read back through MyFontSize.getFontSize for every TextView in
		// getView and setSectionHeader.
		MyFontSize.saveFontSize(getApplicationContext(), cursor.getInt(0));
		cursor.close();
		mDB.close();

		// The content view must be set before the findViewById calls below; otherwise they would
		// not find the empty and resultCount views.
		setLayout();

		((TextView)findViewById(android.R.id.empty)).setText(ResourceConverter.convertId(R.string.ja_noMatchDatas));
		objects_ = new ArrayList<CustomData>();
		// loadObjects only appends, so a fresh list is created just before it; the adapter then
		// wraps that same list.
		loadObjects();

		customAdapater_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapater_);

		// 検索結果の件数設定
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// The count covers header rows as well as presentation rows. For example, 2 sessions with
		// 3 presentations each give 8. It is set only here, so it reflects the load done in
		// onCreate.
		bundle.putInt("count", objects_.size());
		data.putExtras(bundle);
		this.setResult(RESULT_OK, data);

		TextView strResultCount = (TextView)findViewById(R.id.resultCount);
		// The null check lets a layout without a resultCount view still work. When there are no
		// extras, the view keeps its layout text.
		if (strResultCount != null) {
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				String title = extras.getString("title");
				if (title != null) {
					strResultCount.setText(title);
				}
				else {
					// Without a title extra, the text is formatted with getEndaiCount, which
					// counts presentations only. With the example above it shows 6, not 8.
					strResultCount.setText(String.format(this.getString(ResourceConverter.convertId(R.string.ja_resultCount)), getEndaiCount()));
				}
			}
		}
	}

	/**
	 * Runs after onCreate and after every return to the foreground, so the query also runs here on
	 * first start. The list is rebuilt from the database because onPause emptied it.
	 */
	@Override
	public void onResume() {

		((TextView)findViewById(android.R.id.empty)).setText(this.getString(ResourceConverter.convertId(R.string.ja_noMatchDatas)));
		objects_ = new ArrayList<CustomData>();
		loadObjects();
		customAdapater_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapater_);

		ListView list = (ListView)findViewById(android.R.id.list);
		// Restores the scroll position to the last clicked row after the adapter has been
		// replaced.
		list.setSelection(position_);

		super.onResume();
	}

	/**
	 * Empties the shared list and the adapter while the screen is hidden. onResume later reloads
	 * both.
	 */
	@Override
	public void onPause() {
		// ビューをクリアする
		((TextView)findViewById(android.R.id.empty)).setText("");
		if (objects_ != null) {
			objects_.clear();
		}
		if (customAdapater_ != null) {
			customAdapater_.clear();
		}
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		// Remembered so onResume can scroll back to this row after the user returns.
		position_ = position;

		// 選択行の識別子取得
		String item = Integer.toString(objects_.get(position).getRecordId());
		int rowType = objects_.get(position).getRowType();

		// 同一セッションの演題を取得
		int bigPosition = position + 1;
		int smallPosition = position - 1;
		List<Integer> items = new ArrayList<Integer>();

		while (smallPosition >= 0 && rowType == objects_.get(smallPosition).getRowType()) {
			Integer sameSessionItem = objects_.get(smallPosition).getRecordId();
			items.add(sameSessionItem);
			smallPosition--;
		}

		while (objects_.size() > bigPosition && rowType == objects_.get(bigPosition).getRowType()) {
			Integer sameSessionItem = objects_.get(bigPosition).getRecordId();
			items.add(sameSessionItem);
			bigPosition++;
		}
		// The clicked id itself is added last; sorting then puts all ids in ascending order, which
		// matches list order because rows are sorted by pk_trn_endai within a session.
		items.add(objects_.get(position).getRecordId());
		Collections.sort(items);

		startSecondActivity(rowType, item, items);
	}

	/**
	 * Counts only type 2 rows, so header rows are excluded from the number shown in resultCount.
	 */
	private int getEndaiCount() {
		int endaiCount = 0;
		for(CustomData item : objects_) {
			if (item.getRowType() == 2) {
				endaiCount++;
			}
		}
		return endaiCount;
	}

	/**
	 * レイアウト（endai_list_view.xml）を設定する。
	 */
	protected void setLayout() {
		// 対象のレイアウトをセットする。
		setContentView(R.layout.endai_list_view);
	}

	/**
	 * Relies on the ORDER BY in getSql. A header row is inserted whenever the session id differs
	 * from the previous row's. oldSessionId starts at 0, so the first row gets a header unless its
	 * session id is 0. Example: rows (5,50),(5,51),(7,70) become H5,E50,E51,H7,E70.
	 */
	protected void loadObjects() {

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		Cursor cursor = mDB.rawQuery(getSql(), null);
		int oldSessionId = 0;
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) != oldSessionId) {
				CustomData item = new CustomData();
				item.setRowType(1);
				// For a header row the record id and the session id are both the session's key;
				// getView and onListItemClick read the record id as the session id.
				item.setRecordId(cursor.getInt(0));
				item.setSessionId(cursor.getInt(0));
				objects_.add(item);
			}

			CustomData item = new CustomData();
			item.setRowType(2);
			// For a presentation row the record id is pk_trn_endai from column 1.
			item.setRecordId(cursor.getInt(1));
			item.setSessionId(cursor.getInt(0));
			objects_.add(item);

			oldSessionId = cursor.getInt(0);
		}
		// The cursor and the database are closed before returning; getView opens its own
		// connection for each row.
		cursor.close();

		mDB.close();
	}

	/**
	 * Bundleから条件を取り出して「SELECT」のＳＱＬを返す。
	 */
	protected String getSql() {

		// Bundle.getString returns null for a missing key. Every filter below checks for null
		// before use.
		String keisikiId = "";
		String nitteiId = "";
		String kaijoId = "";
		String bunyaId = "";
		String gakkaiId = "";
		String endaiNo = "";
		String sessionName = "";
		String enjaName = "";
		String endaiName = "";
		String shozokuName = "";
		String shoroku = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			keisikiId = extras.getString("keisikiId");
			nitteiId = extras.getString("nitteiId");
			kaijoId = extras.getString("kaijoId");
			bunyaId = extras.getString("bunyaId");
			gakkaiId = extras.getString("gakkaiId");
			// Text criteria go through Common.getEscapeSqlValueForLike before they are placed
			// inside LIKE patterns.
			endaiNo = Common.getEscapeSqlValueForLike(extras.getString("endaiNo"));
			sessionName = Common.getEscapeSqlValueForLike(extras.getString("sessionName"));
			enjaName = Common.getEscapeSqlValueForLike(extras.getString("enjaName"));
			endaiName = Common.getEscapeSqlValueForLike(extras.getString("endaiName"));
			shozokuName = Common.getEscapeSqlValueForLike(extras.getString("shozokuName"));
			shoroku = Common.getEscapeSqlValueForLike(extras.getString("shoroku"));
		}

		// The joins to speakers, chairs and affiliations can yield several rows per presentation.
		// DISTINCT on the two selected keys reduces them to one row per session and presentation
		// pair. "WHERE 1" lets every filter begin with AND.
		String sql =
			"SELECT DISTINCT trn_endai.fk_trn_session, trn_endai.pk_trn_endai FROM trn_endai " +
			"INNER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai " +
			"INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session " +
			"INNER JOIN trn_sikai ON trn_session.pk_trn_session = trn_sikai.fk_trn_session " +
			"LEFT OUTER JOIN trn_chosha_shozoku ON trn_endai.pk_trn_endai = trn_chosha_shozoku.fk_trn_endai " +
			"LEFT OUTER JOIN trn_sikai_shozoku ON trn_sikai_shozoku.fk_trn_session = trn_sikai.fk_trn_session " +
			"WHERE 1";

		// 形式
		if (keisikiId != null && !keisikiId.equals("0")) {
			// An ID filter is appended only for a non-null value other than "0", so "0" means no
			// restriction on that field.
			sql += " AND fk_mst_keisiki=" + toIdLiteral(keisikiId);
		}

		// 開催日
		if (nitteiId != null && !nitteiId.equals("0")) {
			sql += " AND fk_mst_nittei=" + toIdLiteral(nitteiId);
		}

		// 会場
		if (kaijoId != null && !kaijoId.equals("0")) {
			sql += " AND fk_mst_kaijo=" + toIdLiteral(kaijoId);
		}

		// 分野
		if (bunyaId != null && !bunyaId.equals("0")) {
			sql += " AND fk_mst_bunya=" + toIdLiteral(bunyaId);
		}

		// 学会グループ
		if (gakkaiId != null && !gakkaiId.equals("0")) {
			sql += " AND fk_mst_gakkai=" + toIdLiteral(gakkaiId);
		}

		// 演者
		if (enjaName != null && !enjaName.equals("")) {
			// Strips half-width and full-width spaces from the speaker and chair names and
			// furigana before matching; the search value itself is used as given. In
			// String.format, "%%" yields a literal %, giving a contains-match.
			sql += String.format(
				" AND (" +
				"replace(replace(chosha_name, ' ', ''), '　', '') LIKE '%%%s%%' OR " +
				"replace(replace(trn_chosha.furigana, ' ', ''), '　', '') LIKE '%%%s%%' OR " +
				"replace(replace(trn_sikai.sikai_name, ' ', ''), '　', '') LIKE '%%%s%%' OR " +
				"replace(replace(trn_sikai.furigana, ' ', ''), '　', '') LIKE '%%%s%%'" +
				")"
				,enjaName, enjaName, enjaName, enjaName);
		}

		// 演題番号
		if (endaiNo != null && !endaiNo.equals("")) {
			sql += " AND (endai_number LIKE '%" + endaiNo + "%')";
		}

		// セッション名
		if (sessionName != null && !sessionName.equals("")) {
			// One value is matched against both the session name and the co-host name.
			sql += " AND (session_name LIKE '%" + sessionName + "%' OR kyosaisha_name LIKE '%" + sessionName + "%')";
		}

		// 演題名
		if (endaiName != null && !endaiName.equals("")) {
			sql += " AND endai_name LIKE '%" + endaiName + "%'";
		}

		// 所属
		if (shozokuName != null && !shozokuName.equals("")) {
			// Matches the value against either the presenters' or the chairs' affiliation; both
			// come from LEFT OUTER JOINs, so rows without affiliations still take part.
			sql += " AND (trn_chosha_shozoku.shozoku_name LIKE '%" + shozokuName + "%' OR trn_sikai_shozoku.shozoku_name LIKE '%" + shozokuName + "%')";
		}

		// 抄録
		if (shoroku != null && !shoroku.equals("")) {
			sql += " AND shoroku LIKE '%" + shoroku + "%'";
		}
		// loadObjects needs this ordering; without it, one session's rows could be split and get
		// several header rows.
		sql += " ORDER BY trn_endai.fk_trn_session, trn_endai.pk_trn_endai";

	    return sql;
	}

	private static String toIdLiteral(String value) {
		// Trims the value and re-renders it as a plain long, so " 012 " becomes "12". A
		// non-numeric value throws NumberFormatException.
		return Long.toString(Long.parseLong(value.trim()));
	}

	protected void startSecondActivity(int rowType, String item, List<Integer> items) {
		// A header row opens SessionInfoActivity with the session id under "text". A presentation
		// row goes through PasswordChecker with its id and the list text of the grouped ids, for
		// example "[101, 102]".
		if (rowType == 1) {
			Intent intent = new Intent(this, SessionInfoActivity.class);
			intent.putExtra("text", item);
			startActivity(intent);
		}
		else { //演題詳細画面
			PasswordChecker pChecker = new PasswordChecker(this, item, items.toString());
			pChecker.showPasswordCheckDialog();
		}
	}

	// アクティビティが隠れた状態から戻ってきた時の処理
	@Override
	public void onRestart() {
		// onStart and onResume follow onRestart, so onResume still rebuilds the list after this
		// redraw.
		super.onRestart();

		// 一覧の表示を更新
		updateListView();
	}

	/**
	 * Only asks the current adapter to redraw its rows; the data itself is not reloaded.
	 */
	protected void updateListView() {
			// 一覧の表示を更新
			customAdapater_.notifyDataSetChanged();
	}

	/**
	 * textViewResourceId is passed as 0 because getView builds every row itself and never uses the
	 * base class's default view.
	 */
	class CustomAdapter extends ArrayAdapter<CustomData> {

		private LayoutInflater layoutInflater_;

		private CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call opens the database, runs the row's queries and adds child views in code,
			// so a row's content is always read fresh.
			CustomData item = getItem(position);

			// convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
			LinearLayout layout;
			if (null == convertView) {
				convertView = layoutInflater_.inflate(R.layout.endai_list_row, null);
				layout = (LinearLayout)convertView.findViewById(R.id.LinearLayoutEndaiListRow);
			}
			else {
				// 既存のLayoutを取得（レイアウト設定があるので再利用する）
				layout = (LinearLayout)convertView.findViewById(R.id.LinearLayoutEndaiListRow);
				// A recycled row still holds the children of the row it showed before; removing
				// them keeps views from piling up.
				layout.removeAllViews();
			}

			// DB接続
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			Cursor cursor;

			if (item.getRowType() == 1) {
				// セッション
				setSectionHeader(layout, mDB, item.getRecordId());
			}
			else {
				// 演題
				layout.setBackgroundResource(ResourceConverter.convertId(R.drawable.list_view_background));

				// 演題番号
				Bitmap bitmap;
				// moveToNext is not checked, so this presentation id must exist in trn_endai.
				String sql = "SELECT endai_number, endai_name FROM trn_endai WHERE pk_trn_endai=?";
				cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getRecordId())});
				cursor.moveToNext();
				// 横にしたLayoutを用意
				LinearLayout subLayout = new LinearLayout(getApplicationContext());
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(subLayout);

				TextView textView = new TextView(getApplicationContext());
				textView.setText(cursor.getString(0));
				textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
				textView.setTextColor(Color.rgb(85, 85, 85));
				// Weight 1 makes the number take the spare width, which pushes the bookmark icon
				// to the right end.
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				subLayout.addView(textView);

				// ブックマークアイコンの表示
				addBookmarkIcon(mDB, subLayout, item.getRecordId());

				// 演題名
				String endaiName = cursor.getString(1);
				// The title line is added only for a non-empty title; the author line below is
				// always given its own horizontal layout.
				if (!endaiName.equals("")) {
					// 横にしたLayoutを用意
					subLayout = new LinearLayout(getApplicationContext());
					subLayout.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(subLayout);

					ImageView image = new ImageView(getApplicationContext());
					bitmap = BitmapFactory.decodeResource(getResources(), ResourceConverter.convertId(R.drawable.presen));
					image.setImageBitmap(bitmap);
					Common.adjustIcon(getApplicationContext(), image);
					subLayout.addView(image);

					textView = new TextView(getApplicationContext());
					textView.setText(Common.toPlainText(endaiName));
					textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
					textView.setTextColor(Color.rgb(0, 0, 0));
					subLayout.addView(textView);
				}
				cursor.close();

				// 横にしたLayoutを用意
				subLayout = new LinearLayout(getApplicationContext());
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(subLayout);

				// 演者名
				sql = "SELECT post, chosha_name, shozoku_list FROM trn_chosha WHERE fk_trn_endai=? ORDER BY display_order";
				cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getRecordId())});
				cursor.moveToFirst();
				String choshaName = "";
				String sp = "";
				String shozoku = cursor.getString(2);

				String chosha = Common.toDisplayName(cursor.getString(1));
				if(cursor.getString(0) != null && ! cursor.getString(0).equals("")){
					// A non-empty post value is prefixed to the name with a full-width closing
					// parenthesis between them.
					chosha = cursor.getString(0)+ "）" + chosha;
				}

				if (shozoku != null && !shozoku.equals("")) {
					choshaName += String.format("%s%s:%s", sp, Common.toPlainText(chosha), shozoku);
				}
				else {
					choshaName += String.format("%s%s", sp, Common.toPlainText(chosha));
				}

				cursor.close();

				textView = new TextView(getApplicationContext());
				// The author line, with its icon, is left out when the text is empty or just a
				// half-width or full-width dash.
				if (choshaName != null && ! "".equals(choshaName) && ! "-".equals(choshaName) && ! "－".equals(choshaName)) {

					ImageView image = new ImageView(getApplicationContext());
					bitmap = BitmapFactory.decodeResource(getResources(), ResourceConverter.convertId(R.drawable.user));
					image.setImageBitmap(bitmap);
					Common.adjustIcon(getApplicationContext(), image);
					subLayout.addView(image);
					textView.setText(choshaName);
					textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
					textView.setTextColor(Color.rgb(85, 85, 85));
					subLayout.addView(textView);
				}
				// 所属
				sql = String.format("SELECT display_order, shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai=? AND display_order IN (%s) ORDER BY display_order",
					shozoku
				);
				cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getRecordId())});
				String shozokuName = "";
				sp = "";
				while (cursor.moveToNext()) {
					// Entries are joined with "、" and numbered by display_order. For example, rows
					// (1,A) and (2,B) give "1:A、2:B".
					shozokuName += String.format("%s%d:%s", sp, cursor.getInt(0), Common.toPlainText(cursor.getString(1)));
					sp = "、";
				}
				cursor.close();

				if (!shozokuName.equals("")) {
					// 横にしたLayoutを用意
					subLayout = new LinearLayout(getApplicationContext());
					subLayout.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(subLayout);
					ImageView image = new ImageView(getApplicationContext());
					bitmap = BitmapFactory.decodeResource(getResources(), ResourceConverter.convertId(R.drawable.building));
					image.setImageBitmap(bitmap);
					Common.adjustIcon(getApplicationContext(), image);
					subLayout.addView(image);
					textView = new TextView(getApplicationContext());
					textView.setText(shozokuName);
					textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
					textView.setTextColor(Color.rgb(85, 85, 85));
					subLayout.addView(textView);
				}
			}
			mDB.close();
			// The row view is returned whether it was newly inflated or recycled.
			return convertView;
		}
	}

	/**
	 * One list row. Type 1 is a session header and type 2 a presentation. The record id holds the
	 * session key for type 1 and the presentation key for type 2.
	 */
	class CustomData{

		private int rowType_;
		private int recordId_;
		private int sessionId_;

		private void setRowType(int rowType) {
			rowType_ = rowType;
		}

		private void setRecordId(int recordId) {
			recordId_ = recordId;
		}

		private void setSessionId(int sessionId) {
			sessionId_ = sessionId;
		}

		private int getRowType() {
			return rowType_;
		}

		private int getRecordId() {
			return recordId_;
		}

		private int getSessionId() {
			return sessionId_;
		}
	}

	/**
	 * Adds the icon only for bookmarked presentations, to the right of the number. Right padding
	 * is 5dp in pixels: at density 2.0, 5*2+0.5 = 10.5, cast to 10.
	 */
	protected void addBookmarkIcon(SQLiteDatabase mDB, LinearLayout subLayout, int endaiId) {
		// ブックマーク済みの演題のみアイコンを表示
		if (Bookmark.isEndaiBookmarked(endaiId, mDB)) {
			ImageView bookMark = new ImageView(this.getApplicationContext());
			bookMark.setImageResource(ResourceConverter.convertId(R.drawable.bookmark));
			Common.adjustBookMarkIcon(this.getApplicationContext(), bookMark);
			float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
			bookMark.setPadding(0, 0, (int)(5 * scale + 0.5f), 0);
			subLayout.addView(bookMark);
		}
	}

	/**
	 * Called last in setSectionHeader with the session id, the header layout and the still-open
	 * database; the body here is empty.
	 */
	protected void addAlertButton(int sessionId, LinearLayout layout, SQLiteDatabase db) {
	}


	/**
	 * Kept separate from setSectionHeader so an override can change only the header background.
	 */
	protected void setSectionHeaderBackground(LinearLayout layout) {
		layout.setBackgroundResource(ResourceConverter.convertId(R.drawable.detail_search_result_color));
	}

	/**
	 * Fills a header row with, in order: an optional ongoing badge, the format, the session name,
	 * the venue, the time, the chairs and the chairs' affiliations.
	 */
	private void setSectionHeader(LinearLayout layout, SQLiteDatabase db, int sessionId) {

		setSectionHeaderBackground(layout);
		// セッション情報
		String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name, mst_nittei.kaisaibi_naibu " +
			"FROM trn_session " +
			"INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki " +
				"INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei " +
				"INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
			"WHERE pk_trn_session=?";
		// Column indexes used below: 0 format, 1 session name, 2 venue, 3 date, 4 start, 5 end, 6
		// co-host, 7 internal date. The inner joins mean the session needs matching format, date
		// and venue rows.
		Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(sessionId)});
		cursor.moveToNext();

		// セッションが進行中か
		if (Common.isNowOn(cursor.getString(7), cursor.getString(4), cursor.getString(5))) {
			ImageView ongoingImage = new ImageView(getApplicationContext());
			// 進行中のアイコン表示
			ongoingImage.setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
			LinearLayout tempLayout = new LinearLayout(getApplicationContext());
			tempLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempLayout.setGravity(Gravity.LEFT);
			tempLayout.addView(ongoingImage);
			layout.addView(tempLayout);
		}

		TextView textView = new TextView(getApplicationContext());
		textView.setText(cursor.getString(0));
		textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
		textView.setTextColor(Color.rgb(85, 85, 85));
		layout.addView(textView);

		// セッション名
		LinearLayout sessionLayout = new LinearLayout(getApplicationContext());
		sessionLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(sessionLayout);
		ImageView iconImage = new ImageView(getApplicationContext());
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), ResourceConverter.convertId(R.drawable.session));
		iconImage.setImageBitmap(bitmap);
		Common.adjustIcon(getApplicationContext(), iconImage);
		sessionLayout.addView(iconImage);
		textView = new TextView(getApplicationContext());
		// The session name is combined with the co-host name through
		// Common.toSessionNameWithKyosai before it is turned into plain text.
		textView.setText(Common.toPlainText(Common.toSessionNameWithKyosai(this.getResources(), cursor.getString(1), cursor.getString(6))));
		textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
		textView.setTextColor(Color.rgb(0, 0, 0));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		sessionLayout.addView(textView);

		// 会場
		LinearLayout kaijoLayout = new LinearLayout(getApplicationContext());
		kaijoLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(kaijoLayout);
		iconImage = new ImageView(getApplicationContext());
		bitmap = BitmapFactory.decodeResource(this.getResources(), ResourceConverter.convertId(R.drawable.kaijou));
		iconImage.setImageBitmap(bitmap);
		Common.adjustIcon(getApplicationContext(), iconImage);
		kaijoLayout.addView(iconImage);
		textView = new TextView(getApplicationContext());
		textView.setText(cursor.getString(2));
		textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
		textView.setTextColor(Color.rgb(85, 85, 85));
		kaijoLayout.addView(textView);

		// 会議時間
		LinearLayout timeLayout = new LinearLayout(getApplicationContext());
		timeLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(timeLayout);
		iconImage = new ImageView(getApplicationContext());
		bitmap = BitmapFactory.decodeResource(this.getResources(), ResourceConverter.convertId(R.drawable.time));
		iconImage.setImageBitmap(bitmap);
		Common.adjustIcon(getApplicationContext(), iconImage);
		timeLayout.addView(iconImage);
		textView = new TextView(getApplicationContext());
		// Shown as "date start - end" from columns 3, 4 and 5.
		textView.setText(String.format("%s %s - %s", cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
		textView.setTextColor(Color.rgb(85, 85, 85));
		timeLayout.addView(textView);

		// 座長
		LinearLayout choshaLayout = new LinearLayout(getApplicationContext());
		choshaLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(choshaLayout);
		iconImage = new ImageView(getApplicationContext());
		bitmap = BitmapFactory.decodeResource(this.getResources(), ResourceConverter.convertId(R.drawable.zacho));
		iconImage.setImageBitmap(bitmap);
		Common.adjustIcon(getApplicationContext(), iconImage);
		choshaLayout.addView(iconImage);
		textView = new TextView(getApplicationContext());
		// The chair text comes from Common.getSikaishaList, which reads it through the same open
		// connection.
		textView.setText(Common.getSikaishaList(db, sessionId));
		textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
		textView.setTextColor(Color.rgb(85, 85, 85));
		choshaLayout.addView(textView);
		// Closed only after the last column is read; the affiliation lookup below opens its own
		// cursor.
		cursor.close();

		// 所属
		if (Common.hasShozoku(db, sessionId)) {
			sql = "SELECT display_order, shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? ORDER BY display_order";
			cursor = db.rawQuery(sql, new String[]{Integer.toString(sessionId)});
			String shozokuName = "";
			String sp = "";

			while (cursor.moveToNext()) {
				shozokuName += String.format("%s%d:%s", sp, cursor.getInt(0), Common.toPlainText(cursor.getString(1)));
				sp = "、";
			}

			cursor.close();
			if (!shozokuName.equals("")) {
				// 横にしたLayoutを用意
				LinearLayout shozokuLayout = new LinearLayout(getApplicationContext());
				shozokuLayout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(shozokuLayout);
				iconImage = new ImageView(getApplicationContext());
				bitmap = BitmapFactory.decodeResource(this.getResources(), ResourceConverter.convertId(R.drawable.building_chair));
				iconImage.setImageBitmap(bitmap);
				Common.adjustIcon(getApplicationContext(), iconImage);
				shozokuLayout.addView(iconImage);
				textView = new TextView(getApplicationContext());
				textView.setText(shozokuName);
				textView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
				textView.setTextColor(Color.rgb(85, 85, 85));
				shozokuLayout.addView(textView);
			}
		}
		addAlertButton(sessionId, layout, db);
	}
}
