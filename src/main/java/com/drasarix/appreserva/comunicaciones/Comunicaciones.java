package com.drasarix.appreserva.comunicaciones;

import android.view.View;

/**
 * Clase para que las activities tablet y movil implementen la misma interface
 * 
 *
 */
public interface Comunicaciones {
	/**
	 * The communications panel's send-mail button (android:onClick in comunicaciones.xml) calls this
	 * on whichever phone or tablet screen shows the panel.
	 */
	public void enviarCorreo(View view);
}
