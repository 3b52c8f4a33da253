/*
 * Callback that receives a result text and a progress dialog to close.
 */
package com.drasarix.appreserva.settings;

import android.app.ProgressDialog;

public interface TipoCobroListener {
    void tipoCobroFinalize(String result, ProgressDialog pd);
}
