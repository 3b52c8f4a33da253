package com.drasarix.appreserva.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that holds the listener interface shared by the app's scroll views.
 */
public class MyScrollView extends ScrollView {

	/**
	 * Receives the scrolling of a MyHorizontalScrollView and the reaching of its edges.
	 */
	public interface MyScrollViewListener {
		void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
		void onBottomReached();
		void onRightReached();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
