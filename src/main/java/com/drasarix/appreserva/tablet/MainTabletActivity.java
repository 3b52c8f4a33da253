package com.drasarix.appreserva.tablet;

import android.support.v7.app.ActionBar;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;

/**
 * Base of the tablet main screen. The tablet layout carries its own header (lodging and state
 * spinners, sync, options and new buttons), so the action bar header and its icons are not used.
 */
public class MainTabletActivity extends MainActivity {

	/**
	 * The lodging spinner is built by the screen itself inside its layout; a second one in the
	 * action bar would share the same item listener, so the action bar is hidden instead.
	 */
	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
	}

	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}
}
