/*
 * A WebView for drawing zumenNo_ that turns short taps into image coordinates and passes them to
 * onTap, which subclasses may replace. The default onTap finds the room whose mst_kaijo_zahyo
 * rectangle contains the point. On the overall drawing (kaijoList_ true) it opens that room's
 * floor map; otherwise it opens the room's session list. isMoving_ blocks further opens after a
 * floor-map screen has started a session list, and setMoving is how it is cleared. initialScale_
 * mirrors setInitialScale so the coordinate conversion has a fallback.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * 図面を表示し、タップされた会場(mst_kaijo_zahyo の範囲)を開く WebView
 * 会場一覧の全体図では会場のフロアマップ、フロアマップでは会場のセッション一覧を開く
 * @access public
 */
public class TouchableWebView extends WebView {

	/** 図面番号 */
	private int zumenNo_;
	/** 会場一覧の全体図の場合true */
	private boolean kaijoList_;
	/** 画面遷移中の場合true */
	private boolean isMoving_ = false;
	/** 表示倍率(%) */
	protected int initialScale_ = 100;
	/**
	 * Position of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
	 */
	private float downX_;
	private float downY_;

	public TouchableWebView(Context context, int zumenNo, boolean kaijoList) {
		super(context);
		zumenNo_ = zumenNo;
		kaijoList_ = kaijoList;
	}

	public void setKaijoList(boolean kaijoList) {
		kaijoList_ = kaijoList;
	}

	@Override
	public void setInitialScale(int scaleInPercent) {
		super.setInitialScale(scaleInPercent);
		// Kept here as well because the tap conversion and TenjiHallWebView's scrolling both need
		// the percentage.
		initialScale_ = scaleInPercent;
	}

	public boolean isMoving() {
		return isMoving_;
	}

	public void setMoving(boolean isMoving) {
		isMoving_ = isMoving;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onTouchEvent(MotionEvent event) {
		// A tap is an UP whose summed x and y distance from the DOWN is below the touch slop. For
		// example, down at (100,100) and up at (104,103) moves 7 pixels.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX_ = event.getX();
			downY_ = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX_) + Math.abs(event.getY() - downY_) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			// タップ位置を画像の座標にする(拡大率が分からない場合は表示倍率)
			float scale = getScale() > 0 ? getScale() : initialScale_ / 100f;
			// Screen position plus scroll, divided by scale, gives image pixels. For example, x
			// 120 with scrollX 180 at scale 1.5 gives 200. The event still reaches super, so
			// zooming and scrolling keep working.
			onTap((int) ((event.getX() + getScrollX()) / scale), (int) ((event.getY() + getScrollY()) / scale));
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 画像上の座標がタップされた
	 */
	protected void onTap(int x, int y) {
		SQLiteDatabase db = new MySQLiteOpenHelper(getContext().getApplicationContext()).getReadableDatabase();
		// If rectangles overlap, only the first returned row is used.
		Cursor cursor = db.rawQuery("SELECT fk_mst_kaijo FROM mst_kaijo_zahyo WHERE zumen_no = ? AND ? BETWEEN x1 AND x2 AND ? BETWEEN y1 AND y2",
				new String[]{String.valueOf(zumenNo_), String.valueOf(x), String.valueOf(y)});
		Intent intent = null;
		// Taps made while moving are ignored, but the cursor is still closed below.
		if (cursor.moveToFirst() && !isMoving_) {
			int kaijoNo = cursor.getInt(0);
			if (kaijoList_) {
				// Only the first floor drawing found for the room is used, and a room with none
				// opens nothing.
				Cursor floor = db.rawQuery("SELECT zumen_no FROM mst_kaijo_zahyo WHERE fk_mst_kaijo = ? AND zumen_no BETWEEN 1 AND 99",
						new String[]{String.valueOf(kaijoNo)});
				if (floor.moveToFirst()) {
					intent = new Intent(getContext(), KaijoKaisaiSessionImageActivity.class);
					intent.putExtra("zumenId", floor.getInt(0));
					intent.putExtra("pkMstKaijo", kaijoNo);
				}
				floor.close();
			} else {
				intent = new Intent(getContext(), KaijoKaisaiSessionListActivity.class);
				// The session list takes the room number as a String, unlike the int extra sent to
				// the floor map.
				intent.putExtra("kaijoNo", String.valueOf(kaijoNo));
			}
		}
		cursor.close();
		db.close();
		if (intent != null) {
			// 戻ったときに解除するのはフロアマップの画面だけなので、全体図では遷移中にしない
			isMoving_ = !kaijoList_;
			getContext().startActivity(intent);
		}
	}
}
