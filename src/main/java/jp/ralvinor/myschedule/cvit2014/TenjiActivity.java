/*
 * Shows one exhibitor's details page. onCreate reads the font-size setting and the list of
 * exhibitor keys in furigana order. Each onResume runs showContent, which loads the exhibitor's
 * row, categories and sessions from SQLite, fills placeholders in an HTML template and shows the
 * result in a WebView. Links in the template are rewritten into javascript calls to
 * JavaScriptInterface, registered as Android, which opens the session, map and category screens.
 * The prev/next, bookmark, memo and font-size buttons all work on the shared field id_; prev/next
 * change it and call showContent again.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import jp.ralvinor.myschedule.cvit2014.util.TenjiUtil;

public class TenjiActivity extends Activity {
	private WebView webView_;
	private ImageView memoButton_;
	private ImageView prePageButton_;
	private ImageView nextPageButton_;
	private ImageView bookmarkButton_;
	private ImageView smallButton_;
	private ImageView largeButton_;
	/**
	 * Nonzero when the caller asked for the map link in the page. extras.getInt gives 0 when the
	 * key is absent; the field stays null only when there are no extras at all.
	 */
	private	Integer			showLink_   = null;

	/**
	 * Primary key of the exhibitor on screen. The prev/next click handlers overwrite it with a
	 * neighbour's key before re-rendering, and every bookmark, memo and schedule action reads it
	 * at the moment it runs.
	 */
	private int id_;
	/**
	 * Exhibitor keys in furigana order, filled once in onCreate. The position of id_ in this list
	 * decides which of prev/next are enabled.
	 */
	private ArrayList <Integer> exhibitors_;
	/**
	 * Any nonzero value hides prev/next. showContent still sets their images and listeners, but
	 * invisible views receive no touches.
	 */
	private int				ShowArrows_;
	/**
	 * Stays 0 until the first showContent call, then becomes 1. It tells showContent whether the
	 * WebView made in onCreate is still unused or must be replaced.
	 */
	private int status_ = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenji);

		// Stores the language choice in a static field shared across the process, before this
		// method's first convertId lookup.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		((TextView) findViewById(R.id.TextView01)).setText(getString(ResourceConverter.convertId(R.string.ja_shuttenshaInfo)));

		// Only created here. The first showContent call, made from onResume, adds it to the
		// layout.
		webView_	= new WebView(this);

		// ボタン初期設定
		prePageButton_	= (ImageView) findViewById(R.id.prepage);
		nextPageButton_	= (ImageView) findViewById(R.id.nextpage);
		bookmarkButton_	= (ImageView) findViewById(R.id.bookmark);
		memoButton_		= (ImageView) findViewById(R.id.memo);
		smallButton_	= (ImageView) findViewById(R.id.small);
		largeButton_	= (ImageView) findViewById(R.id.large);

		// ホームボタン初期化
		final ImageView homeBtn = (ImageView) findViewById(R.id.home);
		// ホームボタンにイベントリスナーに登録
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the tapped image on press and the normal image on any other action, such
				// as move, up or cancel.
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
						break;
					default:
						homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
						break;
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires on release. The same pattern holds for every touch listener in this class.
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TenjiActivity.this, MainActivity.class);
				// CLEAR_TOP returns to a MainActivity already in the task and finishes the screens
				// above it, including this one, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});

		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			id_	= extras.getInt("id");
			// getInt yields 0 for a missing key, so an intent without showLink leaves the map link
			// off.
			showLink_	= extras.getInt("showLink");
			ShowArrows_ = extras.getInt("showArrows");

			if(ShowArrows_ != 0) {
				prePageButton_.setVisibility(View.INVISIBLE);
				nextPageButton_.setVisibility(View.INVISIBLE);
			}
		}

		// DBオープン
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// フォントサイズ取得
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		// The query takes no arguments. moveToFirst assumes the settings row holding the font size
		// exists.
		Cursor cursor = mDB.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();

		// 文字小ボタン
		if(fontSize > 12) {
			// Sizes move in steps of 2 between 12 and 16. At 14 both buttons are enabled, at 12
			// this one is gray, and at 16 the larger one is gray.
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
			smallButton_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
							break;
						default:
							smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
							break;
					}
					return false;
				}
			});
			smallButton_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setFontSize(-2);
				}
			});
		} else {
			// A gray button gets no click listener here. setFontSize attaches one later if the
			// size rises back above 12.
			smallButton_.setEnabled(false);
			smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}

		// 文字大ボタン
		if(fontSize < 16) {
			largeButton_.setEnabled(true);
			largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
			largeButton_.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
							break;
						default:
							largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
							break;
					}
					return false;
				}
			});
			largeButton_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setFontSize(2);
				}
			});
		} else {
			// As with the smaller button, no listener is attached while gray; setFontSize adds one
			// once the size drops below 16.
			largeButton_.setEnabled(false);
			largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}

		// 出展者リスト設定
		exhibitors_ = new ArrayList<Integer>();
		// This order defines prev/next: neighbours follow furigana, compared case-insensitively
		// through UPPER.
		sql = "SELECT pk_trn_exhibitor FROM trn_exhibitor ORDER BY UPPER(furigana)";
		cursor = mDB.rawQuery(sql, null);

		while(cursor.moveToNext())
			exhibitors_.add(cursor.getInt(0));

		cursor.close();

		// The loop has already copied every key, so the database can close before the screen is
		// shown.
		mDB.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		showContent();
	}

	/**
	 * Rebuilds the whole page for id_: it reads the data, rewires the buttons, renders the
	 * template and swaps in a WebView. It runs on every onResume and after each prev/next tap, so
	 * each listener is registered again and captures the current values.
	 */
	private void showContent(){
		// DBオープン
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// 出展者の情報取得
		String companyName 	  = null;
		String logoUrl	   	  = null;
		String webUrl			= null;
		String boothNo			= null;
		String contents 		= null;
		String contactAddress = null;
		String contactTel 	  = null;
		String contactFax 	  = null;
		String contactName 	  = null;
		String contactEmail   = null;
		String sessionNo	  = null;
		String area			  = null;
		String html = "";
		boolean hasPrevPage = false;
		boolean hasNextPage = false;
		Cursor cursor = null;

		// 出展者情報取得
		try {
			cursor = mDB.rawQuery("SELECT company, logo_url, web_site, booth, contents, "
							+ "contact_address, contact_tel, contact_fax, contact_name, "
							+ "contact_email, session_no, area FROM trn_exhibitor "
							+ "WHERE pk_trn_exhibitor = ?",
					new String[]{Integer.toString(id_)});

			// Assumes id_ matches a row. Any column may be null; the template code below blanks
			// null fields.
			cursor.moveToFirst();
			companyName 	= cursor.getString(0);
			logoUrl 		= cursor.getString(1);
			webUrl			= cursor.getString(2);
			boothNo			= cursor.getString(3);
			contents 		= cursor.getString(4);
			contactAddress 	= cursor.getString(5);
			contactTel 		= cursor.getString(6);
			contactFax 		= cursor.getString(7);
			contactName 	= cursor.getString(8);
			contactEmail 	= cursor.getString(9);
			sessionNo		= cursor.getString(10);
			area			= cursor.getString(11);
		} finally {
			// カーソルを閉じる
			if(cursor != null)
				cursor.close();
		}

		// カテゴリーを取得
		List<Category> categoryList = new ArrayList<Category>();
		Cursor cursorForCategory = null;

		try {
			// Categories come back in display_order. The first one is the one used as the booth
			// fallback further down.
			cursorForCategory = mDB.rawQuery("SELECT fk_mst_exhibitor_category, category_name "
							+ "FROM trn_exhibitor_category "
							+ "INNER JOIN mst_exhibitor_category ON mst_exhibitor_category.pk_mst_exhibitor_category = trn_exhibitor_category.fk_mst_exhibitor_category "
							+ "WHERE fk_trn_exhibitor = ? "
							+ "ORDER BY trn_exhibitor_category.display_order",
					new String[]{Integer.toString(id_)});

			while(cursorForCategory.moveToNext()) {
				categoryList.add(new Category(cursorForCategory.getInt(0), cursorForCategory.getString(1)));
			}

		} finally {
			// カーソルを閉じる
			if(cursorForCategory != null)
				cursorForCategory.close();
		}

		String[] sessionNos;

		// A null or empty session_no gives no sessions, so every {SESSIONn} placeholder is later
		// removed.
		if(sessionNo == null || "".equals(sessionNo)) {
			sessionNos = new String[0];
		} else {
			// Splits on commas without trimming. "S1,S2" gives S1 and S2 for {SESSION1} and
			// {SESSION2}, while "S1, S2" looks up " S2" with its space.
			sessionNos = sessionNo.split(",");
		}

		// 表示位置
		if(exhibitors_.size() > 1){
			// Only reached with two or more exhibitors. With one or none, prev/next keep whatever
			// state the layout gives them.
			int idIndex = exhibitors_.indexOf(id_);

			// For a list of 3, index 0 enables only next, index 1 enables both, and index 2
			// enables only prev.
			if(idIndex == 0) {
				hasNextPage = true;
			} else if(idIndex < (exhibitors_.size()-1)) {
				hasNextPage = true;
				hasPrevPage	= true;
			} else
				hasPrevPage	= true;

			// 前表示
			if(hasPrevPage) {
				// 有効ボタン
				prePageButton_.setEnabled(true);
				prePageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev));
				prePageButton_.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								prePageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev_tap));
								break;
							default:
								prePageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev));
								break;
						}
						return false;
					}
				});
				// The neighbour's key is stored on the view as a tag. The click handler reads the
				// value fixed at this render instead of recomputing the index.
				prePageButton_.setTag(ResourceConverter.convertId(R.string.ja_tag1), exhibitors_.get(idIndex-1));

				prePageButton_.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 前のidに変更
						id_ = (Integer) v.getTag(ResourceConverter.convertId(R.string.ja_tag1));
						// Re-renders in place without restarting the activity, so exhibitors_
						// keeps the order loaded in onCreate.
						showContent();
					}
				});
			} else {
				// 無効ボタン
				prePageButton_.setEnabled(false);
				prePageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev_gray));
			}

			// 次表示
			if(hasNextPage) {
				// 有効ボタン
				nextPageButton_.setEnabled(true);
				nextPageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_next));
				nextPageButton_.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								nextPageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_next_tap));
								break;
							default:
								nextPageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_next));
								break;
						}
						return false;
					}
				});
				nextPageButton_.setTag(ResourceConverter.convertId(R.string.ja_tag1), exhibitors_.get(idIndex+1));

				nextPageButton_.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 次のidに変更
						id_ = (Integer) v.getTag(ResourceConverter.convertId(R.string.ja_tag1));
						showContent();
					}
				});
			} else {
				// 無効ボタン
				nextPageButton_.setEnabled(false);
				nextPageButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_next_gray));
			}
		}

		// ブックマーク
		if(BookmarkOther.isBookmarked(1, id_, mDB))
			bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
		else
			bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));

		// Re-queries the bookmark state on every touch event, so the pressed and released images
		// match the database after a dialog choice has changed it.
		bookmarkButton_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());

				// DBオープン
				SQLiteDatabase mDB = helper.getWritableDatabase();

				boolean bookmarkFlg = false;
				bookmarkFlg = BookmarkOther.isBookmarked(1, id_, mDB);

				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(bookmarkFlg)
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
						else
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
						break;
					default:
						if(bookmarkFlg)
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
						else
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
						break;
				}
				mDB.close();
				return false;
			}
		});

		// スケジュールのタイトルと場所を設定するため
		String areaBooth = TenjiUtil.getAreaBooth(area, boothNo);

		//  コピー
		final String fCompanyName = companyName;
		// Final copies, so the dialog callbacks below use this render's company name and location.
		final String fLocation = areaBooth;

		// ブックマークリスナー
		bookmarkButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());

				// DBオープン
				SQLiteDatabase mDB = helper.getWritableDatabase();
				// Each click checks the database again. A bookmarked exhibitor goes to
				// confirmBookmark; any other gets a three-item menu.
				boolean bookmarkFlg = BookmarkOther.isBookmarked(1, id_, mDB);

				// ブックマークが設定されている場合
				if(bookmarkFlg){
					confirmBookmark();
				} else {
					String[]	strItems    = {getString(ResourceConverter.convertId(R.string.ja_entrySchedule)),
							getString(ResourceConverter.convertId(R.string.ja_onlyBookmark)),
							getString(ResourceConverter.convertId(R.string.ja_cancel))};

					// show() returns at once, so mDB is closed at the end of onClick before the
					// user picks anything. Each dialog callback therefore opens its own handle
					// from helper.
					new AlertDialog.Builder(TenjiActivity.this)
							.setItems(strItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// DBオープン
									SQLiteDatabase mDB = helper.getWritableDatabase();

									switch (which) {
										// スケジュールに登録
										case 0:
											// Adding to the schedule needs a selected calendar.
											// Without one the user sees an alert, the icon returns
											// to off and nothing is saved. With one, toSchedule
											// opens the input screen with this exhibitor's name
											// and location.
											StdCalendar stdCal = new StdCalendar(TenjiActivity.this);

											// カレンダーが選択されていない場合
											if (!stdCal.calendarSelected(mDB)) {
												//	(アラートウィンドウ)
												Common.showDialog(TenjiActivity.this,
														getString(ResourceConverter.convertId(R.string.ja_confirmSettingSchedule)),
														getString(ResourceConverter.convertId(R.string.ja_recommendSettingSchedule)));
												// Closed here because the return skips the close at
												// the end of this callback.
												mDB.close();
												bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
												return;
											}

											// スケジュール画面へ遷移
											toSchedule(fCompanyName, fLocation);
											break;

										// ブックマークのみ保存
										case 1:
											// ブックマーク登録
											BookmarkOther.updateBookmark(1, id_, mDB);

											Common.setRefreshForBookmark(TenjiActivity.this);

											bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
											break;

										// キャンセル
										default:
											// The cancel item and the back-key cancel below both
											// re-read the stored state to choose the icon.
											if(BookmarkOther.isBookmarked(1, id_, mDB))
												bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
											else
												bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
											break;
									}
									mDB.close();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// DBオープン
							SQLiteDatabase mDB = helper.getWritableDatabase();

							if(BookmarkOther.isBookmarked(1, id_, mDB))
								bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
							else
								bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));

							mDB.close();
						}
					}).show();
				}

				mDB.close();
			}
		});

		// メモボタン
		memoButton_ = (ImageView) findViewById(R.id.memo);
		// Counts memos keyed by this exhibitor's id and type 4. The tags below carry the same pair
		// to MemoActivity.
		cursor = mDB.rawQuery("SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? and type = ?",
				new String[]{Integer.toString(id_), Integer.toString(4)});

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		if(count > 0)
			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
		else
			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));

		memoButton_.setClickable(true);

		// The id, type and title are stored as Strings. The click handler casts them back to
		// String for the intent extras, so they must stay Strings.
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag1), Integer.toString(id_));
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag2), Integer.toString(4));
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag3), companyName);
		// Reads the memo count on each touch, so the pressed image reflects a memo saved since the
		// last render.
		memoButton_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());

				// DBオープン
				SQLiteDatabase mDB = helper.getReadableDatabase();

				int cnt = 0;
				String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";

				Cursor cursor = null;

				try {
					cursor = mDB.rawQuery(sql, new String[]{Integer.toString(id_), Integer.toString(4)});
					cursor.moveToFirst();
					cnt = cursor.getInt(0);
				} finally {
					// カーソルを閉じる
					if(cursor != null)
						cursor.close();
					if(mDB != null)
						mDB.close();
				}

				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(cnt > 0)
							memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));
						else
							memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));
						break;
					default:
						if(cnt > 0)
							memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
						else
							memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
						break;
				}
				return false;
			}
		});
		memoButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
				int cnt = 0;
				String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
				Cursor cursor = null;

				try {
					cursor = mDB.rawQuery(sql, new String[]{Integer.toString(id_), Integer.toString(4)});
					cursor.moveToFirst();
					cnt = cursor.getInt(0);
				} finally {
					// カーソルを閉じる
					if(cursor != null)
						cursor.close();
					if(mDB != null)
						mDB.close();
				}

				// Both branches start MemoActivity with the same extras. Only the tapped image
				// differs, depending on whether a memo exists.
				if(cnt > 0) {
					memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));

					Intent intent = new Intent(TenjiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", 	(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
					intent.putExtra("type", 		(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
					intent.putExtra("title", 	(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
					// Coming back from MemoActivity runs onResume, which re-renders the page and
					// refreshes the memo icon.
					startActivityForResult(intent, 0);
				} else {
					memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));

					Intent intent = new Intent(TenjiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", 	(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
					intent.putExtra("type", 		(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
					intent.putExtra("title", 	(String)v.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
					startActivityForResult(intent, 0);
				}
			}
		});

		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

		BufferedReader br = null;
		StringBuffer sb = null;

		// Reads the template one char at a time with the platform default charset. If the file
		// cannot be opened, sb stays null and an empty page is loaded. A failure mid-read leaves
		// sb holding the part read so far.
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(MyResources.getHtmlPath(this), ResourceConverter.convertFile("exhibitor_ja.html")))));

			int ch;
			sb = new StringBuffer();

			while((ch = br.read()) != -1)
				sb.append((char)ch);
		} catch (Exception e) {
			Log.w("MySchedule", e.getMessage());
		} finally {
			try {
				if(br != null)
					br.close();
			} catch(IOException e) {
				Log.w("MySchedule", e.getMessage());
			}
		}

		// テンプレートが読めた場合のみ置換
		if(sb != null) {
			html = sb.toString();

			// String.replace substitutes every occurrence, so a placeholder used twice in the
			// template is filled in both places. Each text field below counts as empty when only
			// ASCII and full-width spaces remain after stripping.
			html = html.replace("{FONTSIZE}", Integer.toString(MyFontSize.getFontSize(getApplicationContext())));

			// {INTERNET_CONNECT} becomes 1 when a connection is reported and 0 otherwise.
			if(Common.isConnected(TenjiActivity.this))
				html = html.replace("{INTERNET_CONNECT}", "1");
			else
				html = html.replace("{INTERNET_CONNECT}", "0");

			// ロゴURL
			if(logoUrl == null || logoUrl.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{LOGOURL}", "");
			else
				html = html.replace("{LOGOURL}", getString(ResourceConverter.convertId(R.string.ja_tenjiLogoUrl)) + TextUtils.htmlEncode(logoUrl));

			// 社名
			if(companyName != null)
				html = html.replace("{COMPANYNAME}", TextUtils.htmlEncode(companyName));
			else
				html = html.replace("{COMPANYNAME}", "");

			// webサイト
			if(webUrl == null || webUrl.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{WEBSITE}", "");
			else
				html = html.replace("{WEBSITE}", TextUtils.htmlEncode(webUrl));

			// ブース番号
			if(areaBooth == null || areaBooth.equals("")) {
				// With no category either, the booth stays empty.
				if(categoryList.size() > 0) {
					// Example: with area and booth empty and categories [(7, "Robots")], {BOOTHNO}
					// becomes Robots and the first category link calls showCategory(7).
					html = html.replace("{BOOTHNO}", TextUtils.htmlEncode(categoryList.get(0).getName()));
					html = html.replace("href=\"category://1\"", "href=\"javascript:Android.showCategory(" + categoryList.get(0).getId() + ")\"");
				}
				// Clears any {BOOTHNO} still present after the category fallback.
				html = html.replace("{BOOTHNO}", "");
				// Emptying the list stops the category loop below from filling {CATEGORYn}, so the
				// later cleanup blanks them. The first category then appears only as booth text.
				categoryList.clear();
			} else
				html = html.replace("{BOOTHNO}", TextUtils.htmlEncode(areaBooth));

			// 展示内容
			if(contents == null || contents.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{CONTENT}", "");
			else
				html = html.replace("{CONTENT}", TextUtils.htmlEncode(contents));

			// 住所
			if(contactAddress == null || contactAddress.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{ADDRESS}", "");
			else
				html = html.replace("{ADDRESS}", TextUtils.htmlEncode(contactAddress));

			// TEL
			if(contactTel == null || contactTel.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{TEL}", "");
			else
				html = html.replace("{TEL}", TextUtils.htmlEncode(contactTel));

			// FAX
			if(contactFax == null || contactFax.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{FAX}", "");
			else
				html = html.replace("{FAX}", TextUtils.htmlEncode(contactFax));

			// 担当者
			if(contactName == null || contactName.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{REP}", "");
			else
				html = html.replace("{REP}", TextUtils.htmlEncode(contactName));

			// 担当者メール
			if(contactEmail == null || contactEmail.replaceAll(" ","").replaceAll("　","").equals(""))
				html = html.replace("{MAIL}", "");
			else
				html = html.replace("{MAIL}", TextUtils.htmlEncode(contactEmail));

			// 出展セッション情報
			if(sessionNos.length > 0)  {

				for(int i=1; i<=sessionNos.length; i++) {

					// セッションタイトルが存在する場合のみ設定
					String sessionName = getSessionName(sessionNos[i-1], mDB);

					// A session number with no stored name leaves its placeholder and link
					// untouched; the pattern below then removes the placeholder.
					if(sessionName != null && !"".equals(sessionName)) {
						html = html.replace("{SESSION"+i+"}",  TextUtils.htmlEncode(getSessionName(sessionNos[i-1], mDB)));
						// The number is first escaped for the single-quoted JS argument, then
						// HTML-encoded because it sits inside an href attribute, whose entities
						// are decoded before the script runs.
						html = html.replace("href=\"session://"+i+"\"", "href=\"javascript:Android.showSessionBySessionNo('" + TextUtils.htmlEncode(escapeJsString(sessionNos[i-1])) + "')\"");
					}
				}
			}

			// 余分な要素を削除
			html = html.replaceAll("\\{SESSION.*\\}", "");

			// マップの位置情報があるかどうか
			if(showLink_ == 0) {
				html = html.replace("{MAP_LINK}", "0");
			} else {
				html = html.replace("{MAP_LINK}", "1");
				html = html.replace("href=\"map://1\"", "href=\"javascript:Android.showMap(" + id_ + ")\"");
			}

			// カテゴリーのリンクを表示
			html = html.replaceAll("\\{CATEGORY_LINK\\}", "1");

			if(categoryList.size() > 0) {
				for(int i=1; i<=categoryList.size(); i++) {
					html = html.replace("{CATEGORY"+i+"}",  TextUtils.htmlEncode(categoryList.get(i-1).getName()));
					html = html.replace("href=\"category://"+i+"\"", "href=\"javascript:Android.showCategory(" + categoryList.get(i-1).getId() + ")\"");
				}
			}

			// {CATEGORY_LINK} was replaced just above, so this cleanup removes only the unfilled
			// {CATEGORYn} placeholders. Reversing the two steps would blank the link flag.
			html = html.replaceAll("\\{CATEGORY.*\\}", "");
		}

		mDB.close();

		// The first render uses the WebView from onCreate. Later renders remove and destroy the
		// old one and build a new one, so the layout holds one WebView at a time.
		if(status_ == 0) {
			status_++;
		} else {
			linearLayout.removeView(webView_);
			webView_.destroy();
			webView_	= new WebView(this);
		}

		// webの設定
		webView_.setVerticalScrollbarOverlay(true);
		webView_.getSettings().setJavaScriptEnabled(true);
		// Exposes JavaScriptInterface to page script as window.Android, the target of every
		// rewritten javascript: link.
		webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		// The base URL points at the image directory, so relative paths in the template resolve
		// there. about:blank is used as the history URL.
		webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath(this).getPath() + "/", html, "text/html", "UTF-8", "about:blank");

		linearLayout.addView(webView_); // 表示
	}

	/**
	 * Backslashes are doubled first, so the backslashes added by the later replacements are not
	 * doubled again. For example, a'b becomes a\'b, and a newline becomes the two characters \n.
	 */
	private static String escapeJsString(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Uses the caller's open database and leaves it open, because showContent keeps querying after
	 * each call.
	 */
	private String getSessionName(String sessionNo, SQLiteDatabase mDB) {

		String sessionName = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT session_name FROM trn_session WHERE session_no = ?";
			cursor = mDB.rawQuery(sql, new String[]{ sessionNo });

			// On a fresh cursor, moveToNext lands on the first row, the same as moveToFirst. With
			// no such session the name stays null and the caller skips it.
			if(cursor.moveToNext())
				sessionName = cursor.getString(0);

		} finally {
			if(cursor != null)
				cursor.close();
		}

		return sessionName;
	}

	/**
	 * Methods the page calls through the name Android. Each one ends by starting another activity
	 * from this one.
	 */
	class JavaScriptInterface {
		Context context_;

		JavaScriptInterface(Context context) {
			context_ = context;
		}

		/**
		 * Maps the session number to pk_trn_session and passes it as the String extra text.
		 * moveToFirst assumes a matching row exists.
		 */
		public void showSessionBySessionNo(String sessionNo) {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();

			String sql = "SELECT pk_trn_session FROM trn_session WHERE session_no = ?";
			Cursor cursor = mDB.rawQuery(sql, new String[]{ sessionNo });

			cursor.moveToFirst();
			String sessionId = cursor.getString(0);

			cursor.close();
			mDB.close();

			Intent intent = new Intent(TenjiActivity.this, SessionInfoActivity.class);
			intent.putExtra("text", sessionId);
			startActivity(intent);
		}

		/**
		 * Opens the hall screen with the exhibitor key that showContent built into the map link.
		 */
		public void showMap(int id) {
			Intent intent = new Intent(TenjiActivity.this, TenjiHallActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}

		/**
		 * The id is the category key that showContent wrote into the link.
		 */
		public void showCategory(int id) {
			Intent intent = new Intent(TenjiActivity.this, TenjiListActivity.class);
			intent.putExtra("category", id);
			startActivity(intent);
		}
	}

	// フォントサイズ設定
	private void setFontSize(int point) {
		// DBオープン
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		// Adds point (+2 or -2 from the buttons) to the stored size, saves it and re-evaluates
		// both buttons. It then pushes the size into the current page with script instead of
		// re-rendering. For example, 14 plus 2 gives 16, which grays the larger button and keeps
		// the smaller one enabled.
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// フォントサイズ取得
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();

		// フォントを変更する
		Integer newFontSize = fontSize + point;

		// DBにフォントサイズ保存
		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		// This write goes through the handle from getReadableDatabase. SQLiteOpenHelper returns
		// the writable database there unless it can only be opened read-only.
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);

		// 文字小ボタン
		if(newFontSize > 12) {
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
			// Listeners are attached again because a button that was gray when the screen opened
			// never received one.
			smallButton_.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
							break;
						default:
							smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
							break;
					}
					return false;
				}
			});
			smallButton_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
					// Each click re-reads the size from the database, so repeated taps step from
					// 16 to 14 to 12, and the button turns gray at 12.
					setFontSize(-2);
				}
			});
		} else {
			smallButton_.setEnabled(false);
			smallButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}

		// 文字大ボタン
		if(newFontSize < 16) {
			largeButton_.setEnabled(true);
			largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
			largeButton_.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
							break;
						default:
							largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
							break;
					}
					return false;
				}
			});
			largeButton_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
					setFontSize(2);
				}
			});
		} else {
			largeButton_.setEnabled(false);
			largeButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}

		mDB.close();

		// フォントサイズ保存
		MyFontSize.saveFontSize(getApplicationContext(), newFontSize);

		// フォントサイズを変更
		String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'",
				Integer.toString(MyFontSize.getFontSize(getApplicationContext())));
		// Applies the size stored by MyFontSize to the live page in px. The next render also
		// writes it into {FONTSIZE}.
		webView_.loadUrl(jscript);
	}

	private void confirmBookmark() {
		// Handles a tap on a bookmarked exhibitor. If a personal schedule row exists, it offers
		// edit, delete both, or cancel; otherwise it removes the bookmark at once. db is final so
		// the delete choice can still use it after this method returns, and it is closed right
		// away only in the no-schedule branch.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());

		// DBオープン
		final SQLiteDatabase db = helper.getWritableDatabase();

		Cursor cursor = null;

		try {
			cursor = db.query("trn_personal_schedule", new String[] {"fk_trn_exhibitor"}, "fk_trn_exhibitor=?",
					new String[] {Integer.toString(id_)}, null, null, null);

			// スケジューラー登録あり
			if (cursor.moveToNext()) {
				String[]	strItems    = {getString(ResourceConverter.convertId(R.string.ja_toSchedule)),
						getString(ResourceConverter.convertId(R.string.ja_deleteScheduleAndBookmark)),
						getString(ResourceConverter.convertId(R.string.ja_cancel))};
				new AlertDialog.Builder(TenjiActivity.this)
						.setItems(strItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// DBオープン
								SQLiteDatabase mDB = helper.getWritableDatabase();

								switch(which){
									// スケジュールに編集
									case 0:
										// Opens the input screen on the existing schedule record
										// rather than creating a new one.
										Intent intent = new Intent(TenjiActivity.this, InputEventActivity.class);

										// pk_trn_personal_schedule取得
										intent.putExtra("recordId", BookmarkOther.getPkTrnPersonalScheduleOfSchedule(id_, mDB));
										startActivity(intent);
										break;

									// スケジュールを削除し、ブックマークを解除
									case 1:
										// The order is: bookmark update, then deletion of the
										// calendar event found by id, then deletion of this
										// exhibitor's schedule rows. The event id is looked up
										// before those rows are deleted.
										BookmarkOther.updateBookmark(1, id_, db);

										// カレンダーに登録されたイベントを削除
										new StdCalendar(TenjiActivity.this).delete(BookmarkOther.getEventId(id_, db));
										db.delete("trn_personal_schedule", "fk_trn_exhibitor=?", new String[] {Integer.toString(id_)});

										Common.setRefreshForBookmark(TenjiActivity.this);
										bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
										break;

									// キャンセル
									default:
										if(BookmarkOther.isBookmarked(1,id_, mDB))
											bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
										else
											bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
										break;
								}
								mDB.close();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// DBオープン
						SQLiteDatabase mDB = helper.getWritableDatabase();

						if(BookmarkOther.isBookmarked(1,id_, mDB))
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
						else
							bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));

						mDB.close();
					}
				}).show();
			} else {
				// ブックマーク登録を解除
				BookmarkOther.updateBookmark(1, id_, db);
				db.close();

				// Same refresh call as every other bookmark change in this class, made after the
				// update and the close.
				Common.setRefreshForBookmark(TenjiActivity.this);

				bookmarkButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}

	}

	/**
	 * Starts a new schedule entry prefilled with the company name and the area/booth text.
	 * pkTrnExhibitor links the entry to the exhibitor on screen.
	 */
	private void toSchedule(String companyName, String areaAndBooth) {
		Intent intent = new Intent(this, InputEventActivity.class);

		// スケジュール新規登録
		intent.putExtra("nitteiId", 1);
		intent.putExtra("scheduleTitle", companyName);
		intent.putExtra("scheduleLocation", areaAndBooth);

		// PK_TRN_EXHIBITOR
		intent.putExtra("pkTrnExhibitor", id_);

		// 入力画面へ遷移
		startActivity(intent);
	}

	/**
	 * One category row for the exhibitor: its key, used in showCategory links, and its display
	 * name.
	 */
	private class Category {
		int id = 0;
		String name = "";

		public Category(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() { return this.id; }
		public String getName() { return this.name; }
	}
}
