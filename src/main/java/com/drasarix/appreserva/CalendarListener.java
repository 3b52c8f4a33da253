/*
 * Callbacks a month calendar fires: one for a clicked day cell, and a before/after pair around the
 * redraw when moving to the previous or next month.
 */
package com.drasarix.appreserva;

import android.view.View;
import android.widget.GridView;

public interface CalendarListener {
	   void onCellSelected(View cell);
	   void onPrevMonthSelectedBefore(GridView gv, Integer day, int month, int year);
	   void onNextMonthSelectedBefore(GridView gv, Integer day, int month, int year);
	   void onPrevMonthSelectedAfter(GridView gv, Integer day, int month, int year);
	   void onNextMonthSelectedAfter(GridView gv, Integer day, int month, int year);
	   
}
