/*
 * Horizontal scroll view that forwards every scroll position change to one optional
 * ScrollViewListener. It passes itself, so a listener can tell which view moved. Only the
 * constructor taking an AttributeSet exists, so it is built from a layout.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * スクロールをリスナーに知らせる横スクロールビュー
 * @access public
 */
public class CustomScrollView extends HorizontalScrollView {

	/**
	 * Holds at most one listener; setting a new one replaces the old, and null turns forwarding
	 * off.
	 */
	private ScrollViewListener scrollViewListener_ = null;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		scrollViewListener_ = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// super runs first, so the view's own scroll state is updated before the listener hears of
		// it.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener_ != null) {
			scrollViewListener_.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
