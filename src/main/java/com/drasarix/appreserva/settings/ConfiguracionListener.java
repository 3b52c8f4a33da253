/*
 * Callback that ConfiguracionTask uses to report how a settings change ended.
 */
package com.drasarix.appreserva.settings;

import android.app.ProgressDialog;

public interface ConfiguracionListener {
	public void confFinalize(String error, ProgressDialog pd, int codCambio, Object resultado);
}
