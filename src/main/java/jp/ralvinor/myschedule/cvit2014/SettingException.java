/*
 * Checked exception that carries only a message string.
 */
package jp.ralvinor.myschedule.cvit2014;

class SettingException extends Exception{
	private static final long serialVersionUID = 1L;

	public SettingException(String obj){
		super(obj);
	}
}
