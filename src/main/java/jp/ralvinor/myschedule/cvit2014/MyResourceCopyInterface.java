/*
 * Callback interface with one method, endOfCopy, taking no arguments.
 */
package jp.ralvinor.myschedule.cvit2014;

interface MyResourceCopyInterface {
	void endOfCopy();
}
