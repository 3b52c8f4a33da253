package com.drasarix.appreserva.comunicaciones.tablet;

import android.os.Bundle;

import com.drasarix.appreserva.comunicaciones.MailActivity;

/**
 * Clase para el correo electrónico de tablet
 * 
 *
 */
public class MailTabletActivity extends MailActivity {

	 /**
	  * Adds no behaviour; everything comes from MailActivity's onCreate.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	 }	 
}
