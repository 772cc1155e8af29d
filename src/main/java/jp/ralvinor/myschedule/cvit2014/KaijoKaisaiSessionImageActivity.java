/*
 * Shows a venue or floor map image inside a WebView and, when a kaijo is given, drops animated
 * pins at that kaijo's coordinates and scrolls so the first pin sits near mid-screen. onCreate
 * picks the map file from the zumenId extra. editPinInfo reads the pin coordinates and the image
 * size, then builds a list of javascript: URLs and a target scroll offset. editZumenInfo sets up
 * the previous and next floor buttons, and createWebView loads generated HTML whose script defines
 * writePin, dropPin and hidePin. When the page finishes loading, CustomClient runs the stored
 * scripts and scrolls once; the kaijo picker rebuilds the WebView in place, while the floor
 * buttons restart the activity.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * Show kaijo.
 *
 */
public class KaijoKaisaiSessionImageActivity extends Activity {

	/**
	 * Filled with the two-digit drawing number, so zumenId_ 3 gives place_all_03_ja.png before
	 * ResourceConverter.convertFile is applied.
	 */
	private static final String FLOOR_FORMAT = "place_all_%02d_ja.png";
	private static final String VENUE_FORMAT = "place_all_ja.png";
	
	private WebView webView_ = null;
	/**
	 * Drawing number; 0 selects the venue-wide map and a plain WebView, and any other value
	 * selects a floor map and a TouchableWebView.
	 */
	private int zumenId_ = 0;
	/**
	 * Primary key of the kaijo whose pins are drawn; it stays 0 until a kaijo is passed in or
	 * picked.
	 */
	private int no_ = 0;
	private AlertDialog kaijoDialog_ = null;
	private ArrayAdapter<String> kaijoAdapter_ = null;
	/**
	 * Parallel to the names shown in the kaijo dialog, so a dialog position indexes straight into
	 * this list.
	 */
	private List<Kaijo> pkMstKaijoList_ = null;
	/**
	 * Built by editPinInfo and replayed in order by CustomClient.onPageFinished; it stays null
	 * when no kaijo was given, so no pins are drawn and no scrolling happens.
	 */
	private List<String> scriptList_ = null;
	/**
	 * Sorted distinct drawing numbers from 1 to 99; zumenIdx_ holds the position of zumenId_ in
	 * this list.
	 */
	private List<Integer> zumenList_ = null;
	private int zumenIdx_ = 0;
	/**
	 * One-shot flag so the pin scroll runs only on the first picture after a load; it is reset
	 * before reloading for a newly picked kaijo.
	 */
	private boolean isOnPageFinished_ = false;
	/**
	 * Vertical scroll offset in screen pixels that puts the first pin near the middle, clamped to
	 * the scaled image.
	 */
	private int scroll_y_final;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the language mode is in place before the file name and text lookups below.
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, which falls through to the venue map.
        zumenId_ = extras.getInt("zumenId");
        
        String formatName;
        if (zumenId_ == 0) {
        	formatName = VENUE_FORMAT;	// venue map
        } else {
        	formatName = FLOOR_FORMAT;	// each floor
        }
        
        // The venue name has no placeholder, and String.format ignores the surplus zumenId_
        // argument.
        File mapFile = new File(MyResources.getImgPath(this), String.format(ResourceConverter.convertFile(formatName), zumenId_));
        if (mapFile.exists()) {
            setContentView(R.layout.kaijo_session_image_view);
            ((TextView)findViewById(R.id.textFloorList)).setText(ResourceConverter.convertId(R.string.ja_floorList));
        } else {
            setContentView(R.layout.error_message);
            ((TextView)findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_noMapFile));
            // Leaves the error layout up and skips all WebView setup when the map image is
            // missing.
            return;
        }
    	        
        if (extras.containsKey("pkMstKaijo")) {
        	no_ = extras.getInt("pkMstKaijo");
        	// When this returns false, editPinInfo has already replaced the layout with the no-map
        	// message, so nothing after this may run.
        	if(!editPinInfo()){
        		return;	// no map file.
        	}
        }
        
        ((LinearLayout)findViewById(R.id.moveButtons)).setVisibility(View.GONE);

        // for 会場選択
	    final ImageView selectKaijo = (ImageView)findViewById(R.id.selectKaijo);
	
	    // ボタン
	    selectKaijo.setOnTouchListener(new View.OnTouchListener(){
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event){
	    		// ACTION_DOWN shows the pressed image, and every other action (move, up, cancel)
	    		// restores the normal one.
	    		switch(event.getAction()) {
	    			case MotionEvent.ACTION_DOWN :
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.map_search_tap));
	    				break;
	    			default:
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.map_search));
	    				break;
	    		}
	    		// Returning false leaves the event unconsumed, so the click listener still fires.
	    		return false;
	    	}
	    });
	    
	    // ボタンクリック
	    selectKaijo.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View view){
	    		showKaijoList();
	    	}
	    });
        
	    // Needed for the case with no pkMstKaijo extra, where editPinInfo never runs and so never
	    // sets up the floor buttons.
	    editZumenInfo();

        createWebView(mapFile.getPath());
    }

    /**
     * Clears the moving flag set by showSessionByKaijo so a pin tap can open the session list
     * again after coming back.
     */
    @Override
    public void onResume() {
    	super.onResume();
        // Reset the moving state when returning to this screen
        if (webView_ != null && webView_ instanceof TouchableWebView) {
        	((TouchableWebView)webView_).setMoving(false);
        }
    }
    
    /**
     * Builds a new WebView for the current zumenId_, loads the generated HTML and swaps it into
     * LinearLayout02 in place of any earlier view; used both at startup and after a kaijo is
     * picked.
     */
    private void createWebView(String mapFilePath) {
        if (zumenId_ == 0) {
        	webView_ = new WebView(this);
        	findViewById(R.id.headerTitle).setVisibility(View.GONE);
            findViewById(R.id.moveButtons).setVisibility(View.GONE);
        } else {
        	// Floor maps get a TouchableWebView, whose moving state gates pin taps in
        	// showSessionByKaijo.
        	webView_ = new TouchableWebView(this, zumenId_, false);
        	findViewById(R.id.headerTitle).setVisibility(View.VISIBLE);
        }
    	webView_.setVerticalScrollbarOverlay(true);
        webView_.getSettings().setBuiltInZoomControls(true);
        webView_.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);	// Default to fit page into a browser
        webView_.getSettings().setUseWideViewPort(true);		// Support ViewPort for images bigger than browser window
        webView_.getSettings().setLoadWithOverviewMode(true);		// For scrolled at top left position when page loaded
    	webView_.getSettings().setJavaScriptEnabled(true);			// To write dynamic html elements for the pin on a map image.
    	// Exposes JavaScriptInterface to page script as the global Android, which the pin click
    	// handlers call.
    	webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");	// Set JavaScriptInterface to open next activity on webView.
        webView_.setWebViewClient(new CustomClient());
        webView_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // The base URL is the image directory, so the relative pin.png in the generated script
        // resolves next to the map files.
        webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath(this).getPath() + "/", getHtml(mapFilePath), "text/html", "UTF-8", "about:blank");

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);
        linearLayout.removeAllViews();
        BitmapFactory.Options mapOptions = new BitmapFactory.Options();
        // Reads only the image dimensions into mapOptions, without allocating pixel memory.
        mapOptions.inJustDecodeBounds = true;
        try {
        	BitmapFactory.decodeFile(mapFilePath, mapOptions);
        }
        catch (OutOfMemoryError e) {	// OutOfMemoryError for large images
        	// Retries the bounds decode once after requesting a garbage collection.
        	System.gc();
            BitmapFactory.decodeFile(mapFilePath, mapOptions);
        }
        // Percentage scale that fits the image width to the screen; for example, a 720 px display
        // and a 1440 px image give 50. editPinInfo computes the pin scale likewise from the
        // display width.
        webView_.setInitialScale(Common.getDisplayWidth(this) * 100 / mapOptions.outWidth);
        linearLayout.addView(webView_);
    }

    /**
     * Returns an HTML page holding only the map image and the pin script; the click hook is fixed
     * at build time from zumenId_, so the HTML must be regenerated whenever that value changes.
     */
    private String getHtml(String mapFilePath) {
    	StringBuilder sBldr = new StringBuilder();
    	sBldr.append("<html>");
    	sBldr.append("<head>");
    	sBldr.append("<script type='text/javascript'>");
    	// get pin information from caller.
    	sBldr.append("var pins = new Array();");
    	// Sizes are divided by scale/100 so that after the WebView scales the page by scale
    	// percent, the pin stays 40 by 63 screen pixels; at scale 50 it is 80 by 126 page pixels.
    	sBldr.append("var writePin = function(no, x, y, scale) {");
    	// setting values to drop a pin.
    	sBldr.append("pins[no] = document.createElement('img');");
    	sBldr.append("pins[no].src = 'pin.png';");
    	// because of fitting to image, use scale value to width and height.
    	sBldr.append("pins[no].style.width = 40 / (scale / 100);");
    	sBldr.append("pins[no].style.height = 63 / (scale / 100);");
    	// allow to locate it in webview.
    	sBldr.append("pins[no].style.position = 'absolute';");
    	// adjust the x value for centering pin. 
    	sBldr.append("pins[no].style.left = x - (20 / (scale / 100));");
    	// top values become marginal, just set it outside screen.
    	sBldr.append("pins[no].style.top = - 63 / (scale / 100);");
    	// set a distance to fall.
    	sBldr.append("pins[no].distans = y - (63 / (scale / 100)) - (-63 / (scale / 100)) + 'px';");
    	// add to webview html structure.
    	sBldr.append("pins[no] = document.body.appendChild(pins[no]);");
    	// The pin starts at minus its own height and distans works out to exactly y, so after the
    	// translate its bottom edge rests on y; at scale 50 and y 300, the top moves from -126 to
    	// 174.
    	sBldr.append("};");
    	// use count for active timing of webKitTransition.
    	sBldr.append("var count = 0;");
    	// Only the first dropPin call in the page's life is deferred 500 ms, because count is
    	// never reset; later calls start their transition at once.
    	sBldr.append("var dropPin = function(no) {");
    	// delay the first call.
    	sBldr.append("if (count == 0) {");
    	sBldr.append("count++;");
    	sBldr.append("setTimeout(function(){dropPin(no)}, 500);");
    	sBldr.append("return;}");
    	// call JavaScriptInterface, not for venue map
    	if (zumenId_ > 0) {
    		// set a event to showing session by kaijo id.
    		sBldr.append("pins[no].addEventListener('click',  function() {Android.showSessionByKaijo()}, true);");
    	}
    	// webkit transition time.
    	sBldr.append("pins[no].style.webkitTransitionDuration = '500ms';");
    	// webkit transition drop a pin.
    	sBldr.append("pins[no].style.webkitTransform = 'translate(0px, ' + pins[no].distans + ')';");
    	sBldr.append(" };");
    	// hide all pins.
    	sBldr.append("var hidePin = function() {");
    	// Hides every pin written so far; with an empty array it does nothing.
    	sBldr.append("for (var i = 0; i < pins.length; i++) {");
    	sBldr.append("pins[i].style.display = 'none';");
    	sBldr.append("}");
    	sBldr.append("};");
    	sBldr.append("</script>");
    	sBldr.append("</head>");
    	sBldr.append("<body style='margin:0px;'>");
    	sBldr.append("<img src='file://");
    	sBldr.append(mapFilePath);
    	sBldr.append("' />");
    	sBldr.append("</body></html>");
    	return sBldr.toString();
    }

    /**
     * Lists kaijo that have a map file and a coordinate row on a drawing numbered 1 to 99, then
     * offers them in a single-choice dialog with the current kaijo preselected.
     */
    private void showKaijoList() {
        pkMstKaijoList_ = new ArrayList<Kaijo>();
        List<String> kaijoNameList = new ArrayList<String>();
        int selectIdx = 0;
        
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper (this);
        SQLiteDatabase db = helper.getReadableDatabase ();
        Cursor cursor = null;
        try {	// ソート順は会場IDの昇順とする
            cursor = db.rawQuery ("SELECT DISTINCT mst_kaijo.pk_mst_kaijo, mst_kaijo.kaijo_name, " 
            		+ "mst_kaijo_zahyo.zumen_no, mst_kaijo.map_file FROM mst_kaijo_zahyo "
            		+ "INNER JOIN mst_kaijo ON mst_kaijo_zahyo.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo "
            		+ "WHERE mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99 "
            		+ "ORDER BY mst_kaijo.pk_mst_kaijo", 
            		null);
            while (cursor.moveToNext ()) {
            	// Skipping these rows before either add keeps both lists index-aligned.
            	if (cursor.getString(3) == null || "".equals(cursor.getString(3))) {
            		continue;	// Exclude kaijo without a map file
            	}
            	pkMstKaijoList_.add(new Kaijo(cursor.getInt(0), cursor.getInt(2)));
            	kaijoNameList.add(cursor.getString(1));
				// DISTINCT also covers the drawing number, so a kaijo on several drawings can
				// appear more than once; the last matching row wins the preselection, and with no
				// match it stays at 0.
				if (no_ == cursor.getInt(0)) {
		        	selectIdx = pkMstKaijoList_.size() - 1;
		        }
			}
        } finally {
        	if (cursor != null) {
        		cursor.close ();
        	}
        	if (db != null) {
        		db.close ();
        	}
        }
        
        // With no usable kaijo, no dialog appears and the tap does nothing.
        if (kaijoNameList.size() != 0) {
	        kaijoAdapter_ = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, kaijoNameList);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(ResourceConverter.convertId(R.string.ja_prompt_kaijo)));
			builder.setSingleChoiceItems(kaijoAdapter_, selectIdx,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							kaijoDialog_.dismiss();
							//　会場選択
				        	no_ = pkMstKaijoList_.get(which).getPkMstKaijo();
				        	
				        	// The picked kaijo's drawing number replaces zumenId_, and since it is
				        	// at least 1, createWebView below builds a floor map.
				        	zumenId_ = pkMstKaijoList_.get(which).getZumenNo();
				        	// Re-arms the one-shot scroll so the new page scrolls to the new
				        	// kaijo's first pin.
				        	isOnPageFinished_ = false;
				        	// Refreshes scriptList_, scroll_y_final and the floor buttons before
				        	// the WebView is rebuilt.
				        	editPinInfo();
				        	File mapFile = new File(MyResources.getImgPath(KaijoKaisaiSessionImageActivity.this), String.format(ResourceConverter.convertFile(FLOOR_FORMAT), zumenId_));
				        	createWebView(mapFile.getPath());
						}
					});
			kaijoDialog_ = builder.create();
			kaijoDialog_.show();
        }
    }
    
    /**
     * 図面情報を編集する.
     */
    private void editZumenInfo() {
    	// Rebuilds zumenList_ and finds zumenId_ in it; if zumenId_ is absent, zumenIdx_ keeps its
    	// previous value. The method then wires up the previous and next buttons.
    	zumenList_ = new ArrayList<Integer>();
    	int idx = 0;
    	
    	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
        	cursor = db.rawQuery(
        			"SELECT DISTINCT mst_kaijo_zahyo.zumen_no " +
        			"FROM mst_kaijo_zahyo INNER JOIN mst_kaijo ON mst_kaijo_zahyo.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
        			"WHERE mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99 " +
        			"ORDER BY mst_kaijo_zahyo.zumen_no", null);
        	while (cursor.moveToNext()) {
        		zumenList_.add(cursor.getInt(0));
        		// For example, a list of [1, 2, 5] with zumenId_ 5 gives zumenIdx_ 2, so next is
        		// disabled and prev leads to drawing 2.
        		if (cursor.getInt(0) == zumenId_) {
					zumenIdx_ = idx;
				}
        		idx++;
        	}
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        	if (db != null) {
        		db.close();
        	}
        }
        
    	final ImageView prev = (ImageView)findViewById(R.id.prepage);
    	// ボタン
    	prev.setOnTouchListener(new View.OnTouchListener(){
    		@Override
    		public boolean onTouch(View v, MotionEvent event){
    			switch(event.getAction()) {
	    			case MotionEvent.ACTION_DOWN :
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_prev_tap));
	    				break;
	    			default:
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_prev));
	    				break;
    			}
    			return false;
    		}
    	});
    	// ボタンクリック
    	prev.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Reads zumenIdx_ at click time; the button is disabled at index 0, which keeps
    			// the target in range.
    			restartActivity(zumenIdx_ - 1);
    		}
    	});
    	// Enabled only when there is more than one drawing and the current one is not the first.
    	if (zumenList_ != null && zumenList_.size() > 1 && zumenIdx_ != 0) {
    		prev.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev));
    		prev.setEnabled(true);
    	} else {
    		prev.setImageResource(ResourceConverter.convertId(R.drawable.btn_prev_gray));
    		prev.setEnabled(false);
    	}
    	
    	final ImageView next = (ImageView)findViewById(R.id.nextpage);
    	// ボタン
    	next.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event){
    			switch(event.getAction()) {
	    			case MotionEvent.ACTION_DOWN :
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_next_tap));
	    				break;
	    			default:
	    				((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_next));
	    				break;
    			}
    			return false;
    		}
    	});
    	
    	// ボタンクリック
    	next.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Likewise disabled at the last index, which keeps zumenIdx_ + 1 in range.
    			restartActivity(zumenIdx_ + 1);
    		}
    	});
    	if (zumenList_ != null && zumenList_.size() > 1 && zumenIdx_ != zumenList_.size() - 1) {
    		next.setImageResource(ResourceConverter.convertId(R.drawable.btn_next));
    		next.setEnabled(true);
    	} else {
    		next.setImageResource(ResourceConverter.convertId(R.drawable.btn_next_gray));
    		next.setEnabled(false);
    	}
    	
    	// Hide the move buttons when neither direction is available
    	if (prev.isEnabled() == false && next.isEnabled() == false) {
    		((LinearLayout)findViewById(R.id.moveButtons)).setVisibility(View.GONE);
    	}
    }
    
    /**
     * アクティビティーを再起動する。
     * @param zumenIdx 現在の位置
     */
    private void restartActivity(int zumenIdx) {
    	// Replaces this screen with a fresh one for the drawing at zumenIdx in zumenList_; only
    	// zumenId is passed, so the new screen shows the map without pins.
    	finish();
    	
    	Intent intent = new Intent(this, KaijoKaisaiSessionImageActivity.class);
        intent.putExtra("zumenId", zumenList_.get(zumenIdx));
        startActivity(intent);
    }

    //会場固有の座標を引っ張ってきて変数に格納する
    private boolean editPinInfo() {
    	//使用テーブル：マスター会場、マスターピン座標
    	int[] position_x = null;	// pin's x position
    	int[] position_y = null;	// pin's y position
    	String mapFileName = null;
        // Reads map_file and the type-1 pin coordinates for kaijo no_, caches the image size,
        // derives the scale and target scroll, and fills scriptList_. When the kaijo has no map
        // file, it switches to the no-map layout and returns false.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        Cursor cursor;
        int i;
        
        cursor = mDB.query(
        		"mst_kaijo", 
        		new String[]{"map_file"}, 
        		"pk_mst_kaijo=?", 
        		new String[]{String.valueOf(no_)},
        		null,
        		null,
        		null);
        // Takes map_file from the first matching row.
        cursor.moveToNext();
        mapFileName = cursor.getString(0);
        cursor.close();
        
        if (mapFileName != null && !"".equals(mapFileName)) {
        	//使用DB：マスター会場座標
            cursor = mDB.query ("mst_pin_zahyo",
            		new String[]{"x","y"},
            		"fk_mst_kaijo=? AND type=1" ,
            		new String[]{String.valueOf(no_)},
            		null, null, null);
            
            //ピンの座標をマスター会場DBから引っ張ってきて配列に代入
            position_x = new int[cursor.getCount()];
            // Both arrays are sized from the row count, so the loop fills each slot exactly once.
            position_y = new int[cursor.getCount()];
            for (i=0; cursor.moveToNext(); i++) {
            	position_x[i] = cursor.getInt(0);
            	position_y[i] = cursor.getInt(1);
                }
            cursor.close();
            mDB.close();
            
	    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    	Display disp = wm.getDefaultDisplay();
	    	SharedPreferences pref = getSharedPreferences("imageSize", MODE_PRIVATE);
	    	// Cached sizes are keyed by map file name in the imageSize preferences; a width of 0
	    	// means the image has not been measured yet.
	    	int imageWidth = pref.getInt(mapFileName + "_width", 0);
	    	int imageHeight = pref.getInt(mapFileName + "_height", 0);
	    	if (imageWidth == 0) {
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	        	options.inJustDecodeBounds = true;
	        	// The image name is formed by inserting _ja before each dot, so place_03.png
	        	// becomes place_03_ja.png, which is then passed through convertFile.
	        	BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), ResourceConverter.convertFile(mapFileName.replace(".", "_ja."))).getPath(), options);
	        	imageWidth = options.outWidth;
	        	imageHeight = options.outHeight;
	        	SharedPreferences.Editor editor = pref.edit();
	        	editor.putInt(mapFileName + "_width", imageWidth);
	        	editor.putInt(mapFileName + "_height", imageHeight);
	        	// Stored so later visits can skip the decode.
	        	editor.commit();
	    	}
	    	// calculating the pin on the map position.
	    	int initialScale = disp.getWidth() * 100 / imageWidth;
	    	// With no pin the map stays at its top.
	    	int scroll_y = position_y.length > 0 ? position_y[0] * initialScale / 100 : 0;
	    	// Centres the first pin vertically: a 720 by 1280 display and a 1440 by 4000 image
	    	// give scale 50, a pin at y 1800 becomes 900, and 900 - 640 = 260.
	    	scroll_y_final = scroll_y - (disp.getHeight()/2);
            // Clamps the offset so the view never scrolls past the bottom of the scaled image;
            // with a scaled height of 2000, 260 + 1280 = 1540 stays under it and 260 is kept.
            if (scroll_y_final + disp.getHeight() >= imageHeight * initialScale / 100){
            	scroll_y_final = imageHeight * initialScale / 100 - disp.getHeight();
            }
            // Images shorter than the screen can push the offset negative, so it is floored at 0.
            if (scroll_y_final < 0){
            	scroll_y_final = 0;
            }
	    	
	    	// reset urls to run a javascript function which has pin location.
	        scriptList_ = new ArrayList<String>();
	        // hide all previous pins.
	        scriptList_.add("javascript:hidePin()");
	        // set a x pin and y pin position.
	        for( i = 0 ; i < position_x.length; i++){
	        	// Each pin gets a writePin followed by a dropPin with the same index, after the
	        	// leading hidePin.
	        	scriptList_.add(String.format("javascript:writePin(%d, %d, %d, %d)", 
	        			i, position_x[i], position_y[i], initialScale));
	        	// drop pins.
	        	scriptList_.add(String.format("javascript:dropPin(%d)", 
	        			i));
	        }
	        
	        // Refreshes the floor buttons, since zumenId_ may have just changed.
	        editZumenInfo();
        } else {
        	mDB.close();
        	// Replaces the whole layout, so callers must stop further UI setup when false is
        	// returned.
        	setContentView(R.layout.no_map);
    		((TextView)findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_noKaijoMapFile));
    		return false;
        }
        return true;
    }
    
    /**
     * Extra scroll added on top of scroll_y_final: for offsets of 359 or more, it is the header
     * height plus the move button bar height when that bar's height is positive; otherwise it is
     * 0.
     */
    private int getScrollHeightForSomeNearBottoms(){
    	int height = 0;
    	if (scroll_y_final >= 359){
    		height = ((FrameLayout)findViewById(R.id.headerTitle)).getHeight();
    		int height1 = ((LinearLayout)findViewById(R.id.moveButtons)).getHeight();
    		if (height1 > 0){
    			height += height1;
    		}
    	}
    	
    	return height;
    }
    
    private class CustomClient extends WebViewClient {
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// if has a javascript to open it. 
    		if (scriptList_ != null && scriptList_.size() != 0) {
    			// scroll to view pin position.
    			scrollToPin();
    			// Scripts load in list order, so hidePin comes first and each writePin precedes
    			// its dropPin.
    			for (String script : scriptList_) {
    				view.loadUrl(script);
    			}
    		}
    	}

    	private void scrollToPin() {
            // Defers the scroll to the first new picture after the load; the flag keeps later
            // redraws, such as the pin drop animation, from jumping back.
            webView_.setPictureListener(new WebView.PictureListener() {
                public void onNewPicture(WebView view, Picture picture) {
                	if (false == isOnPageFinished_) {
                		isOnPageFinished_ = true;
                		view.scrollTo(0, scroll_y_final + getScrollHeightForSomeNearBottoms());
                	}
                }
            });
            try {
				// Pauses the calling thread for 100 ms before the scripts are loaded; an interrupt
				// is ignored.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
    	}
    }
    
    /*
     * JavaScriptインターフェイスクラス
     */
    class JavaScriptInterface {
    	Context context_;

    	JavaScriptInterface(Context context) {
    		this.context_ = context;
    	}

    	/*
    	 * セッション画面を表示する。
    	 */
    	public void showSessionByKaijo() {
    		// Only floor maps use a TouchableWebView, so on the venue map this does nothing; pins
    		// there have no click hook anyway.
    		if (webView_ instanceof TouchableWebView) {
    			if (!((TouchableWebView)webView_).isMoving()) {
    		    	Intent intent = new Intent(context_, KaijoKaisaiSessionListActivity.class);
    		    	// The kaijo key is passed as a string.
    		    	intent.putExtra("kaijoNo", Integer.toString(no_));
    		    	
    		    	((TouchableWebView)webView_).setMoving(true);
    		    	
    		    	// The moving flag set just above blocks repeated taps until onResume clears
    		    	// it.
    		    	startActivity(intent);
    			}
    		}
    	}
    }
    
    /**
     * 会場ID・会場所在階情報保持クラス
     */
    private class Kaijo {
    	/** 会場ID */
    	private int pkMstKaijo_ = 0;
    	/** 会場所在階 */
    	private int zumenNo_ = 0;
   	
		/**
		 * コンストラクタ。
		 * @param pkMstKaijo 会場ID
		 * @param zumenNo 会場所在階
		 */
		private Kaijo(int pkMstKaijo, int zumenNo) {
			// Holds one dialog row: a kaijo key and the drawing it sits on.
			this.pkMstKaijo_ = pkMstKaijo;
			this.zumenNo_ = zumenNo;
		}
    	
		/**
		 * 会場IDを取得する。
		 * @return 会場ID
		 */
		private int getPkMstKaijo() {
			return pkMstKaijo_;
		}
		
		/**
		 * 会場所在図番号を取得する。
		 * @return 会場所在図番号
		 */
		private int getZumenNo() {
			return zumenNo_;
		}
    }
}
