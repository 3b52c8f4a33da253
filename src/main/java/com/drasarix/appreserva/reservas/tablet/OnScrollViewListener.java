/*
 * Callback for HorizontalScrollView scroll changes, with new and old offsets.
 */
package com.drasarix.appreserva.reservas.tablet;

import android.widget.HorizontalScrollView;

public interface OnScrollViewListener 
{
     void onScrollChanged(HorizontalScrollView v, int l, int t, int oldl, int oldt);
}
