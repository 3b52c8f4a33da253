package com.drasarix.appreserva.settings.tablet;

import android.app.ProgressDialog;
import android.content.Intent;

import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.utils.StringUtils;

/**
 * Settings screen of the tablet version. Same entries and results as ConfiguracionActivity; after a
 * sync it goes back to the tablet screens instead of the phone ones.
 */
public class ConfiguracionTabletActivity extends ConfiguracionActivity {

	@Override
	public void sincFinalize(String error, final ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			super.sincFinalize(error, pd);
		} else {
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);

			// As in the phone version: with the requests module this screen is reopened fresh,
			// otherwise the tablet main screen opens.
			Class cl = PrincipalTabletActivity.class;
			if (UsuarioSingleton.getInstance().isModSolicitudes()) {
				cl = ConfiguracionTabletActivity.class;
			}
			Intent mainIntent = new Intent().setClass(this, cl);
			startActivity(mainIntent);
			finish();

			pd.dismiss();
		}
	}
}
