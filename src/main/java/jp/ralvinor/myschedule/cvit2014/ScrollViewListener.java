package jp.ralvinor.myschedule.cvit2014;

/**
 * スクロールビューリスナー
 * @access public
 */
public interface ScrollViewListener {
	/**
	 * スクロールが変更されたとき
	 * @param scrollView
	 * @param x
	 * @param y
	 * @param oldx
	 * @param oldy
	 */
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
}
