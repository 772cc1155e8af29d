/*
 * Steps the stored font size up or down and keeps two image buttons in step with it. setFontSize
 * reads font_size from the sys_settei row with key 3, adds the step and writes the sum back. It
 * then enables or greys each button against the bounds 12 and 16, and re-arms their listeners so
 * each click calls setFontSize again with -2 or +2. Finally it saves the size through MyFontSize
 * and notifies the activity, which must implement FontCallbackInterface.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.ralvinor.myschedule.cvit2014.MyFontSize;
import jp.ralvinor.myschedule.cvit2014.MySQLiteOpenHelper;
import jp.ralvinor.myschedule.cvit2014.R;
import jp.ralvinor.myschedule.cvit2014.exception.ParamException;

public class FontUtil {
	
	private Activity activity_ = null;
	private ImageView smallBtn_;
	private ImageView largeBtn_;
	
	/**
	 * コンストラクタ
	 *
	 */
	public FontUtil(Activity activity, ImageView smallBtn, ImageView largeBtn) {
		// The cast to FontCallbackInterface in setFontSize relies on this check, so a null or
		// non-implementing activity is rejected here.
		if (activity == null || !(activity instanceof FontCallbackInterface)) {
			throw new ParamException();
		}
		activity_ = activity;
		smallBtn_ = smallBtn;
		largeBtn_ = largeBtn;
	}

	/**
	 * point is the signed step added to the stored size; passing 0 leaves the size unchanged but
	 * still refreshes both buttons and notifies the activity.
	 */
	public void setFontSize(int point) {
		//
		// 拡大/縮小ボタンが押された
		//
		//データベース取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity_);
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		Integer fontSize = 0;
		//データベースから設定取得
		try{
			cursor = mDB.rawQuery("SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3",new String[] {});
			cursor.moveToFirst();
			fontSize = cursor.getInt(0);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		//						
		// フォントサイズを置き換える
		//
		Integer newFontSize = fontSize + point;
		
		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		// The sum is written without clamping; the 12 to 16 range is kept only by disabling the
		// buttons below.
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);
		
		//
		// ボタンの状態をチェックする
		//
		if (newFontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
			smallBtn_.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
						break;
					default:
						((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
					}
					// Returning false leaves the touch unconsumed, so the click listener still
					// fires.
					return false;
				}
			});
			smallBtn_.setOnClickListener(new View.OnClickListener() {	////拡大/縮小ボタンイベントリスナー
				@Override
				public void onClick(View v) {
					((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
					// Each click reruns the whole read, update and refresh cycle, replacing these
					// listeners with fresh ones.
					setFontSize(-2);
				}
			});
		} else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
		}
		// At 16 or more the enlarge button is disabled, mirroring the lower bound of 12.
		if (newFontSize < 16) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
			largeBtn_.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
						break;
					default:
						((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new View.OnClickListener() {	////拡大/縮小ボタンイベントリスナー
				@Override
				public void onClick(View v) {
					((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
					setFontSize(2);
				}
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
		}
		mDB.close();

		//
		// 共通情報のテキストサイズを保存する
		//
		MyFontSize.saveFontSize(activity_, newFontSize);

		//
		// フォントサイズが変更された事を通知する
		//
		((FontCallbackInterface) activity_).doToModifyFont();
	}
	
}
