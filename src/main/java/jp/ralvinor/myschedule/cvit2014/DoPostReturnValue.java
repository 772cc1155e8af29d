package jp.ralvinor.myschedule.cvit2014;

/**
 * POST通信の戻り値
 * @access public
 */
public class DoPostReturnValue extends ReturnValue {
	/** 受信したJSON文字列 */
	public String jsonString_ = null;
}
