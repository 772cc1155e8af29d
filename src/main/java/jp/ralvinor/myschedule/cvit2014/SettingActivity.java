/*
 * Drives a settings screen backed by the single sys_settei row whose key is 3. onCreate loads the
 * login id, post URL, calendar-export flag and calendar name from that row, and wires controls
 * that write each change back to the same row. The sync button leads through sync() to a
 * background thread that runs doExport and then doImport. Each of those posts form-encoded JSON
 * through doPost and reports its outcome in a Message to its own Handler. doImport checks the
 * received data against local tables in checkImportData before importWebData writes anything.
 * webUserId_ and postURL_ are set on the UI thread and then read by that worker thread.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the login id and post URL loaded in onCreate, and the progress dialog that the sync
 * thread's import handler dismisses.
 */
public class SettingActivity extends Activity implements MyResourceUpdateInterface{
	/**
	 * 非同期通信ダイアログ
	 */
	private ProgressDialog progressDialog_;
	/**
	 * WEBユーザID
	 */
	private String webUserId_;
	/**
	 * POSTする先のURL
	 */
	private String postURL_;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Stores the language mode in the static field before any ResourceConverter lookup below,
        // including those in initText and printLoginId.
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(this.getApplicationContext());
    	
        initText();
        MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(this.getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        // The getters below read by position in this column list: 1 is web_userid, 2 is post_url,
        // 3 is cal_renkei and 4 is cal_name.
        Cursor cs = db.query("sys_settei", new String[] {"font_size","web_userid","post_url","cal_renkei","cal_name"}, "pk_sys_settei=3", null, null, null, null);
        // The result of moveToNext is not checked, so the row with key 3 must exist or the getters
        // that follow throw.
        cs.moveToNext();
        webUserId_ = cs.getString(1);
        postURL_ = cs.getString(2);
        final ToggleButton toggleButton = (ToggleButton)findViewById(R.id.RegisterCalendar);
        // Any non-zero cal_renkei shows the toggle as on.
        toggleButton.setChecked(cs.getInt(3) != 0);
        // calName must be non-null, because the spinner setup below calls length() on it.
        String calName = cs.getString(4);
        cs.close();
        db.close();

        Button updateButton = (Button)findViewById(R.id.updateData);
        
        updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
								
				new AlertDialog.Builder(SettingActivity.this)
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setTitle(getString(ResourceConverter.convertId(R.string.ja_confirmUpdateDataTitle)))
				    .setMessage(getString(ResourceConverter.convertId(R.string.ja_confirmUpdateDataDetail)))
				    .setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_update)), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	MyResources.update(SettingActivity.this);
				        }
				    })
				    .setNegativeButton(getString(ResourceConverter.convertId(R.string.ja_cancel)), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        }
				    })
				    .show();
				
			}
		});
        
        final Spinner spinnerCalendar = (Spinner)findViewById(R.id.SelectCalendar);
        
        // Saves the toggle state as 1 or 0 in cal_renkei. Turning it on while the spinner is at
        // position 0 ("no calendar") shows a warning, but the flag is still saved.
        View.OnClickListener chbReg =  new View.OnClickListener() {
            public void onClick(View v) {
            	int chbFlag = 0;
            	boolean chbFlag2 = toggleButton.isChecked();
            		if(chbFlag2 == true){
            			chbFlag = 1;
                		if(spinnerCalendar.getSelectedItemPosition() == 0){
                			Common.showDialog(SettingActivity.this,getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarTitle)), 
                					getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarDetail)));
                		}
                	}
            		else chbFlag = 0;
            		
            		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
            		SQLiteDatabase db = hlpr.getWritableDatabase();

            		ContentValues val = new ContentValues();
        			val.put("cal_renkei", chbFlag);
        			db.update("sys_settei", val, "pk_sys_settei=3", null);
        			
        			db.close();
         	}
        };
        toggleButton.setOnClickListener(chbReg);
        // Position 0 is the "no calendar" entry, so calendar i from StdCalendar sits at adapter
        // position i + 1.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.add(getString(ResourceConverter.convertId(R.string.ja_noCalendar)));
        
        int i;
        int itemNumber = 0;
        int maxVal = 0;
        final StdCalendar cal = new StdCalendar(this);
        
        // A null id array means no calendars were found, and the spinner then holds only the
        // placeholder.
        if(cal.calendarIds_ == null) maxVal = 0;
        else maxVal = cal.calendarIds_.length;
        
        // The loop bound comes from calendarIds_, but the names are read from calendarNames_, so
        // both arrays must be the same length.
        for(i = 0; i < maxVal; i++){
        	spinnerAdapter.add(cal.calendarNames_[i]);
        	// An empty saved name leaves the selection at 0. Example: if calName equals
        	// calendarNames_[2], itemNumber becomes 3. If several names match, the last one wins.
        	if(calName.length() > 0){
        		if(calName.equals(cal.calendarNames_[i])){
        			itemNumber = i + 1;
        		}
        	}
        }
        spinnerCalendar.setAdapter(spinnerAdapter);
        spinnerCalendar.setSelection(itemNumber);
        spinnerCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Maps the position back to a name: position 0 stores an empty string, and position 2
            // stores calendarNames_[1]. The name is saved first; the warning is then shown only
            // when export is on and no calendar is chosen.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	String calValue = "";
            	if(pos == 0){
        			calValue = "";
        		}else{
        			calValue = cal.calendarNames_[pos-1];
        		}
            	
            	MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
        		SQLiteDatabase db = hlpr.getWritableDatabase();

        		ContentValues val = new ContentValues();
    			val.put("cal_name", calValue);
    			db.update("sys_settei", val, "pk_sys_settei=3", null);
    			db.close();
    			
            	if(pos == 0){
            		if(toggleButton.isChecked() == true){
            			Common.showDialog(SettingActivity.this, getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarTitle)), 
            					getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarDetail)));
            		}
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // 未選択時
            }
        });
        /***********************************************************************
         ログインID設定
         ***********************************************************************/
        final Button setLoginIdButton = (Button)findViewById(R.id.SetLoginId);
        
        printLoginId(setLoginIdButton);
        
        setLoginIdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The editor starts with the current id. Both the OK button and the Enter key save
				// through setLoginId.
				final EditText editView = new EditText(SettingActivity.this);
				editView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				editView.setText(webUserId_);
								
				final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
			    .setTitle(getString(ResourceConverter.convertId(R.string.ja_loginIdTitle)))
			    .setView(editView)
			    .setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_ok)), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	setLoginId(editView.getText().toString());
			        }
			    })
			    .setNegativeButton(getString(ResourceConverter.convertId(R.string.ja_cancel)), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
			    })
				.create();
		
				dialog.show();
				
				// The key listener is attached after the dialog is built so that it can call
				// dismiss on it.
				editView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean res = false;
						// Only the key-down half of Enter is handled, so one press saves once.
						// Returning true consumes the press; any other key returns false and gets
						// default handling.
						if(event.getAction() == KeyEvent.ACTION_DOWN){
							if(keyCode == KeyEvent.KEYCODE_ENTER){
								InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
								setLoginId(editView.getText().toString());
								dialog.dismiss();
								
								res = true;
							}
						}
						return res;
					}
				});
			}
		});
        
       Button syncBookmarkButton = (Button)findViewById(R.id.SyncBookmark);
       
       syncBookmarkButton.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View arg0) {
 				// Sync is refused while export to calendar is on with no calendar selected; the
 				// user sees the same warning used by the toggle.
 				if(toggleButton.isChecked() == true && spinnerCalendar.getSelectedItemPosition() == 0){
 					Common.showDialog(SettingActivity.this, getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarTitle)), 
 							getString(ResourceConverter.convertId(R.string.ja_confirmSettingCalendarDetail)));
 				}else{
 					sync();
 				}
 			}
 		});
    }
    /**
     * Sets every label, and the spinner prompt, from resource ids passed through
     * ResourceConverter.convertId. It runs before the database values are loaded.
     */
    private void initText(){
    	((TextView)findViewById(R.id.textUpdateData)).setText(getString(ResourceConverter.convertId(R.string.ja_updateData)));
	    ((Button)findViewById(R.id.updateData)).setText(getString(ResourceConverter.convertId(R.string.ja_execUpdateData)));
	    ((TextView)findViewById(R.id.textExportBookmarkToCalendar)).setText(getString(ResourceConverter.convertId(R.string.ja_exportBookmarkToCalendar)));
	    ((ToggleButton)findViewById(R.id.RegisterCalendar)).setTextOn(getString(ResourceConverter.convertId(R.string.ja_exportBookmarkToCalendarOn)));
	    ((ToggleButton)findViewById(R.id.RegisterCalendar)).setTextOff(getString(ResourceConverter.convertId(R.string.ja_exportBookmarkToCalendarOff)));
	    ((TextView)findViewById(R.id.textExportBookmarkToCalendarComment)).setText(getString(ResourceConverter.convertId(R.string.ja_exportBookmarkToCalendarComment)));
	    ((TextView)findViewById(R.id.textSelectCalendar)).setText(getString(ResourceConverter.convertId(R.string.ja_selectCalendar)));
	    ((Spinner)findViewById(R.id.SelectCalendar)).setPromptId(ResourceConverter.convertId(R.string.ja_prompt_calendar));
	    ((TextView)findViewById(R.id.textExportBookmarkToCalendarComment2)).setText(getString(ResourceConverter.convertId(R.string.ja_exportBookmarkToCalendarComment2)));
	    ((TextView)findViewById(R.id.textSyncWebSetting)).setText(getString(ResourceConverter.convertId(R.string.ja_syncWebSetting)));
	    ((Button)findViewById(R.id.SyncBookmark)).setText(getString(ResourceConverter.convertId(R.string.ja_execSyncWeb)));
	    ((TextView)findViewById(R.id.textSyncWebComment)).setText(getString(ResourceConverter.convertId(R.string.ja_syncWebComment)));
    }
    /**
     * SetLoginIdボタンのテキストを現在のログインIDでセットする
     * @param setLoginIdButton
     */
    private void printLoginId(Button setLoginIdButton){
        // A null or empty id shows the warning text. The text size depends on the mode: with
        // LANGUAGE_MODE 1 the warning uses 11 and the id label uses 14, and any other mode swaps
        // the two sizes.
        if(webUserId_ == null || webUserId_.equals("") == true) { //ログインIDが設定されていない
        	setLoginIdButton.setText(getString(ResourceConverter.convertId(R.string.ja_warningToInputLoginId)));
        	setLoginIdButton.setTextSize((ResourceConverter.LANGUAGE_MODE == 1) ? 11 : 14);
        }
        else { //ログインIDが設定されている
        	// The label text is followed directly by the id, with nothing added between them.
        	setLoginIdButton.setText(getString(ResourceConverter.convertId(R.string.ja_loginIdLabel)).concat(webUserId_));
        	setLoginIdButton.setTextSize((ResourceConverter.LANGUAGE_MODE == 1) ? 14 : 11);
        }
    }
    /**
     * ログインIDを設定する
     * @param loginId ログインID
     */
    private void setLoginId(String loginId){
    	// Accepts any string, including an empty one. After an empty id, printLoginId shows the
    	// warning and sync() refuses to run.
    	webUserId_ = loginId;
		
		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = hlpr.getWritableDatabase();

		ContentValues val = new ContentValues();
		val.put("web_userid", webUserId_);
		db.update("sys_settei", val, "pk_sys_settei=3", null);
		db.close();
		
		Button setLoginIdButton = (Button)findViewById(R.id.SetLoginId);
        printLoginId(setLoginIdButton);
    }
    private void sync() {
    	// Syncing needs a non-empty login id, because both posts send it as smart_uid.
    	if (webUserId_ != null && webUserId_.equals("") == false) {
    		new AlertDialog.Builder(SettingActivity.this)
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setTitle(getString(ResourceConverter.convertId(R.string.ja_confirmSyncTitle)))
    		.setMessage(getString(ResourceConverter.convertId(R.string.ja_confirmSyncDetail)))
    		.setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_sync)), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton){
    				// プログレスダイアログ表示
    				progressDialog_ = new ProgressDialog(SettingActivity.this);
    				progressDialog_.setTitle(getString(ResourceConverter.convertId(R.string.ja_communicationTitle)));
    				progressDialog_.setMessage(getString(ResourceConverter.convertId(R.string.ja_communicationDetail)));
    				progressDialog_.setIndeterminate(false);
    				progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    				progressDialog_.show();
    				
    				// 通信開始
    				new Thread(runThread).start();
    			}
    		})
    		.setNegativeButton(getString(ResourceConverter.convertId(R.string.ja_cancel)), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		})
    		.show();
    	}
    	else {
    		Common.showDialog(SettingActivity.this, getString(ResourceConverter.convertId(R.string.ja_canNotSyncTitle)), getString(ResourceConverter.convertId(R.string.ja_canNotSyncDetail)));
    	}
    }
    /**
     * スレッド
     * エクスポート、インポートを開始する
     */
    private Runnable runThread = new Runnable(){
		// Import runs after export has returned, whatever the export's result, so an export error
		// still leads to an import.
		@Override
		public void run() {
			doExport();
			doImport();
		}
    };
    /**
     * エクスポート終了ハンドラー
     */
    private Handler exportHandler = new Handler() {
		// Only failures are reported here; a successful export shows nothing, and the progress
		// dialog stays open for the import step.
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("error") == true) {
				Common.showDialog(SettingActivity.this,
						getString(ResourceConverter.convertId(R.string.ja_canNotExportTitle)),
						msg.getData().getString("errorMessage"));
			}
		}
    };
	/**
	 * DBから自分のデータをJSON形式で取得し、POSTする
	 */
	private void doExport(){
		// Builds one JSON object with five parts (uid, event bookmarks, exhibitor bookmarks, alert
		// map, memos) from local tables, posts it, and treats a transport failure, a positive
		// web_result or unparsable reply as an error.
		boolean error = false;
		String errorMessage = null;
		
		// JSONデータ作成
		JSONArray bookmarks = new JSONArray();
		JSONArray exhibitorBookmarks = new JSONArray();
		JSONObject alerts = new JSONObject();
		JSONArray memos = new JSONArray();
		
		// ブックマーク
		SQLiteDatabase db = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
		String[] cols = {"fk_trn_endai"};
		Cursor cursor = db.query("trn_bookmark", cols, null, null, null, null, "fk_trn_endai");
		while (cursor.moveToNext()) {
			bookmarks.put(cursor.getInt(0));
		}
		cursor.close();
		
		// 展示会ブックマーク
		cols = new String[]{"id"};
		// Exhibitor bookmarks are the trn_bookmark_other rows whose type is 1, sent in id order.
		cursor = db.query("trn_bookmark_other", cols, "type = ?", new String[]{"1"}, null, null, "id");
		while (cursor.moveToNext()) {
			exhibitorBookmarks.put(cursor.getInt(0));
		}
		cursor.close();
		
		// アラート
		String sql = "SELECT DISTINCT "
				+ "trn_endai.fk_trn_session AS endai_session, "
				+ "trn_alerm.fk_trn_session AS alert_session "
				+ "FROM trn_bookmark "
				+ "INNER JOIN trn_endai ON fk_trn_endai=pk_trn_endai "
				+ "LEFT OUTER JOIN trn_alerm ON trn_endai.fk_trn_session=trn_alerm.fk_trn_session "
				+ "ORDER BY fk_trn_endai";
		// Yields one row per distinct pair of a bookmarked event's session and a matching alarm's
		// session, where the second column is null when the session has no alarm. Example: two
		// bookmarked events in session 7 that has an alarm give the single entry "7": 1.
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			try {
				if (cursor.isNull(1)) {
					// Keys are session numbers as strings. A repeated key overwrites the earlier
					// value.
					alerts.put(cursor.getString(0), 0);
				}
				else {
					alerts.put(cursor.getString(0), 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		
		// メモ
		cols = new String[]{"pk_trn_memo", "type", "last_modified", "memo"};
		// Only memos with a type of 4 or less are exported, in type order.
		cursor = db.query("trn_memo", cols, "type <= 4", null, null, null, "type");
		while (cursor.moveToNext()) {
			JSONObject memo = new JSONObject();
			try {
				// The memo key is sent as a string, and importWebData reads it back with
				// getString.
				memo.put("pk_trn_memo", String.valueOf(cursor.getLong(0)));
				memo.put("type", cursor.getInt(1));
				memo.put("last_modified", cursor.getString(2));
				memo.put("memo", Common.unicodeEscape(cursor.getString(3)));	// Unicodeエスケープシーケンスにする
				memos.put(memo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		db.close();
		
		// json
		JSONObject root = new JSONObject();
		try {
			root.put("smart_uid", webUserId_);
			root.put("smart_bookmark", bookmarks);
			root.put("smart_exhibitor_bookmark", exhibitorBookmarks);
			root.put("smart_alert", alerts);
			root.put("smart_memo", memos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = root.toString();
		
		Log.d("test", jsonString);	// test
		
		// POST
		DoPostReturnValue postRet = doPost(postURL_, "JSON_smart_bookmark="+Uri.encode(jsonString));
		if (postRet.error_ == true) {
			error = true;
			errorMessage = postRet.errorMessage_;
		}
		else {
			try {
				String retJsonString = postRet.jsonString_;
				
				Log.d("test", retJsonString);	// test
				
				JSONObject retJson = new JSONObject(retJsonString);
				// A positive web_result marks a server-side failure, with web_message as its text.
				// A reply missing these keys throws, and the catch below records that as an error
				// too.
				if (retJson.getInt("web_result") > 0) {
					error = true;
					errorMessage = retJson.getString("web_message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				error = true;
				errorMessage = e.getMessage();
			}
		}
		
		// 後処理
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean("error", error);
		data.putString("errorMessage", errorMessage);
		msg.setData(data);
		this.exportHandler.sendMessage(msg);
	}
	/**
	 * インポート終了ハンドラー
	 */
	private Handler importHandler = new Handler() {
		public void handleMessage(Message msg){
			// Dismisses the progress dialog first, whatever the outcome, because this is the last
			// step of the sync.
			if (progressDialog_ != null) progressDialog_.dismiss();
			
			if (msg.getData().getBoolean("error") == true) {
				Common.showDialog(SettingActivity.this,
						getString(ResourceConverter.convertId(R.string.ja_canNotImportTitle)),
						msg.getData().getString("errorMessage"));
			}
			else {
				// On success, calls Common.setRefreshForBookmark with this activity.
				Common.setRefreshForBookmark(SettingActivity.this);
			}
		}
    };
	/**
	 * POSTして自分のデータをWebから取得し、DBに入れる
	 */
	private void doImport() {
		// Sends only the uid as JSON_smart_uid. The reply is handed to importWebData, and its
		// error flag and message go to importHandler.
		boolean error = false;
		String errorMessage = null;
		
		// json
		JSONObject root = new JSONObject();
		try {
			root.put("smart_uid", webUserId_);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = root.toString();
		
		Log.d("test", jsonString);	//test
		
		// POST
		DoPostReturnValue postRet = doPost(postURL_, "JSON_smart_uid=" + Uri.encode(jsonString));
		if (postRet.error_ == true) {
			error = true;
			errorMessage = postRet.errorMessage_;
		}
		else {
			String retJsonString = postRet.jsonString_;
			Log.d("test", retJsonString);	//test
			
			// 受け取ったデータを適用
			ReturnValue importRet = importWebData(retJsonString);
			error = importRet.error_;
			errorMessage = importRet.errorMessage_;
		}
		
		// 後処理
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean("error", error);
		data.putString("errorMessage", errorMessage);
		msg.setData(data);
		this.importHandler.sendMessage(msg);
	}
	/**
	 * Webから受け取ったデータをDBに適用する
	 * @param jsonString
	 */
	private ReturnValue importWebData(String jsonString){
		// Parses the reply and, when web_result is not positive, checks everything with
		// checkImportData before opening a writable database. Bookmarks, exhibitor bookmarks,
		// alerts and memos are then applied in that order. Any error becomes ret.error_ and
		// ret.errorMessage_.
		ReturnValue ret = new ReturnValue(); 
		
		try {
			JSONObject root = new JSONObject(jsonString);
			if (root.getInt("web_result") > 0) {
				ret.error_ = true;
				ret.errorMessage_ = root.getString("web_message");
			}
			else {
				// A missing section becomes empty, so a reply with only web_result applies
				// nothing.
				JSONArray bookmarks = this.getJSONArray(root, "web_bookmark");
				JSONArray exhibitorBookmarks = this.getJSONArray(root, "web_exhibitor_bookmark");
				JSONObject alerts = this.getJSONObject(root, "web_alert");
				JSONArray memos = this.getJSONArray(root, "web_memo");
				
				// When validation fails, nothing is written. The writes below are separate
				// statements, so an exception part-way keeps the rows already written.
				ret = this.checkImportData(bookmarks, exhibitorBookmarks, alerts, memos);
				if(!ret.error_){
					SQLiteDatabase db = (new MySQLiteOpenHelper(this.getApplicationContext())).getWritableDatabase();
					try {
						// ブックマーク
						int i;
						// Only adds bookmarks that are missing; local bookmarks absent from the
						// reply are kept.
						for (i = 0; i < bookmarks.length(); i++) {
							int pkTrnEndai = bookmarks.getInt(i);
							if (Bookmark.isEndaiBookmarked(pkTrnEndai, db) == false) {
								Bookmark.setBookmark(pkTrnEndai, db, this);
							}
						}
						// 展示会ブックマーク (type 1)
						for (i = 0; i < exhibitorBookmarks.length(); i++) {
							int pkTrnExhibitor = exhibitorBookmarks.getInt(i);
							if (BookmarkOther.isBookmarked(1, pkTrnExhibitor, db) == false) {
								BookmarkOther.updateBookmark(1, pkTrnExhibitor, db);
							}
						}
						
						// アラート 
						JSONArray alertNames = alerts.names();
						AlarmManager alermManager = (AlarmManager)getSystemService(ALARM_SERVICE);
						Alert alert = new Alert(this, alermManager);
						if (alertNames != null) {
							for (i = 0; i < alertNames.length(); i++) {
								String fkTrnSession = alertNames.getString(i);
								if (alerts.getInt(fkTrnSession) == 0) {
									// A key that is not a number throws NumberFormatException
									// here, which the outer catch records as an error.
									int session = Integer.parseInt(fkTrnSession);
									if (Alert.isAlerted(session, db)) {
										alert.cancelAlert(session, db);
									}
								}
							}
							for (i = 0; i < alertNames.length(); i++) {
								String fkTrnSession = alertNames.getString(i);
								if (alerts.getInt(fkTrnSession) != 0) {
									int session = Integer.parseInt(fkTrnSession);
									if (Alert.isAlerted(session, db) == false) {
										alert.setAlert(session, db);
									}
								}
							}
						}
						
						// メモ
						for (i = 0; i < memos.length(); i++) {
							JSONObject jsonMemo = memos.getJSONObject(i);
							
							String pkTrnMemo = jsonMemo.getString("pk_trn_memo");
							int type = jsonMemo.getInt("type");
							
							ContentValues values = new ContentValues();
							values.put("pk_trn_memo", pkTrnMemo);
							values.put("type", type);
							values.put("last_modified", jsonMemo.getString("last_modified"));
							values.put("memo", jsonMemo.getString("memo"));
							
							// Upserts by the pair of memo key and type: an existing row is
							// overwritten, including its last_modified, and otherwise a new row is
							// inserted.
							if(this.isExistMemo(db, pkTrnMemo, type)){
								db.update("trn_memo", values, "pk_trn_memo = ? AND type = ?", new String[]{pkTrnMemo, Integer.toString(type)});
							}else{
								db.insert("trn_memo", "", values);
							}
						}
					} catch (Exception e) {
						ret.error_ = true;
						ret.errorMessage_ = e.getMessage();
					} finally {
						db.close();
					}
				}
			}
		} catch (JSONException e) {
			// Reached when the reply is not valid JSON, when web_result is missing or has the
			// wrong type, or when a value in it has the wrong type.
			e.printStackTrace();
			ret.error_ = true;
			ret.errorMessage_ = e.getMessage();
		}
		
		return ret;
	}
	/**
	 * メモが既に登録されているかどうかチェックする
	 * @param db
	 * @param PkTrnMemo
	 * @param type
	 * @return
	 */
	private boolean isExistMemo(SQLiteDatabase db, String PkTrnMemo, int type) {
		Cursor cursor = null;

		try {
			// COUNT(*) always returns exactly one row, so moveToFirst always finds a value to
			// read.
			cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM trn_memo WHERE pk_trn_memo = ? AND type = ?", new String[]{PkTrnMemo, Integer.toString(type)});
			cursor.moveToFirst();
			
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	/**
	 * JSONObjectからJSONArrayを取得する。もし存在しなければ空のJSONArrayを返す
	 * @param json
	 * @param name
	 * @return JSONArray
	 * @throws JSONException
	 */
	private JSONArray getJSONArray(JSONObject json, String name) throws JSONException {
		JSONArray ret = null;
		
		// A present key whose value is not an array still throws, because only a missing key is
		// replaced by an empty array.
		if (json.has(name) == true) {
			try {
				ret = json.getJSONArray(name);
			} catch (JSONException e) {
				throw e;
			}
		}
		else {
			ret = new JSONArray();
		}
		
		return ret;
	}
	/**
	 * JSONObjectからJSONObjectを取得する。もし存在しなければ空のJSONObjectを返す
	 * @param json
	 * @param name
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject getJSONObject(JSONObject json, String name) throws JSONException {
		JSONObject ret = null;
		
		// As with getJSONArray, only a missing key gives an empty object; a value of the wrong
		// type throws.
		if (json.has(name) == true) {
			try {
				ret = json.getJSONObject(name);
			} catch (JSONException e) {
				throw e;
			}
		}
		else {
			ret = new JSONObject();
		}
		
		return ret;
	}
	/**
	 * 受け取ったWebのデータの正当性を確認する
	 * @param bookmarks
	 * @param exhibitorBookmarks
	 * @param alerts
	 * @param memos
	 * @return
	 */
	private ReturnValue checkImportData(JSONArray bookmarks, JSONArray exhibitorBookmarks, JSONObject alerts, JSONArray memos) {
		// Read-only check. It throws at the first problem, then turns the exception message into
		// the returned error.
		ReturnValue ret = new ReturnValue();
		SQLiteDatabase db = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
		
		try {
			int i;
			
			// ブックマークの正当性を確認するための情報作成
			String bookmarksInClause = "(";
			ArrayList<String> bookmarksInArgs = new ArrayList<String>();
			// Each bookmarked event id must exist in trn_endai. Its id is also added to the
			// placeholders: three bookmarks build the clause "(?,?,?)".
			for (i = 0; i < bookmarks.length(); i++) {
				String trnEndai = bookmarks.getString(i);
				String[] cols = {"pk_trn_endai"};
				String whera = "pk_trn_endai=?";
				String[] whereArgs = {trnEndai};
				Cursor cursor = db.query("trn_endai", cols, whera, whereArgs, null, null, null);
				if (cursor.getCount() == 0) {
					// なかったら
					cursor.close();
					throw new SettingException(
							String.format(getString(ResourceConverter.convertId(R.string.ja_endaiHasNotBeenRegisted)), trnEndai));
				}
				cursor.close();
				
				bookmarksInClause += (i == 0) ? "?" : ",?";
				bookmarksInArgs.add(trnEndai);
			}
			bookmarksInClause += ")";
			// ブックマークした演題でのsession情報取得
			ArrayList<Integer> sessions = new ArrayList<Integer>();
			// With no bookmarks the clause would be "()", so the query is skipped and sessions
			// stays empty.
			if (bookmarks.length() > 0) {
				String sql = String.format("SELECT DISTINCT fk_trn_session FROM trn_endai WHERE pk_trn_endai IN %s", bookmarksInClause);
				Cursor cursor = db.rawQuery(sql, bookmarksInArgs.toArray(new String[bookmarksInArgs.size()]));
				while (cursor.moveToNext()) {
					sessions.add(new Integer(cursor.getInt(0)));
				}
				cursor.close();
			}
			
			// 展示会ブックマーク
			for (i = 0; i < exhibitorBookmarks.length(); i++) {
				String pkTrnExhibitor = exhibitorBookmarks.getString(i);
				String cols[] = {"pk_trn_exhibitor"};
				String where = "pk_trn_exhibitor = ?";
				String[] whereArgs = {pkTrnExhibitor};
				// Each exhibitor id must exist in trn_exhibitor.
				Cursor cursor = db.query("trn_exhibitor", cols, where, whereArgs, null, null, null);
				if (cursor.getCount() == 0) {
					cursor.close();
					throw new SettingException(
							String.format(getString(ResourceConverter.convertId(R.string.ja_companyHasNotBeenRegisted)), pkTrnExhibitor));
				}
				cursor.close();
			}
			
			// アラートの正当性を確認
			JSONArray alertNames = alerts.names();
			if (alertNames != null) {
				for (i = 0; i < alertNames.length(); i++) {
					// getInt converts the string key to a number, and a key that is not numeric
					// throws.
					int fkTrnSession = alertNames.getInt(i);
					
					int j;
					// Linear search: j ends equal to sessions.size() only when the key matches no
					// session of the imported bookmarks. With no imported bookmarks, any alert key
					// fails.
					for (j = 0; j < sessions.size() && fkTrnSession != sessions.get(j).intValue();  j++);
					
					if (j >= sessions.size()) {
						// なかったら
						throw new SettingException(
								String.format(getString(ResourceConverter.convertId(R.string.ja_sessionHasNotBeenRegistedToBookmark)), fkTrnSession));
					}
				}
			}
			
			// メモの正当性を確認
			for (i = 0; i < memos.length(); i++) {
				JSONObject memo = memos.getJSONObject(i);
				String pkTrnMemo = memo.getString("pk_trn_memo");
				int type = memo.getInt("type");
				
				// Type 1 memos must name an existing session and type 2 memos an existing event.
				// Other types are not checked here.
				if (type == 1) {
					// セッションメモ
					String[] cols = {"pk_trn_session"};
					String where = "pk_trn_session=?";
					String[] whereArgs = {pkTrnMemo};
					Cursor cursor = db.query("trn_session", cols, where, whereArgs, null, null, null);
					if (cursor.getCount() == 0) {
						// なかったら
						cursor.close();
						throw new SettingException(
								String.format(getString(ResourceConverter.convertId(R.string.ja_sessionHasNotBeenRegisted)), pkTrnMemo));
					}
					cursor.close();
				}
				else if (type == 2) {
					// 演題メモ
					String[] cols = {"pk_trn_endai"};
					String where = "pk_trn_endai=?";
					String[] whereArgs = {pkTrnMemo};
					Cursor cursor = db.query("trn_endai", cols, where, whereArgs, null, null, null);
					if (cursor.getCount() == 0) {
						// なかったら
						cursor.close();
						throw new SettingException(
								String.format(getString(ResourceConverter.convertId(R.string.ja_endaiHasNotBeenRegisted)), pkTrnMemo));
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			// SettingException messages come from the localized format strings above and reach the
			// user through importHandler.
			e.printStackTrace();
			ret.error_ = true;
			ret.errorMessage_ = e.getMessage();
		}
		
		// The catch handles every Exception, so this close runs after both success and reported
		// failure.
		db.close();
		
		return ret;
	}
	/**
	 * Post通信
	 * @param url
	 * @param params
	 * @return 取得したJSON文字列
	 */
	public DoPostReturnValue doPost(String url, String params){
		// Posts the body as a non-chunked form-encoded entity with 10000 ms connect and read
		// timeouts. On HTTP 200 the reply is decoded as UTF-8 into jsonString_; otherwise error_
		// is set with the exception's message.
		DoPostReturnValue ret = new DoPostReturnValue(); 
		
		try {
			HttpPost post = new HttpPost(url);
		
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams hparams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(hparams, 10000);
			HttpConnectionParams.setSoTimeout(hparams, 10000);
			StringEntity se = new StringEntity(params);
			se.setChunked(false);
			se.setContentType("application/x-www-form-urlencoded");
			post.setEntity(se); 
			HttpResponse response = client.execute(post);
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// This exception has an empty message, so a non-200 status reaches the user as an
				// error dialog with empty text.
				throw new Exception("");
			}
			
			ret.jsonString_ = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			ret.error_ = true;
			ret.errorMessage_ = e.getMessage();
		}
		
		return ret;
	}
	
	/**
	 * Implements the MyResourceUpdateInterface method with an empty body, so nothing on this
	 * screen changes when it is called.
	 */
	public void endOfUpdate() {
		
	}
}
