/*
 * Callback through which ModuloTask reports a module change, passing its progress dialog.
 */
package com.drasarix.appreserva.settings;

import android.app.ProgressDialog;

public interface ModuloListener {
    void moduloFinalize(String result, ProgressDialog pd);
}
