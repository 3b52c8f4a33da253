/*
 * Shows the on/off state of five optional modules and lets the user switch them, with module 2
 * also offering buy or renew links and its subscription end date. init reads the flags from
 * UsuarioSingleton and binds each icon to cambiar with a module id and the target state. cambiar
 * starts ModuloTask, whose moduloFinalize callback starts SincTask on success, and sincFinalize
 * then reloads UsuarioConfiguracionSingleton and rebuilds the screen through recargarTabla. One
 * ProgressDialog travels along that whole chain and is dismissed only at its end or on an error.
 * finish tells the caller through the result intent whether it must reload.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.UsuarioModulo;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class GestionModuloActivity extends MainActivity implements ModuloListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.configuracion_modulos);
		// initialize, inherited from MainActivity, runs after the layout is set and before init,
		// which looks up its views in that layout.
		initialize();
		init();
	}
	
	/**
	 * Binds every module row to the current UsuarioSingleton flags. It is safe to call again after
	 * setContentView, as recargarTabla does, because each call finds the views anew and replaces
	 * every listener it sets.
	 */
	protected void init() {
		TextView activoM2 = (TextView)findViewById(R.id.activoM2);
		TextView activoM3 = (TextView)findViewById(R.id.activoM3);
		TextView activoM4 = (TextView)findViewById(R.id.activoM4);
		TextView activoM5 = (TextView)findViewById(R.id.activoM5);
		TextView activoM6 = (TextView)findViewById(R.id.activoM6);
		ImageView activoImgM2 = (ImageView)findViewById(R.id.activoImgM2);
		ImageView activoImgM3 = (ImageView)findViewById(R.id.activoImgM3);
		ImageView activoImgM4 = (ImageView)findViewById(R.id.activoImgM4);
		ImageView activoImgM5 = (ImageView)findViewById(R.id.activoImgM5);
		ImageView activoImgM6 = (ImageView)findViewById(R.id.activoImgM6);
		LinearLayout panelActivoM5 = (LinearLayout)findViewById(R.id.panelActivoM5);
		LinearLayout panelComprarM5 = (LinearLayout)findViewById(R.id.panelComprarM5);
		TextView comprarM5 = (TextView)findViewById(R.id.comprarM5);
		LinearLayout panelRenovarM5 = (LinearLayout)findViewById(R.id.panelRenovarM5);
		TextView txtRenovarM5 = (TextView)findViewById(R.id.txtRenovarM5);
		TextView renovarM5 = (TextView)findViewById(R.id.renovarM5);
		Resources res =  this.getResources();
		
		// A pause icon means the module is active, so a click sends flag false to turn module 7
		// off; a play icon sends true. The ids passed to cambiar (7, 5, 6, 2, 4) are the module
		// ids sent to the server, not the M2 to M6 suffixes of the view ids.
		if(UsuarioSingleton.getInstance().isModCalendario()) {
			activoM2.setText(res.getString(R.string.activo));
			activoImgM2.setImageResource(R.drawable.pause);
			activoImgM2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(7, false);
				}
			});
		}else{
			activoM2.setText(res.getString(R.string.noactivo));
			activoImgM2.setImageResource(R.drawable.play);
			activoImgM2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(7, true);
				}
			});
		}
		if(UsuarioSingleton.getInstance().isModComunicaciones()) {
			activoM3.setText(res.getString(R.string.activo));
			activoImgM3.setImageResource(R.drawable.pause);
			activoImgM3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(5, false);
				}
			});
		}else{
			activoM3.setText(res.getString(R.string.noactivo));
			activoImgM3.setImageResource(R.drawable.play);
			activoImgM3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(5, true);
				}
			});
		}
		if(UsuarioSingleton.getInstance().isModCobrosBasico()) {
			activoM4.setText(res.getString(R.string.activo));
			activoImgM4.setImageResource(R.drawable.pause);
			activoImgM4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(6, false);
				}
			});
		}else{
			activoM4.setText(res.getString(R.string.noactivo));
			activoImgM4.setImageResource(R.drawable.play);
			activoImgM4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(6, true);
				}
			});
		}
		// Module 2 has three states, checked in this order. Not created shows only the buy panel,
		// expired shows only the renew panel, and otherwise both the toggle and the renew panels
		// show. Listeners on controls that are hidden are cleared, so one left from an earlier
		// init cannot fire.
		if(UsuarioSingleton.getInstance().isModCobrosOnlineNoCreado()){
			panelActivoM5.setVisibility(View.GONE);
			panelRenovarM5.setVisibility(View.GONE);
			panelComprarM5.setVisibility(View.VISIBLE);
			renovarM5.setOnClickListener(null);
			comprarM5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the page in a browser with a key computed by Utils.md5 over the user
					// id followed by a fixed tag.
					intent.setData(Uri.parse("https://www.booking-portal.example?clave="+Utils.md5(UsuarioSingleton.getInstance().getId()+"COMPRARMODULO2")));
					startActivity(intent);
				}
			});
			// There is no toggle while the module has never been bought.
			activoImgM5.setOnClickListener(null);
		} else if(UsuarioSingleton.getInstance().isModCobrosOnlineCaducado()) {
			panelActivoM5.setVisibility(View.GONE);
			panelComprarM5.setVisibility(View.GONE);
			panelRenovarM5.setVisibility(View.VISIBLE);
			comprarM5.setOnClickListener(null);
			renovarM5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.booking-portal.example?clave="+Utils.md5(UsuarioSingleton.getInstance().getId()+"COMPRARMODULO2")));
					startActivity(intent);
				}
			});
			// An expired module cannot be toggled either, only renewed.
			activoImgM5.setOnClickListener(null);
		} else {
			panelComprarM5.setVisibility(View.GONE);
			panelRenovarM5.setVisibility(View.VISIBLE);
			panelActivoM5.setVisibility(View.VISIBLE);
			comprarM5.setOnClickListener(null);
			renovarM5.setOnClickListener(null);
			if(UsuarioSingleton.getInstance().isModCobrosOnline()) {
				activoM5.setText(res.getString(R.string.activo));
				activoImgM5.setImageResource(R.drawable.pause);
				activoImgM5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cambiar(2, false);
					}
				});
			}else{
				activoM5.setText(res.getString(R.string.noactivo));
				activoImgM5.setImageResource(R.drawable.play);
				activoImgM5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cambiar(2, true);
					}
				});
			}
			
			// Reads this user's subscription end date for module 2 from the local table. If no row
			// matches, the renew text keeps whatever the layout gives it.
			SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
			String[] projection = { UsuarioModulo.campoFinSuscripcion };
			
			// Fin de suscripción del módulo 2 para el usuario actual
			String selection = UsuarioModulo.campoUsuarioId + " = ? AND " + UsuarioModulo.campoModuloId + " = ? ";
			String[] selectionArgs = { UsuarioSingleton.getInstance().getId()+"", "2" };
		                     
			Cursor cursor = db.query(UsuarioModulo.nombre_tabla,   // tabla
			    projection,            // lista de columnas
			    selection,             // columnas para la claúsula WHERE
			    selectionArgs,         // valores para la claúsula WHERE
			    null,                  // no agrupar los datos
			    null,                  // no filtrar por grupos de columnas
			    null);       // orden
			if(cursor.moveToFirst()){
				java.util.Date fin = Utils.stringToDate(cursor.getString(0));
				Calendar calHoy = new GregorianCalendar();
				// The cut-off is today plus two years. An end date before it shows "until"
				// followed by the date and keeps the renew link, for example one ending in eight
				// months. An end date after it, for example three years away, clears the text and
				// hides the renew link.
				calHoy.add(Calendar.YEAR, 2);
				Calendar calFin = new GregorianCalendar();
				calFin.setTime(fin);
				if(calFin.getTimeInMillis()<calHoy.getTimeInMillis()) {
					txtRenovarM5.setText(res.getString(R.string.hasta)+ " "+Utils.dateToString(fin));
					txtRenovarM5.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
				}else{
					txtRenovarM5.setText("");
					txtRenovarM5.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
					renovarM5.setVisibility(View.GONE);
				}
			}
			// Bound whatever the date check decided. A view set to GONE gets no clicks, so this
			// matters only when the link stays visible.
			renovarM5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.booking-portal.example?clave="+Utils.md5(UsuarioSingleton.getInstance().getId()+"COMPRARMODULO2")));
					startActivity(intent);
				}
			});
		}
		if(UsuarioSingleton.getInstance().isModSolicitudes()) {
			activoM6.setText(res.getString(R.string.activo));
			activoImgM6.setImageResource(R.drawable.pause);
			activoImgM6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(4, false);
				}
			});
		}else{
			activoM6.setText(res.getString(R.string.noactivo));
			activoImgM6.setImageResource(R.drawable.play);
			activoImgM6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cambiar(4, true);
				}
			});
		}
	}
	
	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);

		// Título de la pantalla en la cabecera
		TextView titulo = (TextView) viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		titulo.setText(getResources().getString(R.string.configuracion_modulos).toUpperCase());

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
		// Same menu resource as MasOpcionesActivity.
		return 	R.menu.iconos_sin;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The home item returns RESULT_OK, with the reload extra if a change succeeded. finish
			// below puts the same extra again, which only overwrites it with the same value.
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
	
	/**
	 * When offline it shows an alert and sends nothing. Otherwise it shows a progress dialog and
	 * starts ModuloTask with this activity as listener, so moduloFinalize gets the outcome on the
	 * main thread.
	 */
	private void cambiar(int moduloId, boolean flag) {
		if(!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}else{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			// Not cancelable, so the user cannot close it while the server call and the sync that
			// follows are running. It is dismissed in moduloFinalize or sincFinalize.
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			
			ModuloListener listener = this;
			AsyncTask<Void, Integer, Integer> moduloTask = new ModuloTask(this, pd, listener, moduloId, flag);
			moduloTask.execute();
		}
	}

	@Override
	public void moduloFinalize(String error, final ProgressDialog pd) {
		if(!StringUtils.isEmpty(error)){
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}else{
			// Set before the sync starts, so the caller reloads even if the sync then fails.
			// SincTask gets the dialog, which is still open, so the spinner covers both steps.
			hayQueRecargar = true;
			SincTask task = new SincTask(this, pd, this);
			task.execute();
		}
	}
	
	@Override
	public void sincFinalize(String error, final ProgressDialog pd) {
		if(!StringUtils.isEmpty(error)){
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}else{
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			recargarTabla();
			pd.dismiss();

			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(getResources().getString(R.string.cambioRealizado));
			ad.setCancelable(false);

			ad.show();
			// The user cannot dismiss the confirmation. AlertTimerTask receives the dialog and the
			// timer and is scheduled once, 2000 ms later.
			Timer timer = new Timer();
			TimerTask task = new AlertTimerTask(ad, timer);
			timer.schedule(task, 2000);
		}
	}
	
	private void recargarTabla() {
		// invalidate acts on the old panel before setContentView replaces it. init then binds
		// every text, icon and listener to the new views.
		findViewById(R.id.panelPrincipal).invalidate();
		setContentView(R.layout.configuracion_modulos);
		init();
	}

	@Override
	public void finish() {
		Intent i = this.getIntent();
		if(hayQueRecargar) i.putExtra(RECARGAR, true);
		setResult(RESULT_OK, i);
		super.finish();
	}

}
