/*
 * Lists the sessions of one venue, whose number arrives as the "kaijoNo" extra, under two tabs:
 * sessions running now plus those still to come, or sessions already over. onCreate reads the
 * venue and starting tab from the intent and wires the home, map and tab buttons. onResume and
 * each tab click call loadObjects and then set a fresh CustomAdapter. loadObjects reads the
 * current date and time, queries SQLite and builds one flat list of ListItem rows: group headers,
 * day headers, session rows and placeholder rows. getView turns each row into a view by switching
 * sections of one shared row layout on or off. kaijoNo_, nowShowing_ and objects_ are the state
 * shared by all of these steps.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class KaijoKaisaiSessionListActivity extends ListActivity {
	
	/** 現在表示しているもの 0:およびつづくセッション 1:おわったセッション */
	private static final int NOW_ON_SESSION = 0;
	private static final int PAST_SESSION   = 1;
	/**
	 * Chooses which queries loadObjects runs and which tab onCreate highlights; the intent extra
	 * sets it first, and the tab clicks change it later.
	 */
	private Integer nowShowing_ = NOW_ON_SESSION;
	
	/** 開場時 Noの退避領域 */
	private String kaijoNo_;
	/**
	 * Read again at each load (onResume and the tab buttons), so the now/future/past split
	 * follows the clock.
	 */
	private String nowDate_;
	private String nowTime_;
	
	/** データの器 */
	private List<ListItem> objects_;
	/**
	 * Replaced on every load and built over objects_, so the adapter and the field share one list
	 * until the next load.
	 */
	private CustomAdapter customAdapter_;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaijo_session_list_view);
		
		// 言語モードを取得する
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(this.getApplicationContext());

        // The launching screen supplies the venue number as a String under "kaijoNo" and the tab
        // to open under "nowShowing".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 前画面からの遷移情報を取得
        	kaijoNo_      = extras.getString("kaijoNo");
        	// Bundle.getInt returns 0 when the key is absent, which is NOW_ON_SESSION, so a caller
        	// that omits the tab gets the now/future tab.
        	nowShowing_   = extras.getInt   ("nowShowing");
        	if (nowShowing_ == null) {
        		nowShowing_ = NOW_ON_SESSION;
        	}
        }

        // ホームボタン
        final ImageView homeBtn = (ImageView)findViewById(R.id.home);
		// Shows the pressed image on ACTION_DOWN and the normal image on any other action;
		// returning false leaves the event unconsumed, so the click listener below still fires.
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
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
		homeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// スケジュールへ戻る
    			Intent i = new Intent(KaijoKaisaiSessionListActivity.this, MainActivity.class);
				// このアクティビティをバックグラウンドから起動する場合
    			//　以下のコードを忘れないでください。
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
    			// forward and the activities above it are finished; MainActivity also receives the
    			// extra "noUpdate" set to true.
    			i.putExtra("noUpdate", true);
    			startActivity(i);
			}
		});

		// マップボタンの制御
        final ImageView mapBtn = (ImageView)findViewById(R.id.map);
		
        // おわったセッションおよびこれからのセッションボタンの制御
		final Button nowOnBtn = (Button)findViewById(R.id.nowOnBtn);
		final Button pastBtn = (Button)findViewById(R.id.pastBtn);
		nowOnBtn.setText(getString(ResourceConverter.convertId(R.string.ja_futureSessionTab)));
		pastBtn.setText(getString(ResourceConverter.convertId(R.string.ja_pastSessionTab)));

		// Any value other than PAST_SESSION highlights the now/future tab, matching the
		// else-branch choice made in loadObjects.
		nowOnBtn.setBackgroundResource(nowShowing_ == PAST_SESSION ? R.drawable.shape_button_tab : R.drawable.shape_button_tab_on);
		pastBtn.setBackgroundResource(nowShowing_ == PAST_SESSION ? R.drawable.shape_button_tab_on : R.drawable.shape_button_tab);
		
		// 会場マップが存在しない場合、ボタン無効
		SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		// kaijoNo_ is parsed with Integer.valueOf, and the map button is enabled with the colored
		// image only when Common.isExistKaijo reports true for this venue; otherwise it is
		// disabled and shown gray.
		if (Common.isExistKaijo(mDB, Integer.valueOf(kaijoNo_))) {
			mapBtn.setEnabled(true);
			mapBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
		} else {
			mapBtn.setEnabled(false);
			mapBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_gray));
		}
		mDB.close();
		
		mapBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mapBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_tap));
					break;
				default:
					mapBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
					break;
				}
				return false;
			}
		});
		mapBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(KaijoKaisaiSessionListActivity.this, PinDropMapActivity.class);
                // The map screen takes the venue number as an Integer under "no", while this
                // screen received it as a String.
                intent.putExtra("no", Integer.valueOf(kaijoNo_));
                startActivity(intent);
			}
		});
        
		// Each tab makes itself unclickable and the other tab clickable. It then gives objects_ a
		// new empty list before loadObjects, because the now branch fills objects_ with addAll.
		// The adapter is built only after loading, because the past branch replaces objects_ with
		// a new list.
		nowOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				nowOnBtn.setClickable(false);
				nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
				pastBtn.setClickable(true);
				pastBtn.setBackgroundResource(R.drawable.shape_button_tab);
				nowShowing_ = NOW_ON_SESSION;
				objects_ = new ArrayList<ListItem>();
				loadObjects();
				customAdapter_ = new CustomAdapter(KaijoKaisaiSessionListActivity.this, 0, objects_);
				setListAdapter(customAdapter_);
			}
		});
		pastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				nowOnBtn.setClickable(true);
				nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab);
				pastBtn.setClickable(false);
				pastBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
				nowShowing_ = PAST_SESSION;
				objects_ = new ArrayList<ListItem>();
				loadObjects();
				customAdapter_ = new CustomAdapter(KaijoKaisaiSessionListActivity.this, 0, objects_);
				setListAdapter(customAdapter_);
			}
		});
		// The tab shown can't be pressed. Set last, since a click listener makes a view clickable.
		(nowShowing_ == PAST_SESSION ? pastBtn : nowOnBtn).setClickable(false);
	}

	/**
	 * Runs after onCreate and again on each return to the screen, so the now, future and past
	 * split and the bookmark icons follow the current clock and database.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
    	// セッション情報を読み込む
		objects_ = new ArrayList<ListItem>();
		loadObjects();
		customAdapter_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapter_);
	}
	
	@Override
	public void onPause() {
		// The adapter was built over this same list; clearing the adapter as well makes it notify
		// the ListView that the rows are gone.
		if (objects_ != null) {
			objects_.clear();
		}
		
		if (customAdapter_ != null) {
			customAdapter_.clear();
		}

		super.onPause();
	}
	
	/** ListItem に格納するデータを読み込む */
	private void loadObjects() {
		Cursor cursor;
		
		// 今日の日付を取得
		Date now = Calendar.getInstance().getTime();
		
		  // Year, month and day are zero-padded to eight digits, so comparing them as strings
		  // against kaisaibi_sort orders them by date.
		  DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		nowDate_ = dateFormat.format(now);
		  dateFormat = new SimpleDateFormat("HH:mm");
		// "HH:mm" is 24-hour and zero-padded, e.g. "09:05", so the SQL '<', '<=' and '>' string
		// comparisons on start_time and end_time order times correctly.
		nowTime_ = dateFormat.format(now);
		
		// データを取得する
		// 開場情報取得DBインスタンス作成
		SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();

		// Fills the screen title with the venue name from the first matching row of mst_kaijo.
		cursor = mDB.query(
				"mst_kaijo", 
				new String[] { "kaijo_name" }, 
				"pk_mst_kaijo=?",
				new String[] { kaijoNo_ },
				null, null, null);
		cursor.moveToNext();
		TextView text = (TextView)findViewById(R.id.TextTitle);
		text.setText(cursor.getString(0));
		cursor.close();
		
		// 現在表示されているもので処理を分ける
		if (nowShowing_ == NOW_ON_SESSION) {
			// 現在進行中のセッションを取得する
			List<ListItem> nowOnSessions = new ArrayList<ListItem>();
			// Group header rows carry no session id and no time; only their title is shown.
			nowOnSessions.add(new ListItem(null, getResources().getString(ResourceConverter.convertId(R.string.ja_nowOnSession)), null, ListItem.GROUP_HEADER));
			// セッションは開催日・開始時間の順でソートしている
			cursor = mDB.rawQuery(
					  String.format("SELECT pk_trn_session, start_time, end_time, session_name, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND (kaisaibi_sort='%s' AND (start_time<='%s' AND '%s'<=end_time)) ORDER BY fk_mst_nittei, start_time", 
					  kaijoNo_,
					  nowDate_,
					  nowTime_,
					  nowTime_), 
					  null);
			
			// A session counts as running when it is held today and start_time <= now <= end_time,
			// with both ends inclusive. At now "14:00", a 13:00-14:00 session is still listed
			// here, and neither the future query (start > now) nor the past query (end < now)
			// picks it up.
			while(cursor.moveToNext()){
				Integer sessionId = cursor.getInt   (0);
				// Strips one leading zero, so "09:30" becomes "9:30" and "10:00" stays as it is;
				// the row time then reads e.g. "9:30-10:00".
				String  startTime = cursor.getString(1).replaceAll("^0", "");
				String  endTime   = cursor.getString(2).replaceAll("^0", "");
				String  title     = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(4));
				
				String  time      = String.format("%s-%s", startTime, endTime);
				
				// getView treats NOW_ON_DATA like DATA: anything that is not a group header or a
				// day header is drawn as a session row or a placeholder.
				nowOnSessions.add(new ListItem(sessionId, title, time, ListItem.NOW_ON_DATA));
			}
			cursor.close();
			
			// Size 1 means only the group header was added. The placeholder has a null id and a
			// marker title, which getView swaps for a localized message.
			if (nowOnSessions.size() == 1) {
				// 仮のアイテムを追加する
				nowOnSessions.add(new ListItem(null, "NO_NOW_ON_SESSIONS", null, ListItem.DATA));
			}
			
			// これからはじまるセッションを取得する
			List<ListItem> futureSessions = new ArrayList<ListItem>();
			futureSessions.add(new ListItem(null, getResources().getString(ResourceConverter.convertId(R.string.ja_futureSession)), null, ListItem.GROUP_HEADER));
			
			String nowDate = nowDate_;
			String nowTime = nowTime_;
			
			// セッションは開催日・開始時間の順でソートしている
			cursor = mDB.rawQuery(
					  String.format("SELECT pk_trn_session, start_time, end_time, session_name, kaisaibi, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND ((kaisaibi_sort='%s' AND start_time>'%s') OR kaisaibi_sort>'%s') ORDER BY fk_mst_nittei, start_time", 
					  kaijoNo_,
					  nowDate,
					  nowTime,
					  nowDate), 
					  null);
			
			// 出力済開催日を保持する
			String outputKaisaibi = null;
			
			// Future sessions are those later today with start_time strictly after now, or on any
			// later day, sorted by schedule and start time.
			while(cursor.moveToNext()){
				Integer sessionId = cursor.getInt   (0);
				String  startTime = cursor.getString(1).replaceAll("^0", "");
				String  endTime   = cursor.getString(2).replaceAll("^0", "");
				String  title     = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(5));
				String  kaisaibi  = cursor.getString(4);
				
				String  time      = String.format("%s-%s", startTime, endTime);
				
				// 出力済みのイベントが存在しないか、出力されているものと違う日程の場合
				if (outputKaisaibi == null || !outputKaisaibi.equals(kaisaibi)) {
					// 日程のヘッダーをリストに追加する
					futureSessions.add(new ListItem(null, kaisaibi, null, ListItem.HEADER));
					outputKaisaibi = kaisaibi;
				}
				
				// セッション情報をリストに追加する
				futureSessions.add(new ListItem(sessionId, title, time, ListItem.DATA));
			}
			cursor.close();
			
			if (futureSessions.size() == 1) {
				// 仮のアイテムを追加する
				futureSessions.add(new ListItem(null, "NO_FUTURE_SESSIONS", null, ListItem.DATA));
			}
			
			// The running section always comes first, followed by the upcoming section, each with
			// its own group header.
			objects_.addAll(nowOnSessions);
			objects_.addAll(futureSessions);
			
		} else {
			// 過去に進行したセッションを取得する
			List<ListItem> pastSessions = new ArrayList<ListItem>();
			pastSessions.add(new ListItem(null, getResources().getString(ResourceConverter.convertId(R.string.ja_pastSession)), null, ListItem.GROUP_HEADER));
			
			String nowDate = nowDate_;
			String nowTime = nowTime_;
			
			// セッションは開催日・開始時間の順でソートしている
			cursor = mDB.rawQuery(
					  String.format("SELECT pk_trn_session, start_time, end_time, session_name, kaisaibi, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND ((kaisaibi_sort='%s' AND end_time<'%s') OR kaisaibi_sort<'%s') ORDER BY fk_mst_nittei, start_time", 
					  kaijoNo_,
					  nowDate,
					  nowTime,
					  nowDate), 
					  null);
			
			// 出力済開催日を保持する
			String outputKaisaibi = null;
			
			// Past sessions are those earlier today with end_time strictly before now, or on any
			// earlier day; the ascending sort lists the oldest first.
			while(cursor.moveToNext()){
				Integer sessionId = cursor.getInt   (0);
				String  startTime = cursor.getString(1).replaceAll("^0", "");
				String  endTime   = cursor.getString(2).replaceAll("^0", "");
				String  title     = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(5));
				String  kaisaibi  = cursor.getString(4);
				
				String  time      = String.format("%s-%s", startTime, endTime);
				
				// 出力済みのイベントが存在しないか、出力されているものと違う日程の場合
				if (outputKaisaibi == null || !outputKaisaibi.equals(kaisaibi)) {
					// 日程のヘッダーをリストに追加する
					pastSessions.add(new ListItem(null, kaisaibi, null, ListItem.HEADER));
					outputKaisaibi = kaisaibi;
				}
				
				// セッション情報をリストに追加する
				pastSessions.add(new ListItem(sessionId, title, time, ListItem.DATA));
			}
			cursor.close();
			
			if (pastSessions.size() == 1) {
				// 仮のアイテムを追加する
				pastSessions.add(new ListItem(null, "NO_PAST_SESSIONS", null, ListItem.DATA));
			}
			
			// This branch replaces objects_ instead of adding to it, so an adapter built before
			// this call would still hold the old list.
			objects_ = pastSessions;
		}
		
		// The readable handle opened at the start of this method serves every query here and is
		// closed once all cursors are closed.
		mDB.close();
	}
	
	/** リスト表示用データ構造 */
	private class ListItem {
		private Integer sessionId_;
		private String  title_;
		private String  time_;
		private int     type_;
		
		/** データの種類 */
		public static final int GROUP_HEADER = 0;
		public static final int HEADER       = 1;
		public static final int DATA         = 2;
		public static final int NOW_ON_DATA  = 3;
		
		public ListItem(Integer sessionId, String title, String time, int type) {
			this.sessionId_ = sessionId; 
			this.title_     = title;
			this.time_      = time;
			this.type_      = type;
		}
		
		public Integer getSessionId() {
			return this.sessionId_;
		}
		
		public boolean isGroupHeader() {
			return this.type_ == GROUP_HEADER;
		}
		
		public boolean isHeader() {
			return this.type_ == HEADER ;
		}
		
		public boolean isNowOn() {
			return false;
		}
		
		public String getTitle() {
			return this.title_;
		}
		
		public String getTime() {
			return this.time_;
		}
	}
	
	/** リスト表示用Adapter */
	class CustomAdapter extends ArrayAdapter<ListItem> {
		private LayoutInflater inflater;
		
		/**
		 * The session icon is decoded once, on the first session row, and shared by every later
		 * row of this adapter; each reload creates a new adapter, so it decodes again.
		 */
		private Bitmap bitmap_ = null;
		
		/**
		 * コンストラクタ
		 */
		public CustomAdapter(Context context, 
							 int textViewResourceId, 
							 List<ListItem> objects) {
			super(context, textViewResourceId, objects);
			
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		 }
		 
		 /**
		  * リスト項目を生成する
		  */
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 ListItem item = getItem(position);

			 View view = null;
			 // Views are recycled. Every branch below sets the visibility of all four sections
			 // (group, date, session, message), so a reused view never keeps the layout of its
			 // previous row type.
			 if(convertView != null){
				 view = convertView;
			 } else {
				 view = inflater.inflate(R.layout.kaijo_session_list_row, null);
			 }
			
			 // ヘッダー行の場合
			 if (item.isGroupHeader()) {
				 TextView text = (TextView) view.findViewById(R.id.group);
				 text.setText(item.getTitle());
				 // レイアウトも切り替える
				 LinearLayout groupLayout = (LinearLayout)view.findViewById(R.id.groupLayout);
				 LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				 LinearLayout sessionLayout = (LinearLayout)view.findViewById(R.id.sessionLayout);
				 TextView message = (TextView)view.findViewById(R.id.message);
				 groupLayout.setVisibility(View.VISIBLE);
				 dateLayout.setVisibility(View.GONE);
				 sessionLayout.setVisibility(View.GONE);
				 message.setVisibility(View.GONE);
			 } else if (item.isHeader()) {
				 TextView text = (TextView) view.findViewById(R.id.date);
				 text.setText(item.getTitle());
				 // レイアウトも切り替える
				 LinearLayout groupLayout = (LinearLayout)view.findViewById(R.id.groupLayout);
				 LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				 LinearLayout sessionLayout = (LinearLayout)view.findViewById(R.id.sessionLayout);
				 TextView message = (TextView)view.findViewById(R.id.message);
				 groupLayout.setVisibility(View.GONE);
				 dateLayout.setVisibility(View.VISIBLE);
				 sessionLayout.setVisibility(View.GONE);
				 message.setVisibility(View.GONE);
			 } else {
				 // セッションレイアウト
				 LinearLayout sessionLayout = (LinearLayout)view.findViewById(R.id.sessionLayout);
				 
				 if (item.getSessionId() != null) {
					 // The id is stored as the tag and read back in onClick rather than captured.
					 // A recycled view whose tag is overwritten on rebind therefore opens the
					 // session it currently shows.
					 sessionLayout.setTag(item.getSessionId());
					 sessionLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Integer sessionId = Integer.valueOf(v.getTag().toString());
							// セッション詳細画面に遷移する
							Intent intent = new Intent(KaijoKaisaiSessionListActivity.this, SessionInfoActivity.class);
							// SessionInfoActivity receives the session id as a String under the
							// extra "text".
							intent.putExtra("text", sessionId.toString());
			    			startActivity(intent);
						}
					 });
					 
					 // アイコン画像
					 ImageView icon = (ImageView)view.findViewById(R.id.sessionIcon);
					 if (bitmap_ == null) {
						 bitmap_ = BitmapFactory.decodeResource(getResources(), ResourceConverter.convertId(R.drawable.session));
					 }
					 icon.setImageBitmap(bitmap_);
					 // サイズ調整
					 Common.adjustIcon(getApplicationContext(), icon);
					 
					 // およびつづくセッションの場合
					 ImageView bookIcon;
					 // Only one of the two bookmark icons is used per row: nowOnBookmarkIcon
					 // inside the nowOnGoing section when isNowOn is true, otherwise the plain
					 // bookmark icon, and the unused one is hidden.
					 LinearLayout nowOnLayout = (LinearLayout)view.findViewById(R.id.nowOnGoing);
					 if (item.isNowOn()) {
						 // 表示する
						 nowOnLayout.setVisibility(View.VISIBLE);
						 
						 // 「開催中」画像
						 ImageView nowOnIcon = (ImageView)view.findViewById(R.id.nowOn);
						 nowOnIcon.setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
						 
						 // ブックマークアイコン画像を取得する
						 view.findViewById(R.id.bookmark).setVisibility(View.GONE);
						 bookIcon = (ImageView)view.findViewById(R.id.nowOnBookmarkIcon);
					 } else {
						 // 表示しない
						 nowOnLayout.setVisibility(View.GONE);
						 
						 // ブックマークアイコン画像を取得する
						 bookIcon = (ImageView)view.findViewById(R.id.bookmark);
						 view.findViewById(R.id.nowOnBookmarkIcon).setVisibility(View.GONE);
					 }
					 
					 // 時間のテキスト表示
					 TextView time = (TextView)view.findViewById(R.id.time);
					 // Time and title use the font size from MyFontSize, read on every bind, so a
					 // changed setting takes effect as rows are redrawn.
					 time.setText(item.getTime());
					 // フォントサイズ設定
					 time.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
					 
					 // セッション名テキスト
					 TextView session = (TextView)view.findViewById(R.id.session);
					 session.setText(Common.toPlainText(item.getTitle()));
					 // フォントサイズ設定
					 session.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
					 
		        	 // データベース接続インスタンス作成
		        	 SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		        	 // スケーリングパラメータ
		        	 float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		        	 // ブックマーク情報取得
		        	 switch (Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
		        	 	// ブックマークしていない場合
		        	 	case 0:
		        	 		// ブックマークアイコンを非表示にする
		        	 		bookIcon.setVisibility(View.GONE);
	        	 			break;
	 					// セッションのみブックマークしている場合
		        	 	case 1:
		        	 		// Status 0 hides the icon, 1 shows the partial bookmark image, and any
		        	 		// other value shows the full one. The right padding converts 5 dp to
		        	 		// pixels with rounding: density 2.0 gives 5*2+0.5 = 10.5, cast to 10
		        	 		// px; density 1.5 gives 8.0, cast to 8 px.
		        	 		Common.adjustBookMarkIcon(getApplicationContext(), bookIcon);
		        	 		bookIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_part));
		        	 		// レイアウトに追加した際のマージンを設定します。
		        	 		bookIcon.setPadding(0, 0, (int) (5 * scale + 0.5f), 0);
		        	 		bookIcon.setVisibility(View.VISIBLE);
		        	 		break;
	        	 		// 単独でブックマークしている場合
		        	 	default:
		        	 		// Same sizing and padding as status 1, but with the full bookmark
		        	 		// image.
		        	 		Common.adjustBookMarkIcon(getApplicationContext(), bookIcon);
		        	 		bookIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark));
		        	 		// レイアウトに追加した際のマージンを設定します。
		        	 		bookIcon.setPadding(0, 0, (int) (5 * scale + 0.5f), 0);
		        	 		bookIcon.setVisibility(View.VISIBLE);
		        	 		break;
		        	 }
		        	 // データベース接続インスタンス開放
					 mDB.close();

					 // セッション名を表示する
					 // レイアウトを切り替える
					 LinearLayout groupLayout = (LinearLayout)view.findViewById(R.id.groupLayout);
					 LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
					 TextView message = (TextView)view.findViewById(R.id.message);
					 groupLayout.setVisibility(View.GONE);
					 dateLayout.setVisibility(View.GONE);
					 sessionLayout.setVisibility(View.VISIBLE);
					 message.setVisibility(View.GONE);
				 } else {
					 // セッションが存在しない場合はメッセージを出力する
					 TextView message = (TextView)view.findViewById(R.id.message);
					 String strMessage = item.getTitle();
					 // The marker title picks the message. Any title other than the two markers,
					 // which covers "NO_PAST_SESSIONS", gets the no-past-sessions text.
					 if (strMessage.equals("NO_NOW_ON_SESSIONS")) {
						 // メッセージを変更する
						 message.setText(getResources().getText(ResourceConverter.convertId(R.string.ja_noNowOnSessions)));
					 } else if (strMessage.equals("NO_FUTURE_SESSIONS")) {
						 // メッセージを変更する
						 message.setText(getResources().getText(ResourceConverter.convertId(R.string.ja_noFutureSessions)));
					 } else {
						 // メッセージを変更する
						 message.setText(getResources().getText(ResourceConverter.convertId(R.string.ja_noPastSessions)));
					 }
					 LinearLayout groupLayout = (LinearLayout)view.findViewById(R.id.groupLayout);
					 LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
					 groupLayout.setVisibility(View.GONE);
					 dateLayout.setVisibility(View.GONE);
					 sessionLayout.setVisibility(View.GONE);
					 message.setVisibility(View.VISIBLE);
				 }
			 }
			 
			 // The returned view has exactly one of the group, date, session or message sections
			 // visible.
			 return view;
		 }
	}
}
