package com.drasarix.appreserva.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll, and the reaching of its right or bottom edge,
 * to a MyScrollView.MyScrollViewListener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private MyScrollView.MyScrollViewListener scrollViewListener = null;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(MyScrollView.MyScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);

			// An edge is reported only when the scroll moved towards it and nothing is left
			// beyond the visible part of the content.
			View child = getChildAt(getChildCount() - 1);
			if (child != null) {
				if (x > oldx && child.getRight() - (getWidth() + x) <= 0) {
					scrollViewListener.onRightReached();
				}
				if (y > oldy && child.getBottom() - (getHeight() + y) <= 0) {
					scrollViewListener.onBottomReached();
				}
			}
		}
	}
}
