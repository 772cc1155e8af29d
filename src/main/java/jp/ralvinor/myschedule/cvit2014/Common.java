/*
 * Collects static helpers used across the screens. They shape text for names, kana index headings
 * and HTML, and parse dates and check whether a session is running. Others run single-value SQLite
 * queries, size icons from the user's font size, and check network, location, display and
 * telephone. Most callers rely on two contracts: queryLong returns -1 when a query yields no row,
 * and stringToCalendar falls back to the current time on a parse error. Strings passed through
 * ResourceConverter.convertId depend on the language mode set by the calling screen.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 共通処理
 * @access public
 */
public class Common {

	// 五十音の段(各段の先頭文字が見出し)
	private static final String[] KANA_ROWS = {
		"アァイィウゥヴエェオォ", "カガキギクグケゲコゴヵヶ", "サザシジスズセゼソゾ", "タダチヂッツヅテデトド", "ナニヌネノ",
		"ハバパヒビピフブプヘベペホボポ", "マミムメモ", "ヤャユュヨョ", "ラリルレロ", "ワヮヰヱヲン"};

	/**
	 * メモリ使用量をログに出力
	 * @param context
	 */
	public static void outputMemoryLog(Context context) {
		Runtime runtime = Runtime.getRuntime();
		// Values are in kilobytes by integer division and are tagged with the caller's class name.
		Log.d(context.getClass().getSimpleName(), String.format("memory total=%dKB free=%dKB max=%dKB",
				runtime.totalMemory() / 1024, runtime.freeMemory() / 1024, runtime.maxMemory() / 1024));
	}

	/**
	 * 低スペック端末向けにGCを実行
	 */
	public static void gcForLowSpec() {
		System.gc();
	}

	/**
	 * OKボタンだけのダイアログを表示
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void showDialog(Context context, String title, String message) {
		// The OK button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(context.getString(ResourceConverter.convertId(R.string.ja_ok)), null)
			.show();
	}

	/**
	 * dp をピクセルに変換
	 * @param dip
	 * @param context
	 * @return ピクセル
	 */
	public static float pixelToDip(int dip, Context context) {
		// Multiplies dp by density to give pixels, e.g. 16 at density 2.0 gives 32.0.
		return dip * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 画面の幅(ピクセル)
	 * @param context
	 * @return 画面の幅
	 */
	@SuppressWarnings("deprecation")
	public static int getDisplayWidth(Context context) {
		// Width in pixels of the default display, from the deprecated Display.getWidth.
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	/**
	 * タブレットかどうか
	 * @param context
	 * @return タブレットの場合true
	 */
	public static boolean isTablet(Context context) {
		// Masks the size bits; both LARGE and XLARGE count as tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 正規表現の最初のグループに一致する文字列(一致しない場合は空文字)
	 * @param regex
	 * @param input
	 * @return 一致した文字列
	 */
	public static String extractMatchString(String regex, String input) {
		Matcher matcher = Pattern.compile(regex).matcher(input);
		// The regex needs at least one group; "" comes back when nothing matches.
		return matcher.find() ? matcher.group(1) : "";
	}

	/**
	 * セッションごとのアラーム用URI
	 * @param sessionId
	 * @return URI
	 */
	public static Uri makeUri(int sessionId) {
		// Gives each session a distinct data URI, so intents that differ only in extras still
		// count as different for PendingIntent matching.
		return Uri.parse("myschedule://alert/" + sessionId);
	}

	/**
	 * 文字列をUnicodeエスケープシーケンスにする
	 * @param text
	 * @return エスケープした文字列
	 */
	public static String unicodeEscape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			escaped.append(String.format("\\u%04x", (int) c));
		}
		return escaped.toString();
	}

	/**
	 * ブックマーク一覧の再読み込みを指示
	 * @param context
	 */
	public static void setRefreshForBookmark(Context context) {
		// commit writes synchronously; the flag stays true until something else resets it.
		context.getSharedPreferences("isRefresh", Context.MODE_PRIVATE).edit().putBoolean("isUpdate", true).commit();
	}

	/**
	 * セッション名に共催を付ける
	 * @param res
	 * @param sessionName
	 * @param kyosaishaName
	 * @return セッション名
	 */
	public static String toSessionNameWithKyosai(Resources res, String sessionName, String kyosaishaName) {
		// A null or empty sponsor leaves the name unchanged; otherwise the localized format string
		// is filled with the sponsor and appended.
		if (kyosaishaName == null || kyosaishaName.equals("")) {
			return sessionName;
		}
		return sessionName + String.format(res.getString(ResourceConverter.convertId(R.string.ja_kyosaishaName)), kyosaishaName);
	}

	/**
	 * HTMLのタグと実体参照を除いた文字列
	 * @param html
	 * @return 文字列
	 */
	@SuppressWarnings("deprecation")
	public static String toPlainText(String html) {
		// null becomes "" so callers can set text directly. Html.fromHtml drops tags and decodes
		// entities, and trim removes edge whitespace.
		if (html == null) {
			return "";
		}
		return Html.fromHtml(html).toString().trim();
	}

	/**
	 * 人名の表示名(末尾の括弧内の読みを除く)
	 * 例: "山田 太郎(やまだ たろう)" → "山田 太郎"
	 * @param name
	 * @return 表示名
	 */
	public static String toDisplayName(String name) {
		if (name == null) {
			return null;
		}
		// Removes one final bracketed group, ASCII or full-width, plus trailing spaces. Mixed
		// bracket pairs also match, and a name with no trailing group is only trimmed.
		return name.replaceAll("[(（][^(（]*[)）]\\s*$", "").trim();
	}

	/**
	 * 人名の読み(末尾の括弧内、なければ名前そのもの)
	 * @param name
	 * @return 読み
	 */
	public static String getKanaFromName(String name) {
		// Uses the same bracket rule as toDisplayName and returns the group content trimmed, e.g.
		// "A（b c）" gives "b c". Unlike toDisplayName, a null name throws here.
		Matcher matcher = Pattern.compile("[(（]([^(（]*)[)）]\\s*$").matcher(name);
		return matcher.find() ? matcher.group(1).trim() : name.trim();
	}

	/**
	 * 読みの先頭文字から五十音の段(英字はその大文字、その他は"#")
	 * @param kana
	 * @return 段の見出し
	 */
	public static String convertKana(String kana) {
		if (kana == null || kana.length() == 0) {
			return "#";
		}
		char c = kana.charAt(0);
		// Hiragana ぁ through ゖ are shifted by the fixed Unicode offset to katakana, e.g. か becomes
		// カ, so one table covers both.
		if ('ぁ' <= c && c <= 'ゖ') {
			c = (char) (c + 'ァ' - 'ぁ');
		}
		// Small and voiced forms sit in their row, so ガ maps to カ and ッ maps to タ.
		for (String row : KANA_ROWS) {
			if (row.indexOf(c) >= 0) {
				return row.substring(0, 1);
			}
		}
		// Only ASCII letters get their own heading, e.g. 'b' gives "B"; digits and other scripts
		// give "#".
		if (Character.isLetter(c) && c < 0x80) {
			return String.valueOf(Character.toUpperCase(c));
		}
		return "#";
	}

	/**
	 * LIKE '%...%' に埋め込む値をエスケープ
	 * @param value
	 * @return エスケープした値
	 */
	public static String getEscapeSqlValueForLike(String value) {
		if (value == null) {
			return null;
		}
		// Only single quotes are doubled, e.g. O'Neil becomes O''Neil; % and _ pass through
		// unchanged.
		return value.replace("'", "''");
	}

	/**
	 * "yyyy/M/d H:mm" の日時
	 * @param dateTime
	 * @return 日時(解析できない場合は現在)
	 */
	public static Calendar stringToCalendar(String dateTime) {
		// Starts from now, so a parse failure returns the current time rather than null; callers
		// cannot tell the two apart.
		Calendar calendar = Calendar.getInstance();
		try {
			// The pattern uses the default locale and time zone; single M, d and H also accept
			// two-digit values such as "2014/07/05 09:30".
			calendar.setTime(new SimpleDateFormat("yyyy/M/d H:mm").parse(dateTime));
		} catch (ParseException e) {
			Log.e("Common.stringToCalendar()", e.toString());
		}
		return calendar;
	}

	/**
	 * セッションが開催中かどうか
	 * @param kaisaibiNaibu 開催日(yyyy/M/d)
	 * @param startTime 開始時刻(HH:mm)
	 * @param endTime 終了時刻(HH:mm)
	 * @return 開催中の場合true
	 */
	public static boolean isNowOn(String kaisaibiNaibu, String startTime, String endTime) {
		Date now = new Date();
		// Compares today's date in the same unpadded yyyy/M/d form, so kaisaibiNaibu must use that
		// form too.
		if (!new SimpleDateFormat("yyyy/M/d").format(now).equals(kaisaibiNaibu)) {
			return false;
		}
		String time = new SimpleDateFormat("HH:mm").format(now);
		// Zero-padded HH:mm strings compare correctly as text. The start is inclusive and the end
		// exclusive, e.g. 09:00-10:00 is on at 09:00 and off at 10:00. startTime and endTime must
		// be padded as well.
		return startTime.compareTo(time) <= 0 && time.compareTo(endTime) < 0;
	}

	/**
	 * 今日の日程ID(会期外は初日)
	 * @param db
	 * @return 日程ID
	 */
	public static int getNitteiId(SQLiteDatabase db) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Ordering by the boolean kaisaibi_sort = today descending puts today's row first; with no
		// match, the lowest pk comes first, giving the first day.
		Cursor cursor = db.rawQuery("SELECT pk_mst_nittei FROM mst_nittei ORDER BY kaisaibi_sort = ? DESC, pk_mst_nittei", new String[]{today});
		// 1 is used only when mst_nittei is empty.
		int nitteiId = cursor.moveToFirst() ? cursor.getInt(0) : 1;
		cursor.close();
		return nitteiId;
	}

	/**
	 * 日程タブのイメージ
	 * @param db
	 * @param day 日程ID
	 * @param selected 選択中の場合true
	 * @return イメージのリソースID
	 */
	public static int getDayImageResource(SQLiteDatabase db, int day, boolean selected) {
		int id = selected ? R.drawable.day_on_ja : R.drawable.day_ja;
		try {
			// Looks up a field such as day3_ja or day3_on_ja by reflection; if it does not exist,
			// the generic image chosen above stays.
			id = R.drawable.class.getField("day" + day + (selected ? "_on" : "") + "_ja").getInt(null);
		} catch (Exception e) {
			// 日付ごとのイメージなし
		}
		// The chosen id is then mapped through convertId for the current language.
		return ResourceConverter.convertId(id);
	}

	/**
	 * 問い合わせ結果の最初の行の最初の列(行がない場合は-1)
	 * @param db
	 * @param sql
	 * @param args パラメータ
	 * @return 値
	 */
	static long queryLong(SQLiteDatabase db, String sql, Object... args) {
		// Every argument is bound as a string via String.valueOf.
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		Cursor cursor = db.rawQuery(sql, values);
		// -1 means no row, so callers that test for -1 assume it is never a real stored value.
		long value = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return value;
	}

	/**
	 * 会場マップがあるかどうか
	 * @param db
	 * @param kaijoNo
	 * @return マップがある場合true
	 */
	public static boolean isExistKaijo(SQLiteDatabase db, int kaijoNo) {
		// Requires a non-empty map_file; a NULL map_file also fails the <> '' test.
		return queryLong(db, "SELECT COUNT(*) FROM mst_kaijo WHERE pk_mst_kaijo = ? AND map_file <> ''", kaijoNo) > 0;
	}

	/**
	 * セッションの座長一覧("肩書）座長名:所属、...")
	 * @param db
	 * @param sessionId
	 * @return 座長一覧
	 */
	public static String getSikaishaList(SQLiteDatabase db, int sessionId) {
		Cursor cursor = db.rawQuery("SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order", new String[]{String.valueOf(sessionId)});
		StringBuilder sikai = new StringBuilder();
		while (cursor.moveToNext()) {
			// A separator goes only between entries.
			if (sikai.length() > 0) {
				sikai.append("、");
			}
			// A post is followed by a full-width closing bracket, e.g. post "Chair", name "A",
			// affiliation "B" gives "Chair）A:B".
			if (cursor.getString(0) != null && !cursor.getString(0).equals("")) {
				sikai.append(cursor.getString(0)).append("）");
			}
			// The trailing reading is removed first, then any HTML.
			sikai.append(toPlainText(toDisplayName(cursor.getString(1))));
			if (cursor.getString(2) != null && !cursor.getString(2).equals("")) {
				sikai.append(":").append(cursor.getString(2));
			}
		}
		cursor.close();
		return sikai.toString();
	}

	/**
	 * セッションの座長に所属があるかどうか
	 * @param db
	 * @param sessionId
	 * @return 所属がある場合true
	 */
	public static boolean hasShozoku(SQLiteDatabase db, int sessionId) {
		return queryLong(db, "SELECT COUNT(*) FROM trn_sikai_shozoku WHERE fk_trn_session=?", sessionId) > 0;
	}

	/**
	 * 一覧のアイコンを文字サイズに合わせる
	 * @param context
	 * @param imageView
	 */
	public static void adjustIcon(Context context, ImageView imageView) {
		resizeIcon(context, imageView, 2);
	}

	/**
	 * ブックマークアイコンを文字サイズに合わせる
	 * @param context
	 * @param imageView
	 */
	public static void adjustBookMarkIcon(Context context, ImageView imageView) {
		resizeIcon(context, imageView, 6);
	}

	/**
	 * 日程表一覧のブックマークアイコンを文字サイズに合わせる
	 * @param context
	 * @param imageView
	 */
	public static void adjustBookMarkIconForNitteiList(Context context, ImageView imageView) {
		resizeIcon(context, imageView, 4);
	}

	private static void resizeIcon(Context context, ImageView imageView, int margin) {
		// The size in dp is the font size plus the margin, converted to pixels, e.g. font 14 with
		// margin 6 at density 2.0 gives 40 px.
		int size = (int) pixelToDip(MyFontSize.getFontSize(context) + margin, context);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (params == null) {
			// 追加前のビューはこの大きさで追加される
			params = new ViewGroup.LayoutParams(size, size);
		}
		params.width = size;
		params.height = size;
		imageView.setLayoutParams(params);
		// FIT_CENTER keeps the aspect ratio inside the square.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * 縮小して読み込んだ画像
	 * @param filePath
	 * @return 画像
	 */
	public static Drawable getToReduceDrawable(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
		options.inSampleSize = 2;
		return new BitmapDrawable(BitmapFactory.decodeFile(filePath, options));
	}

	/**
	 * ネットワークに接続しているかどうか
	 * @param context
	 * @return 接続している場合true
	 */
	public static boolean isConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * "http://" などのプロトコルで始まるかどうか
	 * @param url
	 * @return プロトコルで始まる場合true
	 */
	public static boolean hasProtocol(String url) {
		return url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	/**
	 * 位置情報が許可されているかどうか
	 * @param context
	 * @return 許可されている場合true
	 */
	public static boolean isAllowedGPS(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being enabled is enough.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * 2点間の距離(メートル)
	 * @return 距離
	 */
	public static float getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		float[] results = new float[1];
		// Only results[0], the distance in meters, is requested; a longer array would also receive
		// bearings.
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
		return results[0];
	}

	/**
	 * 電話番号欄の番号部分
	 * @param tel 例: "03-1234-5678(受付)"
	 * @return 番号
	 */
	public static String getTelNo(String tel) {
		// A match starts with a digit or + and ends with a digit, allowing digits, parentheses and
		// hyphens between; the first match wins. For "03-1234-5678(受付)" the "(" is not taken,
		// since the match must end on a digit.
		return extractMatchString("([0-9+][0-9()-]*[0-9])", tel);
	}

	/**
	 * 電話番号欄の番号以外の部分
	 * @param tel
	 * @return 補足
	 */
	public static String getTelInfo(String tel) {
		// Removes the number text and trims; with no number, getTelNo gives "" and the replace
		// leaves tel unchanged.
		return tel.replace(getTelNo(tel), "").trim();
	}

	/**
	 * 下線付きの電話番号
	 * @param telNo
	 * @return 下線付きの文字列
	 */
	public static CharSequence getTelWithUnderLine(String telNo) {
		SpannableString tel = new SpannableString(telNo);
		tel.setSpan(new UnderlineSpan(), 0, telNo.length(), 0);
		return tel;
	}

	/**
	 * 電話をかける
	 * @param activity
	 * @param telNo
	 */
	public static void doTel(Activity activity, String telNo) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNo)));
	}
}
