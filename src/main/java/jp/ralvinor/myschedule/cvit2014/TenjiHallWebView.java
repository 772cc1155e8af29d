/*
 * Shows the exhibition hall drawing and links it to exhibitor data. executePin finds an
 * exhibitor's zone in mst_area_zahyo, stores the pin position and sends it to the page through the
 * writePin and dropPin scripts. scrollToArea then centres the view on that stored pin. Taps,
 * already converted to image pixels by TouchableWebView, are answered by listing every exhibitor
 * whose zone contains the point. The pin fields stay at -1 until a zone is found, so scrollToArea
 * does nothing before a successful executePin. Each query opens and closes its own database.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;

/**
 * 展示会場ゾーン(mst_area_zahyo の範囲)の地図。出展者のゾーンにピンを立て、タップしたゾーンの出展者を一覧する
 * @access public
 */
public class TenjiHallWebView extends TouchableWebView {

	/** 図面番号(展示会場) */
	private static final int ZUMEN_TENJI_HALL = 100;

	/**
	 * Image size in pixels, used only as the upper bound when clamping the pin.
	 */
	private int imageWidth_;
	private int imageHeight_;
	/** ピンの位置 */
	private int pinX_ = -1;
	private int pinY_ = -1;

	public TenjiHallWebView(Context context, int initialScale, LayoutInflater inflater, int imageWidth, int imageHeight) {
		super(context, ZUMEN_TENJI_HALL, false);
		initialScale_ = initialScale;
		imageWidth_ = imageWidth;
		imageHeight_ = imageHeight;
	}

	/**
	 * 出展者のゾーンの中央にピンを立てる
	 * @param pkTrnExhibitor 出展者
	 * @param offsetX 中央からのずれ(画像のピクセル)
	 * @param offsetY
	 */
	public void executePin(int pkTrnExhibitor, int offsetX, int offsetY) {
		SQLiteDatabase db = new MySQLiteOpenHelper(getContext().getApplicationContext()).getReadableDatabase();
		// The zone centre is the midpoint of the rectangle's corners, so a zone with x1 = 40 and
		// x2 = 80 gives a centre x of 60.
		Cursor cursor = db.rawQuery("SELECT (x1 + x2) / 2, (y1 + y2) / 2 FROM mst_area_zahyo INNER JOIN trn_exhibitor "
				+ "ON mst_area_zahyo.area = trn_exhibitor.area WHERE pk_trn_exhibitor = ?", new String[]{String.valueOf(pkTrnExhibitor)});
		// An exhibitor with no matching area row gets no pin, and the pin fields keep their
		// earlier values.
		if (cursor.moveToFirst()) {
			// The pin is clamped only at the right and bottom edges. For example, a centre of 590
			// plus an offset of 20 on a 600-pixel-wide image gives 600.
			pinX_ = Math.min(cursor.getInt(0) + offsetX, imageWidth_);
			pinY_ = Math.min(cursor.getInt(1) + offsetY, imageHeight_);
			// The display scale is sent along with the image position, and writePin is always sent
			// before dropPin.
			loadUrl(String.format("javascript:writePin(%d, %d, %d)", pinX_, pinY_, initialScale_));
			loadUrl("javascript:dropPin()");
		}
		cursor.close();
		db.close();
	}

	/**
	 * ピンが画面の中央に来るようにスクロール
	 */
	public void scrollToArea() {
		if (pinX_ >= 0) {
			// Image pixels are scaled to screen pixels and half the view size is subtracted. For
			// example, a pin at 400 with a scale of 150 gives 600, and a 480-wide view then
			// scrolls to 360. The max with 0 stops a negative scroll for pins near the top or left
			// edge.
			scrollTo(Math.max(0, pinX_ * initialScale_ / 100 - getWidth() / 2), Math.max(0, pinY_ * initialScale_ / 100 - getHeight() / 2));
		}
	}

	@Override
	protected void onTap(int x, int y) {
		SQLiteDatabase db = new MySQLiteOpenHelper(getContext().getApplicationContext()).getReadableDatabase();
		// Several exhibitors can share a zone, so every match is returned, ordered by upper-cased
		// furigana.
		Cursor cursor = db.rawQuery("SELECT pk_trn_exhibitor, company FROM trn_exhibitor INNER JOIN mst_area_zahyo "
				+ "ON trn_exhibitor.area = mst_area_zahyo.area WHERE ? BETWEEN x1 AND x2 AND ? BETWEEN y1 AND y2 ORDER BY UPPER(furigana)",
				new String[]{String.valueOf(x), String.valueOf(y)});
		// Both lists are filled in the same order, so the dialog's item index selects the matching
		// id.
		final List<Integer> ids = new ArrayList<Integer>();
		List<String> companies = new ArrayList<String>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
			companies.add(Common.toPlainText(cursor.getString(1)));
		}
		cursor.close();
		db.close();
		// A tap outside every zone shows nothing.
		if (ids.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(getContext())
			.setItems(companies.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getContext(), TenjiActivity.class);
					// The exhibitor page receives the primary key as the int extra "id".
					intent.putExtra("id", ids.get(which));
					getContext().startActivity(intent);
				}
			})
			.show();
	}
}
