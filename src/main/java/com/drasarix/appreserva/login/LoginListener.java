/*
 * Callback through which LoginTask returns the error text, the user and its progress dialog.
 */
package com.drasarix.appreserva.login;

import android.app.ProgressDialog;

import com.drasarix.appreserva.modelo.Usuario;

public interface LoginListener {

	void loginFinalize(String error, Usuario usuario, ProgressDialog pd);

}
