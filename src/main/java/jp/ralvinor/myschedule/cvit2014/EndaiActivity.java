/*
 * Shows a swipeable pager of trn_endai records, each page built by EndaiPagerAdapter, above a
 * toolbar of font-size, map, memo, bookmark, review and home buttons. onCreate builds the ordered
 * id list either from the "items" extra or from the session of the "text" id, points the pager at
 * that id, and sets the font buttons from the stored font_size. Each page selection, and each
 * onResume, calls editAnyButtons with the current page's id; that stores the id in endaiId and
 * rebinds the per-record buttons, whose listeners read endaiId when they fire. setFontSize writes
 * the adjusted size, re-checks the 12 to 16 bounds and refreshes the adapter, and onActivityResult
 * redraws the memo icon when MemoActivity returns.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class EndaiActivity extends Activity{

	private ImageView smallBtn_;
	private ImageView largeBtn_;
	private ImageView mapBtn_;
	private ImageView memoButton_;
	private ViewPager viewPager_;
	/**
	 * Id of the record whose buttons are bound. It is first set from "text", then overwritten by
	 * every editAnyButtons call, and the click listeners read it at click time, not at creation
	 * time.
	 */
	private int endaiId;
	private ImageView toggleButton;
	/**
	 * One id per pager page: page i shows items_.get(i), so its order decides the swipe order.
	 */
	private List<Integer> items_ = new ArrayList<Integer>();
	/**
	 * Drawable ids filled in by setReviewButtonImage; they stay 0 until the first editAnyButtons
	 * call.
	 */
	private int reviewBtnResource_ = 0;
	private int reviewBtnTapResource_ = 0;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate( savedInstanceState);

		Common.gcForLowSpec();

		// Runs before any convertId call below, so every resource id resolves for the saved
		// language.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		setContentView( R.layout.shoroku);

		TextView fixedTitle = (TextView) findViewById(R.id.TextView01);
		fixedTitle.setText(getString(ResourceConverter.convertId(R.string.ja_shorokuTitle)));

		//ボタン取得
		mapBtn_ = (ImageView)findViewById(R.id.map);
		smallBtn_ = (ImageView)findViewById(R.id.small);
		largeBtn_ = (ImageView)findViewById(R.id.large);

		String text = "";
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			text = extras.getString("text");
			// When extras exist, "text" must hold a decimal integer, or parseInt throws and the
			// activity fails to start.
			endaiId = Integer.parseInt(text);

			if(extras.getString("items") != null)
			{
				String itemsStr = extras.getString("items");
				// Turns a list's string form into plain numbers, e.g. "[12, 15, 20]" becomes
				// "12,15,20" and then the ids 12, 15 and 20. At least one id is required, because
				// "[]" leaves an empty string that parseInt rejects.
				itemsStr = itemsStr.replace("[", "").replace("]", "").replaceAll(" ","");
				String[] itemsStrSplited = itemsStr.split(",");
				for(int i = 0; i < itemsStrSplited.length; i++)
				{
					int pkListId = Integer.parseInt(itemsStrSplited[i]);
					items_.add(pkListId);
				}
			}
		}

		// Without an "items" extra, the pages become every record in the same session as the
		// "text" id.
		if(items_.size() == 0)
		{
			items_ = getIdList(text);
		}

		viewPager_ = (ViewPager)findViewById(R.id.shorokuPager);
		viewPager_.setPageMargin((int) Common.pixelToDip(20,this));

		PagerAdapter pagerAdapter = new EndaiPagerAdapter(this, items_);
		// On each selection the new page scrolls to top, pages two away lose their cached view and
		// neighbours one away get one built, e.g. at position 5 views 3 and 7 are removed and 4
		// and 6 created. The buttons are then rebound for the new id.
		viewPager_.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((EndaiPagerAdapter)viewPager_.getAdapter()).scrollToTop(position);

				//キャッシュ操作
				((EndaiPagerAdapter)viewPager_.getAdapter()).removeWebView(position-2);
				((EndaiPagerAdapter)viewPager_.getAdapter()).removeWebView(position+2);

				((EndaiPagerAdapter)viewPager_.getAdapter()).createWebView(position-1);
				((EndaiPagerAdapter)viewPager_.getAdapter()).createWebView(position+1);

				editAnyButtons(items_.get(viewPager_.getCurrentItem()));
			}
		});
		viewPager_.setAdapter(pagerAdapter);
		// Opens on the index of the "text" id in items_, or on page 0 when it is absent.
		viewPager_.setCurrentItem(getCurrentPosition(text, items_));


		//データベースヘルパーオブジェクトを生成
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB;

		String strSQL;
		Cursor cur;

		//Readableなデータベースの取得
		mDB = helper.getReadableDatabase();

		int fontSize;

		// Reads font_size from the sys_settei row with pk 3. moveToFirst is unchecked, so that row
		// must exist or getInt throws.
		strSQL = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3" ;

		cur = mDB.rawQuery(strSQL, new String[0]);
		cur.moveToFirst();

		fontSize = cur.getInt(0);
		cur.close();

		//フォントサイズ変更チェック
		if (fontSize > 12){
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));

			//チェンジイベント(ボタンを押したときの画像反転
			smallBtn_.setOnTouchListener(new OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
						break;
					default:
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
						break;
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires after the image swap.
					return false;  //  コントロールにイベントを伝えるためにfalseを返す
				}
			});

			// クリックイベント
		    smallBtn_.setOnClickListener( new OnClickListener() {

				public void onClick(View v) {
					// Each click lowers the size by 2 through setFontSize, which also rebinds both
					// buttons.
					setFontSize(-2);
				}
			});
		}
		else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}

		if (fontSize < 16){
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));

		    //チェンジイベント
			largeBtn_.setOnTouchListener(new OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
						break;
					default:
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
						break;
					}
					return false;
				}
			});

		    //クリックイベント
		    largeBtn_.setOnClickListener( new OnClickListener() {

				public void onClick(View v) {
					setFontSize(2);
				}
			});
		}
		else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}

		// Closed only after the font checks, since both read the fontSize value fetched above.
		mDB.close();

		//ホームボタン
		final ImageView homeBtn = (ImageView)findViewById(R.id.home);

		//チェンジイベント
		homeBtn.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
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
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and finishes the activities
		// above it; the "noUpdate" extra is passed as true.
		homeBtn.setOnClickListener(new OnClickListener(){

		    public void onClick(View v) {
		    	Intent intent = new Intent(EndaiActivity.this, MainActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent.putExtra("noUpdate", true);
		        startActivity(intent);
		    }
		});
	}

    @Override
    public void onResume(){
    	// setFontSize(0) rewrites the unchanged size, which re-evaluates the buttons and makes the
    	// adapter re-apply the font.
    	super.onResume();

		//フォントサイズセット
    	setFontSize(0);

    	// Rebinds for the current page, so memo, bookmark and review states changed in other
    	// screens show on return.
    	editAnyButtons(items_.get(viewPager_.getCurrentItem()));
    }

    /**
     * Linear search. Each Integer element is unboxed against the parsed int, so values are
     * compared, not references, and it returns 0 when no entry matches.
     */
    private int getCurrentPosition(String pkTrnEndai, List<Integer> itemsList)
    {
    	int position = 0;
    	for(int i = 0; i < itemsList.size(); i++)
    	{
    		if(itemsList.get(i) == Integer.parseInt(pkTrnEndai))
    		{
    			position = i;
    			break;
    		}
    	}
    	return position;
    }

	/**
	 * Reads font_size, adds point, writes it back, then rebuilds both buttons' state and
	 * listeners. The value is not clamped here; it stays in range only because the buttons are
	 * disabled at the bounds.
	 */
	private void setFontSize(int point){
		//データベースヘルパーオブジェクトを生成
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB;

		String strSQL;
		Cursor cur;

		//Readableなデータベースの取得
		mDB = helper.getReadableDatabase();

		//フォントサイズ取得
		Integer fontSize;

		strSQL = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3" ;

		cur = mDB.rawQuery(strSQL, new String[0]);
		cur.moveToFirst();

		fontSize = cur.getInt(0);
		cur.close();

		// Example: a stored 14 with point 2 becomes 16, which the check below uses to disable the
		// enlarge button.
		fontSize += point;

		//フォントサイズ設定
		ContentValues val = new ContentValues();
		val.put("font_size", fontSize);

		mDB.update("sys_settei", val, "pk_sys_settei=3", null);

    	//フォントサイズ変更チェック
		if (fontSize > 12){
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));

			//チェンジイベント(ボタンを押したときの画像反転
			smallBtn_.setOnTouchListener(new OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
						break;
					default:
						smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
						break;
					}
					return false;  //  コントロールにイベントを伝えるためにfalseを返す
				}
			});

			// クリックイベント
			smallBtn_.setOnClickListener( new OnClickListener() {

				// Shows the tapped image first; the nested setFontSize call then sets the final
				// image for the new size.
				public void onClick(View v) {
					smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
					setFontSize(-2);
				}
			});
		}
		else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}

		if (fontSize < 16){
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));

			//チェンジイベント
			largeBtn_.setOnTouchListener(new OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
						break;
					default:
						largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
						break;
					}
					return false;
				}
			});

			//クリックイベント
			largeBtn_.setOnClickListener( new OnClickListener() {

				public void onClick(View v) {
					largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
					setFontSize(2);
				}
			});
		}
		else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}

		mDB.close();

		// The new size is also handed to MyFontSize before the adapter is told to re-render its
		// pages.
		MyFontSize.saveFontSize(getApplicationContext(), fontSize);

		((EndaiPagerAdapter)viewPager_.getAdapter()).modifyFontSize();
	}

	/**
	 * Rebinds every per-record button for pkTrnEndai and leaves endaiId pointing at it. The method
	 * opens one database handle and closes it only after the bookmark check at the end.
	 */
	protected void editAnyButtons(int pkTrnEndai) {
		endaiId = pkTrnEndai;
		//データベースヘルパーオブジェクトを生成
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// Must run before the evaluate button is set up, because both its initial image and its
		// touch listener use the fields this fills.
		setReviewButtonImage(mDB, Integer.toString(endaiId), Integer.toString(2));

		final ImageView evaluateBtn = (ImageView)findViewById(R.id.evaluate);
		//初期化
		evaluateBtn.setImageResource(reviewBtnResource_);

		//touch event
	    evaluateBtn.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					evaluateBtn.setImageResource(reviewBtnTapResource_);
					break;
				default:
					evaluateBtn.setImageResource(reviewBtnResource_);
					break;
				}
				return false;
			}
		});
	    evaluateBtn.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EndaiActivity.this, EvaluateActivity.class );
				// The record id and the fixed type 2 are both sent as strings.
				intent.putExtra("id", Integer.toString(endaiId));
				intent.putExtra("type", Integer.toString(2));
				startActivity(intent);
			}
	    });

		// Follows record to session to kaijo to fetch the kaijo pk for the map button and
		// endai_name for the memo title.
		String selectSQL = "SELECT mst_kaijo.pk_mst_kaijo, endai_name FROM trn_endai INNER JOIN trn_session"
				+ " ON trn_endai.fk_trn_session = trn_session.pk_trn_session"
				+ " INNER JOIN mst_kaijo"
				+ " ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo"
				+ " WHERE pk_trn_endai=?";

		//カーソルを初期化
		Cursor cursor = null;
		String mapNumber;
		String endaiName;

		try {
			//カーソルを実行して取得
			cursor = mDB.rawQuery(selectSQL, new String[] {Integer.toString(endaiId)});
			// moveToFirst is unchecked, so the id must match a joined row, or getString throws and
			// the buttons are left half-bound.
			cursor.moveToFirst();

			mapNumber = cursor.getString(0);
			endaiName = cursor.getString(1);
		}
		finally {
			//カーソルをクローズ
			if( cursor != null ) cursor.close();
		}

		//地図リンクボタン(会場が存在しない場合は押下不可)
		if (Common.isExistKaijo(mDB, Integer.parseInt(mapNumber))){
			mapBtn_.setEnabled(true);
			mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
		}
		else {
			mapBtn_.setEnabled(false);
			mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_gray));
		}

		//map - touch event
		this.mapBtn_.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_tap));
					break;
				default:
					mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
					break;
				}
				return false;
			}
		});

        // Final copy so the anonymous click listener can capture the kaijo pk.
        final String fMapNo = mapNumber;

        mapBtn_.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(EndaiActivity.this, PinDropMapActivity.class );
				// Sent as an Integer extra named "no", parsed from the string column.
				intent.putExtra("no", Integer.valueOf(fMapNo));
				startActivity(intent);
    	  }
      });

	  //メモボタン
		memoButton_ = (ImageView) findViewById(R.id.memo);

		// The memo icon is chosen by whether any trn_memo row has this record's id and type 2.
		String strSQL = "SELECT count(*) FROM trn_memo "
				+ "WHERE pk_trn_memo = ? and type = ?";

		cursor = mDB.rawQuery(strSQL, new String[] {Integer.toString(endaiId), Integer.toString(2)});
		cursor.moveToFirst();

		//データの有無により画像を変更
		int memoCount = 0;
		memoCount = cursor.getInt(0);
		cursor.close();

		if(memoCount > 0){
			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
		}
		else{
			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
		}

		//イベント設定
		memoButton_.setClickable(true);

		//タグ値を設定
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag1), Integer.toString(endaiId));
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag2), Integer.toString(2));
		memoButton_.setTag(ResourceConverter.convertId(R.string.ja_tag3), endaiName);

        // タッチイベント
        memoButton_.setOnTouchListener(new OnTouchListener() {
            // Re-counts memos on every touch event so the tap image matches the current memo
            // state. It opens its own handle and closes it in finally.
            public boolean onTouch(View v, MotionEvent event) {
            	//データベースヘルパーオブジェクトを生成
            	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        		SQLiteDatabase mDB = helper.getReadableDatabase();

        		//カーソルを初期化
        		Cursor cursor = null;

        		String strSQL = "SELECT count(*) FROM trn_memo " +
        				"WHERE pk_trn_memo = ? AND type = ?";

        		try{
		        	//カーソルを実行して取得
		        	cursor = mDB.rawQuery(strSQL, new String[] {Integer.toString(endaiId), Integer.toString(2)});
		        	cursor.moveToFirst();

		        	//データの有無をmemoCountに格納
		        	int memoCount = cursor.getInt(0);

		        	switch (event.getAction()){
		        	case MotionEvent.ACTION_DOWN:

		        		if(memoCount > 0){
		        			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));
		        		}
		        		else{
		        			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));
		        		}
		        		break;

		        	default:
		        		if(memoCount > 0){
		        			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
		        		}
		        		else{
		        			memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
		        		}
		        		break;
		        	}
		        }
		        finally {
		        	//カーソルをクローズ
		        	if( cursor != null ) cursor.close();
		        	//データベースをクローズ
		        	if (mDB != null) mDB.close();
		        }

            	return false;	//  コントロールにイベントを伝えるためにfalseを返す
             }

        });
        // Both branches start MemoActivity with the same three extras; only the tapped image
        // differs. Request code 0 is what onActivityResult checks for.
        memoButton_.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		//データベースヘルパーオブジェクトを生成
        		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        		SQLiteDatabase mDB = helper.getReadableDatabase();

        		//カーソルを初期化
        		Cursor cursor = null;

        		String strSQL = "SELECT count(*) FROM trn_memo " +
        				"WHERE pk_trn_memo = ? AND type = ?";

        		try{
        			//カーソルを実行して取得
        			cursor = mDB.rawQuery(strSQL, new String[] {Integer.toString(endaiId), Integer.toString(2)});
        			cursor.moveToFirst();

        			//データの有無をmemoCountに格納
        			int memoCount = cursor.getInt(0);

        			if(memoCount > 0){
        				memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));

        				Intent intent = new Intent(EndaiActivity.this, MemoActivity.class );
        				intent.putExtra("memoId", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
        				intent.putExtra("type", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
        				intent.putExtra("title", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
        				startActivityForResult(intent, 0);
        			}
        			else{
        				memoButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));

        				Intent intent = new Intent(EndaiActivity.this, MemoActivity.class );
        				intent.putExtra("memoId", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag1)));
        				intent.putExtra("type", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag2)));
        				intent.putExtra("title", (String)v.getTag(ResourceConverter.convertId(R.string.ja_tag3)));
        				startActivityForResult(intent, 0);
        			}
        		}
        		finally {
        			//カーソルをクローズ
        			if( cursor != null ) cursor.close();
        			//データベースをクローズ
        			if (mDB != null) mDB.close();
        		}
        	}
        });

        //ブックマーク 画像初期化
        toggleButton = (ImageView)findViewById(R.id.bookmark);
    	// Uses the method's shared handle, which is closed only after this check.
    	if(Bookmark.isEndaiBookmarked(endaiId, mDB)){
    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
    	}
    	else{
    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
    	}
    	mDB.close();

    	//チェンジイベント
    	this.toggleButton.setOnTouchListener(new OnTouchListener(){
    		public boolean onTouch(View v, MotionEvent event) {
    			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
    			// Each touch event opens a writable handle and closes it before returning.
    			SQLiteDatabase mDB = helper.getWritableDatabase();
    			switch (event.getAction()){
    			case MotionEvent.ACTION_DOWN:
    		    	if(Bookmark.isEndaiBookmarked(endaiId, mDB)){
    		    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
    		    	}
    		    	else{
    		    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
    		    	}
    				break;
    			default:
    		    	if(Bookmark.isEndaiBookmarked(endaiId, mDB)){
    		    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
    		    	}
    		    	else{
    		    		toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
    		    	}
    				break;
    			}
    			mDB.close();
    			return false;
    		}
    	});

    	//クリックイベント
    	this.toggleButton.setOnClickListener( new OnClickListener() {

    		// The image first reflects the current state and flips only when the Bookmark call
    		// returns true. In that case Common.setRefreshForBookmark is also called.
    		public void onClick(View v) {
    			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
    			SQLiteDatabase mDB = helper.getWritableDatabase();

    			if(Bookmark.isEndaiBookmarked(endaiId, mDB)){
    				toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
    				if(Bookmark.resetBookmark(endaiId, mDB, EndaiActivity.this)){
    		    		Common.setRefreshForBookmark(EndaiActivity.this);

    					toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
    				}
    			}
    			else{
    				toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
    				if(Bookmark.setBookmark(endaiId, mDB, EndaiActivity.this)){
    		    		Common.setRefreshForBookmark(EndaiActivity.this);

    					toggleButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
    				}
    			}
    			mDB.close();
    		}
    	});
	}

    /**
     * Counts trn_evaluation rows for id and type with status=1 and picks the reviewed or plain
     * image pair. The caller owns db and closes it.
     */
    private void setReviewButtonImage(SQLiteDatabase db, String id, String type){

    	//カーソルを初期化
		Cursor cursor = null;

		//カーソルを実行して取得
		String strSQL = "SELECT COUNT(*) FROM trn_evaluation WHERE pk_trn_evaluation=? AND type=? AND status=1";

			try {
				cursor = db.rawQuery(strSQL, new String[] {id, type});
				cursor.moveToFirst();

				//データが存在したらボタン画像をレビュー済みとする
				if(cursor.getInt(0) > 0){
					reviewBtnResource_ = ResourceConverter.convertId(R.drawable.review_on);
					reviewBtnTapResource_ = ResourceConverter.convertId(R.drawable.review_on_tap);
				}
				else{
					reviewBtnResource_ = ResourceConverter.convertId(R.drawable.review);
					reviewBtnTapResource_ = ResourceConverter.convertId(R.drawable.review_tap);
				}
			}
			finally {
				//カーソルをクローズ
				if( cursor != null ) cursor.close();
			}
    }

    /**
     * Returns the ids of every record sharing pkTrnEndai's session in ascending order; the list is
     * empty when the id matches nothing. It opens and closes its own handle.
     */
    private List<Integer> getIdList(String pkTrnEndai)
    {
    	//データベースヘルパーオブジェクトを生成
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		List<Integer> idList = new ArrayList<Integer>();

		//カーソルを初期化
		Cursor cursor = null;

		//カーソルを実行して取得
		String strSQL = "SELECT pk_trn_endai FROM trn_endai " +
						"WHERE fk_trn_session IN (SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?) " +
						"ORDER BY pk_trn_endai";

		try {
			cursor = mDB.rawQuery(strSQL, new String[] {pkTrnEndai});
			while(cursor.moveToNext())
			{
				idList.add(cursor.getInt(0));
			}
		}
		finally {
			//カーソルをクローズ
			if( cursor != null ) cursor.close();
		}

		mDB.close();
		return idList;
    }

	 @Override
	 public void onDestroy(){
		 super.onDestroy();
	 }

	 /**
	  * Only request code 0, the memo launch, is handled and resultCode is ignored. The memo icon
	  * is redrawn for the current endaiId whether or not a memo was saved.
	  */
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		 if(requestCode == 0){
			 //データベースヘルパーオブジェクトを生成
			 MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			 SQLiteDatabase mDB = helper.getReadableDatabase();

			 //メモボタン
			 ImageView memoButton = (ImageView) findViewById(R.id.memo);

			 String strSQL = "SELECT count(*) FROM trn_memo "
					 			+ "WHERE pk_trn_memo = ? AND type = ?";

	         //カーソルを実行して取得
	         Cursor c = mDB.rawQuery(strSQL, new String[] {Integer.toString(endaiId), Integer.toString(2)});
	         c.moveToFirst();

	         //データの有無により画像を変更
	         int memoCount = c.getInt(0);
	         c.close();

	 		 if(memoCount > 0){
	 			 memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
	 		 }
	 		 else{
	 			 memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
	 		 }

			 //データベースをクローズ
			 mDB.close();
		 }
	 }
}
