/*
 * Callback for ConfiguracionNuevoTask, which receives the mapped error text (empty on success) and
 * the dialog to dismiss.
 */
package com.drasarix.appreserva.login;

import android.app.ProgressDialog;

public interface ConfiguracionNuevoListener {

	public void configuracionNuevoFinalize(String error, ProgressDialog pd);
}
