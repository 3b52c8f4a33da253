package com.drasarix.appreserva.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that also shows its children's touches to a GestureDetector, so a swipe that starts
 * on a cell is seen as well.
 */
public class MyGridView extends GridView {

	private GestureDetector detector = null;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDetector(GestureDetector detector) {
		this.detector = detector;
	}

	/**
	 * Cells consume their own touches, so those events reach the detector only here. A gesture
	 * the detector handles (a swipe) is taken from the cell, which then gets no click.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (detector != null && detector.onTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
