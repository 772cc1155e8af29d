package jp.ralvinor.myschedule.cvit2014;

/**
 * 戻り値
 * @access public
 */
public class ReturnValue {
	/** エラーの場合はtrue */
	public boolean error_ = false;
	/** エラーメッセージ */
	public String errorMessage_ = null;
}
