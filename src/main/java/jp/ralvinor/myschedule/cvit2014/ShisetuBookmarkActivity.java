/*
 * Shows one facility on a map with its title, address, phone, photo and distance, plus buttons to
 * bookmark it, open its detail page and get a route to it. Each onResume checks Google Play
 * services. If they are missing, the buttons are greyed out and the detail area is hidden.
 * Otherwise initActivity reads the facility id, sets up the map and calls setOverlays, which loads
 * the facility row from the local SQLite database and fills latitude_, longitude_ and bean_.
 * editDistance and the route button read those fields later, so setOverlays must run before either
 * is used.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class ShisetuBookmarkActivity extends FragmentActivity {

	/** 地図の初期の縮尺 */
	protected static final int MAP_INITIAL_ZOOM = 15;

	/**
	 * Created in onCreate, used by setOverlays to fetch the facility photo, and its cache is
	 * cleared in onPause.
	 */
	private ImageLoader imageLoader_;


	/**
	 * Primary key of the facility row in trn_sisetu, read from the intent extra "id". It selects
	 * the row in every query and bookmark call here.
	 */
	private int id_;
	
	/** ボタン */
	private ImageView bookmarkBtn_;
	private ImageView detailBtn_;
	private ImageView mapBtn_;

	
	/** 施設の緯度経度 */
	private double latitude_ = 0.0d;
	/**
	 * Stay 0.0 until setOverlays copies the row's latitude and longitude. editDistance and the
	 * marker both use these values.
	 */
	private double longitude_ = 0.0d;

	/**
	 * Name and coordinates as text for startMaps. It is null until setOverlays builds it.
	 */
	private ShisetuInfoBean bean_;
	/**
	 * Map from the mapview fragment, obtained in initActivity. Everything that reads the current
	 * location or adds the marker depends on it.
	 */
	private GoogleMap mapView_;
	/** マーカーの管理 */
	private Map<String, Integer> markerMap_ = new HashMap<String, Integer>();
	
	
	/**
	 * Only sets the layout, language and image loader. The map and data setup runs later in
	 * onResume, so it is repeated each time the screen resumes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shisetu_bookmark_view);

		// Writes the static language field from preferences before any ResourceConverter.convertId
		// call on this screen.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter
				.getLanguageFromPreferences(getApplicationContext());

		imageLoader_ = new ImageLoader(this);

		
	}

	

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the same alert whatever id is passed. initActivity shows it with id 0 when there
		// is no network. The OK button only dismisses it, and the super result is discarded.
		super.onCreateDialog(id);
		AlertDialog.Builder dialogBuilder = null;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(ResourceConverter
				.convertId(R.string.ja_canNotShowCorrectlyMapTitle)));
		dialogBuilder.setMessage(getString(ResourceConverter
				.convertId(R.string.ja_canNotShowCorrectlyMapDetail)));
		dialogBuilder.setPositiveButton(
				getString(ResourceConverter.convertId(R.string.ja_ok)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 処理なし
					}
				});
		return dialogBuilder.create();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// When Play services are not available, the map is never set up and all three buttons get
		// grey images and stop taking clicks. When they are available, initActivity runs on every
		// resume, so listeners are set again and another marker is added each time.
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			// Google Play が利用できないときはボタンを利用不可に
			findViewById(R.id.shisetuDetail).setVisibility(View.GONE);
			
			ImageView bookmarkBtn = (ImageView)findViewById(R.id.bookmark);
			bookmarkBtn.setEnabled(false);
			bookmarkBtn.setClickable(false);
			bookmarkBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_gray));
			
			ImageView detailBtn = (ImageView)findViewById(R.id.detail);
			detailBtn.setEnabled(false);
			detailBtn.setClickable(false);
			detailBtn.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_gray));
			
			ImageView mapBtn = (ImageView)findViewById(R.id.map);
			mapBtn.setEnabled(false);
			mapBtn.setClickable(false);
			mapBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_navi_gray));
		} else {
			findViewById(R.id.shisetuDetail).setVisibility(View.VISIBLE);
			// アクティビティの初期化
			initActivity();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	public void onPause() {
		// Clears the image cache on each pause. The next resume's setOverlays requests the photo
		// again through DisplayImage.
		super.onPause();
		if (imageLoader_ != null) {
			// キャッシュクリア
			imageLoader_.clearCache();
		}
	}

	
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and then falls through to the break. Other keys go on to the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
		default:
			break;
		}
		// Returns true for Back without calling super, so the key is consumed after finish().
		// Every other key goes to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Keeps the coordinates as strings because startMaps puts them straight into the route URL.
	 */
	private class ShisetuInfoBean {
		/** 施設名 */
		private String sisetuName;
		/** 緯度 */
		private String latitude;
		/** 経度 */
		private String longitude;
		public ShisetuInfoBean(String sisetuName, String latitude, String longitude) {
			// These empty values are overwritten at once by the arguments, so a null argument
			// stays null.
			this.sisetuName = "";
			this.latitude = "";
			this.longitude = "";
			
			this.sisetuName = sisetuName;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		/**
		 * 施設名を返します。
		 * @return 施設名
		 */
		public String getSisetuName() {
			return sisetuName;
		}

		/**
		 * 緯度を返します。
		 * @return 緯度
		 */
		public String getLatitude()	{
			return latitude;
		}
		/**
		 * 経度を返します。
		 * @return 経度
		 */
		public String getLongitude() {
			return longitude;
		}
	}

	
	/**
	 * アクティビティの初期化
	 */
	private void initActivity() {
		//施設IDを取得
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent. That 0 would then be used as the
		// facility key.
		id_ = bundle.getInt("id");
		//マップ画面
		mapView_ = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview)).getMap();
		// Normal map with the built-in location layer on. The default location button, rotation
		// and zoom controls are turned off.
		mapView_.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// 現在地をPin表示
		mapView_.setMyLocationEnabled(true);
		// 独自の現在地ボタンを表示しない
		mapView_.getUiSettings().setMyLocationButtonEnabled(false);
		mapView_.getUiSettings().setRotateGesturesEnabled(false);
		mapView_.getUiSettings().setZoomControlsEnabled(false);
		
		try {
			// finish() only asks for the activity to close, so the rest of initActivity still runs
			// after a failure here.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			finish();
		}
		
		// Must come before the button setup below, because the route button needs bean_ and the
		// coordinates that setOverlays fills.
		setOverlays(id_);
		
		// インターネットに接続出来ない場合
		if (!isConnected(getApplicationContext()))	{
			// Shows the dialog built in onCreateDialog, which warns that the map may not display
			// correctly offline.
			showDialog(0);
		}
		
		// ブックマーク
		bookmarkBtn_ = (ImageView) findViewById(R.id.bookmark);
		bookmarkBtn_.setClickable(true);
		
		// This connection is used only for the detail URL and the first bookmark image. It is
		// closed before the listeners are attached, and each listener opens its own connection.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				this.getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		String url = null;
		{
			Cursor cur = null;
			try {
				cur = db.rawQuery("SELECT url FROM trn_sisetu "
						+ "WHERE pk_trn_sisetu=?", new String[] { Integer
						.toString(id_) });
				// Moves to the first row of the result. The id is expected to match exactly one
				// facility.
				cur.moveToNext();
				url = cur.getString(0);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}

		// Every BookmarkOther call in this class passes the same first argument 2 along with id_,
		// so all of them check or change the same bookmark.
		if (BookmarkOther.isBookmarked(2,
				id_, db))	{
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(
					R.drawable.btn_bookmark_on));
		} else {
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(
					R.drawable.btn_bookmark_off));
		}
		db.close();
		
		// ブックマークを登録・解除する
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens a database connection on every touch event, including moves. On
				// ACTION_DOWN it shows the pressed image for the current state, and on any other
				// action the normal image.
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
						getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();

				// タッチ時の画像に変更
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {

					if (BookmarkOther.isBookmarked(
							2, id_, db)) {
						//　ブックマーク解除時のボタン画像に変更
						bookmarkBtn_.setImageResource(ResourceConverter
								.convertId(R.drawable.btn_bookmark_on_tap));

					} else {
						// ブックマーク登録時のボタン画像に変更
						bookmarkBtn_.setImageResource(ResourceConverter
								.convertId(R.drawable.btn_bookmark_off_tap));
					}
					break;
				}
				default: {

					if (BookmarkOther.isBookmarked(
							2, id_, db)) {
						//ブックマーク登録時のボタン画像に変更
						bookmarkBtn_.setImageResource(ResourceConverter
								.convertId(R.drawable.btn_bookmark_on));
					} else {
						//ブックマーク解除時のボタン画像に変更
						bookmarkBtn_.setImageResource(ResourceConverter
								.convertId(R.drawable.btn_bookmark_off));
					}
					break;
				}
				}
				db.close();
				// Returns false so the event is not consumed and the click listener below still
				// fires.
				return false;
			}
		});
		
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
						getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();

				// Reads the state before updateBookmark toggles it, then shows the opposite image.
				// For example, a bookmarked facility shows btn_bookmark_off and is then
				// un-bookmarked. Swapping these two steps would show the wrong image.
				if (BookmarkOther.isBookmarked(2,
						id_, db))	{
					bookmarkBtn_.setImageResource(ResourceConverter
							.convertId(R.drawable.btn_bookmark_off));
				} else {
					bookmarkBtn_.setImageResource(ResourceConverter
							.convertId(R.drawable.btn_bookmark_on));
				}
				BookmarkOther.updateBookmark(2,
						id_, db);
				// Called after each toggle, passing this activity.
				Common.setRefreshForBookmark(ShisetuBookmarkActivity.this);
				db.close();
			}
		});

		// 施設詳細ボタンの表示
		detailBtn_ = (ImageView) findViewById(R.id.detail);
		// A null or empty URL leaves the detail button grey and not clickable. Otherwise the URL
		// is stored as the view's tag and the click handler reads it back from there.
		if (url != null && !"".equals(url)) {
			detailBtn_.setTag(url);
			detailBtn_.setClickable(true);
			detailBtn_.setEnabled(true);
			detailBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info));
			
			detailBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// タッチ時の画像に変更
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						detailBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_tap));
						break;
					}
					default: {
						detailBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info));
						break;
					}
					}
					return false;
				}
			});
			
			detailBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMyActivity((String) v.getTag());// タグ経由でURL取得
				}
			});
		} else {
			// 詳細ボタンを無効にする
			detailBtn_.setClickable(false);
			detailBtn_.setEnabled(false);
			detailBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_gray));
		}

		// 経路ボタン（マップ）
		mapBtn_ = (ImageView) findViewById(R.id.map);
		// The touch listener only swaps the pressed and normal images and returns false, so the
		// click listener still handles the tap.
		mapBtn_.setClickable(true);
		mapBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// タッチ時の画像に変更
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mapBtn_.setImageResource(ResourceConverter
							.convertId(R.drawable.wn_navi_tap));

					break;
				}
				default: {
					mapBtn_.setImageResource(ResourceConverter
							.convertId(R.drawable.wn_navi));
					break;
				}
				}
				return false;
			}
		});

		mapBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route needs the current location as its start point, so location permission
				// and a known location are checked first.
				if (Common.isAllowedGPS(getApplicationContext()) && mapView_.getMyLocation() != null) {
					// Reached only when Common.isAllowedGPS passes and the map knows the current
					// location. startMaps reads both that location and bean_.
					startMaps(bean_);
				} else {
					Common.showDialog(
							ShisetuBookmarkActivity.this,
							getString(ResourceConverter
									.convertId(R.string.ja_confirmSettingPositionTitle)),
							getString(ResourceConverter
									.convertId(R.string.ja_confirmSettingPositionDetail)));
				}
			}
		});
		
	}

	/**
	 * 詳細情報の画面をシステムブラウザで開く
	 * @param url 開くURL
	 */
	private void startMyActivity(String url) {
		// Hands the URL to whichever app handles ACTION_VIEW for it, such as the system browser
		// for http URLs.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);		
	}

	
	/**
	 * 経路を表示します。
	 */
	private void startMaps(ShisetuInfoBean bean) {
		StringBuilder geoStr = new StringBuilder(256);
		geoStr.append(String.format("https://maps.google.com/maps?"
				+ "saddr=%s,%s" + "&daddr=%s,%s",
				Double.toString(mapView_.getMyLocation().getLatitude()),
				Double.toString(mapView_.getMyLocation().getLongitude()),
				bean.getLatitude(),
				bean.getLongitude()));
		startMyActivity(geoStr.toString());
	}

	/**
	 * インターネットに接続しているかの判定を行います。
	 * @param context アプリケーションコンテキスト
	 */
	private boolean isConnected(Context context) {
		// Returns true only when an active network exists and is connected. A null NetworkInfo
		// means there is no active network and gives false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (cm.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 施設のカテゴリ名を表示順に空白区切りで連結して返します。
	 * @param sisetuId 対象の施設のID
	 * @param db データベース
	 * @return カテゴリ名
	 */
	protected String getRestCategoryName(int sisetuId, SQLiteDatabase db) {
		// Joins the category names in display_order, each followed by a space. For example, rows
		// "A" and "B" give "A B ", and no rows give "".
		String name = "";
		Cursor cur = db.rawQuery("SELECT category_name "
				+ "FROM trn_rest_category "
				+ "INNER JOIN mst_rest_category_name "
				+ "ON fk_mst_rest_category_name=pk_mst_rest_category_name "
				+ "WHERE fk_trn_sisetu=? "
				+ "ORDER BY display_order", new String[] { Integer
				.toString(sisetuId) });
		while (cur.moveToNext()) {
			name = name + cur.getString(0) + " ";
		}
		cur.close();
		return name;
	}
	
	/**
	 * 住所、電話番号、写真及び現在地からの距離を設定します。
	 * @param id 対象のDBのID
	 */
	protected void setOverlays(int id) {
		// Opens its own connection and closes it after the single facility query. Everything after
		// that works on local copies of the row.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();

		// 施設詳細
		{
			int sisetuId = 0;
			String sisetuName = null;
			String address = null;
			String tel = null;
			String imageUrl = null;
			Cursor cur = null;
			try {
				// 施設詳細の取得
				cur = db.rawQuery("SELECT "
						+ "pk_trn_sisetu, "
						+ "sisetu_name, "
						+ "latitude, "
						+ "longitude, "
						+ "geodetic, "
						+ "address, "
						+ "tel, "
						+ "image_url "
						+ "FROM trn_sisetu "
						+ "WHERE pk_trn_sisetu=?", new String[] { Integer
						.toString(id) });

				cur.moveToNext();
				// These indexes follow the column order of the SELECT above, so changing the
				// SELECT list means changing them too.
				int idx_pk_trn_sisetu = 0;
				int idx_sisetu_name = 1;
				int idx_latitude = 2;
				int idx_longitude = 3;
				int idx_address = 5;
				int idx_tel = 6;
				int idx_image_url = 7;

				sisetuId = cur.getInt(idx_pk_trn_sisetu);
				sisetuName = Common.toPlainText(cur.getString(idx_sisetu_name));
				latitude_ = cur.getDouble(idx_latitude);
				longitude_ = cur.getDouble(idx_longitude);
				address = cur.getString(idx_address);
				tel = cur.getString(idx_tel);
				imageUrl = cur.getString(idx_image_url);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			// 設定
			((TextView) findViewById(R.id.title)).setText(sisetuName);
			// The database is closed here. The marker, texts and image below only use values
			// already copied out of the cursor.
			db.close();

			//地図表示
			bean_ = new ShisetuInfoBean(sisetuName, Double.toString(latitude_), Double.toString(longitude_));
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(latitude_, longitude_));
			Marker marker = mapView_.addMarker(options);
			// Maps the marker's id to the facility key it stands for.
			markerMap_.put(marker.getId(), sisetuId);
			// Centres the camera on the facility at zoom level 15 (MAP_INITIAL_ZOOM).
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude_, longitude_), MAP_INITIAL_ZOOM);
			mapView_.moveCamera(cu);
			
			// 距離
			editDistance();

			// 住所
			if (address == null || "".equals(address.trim())) {
				((TextView) findViewById(R.id.textAddress))
						.setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.textAddress))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textAddress)).setText(address);
			}

			// 電話番号
			TextView textTel = (TextView) findViewById(R.id.textTel);
			// A missing or blank number hides the field. On a tablet the number is plain black
			// text. On other devices it is blue underlined text that dials when tapped and turns
			// orange while pressed.
			if (tel == null || "".equals(tel.trim())) {
				textTel.setVisibility(View.GONE);
			} else {
				textTel.setVisibility(View.VISIBLE);
				if (Common.isTablet(this)) {
					textTel.setTextColor(Color.BLACK);
					textTel.setText(tel);
				} else {
					textTel.setTextColor(Color.BLUE);
					textTel.setText(
							Common.getTelWithUnderLine(Common.getTelNo(tel)),
							BufferType.SPANNABLE);
					textTel.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								v.setBackgroundColor(getResources().getColor(
										R.color.orange));
								break;
							}
							default: {
								v.setBackgroundColor(getResources().getColor(
										R.color.white));
								break;
							}
							}
							return false;
						}
					});
					
					textTel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes the text as displayed, which comes from getTelNo and
							// getTelWithUnderLine, not the raw column value.
							Common.doTel(
									ShisetuBookmarkActivity.this,
									((TextView) v).getText().toString());
						}
					});
					
					// 電話番号の補足情報をテキスト表示
					((TextView) findViewById(R.id.textTelInfo)).setText(Common
							.getTelInfo(tel));
				}
			}

			// 画像
			ImageView iv = (ImageView) findViewById(R.id.image);
			// Uses the bundled placeholder file when there is no URL or no connection. If
			// decodeFile cannot read that file it returns null, and the ImageView shows nothing.
			if (imageUrl == null || "".equals(imageUrl) || !Common.isConnected(this)) {
				String filePlace = "noimage_facilities_nearby.png";
				String filePath = new File(MyResources.getImgPath(this), filePlace).getPath();
				Bitmap bmp = BitmapFactory.decodeFile(filePath);
				iv.setImageBitmap(bmp);
			} else {
				// The photo is loaded through imageLoader_ into this view.
				iv.setVisibility(View.VISIBLE);
				imageLoader_.DisplayImage(imageUrl, iv);
			}
			
			// 現在地が変わったら距離を再表示
			mapView_.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location location) {
					editDistance();
				}
			});
		}

		
	}

	/**
	 * Runs once from setOverlays and again on each location change. The distance from
	 * Common.getDistance is cast to int, so 123.9 shows as "123m" after the label. Without a known
	 * location, the label is followed by the unknown-value text.
	 */
	private void editDistance() {
		// 距離を求めて表示
		String distanceStr = null;
		if (mapView_.getMyLocation() != null) {
			Location myPoint = mapView_.getMyLocation();
			LatLng point = new LatLng(latitude_, longitude_);
			int distance = (int) Common.getDistance(
					myPoint.getLatitude(), myPoint.getLongitude(),
					point.latitude, point.longitude);
			distanceStr = String.format("%dm", distance);
		} else {
			distanceStr = getString(ResourceConverter.convertId(R.string.ja_unknown));
		}
		
		StringBuilder distance = new StringBuilder(256);
		distance.append(getString(ResourceConverter.convertId(R.string.ja_distanceFromCurrentLocation)));
		distance.append(distanceStr);
		((TextView) findViewById(R.id.textDistance))
				.setText(distance.toString());

	}
	
}
