/*
 * Builds a list screen for one person, named by the "name" intent extra. The list shows a name
 * header, then the sessions where the person is listed as chair, then presentations split into two
 * role groups, with a date row wherever the date changes. onCreate reads all rows once from SQLite
 * into a flat list of Item objects, and CustomAdapter draws each Item according to its row type.
 * onResume sets up the bookmark and memo buttons, which are hidden when LANGUAGE_MODE is 0, and
 * then calls setFontSize(0). setFontSize reads the stored font size, enables or greys the font
 * buttons and redraws the list, so it relies on onCreate having looked up those buttons and built
 * the adapter first.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 座長・演者詳細画面
 * 当該人物の座長セッションと演題を一覧表示する
 *
 */
public class ZachoEnjaActivity extends ListActivity {
	/**
	 * 人物名
	 */
	private String name_ = null;

	/**
	 * Flat row list the adapter draws in order: the name row first, then for each non-empty group
	 * a heading (post) row followed by its date and data rows.
	 */
	private List<Item> objects_;
	/**
	 * Font shrink and enlarge buttons; they are looked up at the end of onCreate, and every
	 * setFontSize call attaches fresh listeners to them.
	 */
	private ImageView smallBtn_;
	private ImageView largeBtn_;
	/**
	 * Kept so setFontSize can call notifyDataSetChanged after saving a new size; onCreate assigns
	 * it before onResume first calls setFontSize.
	 */
	private CustomAdapter customAdapter_;

	/**
	 * Builds the whole list in one pass. The screen needs the "name" extra: without it name_ stays
	 * null, and the replaceAll calls in the session query would throw a NullPointerException.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// 画面部品定義読み込み
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zacho_enja_view);

		//画面の言語モードを設定する
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		
		// LANGUAGE_MODE is assigned on the line above before any convertId lookup, and onResume
		// later reads the same value to decide whether the bookmark and memo buttons show.
		TextView titleTxt = (TextView) findViewById(R.id.textZatyoAndEnjaTitle);
		titleTxt.setText(getString(ResourceConverter.convertId(R.string.ja_zatyoAndEnjaTitle)));

		//パラメータ取得
		Bundle extras = getIntent().getExtras();
		// With no extras at all, name_ keeps its null initial value.
		if (extras != null) {
			name_ = extras.getString("name");
		}

		// オブジェクトリスト初期化
		objects_ = new ArrayList<Item>();

		// 名前を設定
		objects_.add(new Item(null, Common.toDisplayName(name_), null, null, null, null, null, Item.ROWTYPE_NAME, null));

		// DB取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		// One readable handle serves every list query below and is closed only after the role loop
		// finishes.
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// セッション一覧を取得
		List<Item> sessions = new ArrayList<Item>();
		// The subquery starts from trn_endai, so only sessions that have at least one presentation
		// row can match. It keeps sessions whose chair name, with half-width and full-width spaces
		// removed, starts with the stripped requested name; the prefix length is that stripped
		// length. For example, "山田 太郎" becomes "山田太郎", length 4, giving substr(...,1,4) = '山田太郎'.
		// Single quotes are doubled so the name stays inside the SQL literal. The outer join to
		// trn_sikai returns one row per chair of each session, with sikai_name in column 8.
		String sql = 
				"SELECT DISTINCT "
						+ "pk_trn_session, "
						+ "session_name, "
						+ "kaisaibi, "
						+ "kaisaibi_naibu, "
						+ "start_time, "
						+ "end_time, "
						+ "kaijo_name, "
						+ "kyosaisha_name, "
						+ "sikai_name "
						+ "FROM vw_session "
						+ "INNER JOIN mst_nittei ON "
						+ "pk_mst_nittei = fk_mst_nittei "
						+ "INNER JOIN mst_kaijo ON "
						+ "pk_mst_kaijo = fk_mst_kaijo "
						+ "INNER JOIN trn_sikai ON "
						+ "trn_sikai.fk_trn_session = vw_session.pk_trn_session "
						+ "WHERE pk_trn_session IN " 
						+ "(SELECT trn_endai.fk_trn_session FROM trn_endai "
						+ "INNER JOIN trn_sikai ON trn_sikai.fk_trn_session = trn_endai.fk_trn_session "
						+ "WHERE substr(replace(replace(sikai_name,' ',''),'　',''), 1, "
						+ name_.replaceAll("　| ", "").length()
						+ ") = '"
						+ name_.replaceAll("　| ", "").replaceAll("'", "''") 
						+ "') ORDER BY fk_mst_nittei, start_time, fk_mst_kaijo";
		// No bind arguments, because the name is already embedded in the SQL text.
		Cursor cursor = mDB.rawQuery(sql, null);
		// Starting from an empty string makes the first matching row emit a date row, unless its
		// kaisaibi is itself empty.
		String lastDate = "";
		while (cursor.moveToNext()) {
			// The prefix test also accepts longer names, and the join yields a row for each
			// co-chair. This check keeps only rows whose chair (column 8) has the same display
			// name as name_.
			if (Common.toDisplayName(name_).equals(Common.toDisplayName(cursor.getString(8)))) {
				// 日付の変更で日付も設定
				if (!cursor.getString(2).equals(lastDate)) {
					// A date row is added whenever kaisaibi differs from the previous kept row.
					// This groups correctly because the query orders by fk_mst_nittei first, so
					// rows with the same day key arrive together.
					sessions.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
					lastDate = cursor.getString(2);
				}
				// A session row uses the session key as its key and the session name combined with
				// kyosaisha_name as its title. Times lose one leading zero, so "09:30" becomes
				// "9:30".
				sessions.add(new Item(
								cursor.getString(0),
								Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(7)),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getString(4).replaceAll("^0", ""),
								cursor.getString(5).replaceAll("^0", ""),
								cursor.getString(6),
								Item.ROWTYPE_DATA,
								Item.IS_SESSION
								));
			}
		}
		cursor.close();
		// The chair heading is added only when at least one session survived the filter, so a
		// person who chairs nothing gets no empty section.
		if (sessions.size() > 0) {
			objects_.add(new Item(null, getResources().getString(ResourceConverter.convertId(R.string.ja_zatyo)), null, null, null, null, null, Item.ROWTYPE_POST, null));
			objects_.addAll(sessions);
		}

		// 演題一覧を取得
		int[] choshaRole = new int[] { ResourceConverter.convertId(R.string.ja_enja), ResourceConverter.convertId(R.string.ja_chosha) };
		// The LIKE pattern matches the name anywhere inside chosha_name, which is broad. The name
		// is passed as a bind argument, and the display-name check in the role loop narrows the
		// result.
		cursor = mDB.rawQuery("SELECT fk_trn_endai, display_order, chosha_name FROM trn_chosha WHERE chosha_name LIKE '%' || ? || '%'",
				new String[] {name_});
		List<Chosha> choshaList = new ArrayList<Chosha>();
		// sp is empty for the first id and "," afterwards, so ids 12 and 15 produce "12,15" with
		// no leading comma.
		String sp = "";
		StringBuffer inBfr = new StringBuffer();
		while (cursor.moveToNext()) {
			inBfr.append(sp);
			inBfr.append(cursor.getString(0));
			sp = ",";
			// Each match is kept with its display order and full name, because the role and name
			// checks below need both.
			choshaList.add(new Chosha(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		// Two passes over the same query: i == 0 keeps rows where isEnja holds and uses heading
		// choshaRole[0], and i == 1 keeps rows where isChosha holds and uses choshaRole[1].
		for (int i = 0; i < choshaRole.length; i=i+1) {
			// A fresh list per role, so each role's heading is added only when that role has rows.
			List<Item> endais = new ArrayList<Item>();
			// 演題の設定
			sql = "SELECT DISTINCT "
							+ "pk_trn_endai, "
							+ "endai_name, "
							+ "kaisaibi, "
							+ "kaisaibi_naibu, "
							+ "start_time, "
							+ "end_time, "
							+ "kaijo_name, "
							+ "kyodo_clear "
							+ "FROM trn_endai "
							+ "INNER JOIN vw_session ON vw_session.pk_trn_session = trn_endai.fk_trn_session "
							+ "INNER JOIN mst_nittei ON "
							+ "pk_mst_nittei = fk_mst_nittei "
							+ "INNER JOIN mst_kaijo ON "
							+ "pk_mst_kaijo = fk_mst_kaijo "
							+ "WHERE pk_trn_endai IN ("
							+ inBfr.toString()
							+ ") ORDER BY fk_mst_nittei, start_time, fk_mst_kaijo";
			// The IN list holds ids read from trn_chosha, embedded directly in the SQL text.
			cursor = mDB.rawQuery(sql, null);
			// Reset so each role group begins with its own date row.
			lastDate = "";
			while (cursor.moveToNext()) {
				// Rows are matched to chosha entries by endai id, so one list row is added for
				// each matching chosha entry. As with the chairs above, the LIKE match is narrowed
				// to entries with the same display name as name_.
				for (Chosha chosha : choshaList) {
					if (cursor.getString(0).equals(chosha.getFkTrnEndai())
							&& Common.toDisplayName(name_).equals(Common.toDisplayName(chosha.getChoshaName()))) {
						// The display order is parsed from text, so a non-numeric value throws
						// NumberFormatException here. With order 1 a row goes to the first group;
						// with order 3 it goes to the first group when kyodo_clear is "1" and to
						// the second otherwise. An order below 1 fits neither group.
						if ((i == 0 && isEnja(Integer.parseInt(chosha.getDisplayOrder()), cursor.getString(7)))||
								(i == 1 && isChosha(Integer.parseInt(chosha.getDisplayOrder()), cursor.getString(7)))) {
							// 日付の変更で日付も設定
							if (!cursor.getString(2).equals(lastDate)) {
								endais.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
								lastDate = cursor.getString(2);
							}
							// Unlike session rows, the title is the plain presentation name with
							// no organiser text added.
							endais.add(
									new Item(
											cursor.getString(0),
											cursor.getString(1),
											cursor.getString(2),
											cursor.getString(3),
											cursor.getString(4).replaceAll("^0", ""),
											cursor.getString(5).replaceAll("^0", ""),
											cursor.getString(6),
											Item.ROWTYPE_DATA,
											Item.IS_ENDAI
											));
						}
					}
				}
			}
			cursor.close();
			// The heading text comes from the role string for this pass.
			if (endais.size() > 0) {
				objects_.add(new Item(null, getResources().getString(choshaRole[i]), null, null, null, null, null, Item.ROWTYPE_POST, null));
				objects_.addAll(endais);
			}
		}
		// データベースを閉じる
		mDB.close();
		// アダプタをセット
		customAdapter_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapter_);

		// ★ホームボタンの制御
		final ImageView homeBtn = (ImageView) findViewById(R.id.home);
		// Shows the pressed image on ACTION_DOWN and restores the normal image on any other action
		// (move, up, cancel). Returning false lets the event continue, so the click listener still
		// fires.
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ボタン押下中
					// 押下イメージの設定
					homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
					break;
				default :
					// ボタン解放
					// 通常イメージの設定
					homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
					break;
				}
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// メイン画面表示
				Intent intent = new Intent(ZachoEnjaActivity.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity to the front and finishes the
				// activities above it; "noUpdate" is passed through to MainActivity.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});

		// ★文字サイズ変更ボタンの制御
		smallBtn_ = (ImageView) findViewById(R.id.small);
		// Listeners for these buttons are attached by setFontSize, which onResume calls.
		largeBtn_ = (ImageView) findViewById(R.id.large);

	}

	/**
	 * 演者判定
	 * @param displayOrder 表示順序
	 * @param kyodoClear kyodo_clearの値
	 * @return 演者であればtrue
	 */
	private boolean isEnja(int displayOrder, String kyodoClear){
		// True for the first listed person, or for any later person when kyodo_clear is "1".
		// Example: order 2 with "1" gives true, order 2 with "0" gives false.
		return (displayOrder == 1) || ("1".equals(kyodoClear) && displayOrder > 1) ? true : false;
	}
	/**
	 * 著者判定
	 * @param displayOrder 表示順序
	 * @param kyodoClear kyodo_clearの値
	 * @return 著者であればtrue
	 */
	private boolean isChosha(int displayOrder, String kyodoClear){
		// For any order above 1 this is exactly the opposite of isEnja, so each such entry lands
		// in one group only; order 1 goes to isEnja alone.
		return displayOrder > 1 && !"1".equals(kyodoClear) ? true : false;
	}
	
	// 画面の初期化イベント
	public void onResume() {
		// Runs after onCreate and again on return from MemoActivity, so the bookmark and memo
		// images are recomputed each time the screen shows.
		super.onResume();
		// メモとお気に入りが利用可能か
		ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
		ImageView memoButton = (ImageView) findViewById(R.id.memo);
		// In mode 0 both buttons are hidden, and their listeners are never attached in that
		// branch.
		if (ResourceConverter.LANGUAGE_MODE == 0) {
			bookmark.setVisibility(View.INVISIBLE);
			memoButton.setVisibility(View.INVISIBLE);
		} else {
			bookmark.setVisibility(View.VISIBLE);
			memoButton.setVisibility(View.VISIBLE);

			// ★お気に入りの判定
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			// お気に入り画像を変更
			if(BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB)) {
				bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
			} else {
				bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
			}
			// データベースを閉じる
			mDB.close();

			// ★お気に入りボタンの制御
			bookmark.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// A database handle is opened on every touch event and closed before
					// returning. The image reflects the current bookmark state; returning false
					// lets onClick run afterwards.
					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase mDB = helper.getReadableDatabase();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ボタン押下中
						// 押下イメージの設定
						if(BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB)) {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
						} else {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
						}
						break;
					default :
						// ボタン解放
						// 通常イメージの設定
						if(BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB)) {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
						} else {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
						}
						break;
					}
					// データベースを閉じる
					mDB.close();
					return false;
				}
			});
			bookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase mDB = helper.getReadableDatabase();
					// On release the touch listener runs before onClick and draws the old state,
					// then this toggle writes the new state and redraws. Each change also calls
					// Common.setRefreshForBookmark.
					if(BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB)) {
						// お気気に入りを解除
						BookmarkPerson.resetBookmark(Common.toDisplayName(name_), mDB);
						Common.setRefreshForBookmark(ZachoEnjaActivity.this);
						//お気に入りのOFF画像に変更
						((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
					} else {
						BookmarkPerson.setBookmark(Common.toDisplayName(name_), mDB);
						Common.setRefreshForBookmark(ZachoEnjaActivity.this);
		    			//お気に入りのON画像に変更
						((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
					}
					// データベースを閉じる
					mDB.close();
				}
			});

			// ★メモの設定
			// メモ画像判定
			if (hasMemo()) {
				// あり
				memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
			} else {
				// なし
				memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
			}
			// メモ画像のタグ設定
			memoButton.setClickable(true);
			// The memo id is fixed once per onResume. When no memo exists it is a timestamp from
			// getPersonId, so a newly created memo gets the id from that moment. Tag 2 holds the
			// same "5" type that hasMemo and getPersonId query with.
			memoButton.setTag(ResourceConverter.convertId(R.string.ja_tag1), getPersonId());
			memoButton.setTag(ResourceConverter.convertId(R.string.ja_tag2), Integer.toString(5));
			memoButton.setTag(ResourceConverter.convertId(R.string.ja_tag3), Common.toDisplayName(name_));
			memoButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ボタン押下
						// 押下イメージの設定
						if (hasMemo()) {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));
						} else {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));
						}
						break;
					default :
						// ボタン解放
						// 通常イメージの設定
						if (hasMemo()) {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
						} else {
							((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
						}
						break;
					}
					return false;
				}
			});
			// Both branches launch MemoActivity with identical extras read back from the tags and
			// differ only in the tap image. No result is handled here; the memo image is refreshed
			// by onResume on return.
			memoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// メモ画像判定
					if (hasMemo()) {
						// あり
						((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));
						// メモ表示
						Intent intent = new Intent(ZachoEnjaActivity.this, MemoActivity.class);
						intent.putExtra("memoId",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
						intent.putExtra("type",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
						intent.putExtra("title",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
						// MemoActivityを起動する
						startActivityForResult(intent, 0);
					} else {
						// なし
						((ImageView) view).setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));
						// メモ新規作成
						Intent intent = new Intent(ZachoEnjaActivity.this, MemoActivity.class);
						intent.putExtra("memoId",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
						intent.putExtra("type",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
						intent.putExtra("title",(String) view.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
						// MemoActivityを起動する
						startActivityForResult(intent, 0);
					}

				}
			});

		}

		// フォントの設定
		setFontSize(0);

	}

	// メモが存在するか
	private boolean hasMemo() {
		// Counts memo rows for the type "5" and this display name, returning true when at least
		// one exists. The touch listener calls it on every touch event, and each call opens and
		// closes its own handle.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		int i;
		try {
			// If the query throws, the finally block still closes the cursor and database before
			// the exception propagates; i is read only after a normal exit.
			cursor = mDB.rawQuery("SELECT COUNT(*) FROM trn_memo WHERE type = ? and name = ?", new String[] { Integer.toString(5), Common.toDisplayName(name_)} );
			cursor.moveToFirst();
			i = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
		return i > 0;
	}

	// 人物のメモIDを取得する
	private String getPersonId() {
		// Returns the newest memo key for this person, since rows come in descending key order.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// DBより該当する人物のIDを取得する
			cursor = mDB.rawQuery(
					"SELECT pk_trn_memo FROM trn_memo WHERE type = ? and name = ? ORDER BY pk_trn_memo DESC",
					new String[] { Integer.toString(5), Common.toDisplayName(name_) });
			// Returning inside try still runs the finally block, so the handles are closed before
			// the id is handed back.
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
		// なければ現在の日時を設定する
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// With no memo, the id is the current local time as 14 digits, year through second.
		return sdf.format(new Date());
	}

	// 文字サイズの変更
	private void setFontSize(int point) {
		// point is the change to apply: 0 reapplies the stored size, and the buttons pass -2 or
		// +2. Examples: stored 14 leaves both buttons enabled; 12 greys shrink; 16 greys enlarge;
		// pressing enlarge at 14 stores 16 and greys enlarge.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// フォントサイズを取得
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		// moveToFirst is not checked, so the sys_settei row with key 3 must exist.
		Integer fontSize = cursor.getInt(0);
		cursor.close();
		// フォントサイズを更新
		fontSize += point;

		// フォントサイズを変更ボタンの動きを制御
		if (fontSize > 12) {
			// 縮小ボタン
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
			smallBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ボタン押下中
						// 押下イメージの設定
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
						break;
					default :
						// ボタン解放
						// 通常イメージの設定
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
						break;
					}
					return false;
				}
			});
			smallBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));

					setFontSize(-2);
				}
			});
		} else {
			// グレーの縮小ボタン
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}

		// When a button is greyed it keeps its earlier listeners, but a disabled view delivers no
		// clicks.
		if (fontSize < 16) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
			largeBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ボタン押下中
						// 押下イメージの設定
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
						break;
					default :
						// ボタン解放
						// 通常イメージの設定
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
						break;
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));

					setFontSize(2);
				}
			});
		} else {
			// グレーの拡張ボタン
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}

		ContentValues values = new ContentValues();
		values.put("font_size", fontSize);
		// Only sizes from 12 to 16 are written, so a stored value outside that range with point 0
		// only sets the buttons.
		if (fontSize >= 12 && fontSize <= 16) {
			mDB.update("sys_settei", values, "pk_sys_settei=3", null);
			// フォントサイズ保存
			MyFontSize.saveFontSize(getApplicationContext(), fontSize);

			// Redrawing makes getView run again, and it reads MyFontSize for every text size.
			customAdapter_.notifyDataSetChanged();
		}
		mDB.close();
	}

	/**
	 * One trn_chosha match: the presentation id, the display order as text and the full name, all
	 * as read from the cursor.
	 */
	private class Chosha {
		
		private String fkTrnEndai_;
		private String displayOrder_;
		private String choshaName_;
		
		public Chosha (String fkTrnEndai, String displayOrder, String choshaName) {
			// These empty defaults are replaced at once, so the fields hold whatever was passed,
			// including null.
			fkTrnEndai_ = "";
			displayOrder_ = "";
			choshaName_ = "";
			fkTrnEndai_ = fkTrnEndai;
			displayOrder_ = displayOrder;
			choshaName_ = choshaName;
		}
		
		public String getFkTrnEndai() {return fkTrnEndai_;}
		
		public String getDisplayOrder() {return displayOrder_;}
		
		public String getChoshaName() {return choshaName_;}
	}
	/**
	 * One list row of any kind. rowType decides which part of the row layout shows: name and
	 * heading rows use only title, date rows only date, and data rows use every field.
	 * sessionOrEndai is null except on data rows.
	 */
	private class Item {
		private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";
		private String key;
		private String title;
		private String date;
		private String dateNaibu;
		private String start;
		private String end;
		private String kaijo;
		private int rowType;
		private Integer sessionOrEndai;
		public static final int ROWTYPE_NAME = 0;
		public static final int ROWTYPE_POST = 1;
		public static final int ROWTYPE_DATE = 2;
		public static final int ROWTYPE_DATA = 3;
		public static final int IS_SESSION = 0;
		public static final int IS_ENDAI = 1;

		public Item(String key, String title, String date, String dateNaibu, String start, String end, String kaijo, int rowType, Integer sessionOrEndai) {
			this.key = key;
			this.title = title;
			this.date = date;
			this.dateNaibu = dateNaibu;
			this.start = start;
			this.end = end;
			this.kaijo = kaijo;
			this.rowType = rowType;
			this.sessionOrEndai = sessionOrEndai;
		}

		public String getKey() {
			return key;
		}

		public String getTitle() {
			// Null or empty titles show as "－" instead of a blank.
			return title != null && !title.equals("") ? title : "－";
		}

		public String getDate() {
			return date;
		}

		public String getTime() {
			// For example "9:30 - 10:45".
			return start + " - " + end;
		}

		public String getKaijo() {
			return kaijo;
		}

		/**
		 * Joins dateNaibu with the start and end times and parses them as yyyy/MM/dd HH:mm. A
		 * parse failure is logged and gives false. Non-data rows would build "null null" and fail,
		 * but getView calls this only for data rows.
		 */
		public boolean isNowOn() {
			boolean returnValue = false;
			// 現在日時
			Date nowDate = new Date();
			// 開始日時
			String start = dateNaibu + " " + this.start;
			// 終了日時
			String end = dateNaibu + " " + this.end;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			 // 開始時間
			Date startDate;
			try {
				startDate = sdf.parse(start);
			} catch (ParseException e) {
				Log.w("MySchedule", e.getMessage());
				return returnValue;
			}
			// 終了時間
			Date endDate;
			try {
				endDate = sdf.parse(end);
			} catch (ParseException e) {
				Log.w("MySchedule", e.getMessage());
				return returnValue;
			}
			// 現在時間が範囲内であれば
			if (nowDate.after(startDate) && nowDate.before(endDate)) {
				returnValue = true;
			}
			return returnValue;
		}

		public boolean isName() {
			return rowType == ROWTYPE_NAME;
		}

		public boolean isPost() {
			return rowType == ROWTYPE_POST;
		}

		public boolean isDate() {
			return rowType == ROWTYPE_DATE;
		}

		public boolean isData() {
			return rowType == ROWTYPE_DATA;
		}
		
		public boolean isSession() {
			// Comparing the Integer with an int unboxes it, so a null sessionOrEndai would throw.
			// getView calls this only in its data-row branch, where the value is always set.
			return sessionOrEndai == IS_SESSION;
		}
		
		public boolean isEndai() {
			return sessionOrEndai == IS_ENDAI;
		}

	}

	// カスタムアダプタ
	class CustomAdapter extends ArrayAdapter<Item> {
		/**
		 * Obtained once from the context and reused for every row.
		 */
		private LayoutInflater inflater;

		public CustomAdapter(Context context, int textViewResourceId, List<Item> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * convertView may be a recycled row of another type, so each branch sets the visibility of
		 * all four sections and only its own part shows.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item item = getItem(position);

			if (null == convertView) {
				convertView = inflater.inflate(R.layout.zacho_enja_list_row, null);
			}

			if (item.isName()){
				ImageView img = (ImageView) convertView.findViewById(R.id.nameIcon);
				// The image is decoded from a file on every bind; if the file is missing,
				// decodeFile returns null and the view is left empty.
				String imgFilePath = new File(MyResources.getImgPath(ZachoEnjaActivity.this), "person.png").getPath();
				Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath);
				img.setImageBitmap(bitmap);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				name.setText(item.getTitle());
				name.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

				LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout) convertView.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.dateLayout);
				TableLayout table = (TableLayout) convertView.findViewById(R.id.table);
				nameLayout.setVisibility(View.VISIBLE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				table.setVisibility(View.GONE);

			} else if (item.isPost()) {
				TextView post = (TextView) convertView.findViewById(R.id.post);
				post.setText(item.getTitle());
				post.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

				LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout) convertView.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.dateLayout);
				TableLayout table = (TableLayout) convertView.findViewById(R.id.table);
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.VISIBLE);
				dateLayout.setVisibility(View.GONE);
				table.setVisibility(View.GONE);

			} else if (item.isDate()) {
				TextView date = (TextView) convertView.findViewById(R.id.date);
				date.setText(item.getDate());
				date.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

				LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout) convertView.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.dateLayout);
				TableLayout table = (TableLayout) convertView.findViewById(R.id.table);
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.VISIBLE);
				table.setVisibility(View.GONE);

			} else {
				TableLayout table = (TableLayout) convertView.findViewById(R.id.table);
				table.setClickable(true);
				// A new listener is attached on each bind, capturing the current item. Sessions
				// open SessionInfoActivity with their key as "text", while presentations go
				// through PasswordChecker with their key.
				table.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.isSession()) {
							// セッションクリック時　セッション画面表示
							Intent intent = new Intent(ZachoEnjaActivity.this, SessionInfoActivity.class);
							intent.putExtra("text", item.getKey());
							startActivity(intent);
						} else if (item.isEndai()) {
							// 演題クリック時　パスワード確認ダイアログ表示
							PasswordChecker pChecker = new PasswordChecker(ZachoEnjaActivity.this, item.getKey(), null);
							pChecker.showPasswordCheckDialog();
						}
					}
				});
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				if (item.isSession()) {
					String imgFilePath = new File(MyResources.getImgPath(ZachoEnjaActivity.this), "session.png").getPath();
					Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath);
					icon.setImageBitmap(bitmap);
				} else if (item.isEndai()) {
					String imgFilePath = new File(MyResources.getImgPath(ZachoEnjaActivity.this), "presen.png").getPath();
					Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath);
					icon.setImageBitmap(bitmap);
				}
				// 開催中表示
				if (item.isNowOn()) {
					// Both branches set the badge's visibility because a recycled row may still
					// carry it from an earlier item. The state is computed at bind time, so it
					// changes only when the list redraws.
					ImageView nowOn = (ImageView) convertView.findViewById(R.id.nowOn);
					nowOn.setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
					nowOn.setVisibility(View.VISIBLE);
				} else {
					ImageView nowOn = (ImageView) convertView.findViewById(R.id.nowOn);
					nowOn.setVisibility(View.GONE);
				}
				// タイトル
				TextView title = (TextView) convertView.findViewById(R.id.title);
				// Only data-row titles pass through Common.toPlainText; name and heading titles
				// are shown as stored.
				title.setText(Common.toPlainText(item.getTitle()));
				title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
				// 時間、場所
				TextView kaijo = (TextView) convertView.findViewById(R.id.timeAndKaijo);
				// Produces text such as "9:30 - 10:45 / Hall A".
				kaijo.setText(item.getTime() + " / " + item.getKaijo());
				kaijo.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
				// 選択アイコン
				ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
				String imgFilePath = new File(MyResources.getImgPath(ZachoEnjaActivity.this), "arrow03.png").getPath();
				Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath);
				arrow.setImageBitmap(bitmap);

				LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout) convertView.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.dateLayout);
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				table.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

}
