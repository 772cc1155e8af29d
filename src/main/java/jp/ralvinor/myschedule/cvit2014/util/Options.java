/*
 * Compile-time constant feature switches: three features are enabled and banners are turned off.
 */
package jp.ralvinor.myschedule.cvit2014.util;

public class Options {
	public static final boolean IS_NITTEIHYO_FILTER = true;			//日程表フィルタ
	public static final boolean IS_NITTEIHYO_GAKKAI_SLIDER = true;		//日程表学会スライダ
	public static final boolean IS_SESSION_SHOROKU_EVALUATE = true;		//講演の司会記録評価
	
	public static final boolean IS_BANNER = false;	//バナーなし
}
