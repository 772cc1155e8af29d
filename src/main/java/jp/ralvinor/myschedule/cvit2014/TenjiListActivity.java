/*
 * Shows the exhibitor list screen: a searchable list of companies grouped under section headings,
 * filtered by keyword, search target, bookmarks and category. onCreate wires the views and
 * listeners, and every filter change, each text edit and each onResume funnels into search. search
 * queries SQLite, groups and sorts the rows into heading and company Items, and installs a fresh
 * CustomAdapter. The fields bookmarkOnly_, category_ and searchBy_ are shared state read by
 * search, and onActivityResult updates the first two before onResume re-runs the query. position_
 * is written when a row is tapped and read by onResume to scroll back to it.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 出展企業一覧画面。
 */
public class TenjiListActivity extends ListActivity implements TextWatcher {

	/** 取得対象（出展企業名） */
	public static final int SEARCH_BY_EXHIBITOR = 0;

	/** 取得対象（ブース番号） */
	public static final int SEARCH_BY_BOOTHNO = 1;

	/** お気に入りのみ表示 */
	private boolean bookmarkOnly_ = false;

	/** カテゴリ */
	private int category_ = 0;

	/** 取得対象（出展企業名 or ブース番号） */
	private int searchBy_;

	/** 検索キーワード入力欄 */
	private EditText keywordFeeld_;

	/** キーワードクリアボタン */
	private Button cancelBtn_;

	/** 取得対象選択ボタン（出展企業名） */
	private Button searchByExhibitorBtn_;

	/** 取得対象選択ボタン（ブース番号） */
	private Button searchByBoothNoBtn_;

	/** 取得対象選択ボタン（企業） */
	private Button searchByKigyoBtn_;

	/** 取得対象選択ボタン（カテゴリ） */
	private Button searchByCategoryBtn_;

	/** 取得対象選択欄のレイアウト */
	private LinearLayout selector_;

	/** ホールマップボタン */
	private ImageView mapBtn_;

	/** お気に入りボタン */
	private ImageView bookmarkBtn_;

	/** 画像ローダー */
	private ImageLoader imageLoader_;

	/** ポジション */
	private int position_ = 0;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate and setContentView must come before every findViewById below, which would
		// otherwise find no views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenji_list_view);

		// クラスリソースコンバータ用の言語指定
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		// 文言のセット
		((TextView)findViewById(R.id.title)).setText(getString(ResourceConverter.convertId(R.string.ja_shuttenKigyo)));
		((EditText)findViewById(R.id.keyword)).setHint(getString(ResourceConverter.convertId(R.string.ja_searchKeywordHint)));
		((Button)findViewById(R.id.cancel)).setText(getString(ResourceConverter.convertId(R.string.ja_cancel)));

		// Missing extras or missing keys fall back to the Bundle defaults false and 0, so a plain
		// launch shows all exhibitors with no category filter.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			bookmarkOnly_ = extras.getBoolean("bookmarkOnly");
			category_ = extras.getInt("category");
		}

		/* 画面表示時にソフトウェアキーボードを表示しない */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		keywordFeeld_ = (EditText)findViewById(R.id.keyword);
		cancelBtn_ = (Button)findViewById(R.id.cancel);

		selector_ = (LinearLayout)findViewById(R.id.selector);
		searchByExhibitorBtn_ = (Button)findViewById(R.id.exhibitorBtn);
		searchByBoothNoBtn_ = (Button)findViewById(R.id.boothBtn);
		searchByKigyoBtn_ = (Button)findViewById(R.id.kigyoBtn);
		searchByCategoryBtn_ = (Button)findViewById(R.id.categoryBtn);

		searchByExhibitorBtn_.setText(getString(ResourceConverter.convertId(R.string.ja_exhibitorTab)));
		searchByBoothNoBtn_.setText(getString(ResourceConverter.convertId(R.string.ja_boothTab)));
		searchByKigyoBtn_.setText(getString(ResourceConverter.convertId(R.string.ja_companyTab)));
		searchByCategoryBtn_.setText(getString(ResourceConverter.convertId(R.string.ja_categoryTab)));

		// The screen always starts in exhibitor-name mode with the booth tab drawn off. The kigyo
		// and category tab highlight is left to onResume, which picks it from category_.
		searchByExhibitorBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);
		searchByBoothNoBtn_.setBackgroundResource(R.drawable.shape_button_tab);
		searchBy_ = SEARCH_BY_EXHIBITOR;

		// One ImageLoader per activity, used by CustomAdapter.getView to fetch logos.
		imageLoader_ = new ImageLoader(this);

		// ホームボタン
		final ImageView homeBtn = (ImageView)findViewById(R.id.home);
		// The touch listener only swaps the home image: ACTION_DOWN shows the tapped image, and
		// every other action (move, up, cancel) restores the normal one. Returning false leaves
		// the event unconsumed, so the click listener below still fires.
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
						break;
					default:
						homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
						break;
				}
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(TenjiListActivity.this, MainActivity.class);
				// 一番上位のActivityを残してActivityをClear
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The noUpdate extra is passed to MainActivity as true, and its handling lives
				// there.
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});

		// 「検索」キーをタッチした時のイベント処理
		keywordFeeld_.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled, so the matching key-up does not search a
				// second time. With empty text nothing happens, and false is returned so the key
				// is not consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
						if (! keywordFeeld_.getText().toString().equals("")) {
							// ソフトウェアキーボードを非表示にする
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
							search(keywordFeeld_.getText().toString());

							return true;
						}
					}
				}

				return false;
			}
		});

		// Tapping the field reveals the cancel button and the search-target selector; they stay
		// visible until cancel hides them.
		keywordFeeld_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelBtn_.setVisibility(View.VISIBLE);
				selector_.setVisibility(View.VISIBLE);
			}
		});
		// The activity itself is the TextWatcher, so every edit reruns search through
		// afterTextChanged.
		keywordFeeld_.addTextChangedListener(this);

		cancelBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which reruns search with an empty
				// keyword and so drops the keyword filter before the selector is hidden.
				keywordFeeld_.setText("");
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				cancelBtn_.setVisibility(View.GONE);
				selector_.setVisibility(View.GONE);
			}
		});

		mapBtn_ = (ImageView)findViewById(R.id.mapBtn);
		mapBtn_.setClickable(true);
		mapBtn_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map_tap));
						break;
					default:
						mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map));
						break;
				}
				return false;
			}
		});
		mapBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(TenjiListActivity.this, TenjiHallActivity.class);
				startActivity(intent);

			}
		});

		// Each search-target tab flips the two highlights, stores the mode in searchBy_ and reruns
		// search with the current text; with empty text the mode has no effect on the query.
		searchByExhibitorBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchByExhibitorBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);
				searchByBoothNoBtn_.setBackgroundResource(R.drawable.shape_button_tab);
				searchBy_ = SEARCH_BY_EXHIBITOR;
				search(keywordFeeld_.getText().toString());
			}
		});

		searchByBoothNoBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchByExhibitorBtn_.setBackgroundResource(R.drawable.shape_button_tab);
				searchByBoothNoBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);
				searchBy_ = SEARCH_BY_BOOTHNO;
				search(keywordFeeld_.getText().toString());
			}
		});

		// The kigyo tab sets category_ to 0, which search treats as no category filter.
		searchByKigyoBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchByKigyoBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);
				searchByCategoryBtn_.setBackgroundResource(R.drawable.shape_button_tab);
				category_ = 0;
				search(keywordFeeld_.getText().toString());
			}
		});

		// The category tab is highlighted at once, but category_ only changes when
		// TenjiCategoryActivity returns RESULT_OK. bookmarkOnly_ is passed along, and both values
		// come back through onActivityResult.
		searchByCategoryBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchByKigyoBtn_.setBackgroundResource(R.drawable.shape_button_tab);
				searchByCategoryBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);

				Intent intent = new Intent(TenjiListActivity.this, TenjiCategoryActivity.class);
				intent.putExtra("bookmarkOnly", bookmarkOnly_);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// Runs on every edit, including the setText("") from the cancel button, so each keystroke
		// costs a full database query and a new adapter.
		search(keywordFeeld_.getText().toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Android calls this before onResume, so the values stored here are the ones the onResume
		// search uses. Any result other than RESULT_OK leaves the filters unchanged, and a
		// returned Bundle missing a key resets that filter to false or 0.
		super.onActivityResult(requestCode, resultCode, data);

		// お気に入り・カテゴリー画面からの遷移時
		if(resultCode == Activity.RESULT_OK) {

			Bundle extras = data.getExtras();
			if(extras != null) {

				bookmarkOnly_ = extras.getBoolean("bookmarkOnly");
				category_ = extras.getInt("category");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Resets the map image to its untapped form each time the screen comes back.
		mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map));

		// A category_ above 0 means a category filter is active and highlights the category tab; 0
		// highlights the kigyo tab.
		if(category_ > 0) {
			searchByKigyoBtn_.setBackgroundResource(R.drawable.shape_button_tab);
			searchByCategoryBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);

		} else {
			searchByKigyoBtn_.setBackgroundResource(R.drawable.shape_button_tab_on);
			searchByCategoryBtn_.setBackgroundResource(R.drawable.shape_button_tab);
		}

		// The bookmark button is looked up and its listeners are re-attached on every resume. The
		// icon reflects bookmarkOnly_, which onActivityResult may have just changed.
		bookmarkBtn_ = (ImageView)findViewById(R.id.bookmarkBtn);
		bookmarkBtn_.setClickable(true);
		if(bookmarkOnly_) {
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
		} else {
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
		}
		// Four images cover the pressed and released look for both filter states. The current
		// bookmarkOnly_ is read on each event, so the image follows toggles made by the click
		// listener.
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(bookmarkOnly_) {
							bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on_tap));
						} else {
							bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off_tap));
						}
						break;
					default:
						if(bookmarkOnly_) {
							bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
						} else {
							bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
						}
						break;
				}
				return false;
			}
		});
		// A click toggles bookmarkOnly_, swaps to the matching released icon and reruns search
		// with the current keyword.
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(bookmarkOnly_) {
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
					bookmarkOnly_ = false;
					search(keywordFeeld_.getText().toString());

				} else {
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
					bookmarkOnly_ = true;
					search(keywordFeeld_.getText().toString());
				}

			}
		});

		// The query runs on each resume, so bookmark and filter changes made on other screens show
		// up.
		search(keywordFeeld_.getText().toString());

		// 戻ったとき、前回選択したリスト位置に移動します
		ListView list = (ListView)findViewById(android.R.id.list);
		// position_ is the adapter position of the last tapped row, 0 on first show. Heading rows
		// count as positions too, so it matches only while the list is unchanged.
		list.setSelection(position_);
	}

	/**
	 * 出展社一覧を取得します。
	 * 
	 * @param keyword    検索キーワード
	 */
	private void search(String keyword) {

		// A new helper and a readable database are opened on each call and closed once the cursor
		// has been read.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		StringBuffer cond = new StringBuffer();
		// Surrounding spaces are trimmed, so a blank keyword adds no condition. The keyword is
		// passed through Common.getEscapeSqlValueForLike before it is placed inside the quoted
		// LIKE pattern.
		keyword = keyword.trim();
		if(! keyword.equals("")) {
			keyword = Common.getEscapeSqlValueForLike(keyword);
			if(searchBy_ == SEARCH_BY_EXHIBITOR) {
				// Exhibitor mode matches the keyword anywhere in the company name or the furigana.
				cond.append(" AND (company LIKE '%");
				cond.append(keyword);
				cond.append("%' OR furigana LIKE '%");
				cond.append(keyword);
				cond.append("%')");

			} else {
				// Booth mode matches area, a space and booth, the same form getAreaAndBooth
				// displays. For example, area "A" and booth "12" give "A 12", so typing the
				// displayed text matches. A missing area or booth counts as empty.
				cond.append(" AND (ifnull(area, '') || ' ' || ifnull(booth, '') LIKE '%");
				cond.append(keyword);
				cond.append("%')");
			}
		}

		// Both queries end in WHERE 1, so every condition in cond can start with AND whichever
		// ones are present.
		StringBuffer sql = new StringBuffer();
		// お気に入りに絞る
		if(bookmarkOnly_) {
			// In bookmark mode the inner join keeps only exhibitors that have a trn_bookmark_other
			// row whose id is the exhibitor key, and this condition keeps only those rows with
			// type 1.
			cond.append(" AND trn_bookmark_other.type = 1");

			sql.append("SELECT pk_trn_exhibitor, company, furigana, logo_url, web_site, booth, '0' AS bookmark, area FROM trn_exhibitor INNER JOIN trn_bookmark_other ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id LEFT OUTER JOIN trn_exhibitor_category ON trn_exhibitor.pk_trn_exhibitor = trn_exhibitor_category.fk_trn_exhibitor WHERE 1");
		} else {
			sql.append("SELECT pk_trn_exhibitor, company, furigana, logo_url, web_site, booth, '0' AS bookmark, area FROM trn_exhibitor LEFT OUTER JOIN trn_exhibitor_category ON trn_exhibitor.pk_trn_exhibitor = trn_exhibitor_category.fk_trn_exhibitor WHERE 1");
		}
		// The category filter tests the left-joined trn_exhibitor_category column, so exhibitors
		// with no matching category row drop out. Without the filter, an exhibitor in several
		// categories comes back once per category row; the added list below removes those repeats.
		if(category_ > 0) {
			cond.append(" AND trn_exhibitor_category.fk_mst_exhibitor_category = ");
			cond.append(category_);
		}
		if(cond.length() > 0) {
			sql.append(cond);
		}
		// The SQL order only sets the row order inside each inner list; the final order comes from
		// the sorted keys below.
		sql.append(" ORDER BY UPPER(furigana)");

		Cursor cursor = mDB.rawQuery(sql.toString(), null);

		List<Item> items = new ArrayList<Item>();
		// 五十音順マップ
		HashMap<String, HashMap<String, List<Item>>> itemsMap = new HashMap<String, HashMap<String, List<Item>>>();
		HashMap<String, List<Item>> innerMap;
		List<Item> list;
		int bookmark;
		String kana;
		String convertKana;
		while(cursor.moveToNext()) {

			bookmark = 0;
			// Bookmark state is looked up row by row with BookmarkOther.isBookmarked, for type 1
			// and the exhibitor id, on the same open database.
			if(BookmarkOther.isBookmarked(1, cursor.getInt(0), mDB)) {
				bookmark = 1;
			}

			// kana, the uppercased furigana, keys the inner map. convertKana, from
			// Common.convertKana, keys the outer map and becomes the section heading text.
			kana = cursor.getString(2).toUpperCase();
			convertKana = Common.convertKana(kana);
			// 五十音順マップが登録済みのとき
			innerMap = itemsMap.get(convertKana);
			if(innerMap != null) {
				// フリガナが登録済みのとき
				list = innerMap.get(kana);
				if(list != null) {
					list.add(new Item(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5), bookmark, cursor.getString(7)));
					innerMap.put(kana, list);
					itemsMap.put(convertKana, innerMap);
				// 未登録のとき
				} else {
					list = new ArrayList<Item>();
					list.add(new Item(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5), bookmark, cursor.getString(7)));
					innerMap.put(kana, list);
					itemsMap.put(convertKana, innerMap);
				}
			// 未登録のとき
			} else {
				innerMap = new HashMap<String, List<Item>>();
				list = new ArrayList<Item>();
				list.add(new Item(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), bookmark, cursor.getString(7)));
				innerMap.put(kana, list);
				itemsMap.put(convertKana, innerMap);
			}
		}

		// Heading keys are sorted in String natural order (char code order), and then so are the
		// furigana keys within each heading.
		Object[] key = itemsMap.keySet().toArray();
		Arrays.sort(key);
		// 追加済みの出展企業名（カテゴリ結合による重複を除く）
		List<String> added = new ArrayList<String>();
		HashMap<String, List<Item>> tempMap;
		Object[] innerKeys;
		// 五十音順
		for(int i = 0; i < key.length; i++) {
			tempMap = itemsMap.get(key[i]);
			innerKeys = tempMap.keySet().toArray();
			Arrays.sort(innerKeys);
			// フリガナ順
			for(int j = 0; j < innerKeys.length; j++) {
				// A heading Item, with a null id and the outer key as its name, is added once
				// before the first company of each group; isCompany reports it as false.
				if(j == 0) {
					// タイトル項目の追加
					items.add(new Item(null, key[i].toString(), null, null, null, null, null, null));
				}
				// 同じフリガナ毎にリストに追加する
				for(Item item : tempMap.get(innerKeys[j])) {
					// A name already listed anywhere in the result is skipped. For example, a
					// company returned for two categories yields two identical rows, and only the
					// first is kept.
					if(! added.contains(item.getName())) {
						items.add(item);
						added.add(item.getName());
					}
				}
			}
		}

		cursor.close();
		mDB.close();

		// Resource id 0 is passed because getView inflates its own row layout.
		CustomAdapter customAdapter = new CustomAdapter(this, 0, items);
		setListAdapter(customAdapter);

		TextView tv = (TextView)findViewById(R.id.noData);
		// No rows also means no headings, so the list is hidden and the message depends on
		// bookmarkOnly_.
		if(items.size() == 0) {
			getListView().setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			// お気に入り
			if(bookmarkOnly_) {
				tv.setText(getString(ResourceConverter.convertId(R.string.ja_noBookmark)));
			// 出展企業
			} else {
				tv.setText(getString(ResourceConverter.convertId(R.string.ja_noKigyo)));
			}

		} else {
			getListView().setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * カスタムアダプタ。
	 */
	class CustomAdapter extends ArrayAdapter<Item> {

		private LayoutInflater inflater;
		private Context context;

		/**
		 * Adapts the flat Item list from search, rendering each Item as a heading or a company
		 * row. The context is kept for the logo URL string, the connectivity check and the image
		 * path.
		 */
		public CustomAdapter(Context context, int textViewResourceId, List<Item> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// getCountメソッド、getItemメソッド、getItemIdメソッドはオーバーライドしなくて良い

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// 行（Item）の取得
			final Item item = getItem(position);
			// Recycled views are reused when given. Because a reused view may have shown the other
			// kind of row, both branches below set the visibility of both the separator and the
			// table.
			if(view == null) {
				view = inflater.inflate(R.layout.tenji_list_row, null);
			}

			LinearLayout sepalator = (LinearLayout)view.findViewById(R.id.sepalator);
			TableLayout table = (TableLayout)view.findViewById(R.id.table);
			table.setClickable(true);
			// The position tag and click listener are reset on each bind, so a recycled row opens
			// its current exhibitor. A click stores position_ and opens TenjiActivity with the id
			// and showLink 1.
			table.setTag(position);
			table.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// タップした行の位置を保持
					position_ = (Integer)v.getTag();

					Intent intent = new Intent(TenjiListActivity.this, TenjiActivity.class);
					// 出展企業ID
					intent.putExtra("id", item.getId());
					// リンク表示
					intent.putExtra("showLink", 1);
					startActivity(intent);
				}
			});

			// 五十音順項目のとき
			if(item.isCompany() == false) {

				TextView textView = (TextView)view.findViewById(R.id.sepalatorString);
				textView.setText(item.getName());

				// 五十音順項目の表示
				sepalator.setVisibility(View.VISIBLE);
				// 出展企業の非表示
				table.setVisibility(View.GONE);

			// 出展企業項目のとき
			} else {

				ImageView logo = (ImageView)view.findViewById(R.id.logo);
				TextView name = (TextView)view.findViewById(R.id.name);
				TextView booth = (TextView)view.findViewById(R.id.booth);
				ImageView bookmark = (ImageView)view.findViewById(R.id.bookmark);
				ImageView arrow = (ImageView)view.findViewById(R.id.arrow);

				// イメージ表示
				// URLがあり、Networkに接続できたとき
				if(item.getLogoUrl() != null && ! "".equals(item.getLogoUrl()) && Common.isConnected(context)) {
					imageLoader_.DisplayImage(context.getString(ResourceConverter.convertId(R.string.ja_tenjiLogoUrl)) + item.getLogoUrl(), logo);
				// URLがないとき<-出展企業の中にも画像のない企業がいくつかあるので対応する
				} else {
					String noImageFilePath = new File(MyResources.getImgPath(TenjiListActivity.this), "noimage_exhibitors.png").getPath();
					Bitmap noImageBitmap = BitmapFactory.decodeFile(noImageFilePath);
					logo.setImageBitmap(noImageBitmap);
				}
				name.setText(item.getName());
				booth.setText(getAreaAndBooth(item));
				if(item.isBookmarked()) {
					bookmark.setVisibility(View.VISIBLE);
				} else {
					bookmark.setVisibility(View.GONE);
				}

				// The arrow bitmap is decoded from the image directory again on every bind.
				String arrowFilePath = new File(MyResources.getImgPath(TenjiListActivity.this), "arrow03.png").getPath();
				Bitmap arrowBitmap = BitmapFactory.decodeFile(arrowFilePath);
				arrow.setImageBitmap(arrowBitmap);

				// 五十音順項目ののみ非表示
				sepalator.setVisibility(View.GONE);
				// 出展企業の表示
				table.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * 出展企業リストレコード情報保持クラス。
	 */
	private class Item {

		/**
		 * id is null only for heading rows, which is what isCompany tests.
		 */
		private Integer id;
		private String name;
		private String kana;
		private String logoUrl;
		private String webUrl;
		private String boothNo;
		/**
		 * bookmark is 0 or 1 for company rows and null for headings. isBookmarked calls equals on
		 * it, so it would throw NullPointerException on a heading; getView calls it only in the
		 * company branch.
		 */
		private Integer bookmark;
		private String area;

		public Item(Integer id, String name, String kana, String logoUrl, String webUrl, String boothNo, Integer bookmark, String area) {
			this.id = id;
			this.name = name;
			this.kana = kana;
			this.logoUrl = logoUrl;
			this.webUrl = webUrl;
			this.boothNo = boothNo;
			this.bookmark = bookmark;
			this.area = area;
		}

		/**
		 * 出展企業かどうかの確認をします。
		 * 
		 * @return    <code>true</code> 出展企業の時 <code>false</code> 出展企業ではない時
		 */
		public boolean isCompany() {
			return id != null ? true : false;
		}

		/**
		 * 出展企業IDのgetterです。
		 * 
		 * @return    出展企業ID
		 */
		public Integer getId() {
			return id;
		}

		/**
		 * 出展企業名のgetterです。
		 * 
		 * @return    出展企業名
		 */
		public String getName() {
			return name;
		}

		/**
		 * 出展企業名（フリガナ）のgetterです。
		 * 
		 * @return    出展企業名（フリガナ）
		 */
		public String getKana() {
			return kana;
		}

		/**
		 * ロゴURLのgetterです。
		 * 
		 * @return    ロゴURL
		 */
		public String getLogoUrl() {
			return logoUrl;
		}

		/**
		 * Web サイトのgetterです。
		 * 
		 * @return    Web サイト
		 */
		public String getWebUrl() {
			return webUrl;
		}

		/**
		 * ブースNOのgetterです。
		 * 
		 * @return    ブースNO
		 */
		public String getBoothNo() {
			return boothNo;
		}

		/**
		 * お気に入りのgetterです。
		 * 
		 * @return    お気に入り
		 */
		public Integer getBookmark() {
			return bookmark;
		}

		/**
		 * お気に入りかどうかの確認をします。
		 * 
		 * @return    <code>true</code> お気に入りの時 <code>false</code> お気に入りではない時
		 */
		public boolean isBookmarked() {
			return bookmark.equals(1) ? true : false;
		}

		/**
		 * エリア、ホールのgetterです。
		 * 
		 * @return    エリア、ホール
		 */
		public String getArea() {
			return area;
		}
	}

	/**
	 * ブースNOを作成します。
	 * 
	 * @param    item    表示するRow(出展企業データ含む)
	 * 
	 * @return    ブースNO
	 */
	private String getAreaAndBooth(Item item) {
		// Builds the booth label shown under the name. For example, a null area with booth "12"
		// gives " 12" with a leading space, and area "A" with no booth gives "A".
		StringBuffer strBfr = new StringBuffer();
		// エリア、ホール
		if(item.getArea() != null && ! "".equals(item.getArea())) {
			strBfr.append(item.getArea());
		}
		// ブースNO
		if(item.getBoothNo() != null && ! "".equals(item.getBoothNo())) {
			// スペース編集
			strBfr.append(" ");
			strBfr.append(item.getBoothNo());
		}

		return strBfr.toString();
	}
}
