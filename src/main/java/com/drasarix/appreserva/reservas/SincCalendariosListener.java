/*
 * Callback for the end of a calendar sync, receiving the error text and the progress dialog.
 */
package com.drasarix.appreserva.reservas;

import android.app.ProgressDialog;

public interface SincCalendariosListener {

	public void sincCalendariosFinalize(String error, ProgressDialog dialog);
	
}
