/*
 * Settings screen with a single link that opens a web page in the browser, keyed by Utils.md5 over
 * the user id and a fixed tag. It follows the same header, menu and result pattern as
 * GestionModuloActivity. Leaving returns RESULT_OK, with the RECARGAR extra only if the inherited
 * hayQueRecargar flag is set, and nothing in this class sets that flag.
 */
package com.drasarix.appreserva.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

public class MasOpcionesActivity extends MainActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.configuracion_mas_opciones);
		initialize();
		init();
	}
	
	/**
	 * Called once from onCreate after initialize. It binds the only clickable view on this screen.
	 */
	protected void init() {
		TextView verMasOpciones = (TextView)findViewById(R.id.verMasOpciones);
		verMasOpciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.booking-portal.example?clave="+Utils.md5(UsuarioSingleton.getInstance().getId()+"ENTRARMASOPCIONES")));
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);

		// Título de la pantalla en la cabecera
		TextView titulo = (TextView) viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		titulo.setText(getResources().getString(R.string.configuracion_mas_opciones).toUpperCase());

		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		mostrarHome();

		// Borramos la imagen de la ActionBar
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
	}
	
	@Override
	protected int getIconos() {
		return 	R.menu.iconos_sin;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = this.getIntent();
				if(hayQueRecargar) i.putExtra(RECARGAR, true);
				setResult(RESULT_OK, i);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return(result);
	}
	
	@Override
	public void finish() {
		Intent i = this.getIntent();
		if(hayQueRecargar) i.putExtra(RECARGAR, true);
		setResult(RESULT_OK, i);
		super.finish();
	}

}
