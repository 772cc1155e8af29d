/*
 * Callback interface with one method, endOfUpdate, taking no arguments.
 */
package jp.ralvinor.myschedule.cvit2014;

interface MyResourceUpdateInterface {
	void endOfUpdate();
}
