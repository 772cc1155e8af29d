/*
 * Lets the user drag the schedule body in both directions, keeping it within the child's size. The
 * offset is mirrored to the time header (horizontal only) and the room column (vertical only),
 * both held as static views in NitteihyoActivity. Those views must be set before any scrolling.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 日程表の本体を縦横にドラッグでスクロールし、時刻の見出し(横)と会場の列(縦)を合わせて動かす
 * @access public
 */
public class SceneScroller extends FrameLayout {

	private float lastX_;
	private float lastY_;
	private final int touchSlop_;

	public SceneScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		// 子は画面より大きくてよい
		child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
	}

	private static int childSpec(int size) {
		// A fixed layout size is measured exactly; MATCH_PARENT or WRAP_CONTENT become UNSPECIFIED
		// so the child can grow past this view.
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// ドラッグが始まったらセッションラベルではなくこのビューで扱う
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX_ = event.getX();
			lastY_ = event.getY();
		}
		// The gesture is taken over once the finger moves beyond the touch slop, measured as
		// |dx|+|dy|; with a slop of 16, a move of 10 and 8 gives 18 and starts the drag.
		return event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - lastX_) + Math.abs(event.getY() - lastY_) > touchSlop_;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			scrollBy((int) (lastX_ - event.getX()), (int) (lastY_ - event.getY()));
		}
		lastX_ = event.getX();
		lastY_ = event.getY();
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		// Clamps to [0, child size minus view size]; for example a 2000 px wide child in an 800 px
		// view allows x from 0 to 1200, and a child smaller than the view stays at 0.
		super.scrollTo(Math.max(0, Math.min(x, child.getWidth() - getWidth())), Math.max(0, Math.min(y, child.getHeight() - getHeight())));
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		((View) NitteihyoActivity.relativeLayoutTop_.getParent()).scrollTo(x, 0);
		((View) NitteihyoActivity.relativeLayoutSide_.getParent()).scrollTo(0, y);
	}
}
