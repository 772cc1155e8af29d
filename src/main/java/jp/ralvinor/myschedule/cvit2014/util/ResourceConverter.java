/*
 * Maps Japanese resource ids and file names to English ones whenever LANGUAGE_MODE is not 1.
 * convertLanguage saves the mode in private preferences and getLanguageFromPreferences reads it
 * back. Callers must copy the saved mode into the static LANGUAGE_MODE, which convertId and
 * convertFile check on every call. The id table is built by reflection over R the first time
 * English is needed and is kept afterwards.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.ralvinor.myschedule.cvit2014.R;
import android.content.Context;

/**
 * 表示言語の切り替え
 * 日本語のリソース(ja_xxx, xxx_ja)から表示言語のリソース(en_xxx, xxx_en)への変換
 * @access public
 */
public class ResourceConverter {

	// 言語モード 1:日本語 それ以外:英語
	public static int LANGUAGE_MODE = 1;

	// 言語の保存先とキー
	private static final String PREFERENCES = "language";
	private static final String LANGUAGE = "languageMode";

	// 日本語リソースID → 英語リソースID
	private static HashMap<Integer, Integer> englishIds_ = null;

	/**
	 * 保存した言語モードを取得(未保存の場合は日本語)
	 * @param context
	 * @return 言語モード
	 */
	public static int getLanguageFromPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(LANGUAGE, 1);
	}

	/**
	 * 言語モードを保存
	 * @param context
	 * @param languageMode
	 */
	public static void convertLanguage(Context context, int languageMode) {
		// commit writes synchronously but does not change LANGUAGE_MODE, so the caller must set it
		// as well.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(LANGUAGE, languageMode).commit();
	}

	/**
	 * 表示言語のリソースIDを取得(対応する英語リソースがない場合はそのまま)
	 * @param id 日本語のリソースID
	 * @return 表示言語のリソースID
	 */
	public static int convertId(int id) {
		if (LANGUAGE_MODE == 1) {
			return id;
		}
		if (englishIds_ == null) {
			englishIds_ = makeEnglishIds();
		}
		Integer englishId = englishIds_.get(id);
		// An id with no English counterpart is returned unchanged.
		return englishId == null ? id : englishId;
	}

	/**
	 * 表示言語のファイル名を取得(xxx_ja.yyy → xxx_en.yyy)
	 * @param fileName 日本語のファイル名
	 * @return 表示言語のファイル名
	 */
	public static String convertFile(String fileName) {
		if (LANGUAGE_MODE == 1) {
			return fileName;
		}
		// For example, "guide_ja.html" becomes "guide_en.html". A name without "_ja." is returned
		// as is.
		return fileName.replace("_ja.", "_en.");
	}

	/**
	 * R の各リソース種別から ja_xxx → en_xxx, xxx_ja → xxx_en の対応表を作る
	 */
	private static HashMap<Integer, Integer> makeEnglishIds() {
		HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
		// Each nested resource class is scanned, and the English name is looked up in the same
		// class, so a string maps only to a string.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String name = field.getName();
				String englishName;
				// For example, ja_weatherUrl maps to en_weatherUrl, and logo_ja maps to logo_en.
				if (name.startsWith("ja_")) {
					englishName = "en_" + name.substring(3);
				} else if (name.endsWith("_ja")) {
					englishName = name.substring(0, name.length() - 3) + "_en";
				} else {
					continue;
				}
				try {
					// getField throws when the English field is absent, so that entry is left out
					// and convertId falls back to the Japanese id.
					ids.put(field.getInt(null), type.getField(englishName).getInt(null));
				} catch (Exception e) {
					// 英語リソースなし
				}
			}
		}
		return ids;
	}
}
