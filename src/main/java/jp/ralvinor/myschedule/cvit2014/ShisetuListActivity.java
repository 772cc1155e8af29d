/*
 * Shows a list of facilities in one category, read from the local SQLite database and ordered by
 * distance from a point passed in by the previous screen. setShisetuIds fills the shared
 * sortArray_ from one of four queries, chosen by the restaurant sub-category and the bookmark
 * filter. writeList then builds a LazyAdapter over that list. Header buttons go back, open the map
 * screen or toggle the bookmark filter. A sub-category dialog, shown only for restaurants, re-runs
 * the same load. onPause tears the list down unless a phone call was started from a row, and
 * onResume rebuilds it.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class ShisetuListActivity extends Activity implements LocationListener {
	private LocationManager locationManager_;//ロケーションマネージャ
	private Location location_;//マイポイントのLocation
	/**
	 * Read from the "myPoint" extra; when null every distance stays 0 and the list keeps
	 * primary-key order.
	 */
	private Location myPoint_;//オブジェクトとして受け取るLocation
	/**
	 * Set on the first location update so that later updates do not reload the list.
	 */
	private boolean gotLocation_ = false;//Location取得済みか否かのflg
	private ProgressDialog progressDialog_;//スピナー
	private ArrayList<SortData> sortArray_;//施設情報Class配列
	private LazyAdapter adapter_;//一覧画面リスト表示用アダプタ
	private ImageView topBtn_;//topBtn
	private ImageView bookmarkBtn_;//bookmarkBtn
	/**
	 * When true, each query adds an inner join with trn_bookmark_other rows of type 2.
	 */
	private boolean bookmarkOnly_ = false;//bookmark絞り込みon/off
	private String categoryName_;//リストのカテゴリ名
	/**
	 * Zero or null means no sub-category, so the query filters on category_l. It is also the
	 * pre-checked row index in the sub-category dialog.
	 */
	private Integer categoryShosai_;//カテゴリ詳細
	private ImageView mapBtn_;//MapBtn
	private int category_;//PKとなるカテゴリ
	/**
	 * Only this category shows the sub-category button and the footer.
	 */
	private static final int RESTAURANT = 3;//カテゴリ　レストランのPK
	/**
	 * Saved in onPause from the first visible row and restored by writeList, so the list reopens
	 * at the same place.
	 */
	private int position_ = 0;//前回表示していたポジション

	/**
	 * 施設Id配列設定
	 * 
	 */
	private void setShisetuIds() {

		// Each call opens its own database handle and closes it once the cursor has been read.
		MySQLiteOpenHelper help = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = help.getReadableDatabase();

		// Cleared first so that repeated calls (bookmark toggle, dialog choice, resume) do not
		// append duplicates.
		sortArray_.clear();

		//sqlite3から施設Id/lat/lng取得
		Cursor cur;
		// Column order is the same in all four queries: 0 is the facility key, 1 is latitude and 2
		// is longitude.
		if (null != categoryShosai_ && categoryShosai_ != 0) {
			if (this.bookmarkOnly_) {
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic " + "FROM trn_sisetu "
						+ "INNER JOIN trn_rest_category " + "ON pk_trn_sisetu=fk_trn_sisetu " + "INNER JOIN trn_bookmark_other "
						+ "ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id " + "AND trn_bookmark_other.type = 2 " +
						"WHERE fk_mst_rest_category_name=? " + "ORDER BY pk_trn_sisetu", new String[] { Integer
						.toString(this.categoryShosai_) });
			} else {
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic " + "FROM trn_sisetu "
						+ "INNER JOIN trn_rest_category " + "ON pk_trn_sisetu=fk_trn_sisetu " + "WHERE fk_mst_rest_category_name=? "
						+ "ORDER BY pk_trn_sisetu", new String[] { Integer.toString(this.categoryShosai_) });
			}
		} else {
			if (this.bookmarkOnly_) {
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic " + "FROM trn_sisetu "
						+ "INNER JOIN trn_bookmark_other " + "ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id " +
						"AND trn_bookmark_other.type = 2 " +
						"WHERE category_l=? " + "ORDER BY pk_trn_sisetu", new String[] { Integer.toString(this.category_) });
			} else {
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic " + "FROM trn_sisetu "
						+ "WHERE category_l=? " + "ORDER BY pk_trn_sisetu", new String[] { Integer.toString(this.category_) });
			}
		}

		while (cur.moveToNext()) {
			//LatLng生成
			LatLng latLng = new LatLng(cur.getDouble(1), cur.getDouble(2));

			//マイポイントとの距離算出
			int dist = 0;
			if (null != myPoint_) {
				// The distance is truncated to int, so 123.9 becomes 123.
				dist = (int) Common.getDistance(myPoint_.getLatitude(), myPoint_.getLongitude(), latLng.latitude, latLng.longitude);
			}

			//sortArray_ラッピングクラスの要素生成
			SortData sortData = new SortData(cur.getInt(0), dist);

			//配列に格納
			sortArray_.add(sortData);

		}

		cur.close();

		//距離でソート
		if (null != myPoint_) {
			// Collections.sort is stable, so facilities at equal distances keep the key order from
			// ORDER BY.
			Collections.sort(sortArray_, new Comparator<SortData>() {
				@Override
				public int compare(SortData d1, SortData d2) {
					// Ascending order puts the nearest first: 120 against 450 gives -330, so 120
					// sorts first.
					return d1.distance_ - d2.distance_;
				}
			});
		}

		db.close();

		TextView noData = (TextView) findViewById(R.id.noData);

		//施設0件の場合
		if (sortArray_.size() == 0) {
			((ListView) findViewById(R.id.list)).setVisibility(ListView.GONE);
			noData.setVisibility(TextView.VISIBLE);
			// The same bookmark-related message is shown for every empty result.
			noData.setText(getString(ResourceConverter.convertId(R.string.ja_noBookmarkShisetu)));
		} else {
			((ListView) findViewById(R.id.list)).setVisibility(ListView.VISIBLE);
			noData.setVisibility(TextView.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shisetu_list_view);

		//言語切り替え
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		//前画面からカテゴリ/MyPoint取得
		this.category_ = this.getIntent().getExtras().getInt("category");
		this.categoryName_ = this.getIntent().getExtras().getString("categoryName");
		// Bundle.getInt returns 0 when the key is missing, which setShisetuIds treats as "no
		// sub-category".
		this.categoryShosai_ = this.getIntent().getExtras().getInt("categoryShosai");
		this.myPoint_ = (Location) this.getIntent().getExtras().get("myPoint");
		this.sortArray_ = new ArrayList<SortData>();

		//リスト表示ポジション 初期値0
		this.position_ = 0;

		//topBtn
		topBtn_ = (ImageView) findViewById(R.id.goTop);
		topBtn_.setClickable(true);

		//tapd event
		topBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					//button tap on color
					topBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_top_tap));
					break;
				}
				default: {
					//button off color
					topBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_top));
					break;
				}
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});

		//click event
		topBtn_.setOnClickListener(new View.OnClickListener() {

			//1つ前の画面に戻る
			@Override
			public void onClick(View v) {
				ShisetuListActivity.this.finish();
			}
		});

		//title
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(categoryName_);

		//bookmarkBtn
		bookmarkBtn_ = (ImageView) findViewById(R.id.bookmarkBtn);
		bookmarkBtn_.setClickable(true);

		//tapd event
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// The pressed image shows the current state, before the click toggles it.
					if (bookmarkOnly_) {
						//button tap On
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on_tap));
					} else {
						//button tap Off
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off_tap));
					}
					break;
				}
				default: {
					if (bookmarkOnly_) {
						//button On
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
					} else {
						//button Off
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
					}
					break;
				}
				}
				return false;
			}
		});

		//click event
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bookmarkOnly_) {
					//button Off
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
					bookmarkOnly_ = false;
				} else {
					//button On
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
					bookmarkOnly_ = true;
				}
				//施設Id配列,リスト再設定
				setShisetuIds();
				// Refreshes the adapter that writeList built, instead of creating a new one;
				// adapter_ has been set by onResume before any click can arrive.
				adapter_.notifyDataSetChanged();
			}
		});

		//mapBtn
		mapBtn_ = (ImageView) findViewById(R.id.goMap);
		mapBtn_.setClickable(true);

		//tap event
		mapBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					//button ON Color
					mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map_tap));
					break;
				}
				default: {
					//button OFF Color
					mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map));
					break;
				}
				}
				return false;
			}
		});

		//clickイベント
		mapBtn_.setOnClickListener(new View.OnClickListener() {
			// The map screen receives the category extras but not myPoint. The spinner stays up
			// until onPause dismisses it.
			public void onClick(View view) {
				//スピナー表示
				progressDialog_ = new ProgressDialog(ShisetuListActivity.this);
				progressDialog_.setMessage(getString(ResourceConverter.convertId(R.string.ja_preparingMap)));
				progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog_.show();

				//マップ起動
				Intent intent = new Intent(ShisetuListActivity.this, ShuhenMapActivity.class);
				intent.putExtra("category", category_);
				intent.putExtra("categoryName", categoryName_);
				intent.putExtra("categoryShosai", categoryShosai_);
				startActivity(intent);

				// Finishing means Back from the map does not return to this list.
				finish();
			}
		});

		//詳細カテゴリー選択ボタン
		Button shosaiCategoryBtn = (Button) findViewById(R.id.shosaiCategory);
		shosaiCategoryBtn.setText(getString(ResourceConverter.convertId(R.string.ja_shisetuSyosaiCategory)));

		//フッター制御
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footer);

		//カテゴリーが「レストラン」でなければ非表示
		if (this.category_ != RESTAURANT) {
			// INVISIBLE keeps the button's space in the layout, while the footer is removed
			// entirely with GONE.
			shosaiCategoryBtn.setVisibility(Button.INVISIBLE);
			footerLayout.setVisibility(LinearLayout.GONE);
		}

		//click event
		shosaiCategoryBtn.setOnClickListener(new View.OnClickListener() {
			//詳細カテゴリーダイアログ表示
			@Override
			public void onClick(View v) {
				//ダイアログ表示
				selectDetailCategory();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		//電話発信からの復帰時
		if (this.adapter_ != null && this.adapter_.isTel()) {
			this.adapter_.setIsTel(false);
		} else {
			//施設Id配列,リスト再設定
			setShisetuIds();
			writeList();

			// onPause cleared the button images
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(bookmarkOnly_ ? R.drawable.bookmark_tenji_on : R.drawable.bookmark_tenji_off));
			mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_map));
			topBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_top));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		//電話発信時以外
		if (this.adapter_ == null || !this.adapter_.isTel()) {

			if (locationManager_ != null)
				locationManager_.removeUpdates(this);//位置情報を更新しない設定

			if (progressDialog_ != null)
				progressDialog_.dismiss();

			if (sortArray_ != null)
				sortArray_.clear();

			if (this.adapter_ != null)
				this.adapter_.imageLoader.clearCache();

			//現在のポジションを保持
			this.position_ = ((ListView) findViewById(R.id.list)).getFirstVisiblePosition();

			//初期化
			((ListView) findViewById(R.id.list)).setAdapter(null);

			if (bookmarkBtn_ != null)
				bookmarkBtn_.setImageBitmap(null);
			if (mapBtn_ != null)
				mapBtn_.setImageBitmap(null);
			if (topBtn_ != null)
				topBtn_.setImageBitmap(null);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		//最初のLocation取得時のみ処理
		if (!this.gotLocation_) {
			// Only the first update reloads; the new list still measures distance from myPoint_.
			this.gotLocation_ = true;//Locationがきたときのflg
			sortArray_.clear();
			location_ = location; //取得したLocation

			setShisetuIds();
			writeList();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// 画像キャッシュ開放
		adapter_.imageLoader.clearCache();
		((ListView) findViewById(R.id.list)).setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		//StatusFlgの内容をログに出力
		switch (status) {
		case LocationProvider.AVAILABLE:
			Log.v("Status", "AVAILABLE");
			break;
		case LocationProvider.OUT_OF_SERVICE:
			Log.v("Status", "OUT_OF_SERVICE");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v("Status", "TEMPORARILY_UNAVAILABLE");
			break;
		}
	}

	/**
	 * 詳細カテゴリ選択アラートダイアログ表示
	 */
	private void selectDetailCategory() {
		// List index equals the sub-category key, with index 0 meaning no selection.
		ArrayList<String> items = this.getCategoryDetails();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		new AlertDialog.Builder(this)
				.setTitle(getString(ResourceConverter.convertId(R.string.ja_shisetuSyosaiCategory)))
				.setSingleChoiceItems(adapter, categoryShosai_ /*初期選択アイテムとして現在の詳細カテゴリを渡す*/, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						//選択した詳細カテゴリを保持
						categoryShosai_ = whichButton;
						//施設Id配列,リスト再設定
						setShisetuIds();
						writeList();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * レストラン→詳細カテゴリ取得
	 */
	private ArrayList<String> getCategoryDetails() {
		MySQLiteOpenHelper help = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = help.getReadableDatabase();

		Cursor categoryCur = db.rawQuery("SELECT pk_mst_rest_category_name, category_name " + "FROM mst_rest_category_name "
				+ "ORDER BY pk_mst_rest_category_name ASC", null);

		ArrayList<String> details = new ArrayList<String>();
		details.add(0, getString(ResourceConverter.convertId(R.string.ja_noSelect)));
		while (categoryCur.moveToNext()) {
			// Inserts at the key's index, so keys must run 1, 2, 3… in order: keys 1, 2, 3 give
			// [noSelect, a, b, c]. A gap, such as key 5 when the size is 3, throws
			// IndexOutOfBoundsException.
			details.add(categoryCur.getInt(0), categoryCur.getString(1));
		}

		categoryCur.close();
		db.close();

		return details;
	}

	/**
	 * リスト表示
	 */
	private void writeList() {
		//ロケーションサービスの許可/拒否チェック
		String allow = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		boolean allowFlg = true;
		// The setting is a comma-separated provider list; "network" alone gives true, while an
		// empty string gives false.
		if (allow.indexOf("gps", 0) < 0 && allow.indexOf("network", 0) < 0) {
			allowFlg = false;
		}

		// A fresh adapter is built on every call over the shared sortArray_, and is told whether
		// location providers are allowed.
		adapter_ = new LazyAdapter(ShisetuListActivity.this, sortArray_, allowFlg, myPoint_);
		adapter_.notifyDataSetChanged();
		((ListView) findViewById(R.id.list)).setAdapter(adapter_);

		//保持していたポジションに戻す
		((ListView) findViewById(R.id.list)).setSelection(position_);
	}

}
