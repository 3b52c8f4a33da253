package com.drasarix.appreserva.comunicaciones;

import android.view.View;

/**
 * Clase para que las activities tablet y movil implementen la misma interface
 * 
 *
 */
public interface Comunicaciones {
	/**
	 * Lets the phone and tablet mail activities be called the same way.
	 */
	public void enviarCorreo(View view);
}
