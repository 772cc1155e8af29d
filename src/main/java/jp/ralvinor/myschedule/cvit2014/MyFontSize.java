/*
 * Reads and writes an int font size under the key fontSize in the private "model" preferences. The
 * default is 14 when nothing is saved. commit writes the value synchronously.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.Context;
import android.content.SharedPreferences;

public class MyFontSize {

	// フォントサイズの保存キー
	private static final String FONT_SIZE = "fontSize";

	/**
	 * フォントサイズを取得
	 * 
	 * @param context
	 * @return フォントサイズ
	 */
	public static int getFontSize(Context context) {
		SharedPreferences pref = context.getSharedPreferences("model", Context.MODE_PRIVATE);
		return pref.getInt(FONT_SIZE, 14);
	}

	/**
	 * フォントサイズを保存
	 * @param context
	 * @param fontSize
	 */
	public static void saveFontSize(Context context, int fontSize) {
		SharedPreferences pref = context.getSharedPreferences("model", Context.MODE_PRIVATE);
		pref.edit().putInt(FONT_SIZE, fontSize).commit();
	}
}
