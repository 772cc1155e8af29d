/*
 * Gates navigation to EndaiActivity behind an optional app password. showPasswordCheckDialog reads
 * the app_lock flag from the sys_settei row with key 3, and when it is not 1 it opens the next
 * screen at once. Otherwise it shows a masked entry dialog whose OK button hides the keyboard and
 * checks the entry against the stored password. A match clears app_lock and opens the screen, a
 * mismatch shows an error dialog, and cancel only closes the dialog. Each database method opens
 * and closes its own connection.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.ralvinor.myschedule.cvit2014.EndaiActivity;
import jp.ralvinor.myschedule.cvit2014.MySQLiteOpenHelper;
import jp.ralvinor.myschedule.cvit2014.R;

public class PasswordChecker {
	private Activity activity_ = null;
	private String endaiId_ = "";
	private String items_ = "";
	/**
	 * Optional layout emptied just before navigating; it stays null with the three-argument
	 * constructor.
	 */
	private LinearLayout layout_ = null;
	
	//TODO ユーザIDが必要な場合は true にする 
	private static final boolean NEED_USERNAME = false;
	

	// コンストラクタ
	public PasswordChecker(Activity activity, String endaiId, String items) {
		activity_ = activity;
		endaiId_ = endaiId;
		items_ = items;
	}

	// コンストラクタ
	public PasswordChecker(Activity activity, String endaiId, String items, LinearLayout layout) {
		activity_ = activity;
		endaiId_ = endaiId;
		items_ = items;
		layout_ = layout;
	}

	public void showPasswordCheckDialog() {

		//TODO パスワード使用する場合の処理はOptionで制御してない

		//
		// パスワードが設定されているかチェックする
		// 設定されていない場合は、そのまま次の画面へ移る
		//
		if (!isExistPasswod(activity_.getApplicationContext())) {
			startActivity();
		} else {

			//
			// パスワード入力ダイアログを表示する
			//
			final EditText editView;
			editView = new EditText(activity_);
			// Combining the text class with the password variation masks the typed characters.
			editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			AlertDialog alertDialog = new AlertDialog.Builder(activity_)
					.setTitle(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_passwordTitle)) )
					.setMessage(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_passwordSentence)))
					.setView(editView)
					.setPositiveButton(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_ok)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									InputMethodManager inputMethodManager = (InputMethodManager) activity_.
											getSystemService(Context.INPUT_METHOD_SERVICE);
									// The keyboard is hidden through the edit field's window token
									// before the dialog is dismissed.
									inputMethodManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
									dialog.dismiss();

									//
									// パスワード照合処理
									//
									if (checkPassword(activity_.getApplicationContext(), "", editView.getText().toString())) {
										//
										// パスワードが一致した場合は次の画面へ移る
										//
										startActivity();
									} else {
										//
										// パスワードが一致しない場合
										//
										new AlertDialog.Builder(activity_)
										.setTitle(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_passwordErrorTitle)) )
										.setMessage(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_passwordErrorSentence)) )
										.setPositiveButton(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_ok)),
												new DialogInterface.OnClickListener() {
											// The button only dismisses the error dialog, leaving
											// the user on the current screen with no retry.
											public void onClick(DialogInterface dialog, int which) {
											}
										})
										.show();

									}
								}
							})
					.setNegativeButton(activity_.getApplicationContext().getString(ResourceConverter.convertId(R.string.ja_cancel)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
			alertDialog.show();
		}

	}

	private void startActivity() {
		//
		// 演題IDを持って、演題ページに飛ぶ
		//
		if (layout_ != null) {
			// Views in the supplied layout are removed before the new screen starts.
			layout_.removeAllViews();
		}
		Intent intent = new Intent(activity_, EndaiActivity.class);
		// Null or empty values are left out of the intent, so EndaiActivity sees no "text" or
		// "items" extra rather than an empty one.
		if (endaiId_ == null || "".equals(endaiId_)) {
		} else {
			intent.putExtra("text", endaiId_);
		}
		if (items_ == null || "".equals(items_)) {
		} else {
			intent.putExtra("items", items_);
		}
		activity_.startActivity(intent);
	}

	/**
	 * Returns true only when app_lock is exactly 1; any other value means no password prompt is
	 * shown.
	 */
	public boolean isExistPasswod(Context context) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("sys_settei", new String[] { "app_lock" }, "pk_sys_settei=3", null, null, null,null);
			// On a fresh cursor moveToNext lands on the first row, the same as moveToFirst.
			c.moveToNext();
			int lock = c.getInt(0);
			return (lock == 1);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * inputUserName is consulted only when NEED_USERNAME is true, and the dialog passes an empty
	 * string. On a match app_lock is written back as 0, so later isExistPasswod calls return false
	 * and the prompt is skipped.
	 */
	public boolean checkPassword(Context context, String inputUserName, String inputPassword) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("sys_settei",new String[] { "password", "username" }, "pk_sys_settei=3", null, null, null, null);
			c.moveToNext();
			String password = c.getString(0);
			String userName = c.getString(1);
			// The comparison is exact and case-sensitive.
			if (password.equals(inputPassword)) {
				if (NEED_USERNAME) {
					if (userName.equals(inputUserName)) {
						//usernamepasswordが一致したので「loginしたもの」とし、その結果をlockを解除する（０に）
						ContentValues values = new ContentValues();
						values.put("app_lock", 0);
						db.update("sys_settei", values, "pk_sys_settei=3", null);
						return true;
					} else {
						return false;
					}
				} else {
					//usernamepasswordが一致したので「loginしたもの」とし、その結果をlockを解除する（０に）
					ContentValues values = new ContentValues();
					values.put("app_lock", 0);
					db.update("sys_settei", values, "pk_sys_settei=3", null);
					return true;
				}
			} else {
				return false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

}
