package com.drasarix.appreserva.sinc;

import android.app.ProgressDialog;

/**
 * Interfaz de la sincronización para comunicarse con un Activity.
 **/
public interface SincronizarListener {
	
	/**
	 * Called when a synchronization begins, so the Activity can prepare its progress display.
	 */
	void sincInitialize();
	
	/**
	 * Finaliza la sincronización
	 * @param error Cadena de texto con los errores producidos.
	 * @param dialog Dialogo de progreso que ha indicado al usuario la espera.
	 */
	void sincFinalize(String error, final ProgressDialog dialog);
}
