/*
 * Unchecked exception FontUtil throws when given an activity it cannot use.
 */
package jp.ralvinor.myschedule.cvit2014.exception;

public class ParamException extends RuntimeException {
}
