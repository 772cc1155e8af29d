/*
 * Downloads a tab-separated news feed over HTTP, keeps only the items whose publish time has
 * arrived and whose drop time has not passed, and answers questions about that list. All the
 * downloading and filtering happens in the constructor, so a News object either holds the filtered
 * list or was never created: a non-200 status or a bad numeric field throws. The query methods
 * read the list built there. The unread checks also look in the trn_news_read table, matching on
 * the item ID and the last-modified string.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * お知らせクラス
 * @access public
 */
public class News {
	// DateFormatの書式
	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
	// お知らせリスト
	private List<New> news_ = new ArrayList<New>();

	/**
	 * コンストラクタ
	 * @param newsUrl お知らせURL
	 */
	public News(String newsUrl) throws Exception {
		//HTTPクライアントの生成(データ送信先URLの指定)
		HttpGet method = new HttpGet(newsUrl);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		//タイムアウトを設定
		int httpConnectionTimeout = 10000;
		int socketConnectionTimeout = 10000;
		// The connect timeout and the socket read timeout are both 10 seconds, so a stalled server
		// makes the constructor fail instead of blocking without end.
		HttpConnectionParams.setConnectionTimeout(httpParams, httpConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketConnectionTimeout);
		//httpヘッダの設定
		method.setHeader("Connection", "Keep-Alive");

		//httpリクエスト
		HttpResponse response = client.execute(method);
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200 throws, so a caller never gets a partly built list.
		if (status == 200) {
			//取得したデータを文字コード「UTF-8」で文字列に変換(1行1件、タブ区切り)
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Each line is one item with at least nine tab-separated fields in a fixed order. A
			// blank line splits into a single field, and the length check below skips it. Fields
			// after the ninth are ignored.
			String[] news = responseString.split("\n");
			for (int i = 0; i < news.length; i++) {
				String[] contents = news[i].split("\t");
				if (contents.length > 8) {
					// Integer.valueOf throws NumberFormatException when the ID or flag field is
					// not numeric. That stops the whole constructor instead of skipping the one
					// line.
					New mNew = new New(Integer.valueOf(contents[0]), contents[1], Integer.valueOf(contents[2]), contents[3], contents[4], contents[5], contents[6], contents[7], contents[8]);
					if (!isDroped(mNew) && !isNotYet(mNew)) {
						news_.add(mNew);
					}
				}
			}
		} else {
			throw new Exception("");
		}
	}

	/**
	 * お知らせリストの取得
	 */
	public List<New> getList() {
		return news_;
	}

	/**
	 * まだ公開日に達していないかチェックする
	 * @param mNew お知らせ
	 * @return true:達していない false:達している
	 */
	private boolean isNotYet(New mNew) {
		// If the publish date cannot be parsed, a warning is logged and the item counts as already
		// published, so it is kept.
		boolean result = false;
		Date nowDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		Date contentDate;
		try {
			contentDate = sdf.parse(mNew.getDate());
		} catch (final ParseException e) {
			Log.w("MySchedule", e.getMessage());
			return result;
		}
		if (nowDate.before(contentDate)) {
			result = true;
		}
		return result;
	}

	/**
	 * 既に削除日を過ぎているかチェックする
	 * @param mNew お知らせ
	 * @return true:既に削除 false:削除前
	 */
	private boolean isDroped(New mNew) {
		boolean result = false;
		// An empty drop date means the item never expires. A drop date that cannot be parsed is
		// also treated as not dropped.
		if (!mNew.getDropdate().equals("")) {
			Date nowDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			Date dropdate;
			try {
				dropdate = sdf.parse(mNew.getDropdate());
			} catch (final ParseException e) {
				Log.w("MySchedule", e.getMessage());
				return result;
			}
			if (nowDate.after(dropdate)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 重要なお知らせがあるかどうか
	 * @return true:重要なお知らせあり false:なし
	 */
	public boolean hasImportant() {
		for (final New mNew : news_) {
			if (mNew.isImportant()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 重要なお知らせでないものがあるかどうか
	 * @return true:重要なお知らせ以外あり false:なし
	 */
	public boolean hasNotImportant() {
		// Both importance checks return false when the list is empty.
		for (final New mNew : news_) {
			if (!mNew.isImportant()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 未読のお知らせがあるかどうか
	 * @param mDB データベース
	 * @return true:未読あり false:なし
	 */
	public boolean hasNotRead(SQLiteDatabase mDB) {
		// Items whose publish date cannot be parsed, or is still in the future, are skipped here,
		// even though the constructor kept the unparsable ones.
		Date nowDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		for (final New mNew : news_) {
			Date contentDate;
			try {
				contentDate = sdf.parse(mNew.getDate());
			} catch (final ParseException e) {
				Log.w("MySchedule", e.getMessage());
				continue;
			}
			if (nowDate.before(contentDate)) {
				continue;
			}
			// An item counts as read only when a row matches both its ID and its exact update
			// string. A new last-modified value therefore makes an item that was already read
			// count as unread again.
			Cursor cursor = mDB.query("trn_news_read", new String[]{"pk_trn_news_read"}
				, "pk_trn_news_read = ? AND last_modified = ?", new String[]{String.valueOf(mNew.getId()), mNew.getUpdate()}
				, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * 未読のお知らせ個数を取得する
	 * @param mDB データベース
	 * @return お知らせ個数
	 */
	public int getNotRead(SQLiteDatabase mDB) {
		// Uses the same rules as hasNotRead, but visits every item instead of stopping at the
		// first unread one.
		int count = 0;
		Date nowDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		for (final New mNew : news_) {
			Date contentDate;
			try {
				contentDate = sdf.parse(mNew.getDate());
			} catch (final ParseException e) {
				Log.w("MySchedule", e.getMessage());
				continue;
			}
			if (nowDate.before(contentDate)) {
				continue;
			}
			Cursor cursor = mDB.query("trn_news_read", new String[]{"pk_trn_news_read"}
				, "pk_trn_news_read = ? AND last_modified = ?", new String[]{String.valueOf(mNew.getId()), mNew.getUpdate()}
				, null, null, null);
			if (cursor.getCount() == 0) {
				count++;
			}
			cursor.close();
		}
		return count;
	}
}
