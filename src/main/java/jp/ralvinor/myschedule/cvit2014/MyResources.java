/*
 * Manages the app's local HTML and image folders and the path for data updates. copy seeds those
 * folders from bundled assets without overwriting existing files, then calls back the activity.
 * update shows a blocking progress dialog and downloads a zip on a background thread from the URL
 * stored in sys_settei. It then applies the zip and reports success or the error message back on
 * the UI thread. apply runs the zip's data.sql in one transaction before writing any html/ or img/
 * files, so a failing script leaves the files untouched.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * HTML・画像リソースの配置と更新データの取り込み
 * @access public
 */
public class MyResources {

	/**
	 * HTMLの保存先
	 * @param context
	 * @return フォルダ
	 */
	public static File getHtmlPath(Context context) {
		return new File(context.getFilesDir(), "html");
	}

	/**
	 * 画像の保存先
	 * @param context
	 * @return フォルダ
	 */
	public static File getImgPath(Context context) {
		return new File(context.getFilesDir(), "img");
	}

	/**
	 * アプリ同梱のHTML・画像をまだないものだけ保存先にコピーし、MyResourceCopyInterface.endOfCopy() を呼ぶ
	 * @param activity MyResourceCopyInterface を実装した Activity
	 */
	public static void copy(Activity activity) {
		// Runs synchronously on the caller's thread; the activity must implement
		// MyResourceCopyInterface for the final callback cast.
		try {
			copyAssets(activity.getAssets(), "html", getHtmlPath(activity));
			copyAssets(activity.getAssets(), "img", getImgPath(activity));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		((MyResourceCopyInterface) activity).endOfCopy();
	}

	private static void copyAssets(AssetManager assets, String folder, File dir) throws IOException {
		dir.mkdirs();
		for (String name : assets.list(folder)) {
			File file = new File(dir, name);
			// Existing files are kept, so files written by a later update are not replaced by the
			// bundled copies on the next start.
			if (!file.exists()) {
				InputStream in = assets.open(folder + "/" + name);
				write(in, file);
				in.close();
			}
		}
	}

	/**
	 * 更新データ(data.sql, html/, img/ を含むzip)をダウンロードして取り込み、
	 * MyResourceUpdateInterface.endOfUpdate() を呼ぶ。失敗した場合はメッセージを表示する。
	 * @param activity MyResourceUpdateInterface を実装した Activity
	 */
	public static void update(final Activity activity) {
		final ProgressDialog progress = ProgressDialog.show(activity,
				activity.getString(ResourceConverter.convertId(R.string.ja_communicationTitle)),
				activity.getString(ResourceConverter.convertId(R.string.ja_communicationDetail)), true, false);
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					apply(activity, download(activity));
				} catch (Exception e) {
					// Any exception from download or apply becomes the message shown to the user;
					// toString is used when the exception has no message.
					error = e.getMessage() == null ? e.toString() : e.getMessage();
				}
				final String message = error;
				// The dialog and the callback must run on the UI thread, so the result is handed
				// back through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						if (message == null) {
							((MyResourceUpdateInterface) activity).endOfUpdate();
						} else {
							Common.showDialog(activity, activity.getString(ResourceConverter.convertId(R.string.ja_canNotUpdateDataTitle)), message);
						}
					}
				});
			}
		}).start();
	}

	private static byte[] download(Context context) throws IOException {
		SQLiteDatabase db = new MySQLiteOpenHelper(context).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT update_url FROM sys_settei WHERE pk_sys_settei = 3", null);
		cursor.moveToFirst();
		String url = cursor.getString(0);
		cursor.close();
		db.close();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The connect and the read each time out after 10 seconds.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": " + connection.getResponseCode());
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			copy(in, zip);
			in.close();
			// The whole zip is held in memory because apply reads it twice from these bytes.
			return zip.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static void apply(Context context, byte[] zip) throws IOException {
		// data.sql を先に1トランザクションで実行し、成功したらファイルを展開する
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// First pass: only data.sql is used and every other entry is skipped.
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			if (entry.getName().equals("data.sql")) {
				ByteArrayOutputStream sql = new ByteArrayOutputStream();
				copy(in, sql);
				SQLiteDatabase db = new MySQLiteOpenHelper(context).getWritableDatabase();
				db.beginTransaction();
				try {
					MySQLiteOpenHelper.execScript(db, sql.toString("UTF-8"));
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		}
		in.close();

		in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			File dir = null;
			if (entry.getName().startsWith("html/")) {
				dir = getHtmlPath(context);
			} else if (entry.getName().startsWith("img/")) {
				dir = getImgPath(context);
			}
			// Paths inside html/ or img/ are flattened; for example html/css/a.css is written as
			// a.css directly in the html folder.
			String name = new File(entry.getName()).getName();
			// Directory entries, and anything outside html/ and img/ (including data.sql), are not
			// written.
			if (dir != null && !entry.isDirectory()) {
				dir.mkdirs();
				write(in, new File(dir, name));
			}
		}
		in.close();
	}

	private static void write(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		copy(in, out);
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Stops at end of stream; the caller closes both streams.
		for (int length; (length = in.read(buffer)) > 0;) {
			out.write(buffer, 0, length);
		}
	}
}
