/*
 * Handles the start-up step: it copies bundled resources, then asks for the password if one is
 * stored, and only then opens MainActivity. Every path leads to startMain, including cancel and a
 * wrong password, so the main screen always opens. The password only decides what the checker does
 * before that.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * 起動時の準備: HTML・画像を配置し、抄録にロックがかかっている場合はパスワードで解除できるようにしてからメイン画面へ
 * @access public
 */
public class PasswordCheckActivity extends Activity implements MyResourceCopyInterface {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		// copy calls endOfCopy when it finishes, so the rest of start-up runs inside this call.
		MyResources.copy(this);
	}

	public void endOfCopy() {
		final PasswordChecker checker = new PasswordChecker(this, null, null);
		// Without a stored password, the dialog is skipped.
		if (!checker.isExistPasswod(getApplicationContext())) {
			startMain();
			return;
		}

		// パスワードが一致すればロックを解除する。キャンセル・不一致の場合はロックしたまま次へ
		final EditText editView = new EditText(this);
		editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The dialog is not cancelable, so the user must press OK or Cancel.
		new AlertDialog.Builder(this)
			.setTitle(getString(ResourceConverter.convertId(R.string.ja_passwordTitle)))
			.setMessage(getString(ResourceConverter.convertId(R.string.ja_passwordSentence)))
			.setView(editView)
			.setCancelable(false)
			.setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_ok)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (checker.checkPassword(getApplicationContext(), "", editView.getText().toString())) {
						startMain();
						return;
					}
					// A wrong password shows an error that also continues to the main screen once
					// dismissed.
					new AlertDialog.Builder(PasswordCheckActivity.this)
						.setTitle(getString(ResourceConverter.convertId(R.string.ja_passwordErrorTitle)))
						.setMessage(getString(ResourceConverter.convertId(R.string.ja_passwordErrorSentence)))
						.setCancelable(false)
						.setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_ok)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startMain();
							}
						})
						.show();
				}
			})
			.setNegativeButton(getString(ResourceConverter.convertId(R.string.ja_cancel)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startMain();
				}
			})
			.show();
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes this screen, so Back from the main screen does not return here.
		finish();
	}
}
