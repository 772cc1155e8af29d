/*
 * Shows the facilities of one category as markers on a Google map, with a detail panel for the
 * tapped marker. onCreate reads the category extras and sets the button texts. onResume either
 * builds the map through initActivity or, after a tool button opened another app, only clears the
 * panel. setOverlays fills markerMap_ with marker ids mapped to trn_sisetu keys, and
 * editShisetuDetail reads that map to query the tapped facility. isFromToolButtons_ tells onPause
 * to keep the map and markers across such a launch; otherwise onPause clears the map, the marker
 * map and the image cache.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * シュヘンViewActivity
 */
public class ShuhenMapActivity extends FragmentActivity {

	/**
	 * category_l value of venue rows. It picks the venue query and icon in setOverlays, and
	 * getPointOfFirstKaijo and setShisetu use it too.
	 */
	protected final static int KAIJO = 0;
	/**
	 * Category whose markers get a snippet built from the joined restaurant category names.
	 */
	protected final static int RESTAURANT = 3;
	/**
	 * Zoom level for every camera move on this screen: the first venue, the current location and
	 * the venue button.
	 */
	protected final static int MAP_INITIAL_ZOOM = 15;

	/**
	 * Set by initActivity and set to null by onPause, so the methods that read it later check for
	 * null first.
	 */
	private GoogleMap mapView_;
	private ImageLoader imageLoader_;
	private ImageView listBtn_;
	
	/**
	 * Marker id to pk_trn_sisetu. setOverlays adds an entry for every marker it creates,
	 * editShisetuDetail reads it, and onPause clears it together with the map.
	 */
	private Map<String, Integer> markerMap_ = new HashMap<String, Integer>();
	
	private int category_;
	private String categoryName_;
	/**
	 * Restaurant sub-category key from the intent. setOverlays treats null or 0 as "none chosen"
	 * and then shows the whole category.
	 */
	private Integer categoryShosai_;

	/**
	 * Set to true just before the tel, detail or navi buttons start another activity. onResume
	 * resets it and onPause skips its cleanup while it is true.
	 */
	private boolean isFromToolButtons_ = false;
	/**
	 * Marker last shown in the panel. clearToolButton hides its info window.
	 */
	private Marker currentMaker_ = null;

	/**
	 * 学会名を取得
	 * @return 学会名
	 * @param db データベース
	 */
	private String getGakkaiName(SQLiteDatabase db) {

		// Expects a row with key 1. The result of moveToNext is not checked, so getString reads
		// whatever row the cursor is on.
		Cursor cursor = db.rawQuery("SELECT gakkai_name FROM mst_gakkai WHERE pk_mst_gakkai=1", null);
		cursor.moveToNext();
		String gakkaiName = cursor.getString(0);
		cursor.close();
		
		return gakkaiName;
	}

	/**
	 * レストランの施設詳細のsnippet行のテキストを作成する
	 * @param sisetuId 施設ID
	 * @param db db
	 * @return snippetの行文字列
	 */
	protected String getRestCategoryName(int sisetuId, SQLiteDatabase db) {
		String categoryName = "";
		// Joins the category names of one facility in display_order and puts a space after each.
		// Names "A" and "B" give "A B "; no rows give "".
		Cursor cur = db.rawQuery("SELECT category_name FROM trn_rest_category INNER JOIN mst_rest_category_name ON fk_mst_rest_category_name=pk_mst_rest_category_name WHERE fk_trn_sisetu=? ORDER BY display_order", new String[] { Integer.toString(sisetuId) });
		while (cur.moveToNext()) {
			categoryName += cur.getString(0) + " ";
		}
		cur.close();
		
		return categoryName;
	}
	
	/**
	 * オーバーレイのアイテムを作成する
	 * @param category カテゴリ
	 */
	protected void setOverlays(int category, SQLiteDatabase db) {

		// KAIJOカテゴリだったらKAIJOカテゴリのみ
		// RESTカテゴリだったら詳細カテゴリを選んでいたら詳細カテゴリのみ、そうでなければRESTカテゴリよりも下部の詳細カテゴリもすべて
		
		Cursor cur;
		// Venues come only from category_l 0. Other categories use the chosen sub-category through
		// trn_rest_category, whatever category_l is. With no sub-category they use category_l
		// equal to the given category.
		if (category == KAIJO) {
			cur = db.rawQuery("SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic FROM trn_sisetu WHERE category_l=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(category) });
		} else {
			if(categoryShosai_!=null && categoryShosai_!=0){//詳細カテゴリが選ばれている
				cur = db.rawQuery("SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic FROM trn_sisetu INNER JOIN trn_rest_category ON pk_trn_sisetu=fk_trn_sisetu WHERE fk_mst_rest_category_name=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(categoryShosai_) });
			}else{
				cur = db.rawQuery("SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic FROM trn_sisetu WHERE category_l=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(category) });				
			}
		}
		
		// One marker per row. The cursor stays open until the loop ends.
		while (cur.moveToNext()) {
			
			int sisetuId = cur.getInt(0);
			String sisetuName = Common.toPlainText(cur.getString(1));
			double latitude = cur.getDouble(2);
			double longitude = cur.getDouble(3);
			String snippet = "";
			
			BitmapDescriptor icon;
			
			// Venues get the venue icon and a fixed snippet. RESTAURANT gets the facility icon and
			// its category names. Any other category gets the facility icon and an empty snippet.
			switch (category) {
			case KAIJO:
				icon = BitmapDescriptorFactory.fromResource(ResourceConverter.convertId(R.drawable.marker_kaijo));
				snippet = "CVIT2014";
				break;
			case RESTAURANT:
				snippet = getRestCategoryName(sisetuId, db);
				icon = BitmapDescriptorFactory.fromResource(ResourceConverter.convertId(R.drawable.marker_sisetu));
				break;
			default:
				icon = BitmapDescriptorFactory.fromResource(ResourceConverter.convertId(R.drawable.marker_sisetu));
			}
			
			MarkerOptions options = new MarkerOptions();
			
			options.position(new LatLng(latitude, longitude));
			options.title(sisetuName);
			options.snippet(snippet);
			options.icon(icon);
			
			Marker m = mapView_.addMarker(options);
			// The map assigns the marker id only inside addMarker, so the entry can be stored only
			// after the marker is added.
			markerMap_.put(m.getId(), sisetuId);
		}
		
		cur.close();
	}
	
	/**
	 * 最初の会場を表示するための座標を取得し、地図を移動する
	 */
	private void getPointOfFirstKaijo() {
		// Opens its own readable database and closes it before returning.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT latitude,longitude,geodetic FROM trn_sisetu WHERE category_l=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(KAIJO) });
		
		// Only the first venue by key is used. With no venue rows the camera stays where it was.
		if(cursor.moveToNext()) {
			
			CameraUpdate cu =
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(cursor.getDouble(0), cursor.getDouble(1)), MAP_INITIAL_ZOOM);
			
			mapView_.moveCamera(cu);
			
		}

		cursor.close();
		db.close();
	}
	
	/**
	 * 大カテゴリに応じたオーバーレイを表示し、シュヘンカテゴリを表示する
	 */
	protected void setShisetu() {

		// Both setOverlays calls share this one connection, which is closed only after both have
		// run.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		
		setOverlays(category_, db);
		// Venue markers are added after the category's markers, so they are always shown whichever
		// category was chosen.
		setOverlays(KAIJO, db);
		
		db.close();
	}
	
	/**
	 * 接続されているかチェックする
	 * @param context
	 * @return boolean 接続されていたらTrue
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null NetworkInfo means there is no active network, which counts as not connected.
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetInfo !=null){
	    	return connectivityManager.getActiveNetworkInfo().isConnected();
	    }
	    return false;
	}
	
	/**
	 * 画面（地図・施設詳細・各ボタン）を初期化する
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initActivity() {
		
		// 施設詳細をタッチイベントを消費
		findViewById(R.id.shisetuDetail).setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the detail panel, so it is not passed on
				// to anything behind it.
				return true;
			}
		});
		
		// 初期状態では非表示
		findViewById(R.id.shisetuDetail).setVisibility(View.GONE);
		
		// 地図の初期化
		mapView_ = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview))
                .getMap();
			
		mapView_.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Turns on the my-location layer. getMyLocation, which the distance text, the
		// current-location button and the navi button use, depends on it.
		mapView_.setMyLocationEnabled(true);

		// Mapのコントロールの基本はOFF
		mapView_.getUiSettings().setMyLocationButtonEnabled(false);
		mapView_.getUiSettings().setRotateGesturesEnabled(false);
		mapView_.getUiSettings().setZoomControlsEnabled(false);
		
		// The panel is made visible first and then filled.
		mapView_.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				findViewById(R.id.shisetuDetail).setVisibility(View.VISIBLE);
				editShisetuDetail(marker);
				// Returning false keeps the map's default marker behaviour, which opens the info
				// window and moves the camera to the marker.
				return false;
			}
		});
		
		mapView_.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				// Tapping empty map hides the panel and resets the tool buttons.
				clearToolButton();
			}
		});

		// Without Play services the activity is finished.
		try {
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			finish();
		}
		
		// The camera is placed before the markers are added. Both read trn_sisetu through their
		// own connection.
		getPointOfFirstKaijo();
		setShisetu();
		
		// インターネットに接続できていなかったらダイアログを表示
		if(!isConnected(getApplicationContext())){
			// onCreateDialog builds the same map warning whatever id is given.
			showDialog(0);
		}
		
		// カテゴリ名をタイトルへセットする
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(categoryName_);
		
		// リストボタン初期化
		listBtn_ =  (ImageView) findViewById(R.id.goList);
		listBtn_.setClickable(true);
		
		listBtn_.setOnTouchListener(new View.OnTouchListener() { 
			@Override
	        public boolean onTouch(View v, MotionEvent event) { 
				// ACTION_DOWN shows the pressed image. Any later action, such as up, move or
				// cancel, restores the normal one.
				switch (event.getAction()) { 
		        case MotionEvent.ACTION_DOWN:		        	
					listBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list_tap));						
		            break; 
		        default: 
					listBtn_.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list));						
					break; 
		        } 
		        // Returning false lets the click listener below still receive the click.
		        return false; 						
		
			}
		});
		
		listBtn_.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// シュヘンリストへ遷移する
				Intent intent = new Intent(ShuhenMapActivity.this, ShisetuListActivity.class);
				// The Location is null when there is no fix yet. The category extras let the list
				// screen show the same selection.
				intent.putExtra("myPoint", mapView_.getMyLocation());
				intent.putExtra("category", category_);
				intent.putExtra("categoryName", categoryName_);
				intent.putExtra("categoryShosai", categoryShosai_);
				ShuhenMapActivity.this.startActivity(intent);
				// Finishing replaces the map with the list instead of stacking it.
				ShuhenMapActivity.this.finish();
			} 
		});
		
		//現在地ボタンのオンクリック
		Button genzaichiBtn = (Button)findViewById(R.id.genzaichi);
		genzaichiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				clearToolButton();
				
				// A dialog is shown when GPS is not allowed or there is no fix yet. Otherwise the
				// camera centres on the fix at the initial zoom.
				if(!Common.isAllowedGPS(getApplicationContext()) ||
						(mapView_==null || mapView_.getMyLocation()==null)) {
					Common.showDialog(ShuhenMapActivity.this, 
							getString(ResourceConverter.convertId(R.string.ja_confirmSettingPositionTitle)), 
							getString(ResourceConverter.convertId(R.string.ja_confirmSettingPositionDetail)));
				}else{
					
					Location location = mapView_.getMyLocation();

					CameraUpdate cu =
							CameraUpdateFactory.newLatLngZoom(
									new LatLng(location.getLatitude(), location.getLongitude()), MAP_INITIAL_ZOOM);
					
					mapView_.moveCamera(cu);
				}
			}
		});

		//会場ボタンのオンクリック
		Button kaijoBtn = (Button)findViewById(R.id.kaijo);
		kaijoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				clearToolButton();
				
				// Moves back to the first venue by key without changing the markers.
				getPointOfFirstKaijo();
			}
		});
	}

	/**
	 * 施設詳細ツールバーのボタン類を初期化する
	 */
	private void clearToolButton() {
		// 詳細を非表示
		findViewById(R.id.shisetuDetail).setVisibility(View.GONE);

		// bookmarkボタンをクリアする
		ImageView imgBtn = (ImageView) findViewById(R.id.bookmark);
		// Each of the three tool buttons is disabled, made unclickable and given its grey image. A
		// later marker tap turns them back on.
		imgBtn.setEnabled(false);
		imgBtn.setClickable(false);
		imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_gray));

		// 詳細ボタンをクリアする
		imgBtn = (ImageView) findViewById(R.id.detail);
		imgBtn.setEnabled(false);
		imgBtn.setClickable(false);
		imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_gray));

		// ナビボタンをクリアする
		imgBtn = (ImageView) findViewById(R.id.map);
		imgBtn.setEnabled(false);
		imgBtn.setClickable(false);
		imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_navi_gray));

		// 施設詳細ウィンドウを非表示にする
		if (currentMaker_ != null) {
			// Null until a marker has been tapped.
			currentMaker_.hideInfoWindow();
		}
	}

	/**
	 * 施設を選択した時の施設詳細情報部分（サムネイル画像・住所・連絡先・距離）を編集する
	 * @param marker 選択されたマーカー
	 */
	@SuppressLint({ "ClickableViewAccessibility", "DefaultLocale" })
	private void editShisetuDetail(Marker marker) {
		
		String imageUrl;
		String address;
		String tel;
		
		// Remembered so that clearToolButton can hide this marker's info window later.
		currentMaker_ = marker;
		
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cur = null;
		
		// Every marker added by setOverlays has an entry here. The key drives all the queries and
		// the bookmark tag below.
		Integer pkTrnSisetu = markerMap_.get(marker.getId());
		
		try {
			// Reads image URL, address and tel. The database stays open after this block for the
			// bookmark and link lookups.
			cur = db.rawQuery("SELECT image_url, address, tel, category_l FROM trn_sisetu WHERE pk_trn_sisetu=?", new String[] { pkTrnSisetu.toString() });
			cur.moveToNext();
			imageUrl = cur.getString(0);
			address = cur.getString(1);
			tel = cur.getString(2);
			cur.getInt(3);
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}

		final double latitude = marker.getPosition().latitude;
        final double longitude = marker.getPosition().longitude;

		// The distance uses the marker's position and not a database column.
		editDistance(latitude, longitude);
		
		// A null, empty or blank address hides the field.
		if (address!=null && !"".equals(address.trim())) {
			// 住所
			((TextView) findViewById(R.id.textAddress)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textAddress)).setText(address);
		} else {
			// 住所表示欄が存在すると下のほうに空行が広がってしまうのでVISIBILITY切替で対応
			((TextView) findViewById(R.id.textAddress)).setVisibility(View.GONE);
		}
		
		// 連絡先
		TextView textTel = (TextView) findViewById(R.id.textTel); 
		if (tel!=null && !"".equals(tel.trim())) {
			textTel.setVisibility(View.VISIBLE);
			// Tablets get plain black text and no listeners. Phones get blue underlined text that
			// starts a call when tapped, plus a tel info line.
			if (Common.isTablet(this)) {
				textTel.setTextColor(Color.BLACK);
	            textTel.setText(tel);
			} else {
				textTel.setTextColor(Color.BLUE);
				textTel.setText(Common.getTelWithUnderLine(Common.getTelNo(tel)), TextView.BufferType.SPANNABLE); 
				textTel.setOnTouchListener(new View.OnTouchListener() { 
		            @Override 
		            public boolean onTouch(View v, MotionEvent event) { 
		            	switch (event.getAction()) { 
		                case MotionEvent.ACTION_DOWN:
		                	v.setBackgroundColor(getResources().getColor(R.color.orange));
		                    break; 
		                default: 
		                	v.setBackgroundColor(Color.parseColor("#ccffffff"));
		                	break; 
		                } 
		                // Returning false lets the click listener still fire after the background
		                // colour changes.
		                return false; 
		            } 
		        }); 
				textTel.setOnClickListener(new View.OnClickListener() {	 
					@Override
					public void onClick(View v) {						
						// Set before doTel so that onPause keeps the map and markers while the
						// call screen is in front.
						isFromToolButtons_ = true;
						Common.doTel(ShuhenMapActivity.this, ((TextView)v).getText().toString());
					}
				});
				((TextView) findViewById(R.id.textTelInfo)).setText(Common.getTelInfo(tel));
			}	
		} else {
			textTel.setVisibility(View.GONE);
		}

		// 距離（現在地からの距離）(地図の移動に関係ないので基の値を固定で渡す)		
        mapView_.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
            	// The selected marker's coordinates are captured at selection time. Each selection
            	// replaces the listener, so the text always follows the latest marker as the
            	// user's fix moves.
            	editDistance(latitude,longitude);
            }
        });
		
		// サムネイル画像(キャッシュに応じて取得する)
		ImageView image = (ImageView) findViewById(R.id.image);
		// The image is loaded only when there is a URL and a connection. Otherwise a local
		// no-image file under MyResources.getImgPath is decoded and shown.
		if (imageUrl!=null && !"".equals(imageUrl) && Common.isConnected(this)) {
			image.setVisibility(View.VISIBLE);
			imageLoader_.DisplayImage(imageUrl, image);
		} else {
			File filePath = new File(MyResources.getImgPath(this), "noimage_facilities_nearby.png");
			String realPath = filePath.getPath();
			Bitmap bufferImageData = BitmapFactory.decodeFile(realPath);
			image.setImageBitmap(bufferImageData);
		}

		// ブックマーク

		ImageView imgBtn = (ImageView) findViewById(R.id.bookmark);

		imgBtn.setEnabled(true);
		imgBtn.setClickable(true);
		
		// The bookmark state comes from BookmarkOther with type 2 and this facility's key. The
		// same pair is used in the listeners below.
		if (BookmarkOther.isBookmarked(2, pkTrnSisetu, db)) {
			imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
		} else {
			imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
		}
		
		// The key is kept as the view tag, so the listeners read it from the view when they fire.
		imgBtn.setTag(pkTrnSisetu);
		
		// Opens a new connection for each touch event to choose the pressed or normal image that
		// matches the stored bookmark state. The connection is closed before returning false, so
		// the click still happens.
		imgBtn.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
                		((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
        			} else {
        				((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
        			}
                    break; 
                default: 
                	if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
                		((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
        			} else {
        				((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
        			}
                	break; 
                } 
				db.close();
				return false;
			}
		});
		
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();
				// The image is set to the opposite of the state stored before the update.
				// updateBookmark is then called with the same type and key, and
				// setRefreshForBookmark runs after it.
				if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
					((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
        		} else {
        			((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
        		}
				BookmarkOther.updateBookmark(2, (Integer) v.getTag(), db);
				Common.setRefreshForBookmark(ShuhenMapActivity.this);
				db.close();
			}
		});
		
		
		// リンク
		try {
			// Reuses the connection and the cursor variable from above. The finally block below
			// closes both.
			cur = db.rawQuery("SELECT url FROM trn_sisetu WHERE pk_trn_sisetu=?", new String[] { Integer.toString(pkTrnSisetu) });
			cur.moveToNext();
			String url = cur.getString(0);
			
			imgBtn = (ImageView) findViewById(R.id.detail);
			// A null or empty URL leaves the detail button disabled and grey. Otherwise the URL is
			// kept as the tag and opened on click.
			if (url!=null && !"".equals(url)) {
				imgBtn.setEnabled(true);
				imgBtn.setClickable(true);
				imgBtn.setTag(url);
				imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info));
				imgBtn.setOnTouchListener(new View.OnTouchListener() { 
			        @Override 
			        public boolean onTouch(View v, MotionEvent event) { 
			        	switch (event.getAction()) { 
			            case MotionEvent.ACTION_DOWN:
			            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_tap));
			                break; 
			            default: 
			            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info));
			                break; 
			            } 
			            return false; 
			        } 
			    });
				imgBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before launching the viewer, for the same reason as the tel click.
						isFromToolButtons_ = true;
						startMyActivity((String) v.getTag());
					}
				});
			} else {
				imgBtn.setEnabled(false);
				imgBtn.setClickable(false);
				imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.bm_wn_info_gray));
			}
		} finally {
			if (cur!=null) {
				cur.close();
			}
			if(db!=null){
				db.close();
			}
		}
		
		// ナビ
		imgBtn = (ImageView) findViewById(R.id.map);
		imgBtn.setEnabled(true);
		imgBtn.setClickable(true);
		imgBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_navi));
		// The marker itself is the tag, so startMaps reads its position when the button is
		// clicked.
		imgBtn.setTag(marker);
		imgBtn.setOnTouchListener(new View.OnTouchListener() { 
	        @Override 
	        public boolean onTouch(View v, MotionEvent event) { 
	        	switch (event.getAction()) { 
	            case MotionEvent.ACTION_DOWN:
	            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.wn_navi_tap));
	                break; 
	            default: 
	            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.wn_navi));
	                break; 
	            } 
	            return false; 
	        } 
	    });
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A dialog is shown when GPS is not allowed, there is no fix, or there is no
				// marker tag. Only otherwise are the map routes opened.
				if(!Common.isAllowedGPS(getApplicationContext()) ||
						(mapView_==null || mapView_.getMyLocation()==null)
						|| v.getTag() == null) {
					Common.showDialog(ShuhenMapActivity.this, 
							getString(ResourceConverter.convertId(R.string.ja_confirmSettingPositionTitle)), 
							getString(ResourceConverter.convertId(R.string.ja_confirmSettingPositionDetail)));
				}else{
					// Set before startMaps so that onPause keeps the map.
					isFromToolButtons_ = true;
					startMaps((Marker)v.getTag());
				}
			}
		});
	}

	/**
	 * 現在地からの距離表示欄の編集
	 * @param latitude 緯度
	 * @param longitude 経度
	 */
	private void editDistance(double latitude, double longitude) {
		
		String distanceStr;
		
		// With no map or no fix the text shows the unknown resource string.
		if (mapView_==null || mapView_.getMyLocation()==null) {
			distanceStr = getString(ResourceConverter.convertId(R.string.ja_unknown));
		} else {
			Location myPoint = mapView_.getMyLocation();
			
			// The Common.getDistance result is cast to int, which drops the fraction. For example,
			// 1234.7 becomes "1234m".
			distanceStr = String.format("%dm", (int)Common.getDistance(
											 myPoint.getLatitude(),
											 myPoint.getLongitude(),
		    		                          latitude,
		    		                          longitude));
		}
		
		// The label resource is put before the value, giving the label text followed by "1234m".
		String msg = getString(ResourceConverter.convertId(R.string.ja_distanceFromCurrentLocation)) + distanceStr;
	    ((TextView) findViewById(R.id.textDistance)).setText(msg);
	}

	/**
	 * 指定したURLをブラウザで開く
	 * @param url URL
	 */
	private void startMyActivity(String url) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The URL string is parsed as is and opened with an implicit ACTION_VIEW intent.
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	private void startMaps(Marker point) {

		// Google Maps（現在地から施設までのルート）
		String geoStr = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
				Double.toString(mapView_.getMyLocation().getLatitude()),
				Double.toString(mapView_.getMyLocation().getLongitude()),
				Double.toString(point.getPosition().latitude),
				Double.toString(point.getPosition().longitude));
		startMyActivity(geoStr);
	}

	/* 
	 * onCreate
	 */ 
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.shuhen_map_view); 

		// Set from preferences before any convertId lookup on this screen.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

	    //TOPボタンの初期化
	    //ToTopボタンをクリックしたらこのページを閉じる
	    ImageView topBtn = (ImageView)this.findViewById(R.id.goTop);
	    topBtn.setClickable(true);
	    topBtn.setOnTouchListener(new View.OnTouchListener() { 
	        @Override 
	        public boolean onTouch(View v, MotionEvent event) { 
	        	switch (event.getAction()) { 
	            case MotionEvent.ACTION_DOWN:
	            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.wn_button_top_tap));
	                break; 
	            default: 
	            	((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.wn_button_top));
	                break; 
	            } 
	            // Returning false lets the click that closes the screen still fire.
	            return false; 
	        } 
	    });
	    topBtn.setOnClickListener(new View.OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	        	//  おわる
	        	finish();
	        } 
	    });
	    
	    // ボタンの文言
	    Button genzaichiBtn = (Button)findViewById(R.id.genzaichi);
		genzaichiBtn.setText(getString(ResourceConverter.convertId(R.string.ja_currentLocation)));
		
	    Button kaijoBtn = (Button)findViewById(R.id.kaijo);
		kaijoBtn.setText(getString(ResourceConverter.convertId(R.string.ja_shisetuKaijo)));

		// Created here and used in editShisetuDetail. onPause clears its cache.
		imageLoader_ = new ImageLoader(this);

		// The intent must carry extras. getInt returns 0 for a missing key, so a missing
		// categoryShosai behaves like "none chosen" in setOverlays.
		category_ = getIntent().getExtras().getInt("category");
		categoryName_ = getIntent().getExtras().getString("categoryName");
		categoryShosai_ = getIntent().getExtras().getInt("categoryShosai");

	 } 
	
	@Override
	protected Dialog onCreateDialog(int id) {

		// The id is not read. Every call builds the same map warning.
		super.onCreateDialog(id);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(ResourceConverter.convertId(R.string.ja_canNotShowCorrectlyMapTitle)));
		dialogBuilder.setMessage(getString(ResourceConverter.convertId(R.string.ja_canNotShowCorrectlyMapDetail)));
		// The OK handler is empty. The AlertDialog button dismisses the dialog by itself.
		dialogBuilder.setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_ok)), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		return dialogBuilder.create();
	}

	@Override
	public void onResume() {
		Common.outputMemoryLog(this);
		super.onResume();
		
		// Without Play services the two map buttons are disabled and the map is not set up.
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
				!= ConnectionResult.SUCCESS) {
			((Button) findViewById(R.id.genzaichi)).setEnabled(false);
			((Button) findViewById(R.id.kaijo)).setEnabled(false);
		} else {
			// After a tool-button launch onPause kept the map, so only the panel is reset.
			// Otherwise initActivity rebuilds the map, camera and markers that onPause cleared.
			if (isFromToolButtons_) {
				isFromToolButtons_ = false;
				clearToolButton();
			} else {
				initActivity();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleanup is skipped when another app was opened from the tool buttons, so the markers and
		// markerMap_ stay matched for the return.
		if (!isFromToolButtons_) {
			if (mapView_!=null) {
				// Removes all markers. markerMap_ is cleared with them so no marker ids are left
				// over.
				mapView_.clear();
				mapView_ = null;
			}
			markerMap_.clear();
			if (imageLoader_!=null) {
				imageLoader_.clearCache();
			}
			Common.gcForLowSpec();
		}
	}

	/**
	 * ルート描画中かどうかを確認
	 * @return 常にfalse
	 */
	protected boolean isRouteDisplayed() {
		// Always false.
		return false;
	}
	
	/**
	 * バックキーを押した場合の処理。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; other keys go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		// Because of the || the super handler is called only for keys other than back.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 以下は使用しない（または使用しないかもしれない）定義
	 */
	
	class MyOverlayItem {
	
		/**
		 * Set only by the constructor below.
		 */
		int id_;
		GeoPoint point_;
		String name_;
		String snippet_;
		
		/**
		 * コンストラクタ
		 * @param id
		 * @param point
		 * @param name
		 * @param snippet
		 */
		public MyOverlayItem(int id, GeoPoint point, String name, String snippet) {
			// The arguments are stored as they are given, with no checks.
			this.id_ = id;
			this.point_ = point;
			this.name_ = name;
			this.snippet_ = snippet;
		}
	}
}
