/*
 * Callback FontUtil invokes on its activity after each font size change.
 */
package jp.ralvinor.myschedule.cvit2014.util;

public interface FontCallbackInterface {
	/**
	 * フォントの大小を変更した事を通知する
	 */
	void doToModifyFont();
}
