/*
 * Receives a lodging change's error text, progress dialog and action code.
 */
package com.drasarix.appreserva.settings;

import android.app.ProgressDialog;

public interface AlojamientoListener 
{
	public void alojamientoFinalize(String error, ProgressDialog dialog, int codCambio);
}
