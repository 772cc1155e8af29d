/*
 * Opens the venue image screen from a map pin. It turns the pin's "no" extra into the venue key
 * and into a drawing number looked up in the database. The extras are rewritten first so that they
 * are already in place when the parent's onCreate runs.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * 地図内ピンから呼び出し
 *
 */
public class PinDropMapActivity extends KaijoKaisaiSessionImageActivity {
	/*
	 * @see jp.ralvinor.myschedule.cvit2014.KaijoKaisaiSessionImageActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		int no = extras.getInt("no");

		extras.putInt("pkMstKaijo", no);
		extras.putInt("zumenId", getZumenNo(no));
		getIntent().putExtras(extras);

		super.onCreate(savedInstanceState);
	}

	private int getZumenNo(int no) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		String mapFileName;

		try {
			cursor = mDB.query("mst_kaijo", new String[] {"map_file"} ,
									"pk_mst_kaijo=?", new String[] {String.valueOf(no)} , null, null, null);
			// Expects a mst_kaijo row to exist for no. The cursor and the database are closed in
			// finally, even when the read throws.
			cursor.moveToNext();
			mapFileName  = cursor.getString(0);    //地図ファイル名を変数に代入
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
		// All digits in the file name are joined together. For example, "floor2_map3.png" gives
		// "23", which becomes 23.
		mapFileName = mapFileName.replaceAll("[^0-9]", ""); //地図ファイル名から数字を抽出
		//地図ファイル名に数字が含まれていない場合は0を返す
		if ("".equals(mapFileName)) {
			return 0;
		} else {
			return Integer.parseInt(mapFileName);    //ZumenNoを返す
		}
	}
}
