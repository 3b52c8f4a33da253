/*
 * Picks between the phone and tablet screens and, when no user id is loaded, offers a language
 * switch before routing onward. onCreate forwards at once if a version is already stored in
 * UsuarioSingleton. Otherwise a version button stores the choice and calls siguiente, which sends
 * a logged-in user to the list, calendar or tablet screen and anyone else to login, finishing this
 * activity either way.
 */
package com.drasarix.appreserva;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.login.LoginActivity;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;

public class SelectVersionActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null value means a version was already chosen, so the user is forwarded without
		// using the buttons.
		if (UsuarioSingleton.getInstance().getVersionMovilNULL() != null)
			siguiente();

		setContentView(R.layout.select_version_screen);
				
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		initialize();
		
		init();
	}

	private void init() {
		// The language panel is shown only when no user is loaded (id 0).
		if (UsuarioSingleton.getInstance().getId() == 0) {
			View v = findViewById(R.id.layoutLanguage);
			v.setVisibility(View.VISIBLE);
		}
	}
	
	public void versionMovil(View view) {
		UsuarioSingleton.getInstance().setVersionMovil(true);
		siguiente();
	}

	public void versionTablet(View view) {
		UsuarioSingleton.getInstance().setVersionMovil(false);
		siguiente();
	}

	private void siguiente() {
		if (UsuarioSingleton.getInstance().getId() > 0) {

			
			Class<?> cl;
			// On the phone version, calendar mode selects CalendarioActivity and otherwise
			// ListaActivity; the tablet version always goes to PrincipalTabletActivity.
			if (UsuarioSingleton.getInstance().getVersionMovil()) {
				if (!UsuarioSingleton.getInstance().isModCalendario()) {
					cl = ListaActivity.class;
				} else {
					cl = CalendarioActivity.class;
				}
			} else {
				cl = PrincipalTabletActivity.class;
			}

			Intent mainIntent = new Intent().setClass(this, cl);
			// Notificaion solicitudes
			if (entradaNotificacionNovedades || entradaNotificacionSolicitudes) {
				if (entradaNotificacionSolicitudes)
					mainIntent.putExtra(MainActivity.NOTIFICACION_SOLICITUDES, true);
				if (entradaNotificacionNovedades)
					mainIntent.putExtra(MainActivity.NOTIFICACION_NOVEDADES, true);
			}
			startActivity(mainIntent);
			finish();
		} else {
			Intent mainIntent = new Intent().setClass(this, LoginActivity.class);
			startActivity(mainIntent);
			finish();
		}
	}
	
	public void idiomaEs(View v) {
		if (!UsuarioSingleton.getInstance().getIdioma().equals("es")) {
			UsuarioSingleton.getInstance().setIdioma("es");
			ponerIdioma();
			reset();
		}
	}
	
	public void idiomaCat(View v) {
		if (!UsuarioSingleton.getInstance().getIdioma().equals("cat")) {
			UsuarioSingleton.getInstance().setIdioma("cat");
			ponerIdioma();
			reset();
		}
	}
	
	public void idiomaEn(View v) {
		if (!UsuarioSingleton.getInstance().getIdioma().equals("en")) {
			UsuarioSingleton.getInstance().setIdioma("en");
			ponerIdioma();
			reset();
		}

	}
	
	/**
	 * Re-inflating the layout makes its text load in the new language; init must run again because
	 * the fresh views no longer have the panel visibility set earlier.
	 */
	private void reset() {
		View v = findViewById(R.id.layoutPrincipal);
		v.invalidate();
		setContentView(R.layout.select_version_screen);
		init();
	}

	@Override
	protected void crearHeaderAlojamiento() {}
	
	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}	
	
}
