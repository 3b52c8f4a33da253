/*
 * Start-up screen used when the app is opened from a requests notification; it has no rating
 * prompt and does all its work in onCreate. It notes the NOTIFICACION_SOLICITUDES extra and either
 * hands the database to DBSincRegenerate200 when the preference flag is set, or loads the active
 * user and schedules SplashTimerTask after splashDelay. If a user is found, the task applies the
 * stored language and either runs SincTask, whose result comes back through sincFinalize, or
 * forwards at once with the requests extra.
 */
package com.drasarix.appreserva;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.database.DBSincRegenerate200;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.sinc.SincronizarListener;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivityNotifSolicitudes extends Activity implements SincronizarListener {
    
	// Sincronizar
	public static String prefName = "appReservaPrefs";
	/**
	 * Preference key in prefName that, when true, makes onCreate regenerate the database instead
	 * of starting the timer.
	 */
	public static String prefSincAndRegenerate = "sincAndRegenerate";
	
	/**
	 * Milliseconds before SplashTimerTask runs.
	 */
	private long splashDelay = 2000;
	private Timer timer;
	
	private boolean entradaNotificacionSolicitudes = false;
	/**
	 * Never set to true in this class, so only the requests flag can skip sync here.
	 */
	private boolean entradaNotificacionNovedades = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();
					
		setContentView(R.layout.splash_screen);
					
		if (Utils.isTablet10inchs(this)) {
			UsuarioSingleton.getInstance().setVersionMovil(false);
		}
				
		// Notificaion solicitudes
		Intent intent = getIntent();
		// With this extra present, the timer task skips sync and forwards with
		// NOTIFICACION_SOLICITUDES set.
		if (intent.getExtras() != null && intent.getExtras().containsKey(MainActivity.NOTIFICACION_SOLICITUDES)) {
			entradaNotificacionSolicitudes = true;
		}
		// Datos
		DBHelper dbh = new DBHelper(this);
		final SQLiteDatabase db = dbh.getReadableDatabase();
		// Sincronizar y regenerar la base de datos si esta marcado en preferencias
		boolean seguir = true;
		SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// On this path no user is loaded and no timer is scheduled; further navigation is left to
		// DBSincRegenerate200.
		if (prefs.contains(prefSincAndRegenerate) && prefs.getBoolean(prefSincAndRegenerate, false)) {
			seguir = false;
			new DBSincRegenerate200(SplashScreenActivityNotifSolicitudes.this, dbh, db);	
		}
		if (seguir) {
			// Sesion abierta
			String[] projection = {Usuario.campoId, Usuario.campoPassword};
			String selection = Usuario.campoActivo + " = ? ";
			String[] selectionArgs = { "1"};
			// Reads id and password of users whose active column is "1"; only the first row is
			// used.
			Cursor c = db.query(Usuario.nombre_tabla, projection, selection, selectionArgs, null, null, null);
			if (c.moveToFirst() ) {
				UsuarioSingleton.getInstance().setId(c.getInt(0));
				UsuarioSingleton.getInstance().setPwd(c.getString(1));
				UsuarioConfiguracionSingleton.getInstance().recargar(dbh, db);
			}
			c.close();
			
			TimerTask task = new SplashTimerTask(this);
			timer = new Timer();
			// The task runs on the Timer's background thread, so its UI work is posted with
			// runOnUiThread.
			timer.schedule(task, splashDelay);		
		}
	}
	
	// SINC!
	@Override
	public void sincInitialize() {}
	
	@Override
	public void sincFinalize(String error, final ProgressDialog pd) {
		UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
		// A non-empty error is shown in a dialog that cannot be dismissed with the back button;
		// pressing OK routes the same way as the success branch.
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(error)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Without a stored version the user goes to SelectVersionActivity;
							// otherwise the phone version picks the calendar or list depending on
							// calendar mode, and the tablet version goes to
							// PrincipalTabletActivity.
							Class<?> cl = SelectVersionActivity.class;
							if (UsuarioSingleton.getInstance().getVersionMovilNULL() != null) {
								if (UsuarioSingleton.getInstance().getVersionMovil()) {
									if (!UsuarioSingleton.getInstance().isModCalendario()) {
										cl = ListaActivity.class;
									} else {
										cl = CalendarioActivity.class;
									}
								} else {
									cl = PrincipalTabletActivity.class;
								}
							}
							Intent mainIntent = new Intent().setClass(SplashScreenActivityNotifSolicitudes.this, cl);
							SplashScreenActivityNotifSolicitudes.this.startActivity(mainIntent);
							SplashScreenActivityNotifSolicitudes.this.finish();

							pd.dismiss();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
			// Canceling routes the same way as the OK button.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Class<?> cl = SelectVersionActivity.class;
					if (UsuarioSingleton.getInstance().getVersionMovilNULL() != null) {
						if (UsuarioSingleton.getInstance().getVersionMovil()) {
							if (!UsuarioSingleton.getInstance().isModCalendario()) {
								cl = ListaActivity.class;
							} else {
								cl = CalendarioActivity.class;
							}
						} else {
							cl = PrincipalTabletActivity.class;
						}
					}
					Intent mainIntent = new Intent().setClass(SplashScreenActivityNotifSolicitudes.this, cl);
					SplashScreenActivityNotifSolicitudes.this.startActivity(mainIntent);
					SplashScreenActivityNotifSolicitudes.this.finish();

					pd.dismiss();
				}
			});
		} else {
			Class<?> cl = SelectVersionActivity.class;
			if (UsuarioSingleton.getInstance().getVersionMovilNULL() != null) {
				if (UsuarioSingleton.getInstance().getVersionMovil()) {
					if (!UsuarioSingleton.getInstance().isModCalendario()) {
						cl = ListaActivity.class;
					} else {
						cl = CalendarioActivity.class;
					}
				} else {
					cl = PrincipalTabletActivity.class;
				}
			}
			Intent mainIntent = new Intent().setClass(this, cl);
			
			startActivity(mainIntent);
			finish();
			pd.dismiss();
		}
	}


	/**
	 * Runs once after splashDelay; it syncs or forwards when onCreate found an active user, and
	 * otherwise goes to SelectVersionActivity.
	 */
	private class SplashTimerTask extends TimerTask {
		Activity activity;

		public SplashTimerTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			if (UsuarioSingleton.getInstance().getId() > 0) {
				String idioma = UsuarioSingleton.getInstance().getIdioma();
				// Espanol por defecto
				Locale locale = new Locale("es");
				// "cat" maps to locale "ca" and "en" to "en"; any other code falls back to
				// Spanish.
				if (idioma.equals("cat")) {
					locale = new Locale("ca");
				} else if (idioma.equals("en")) {
					locale = new Locale("en");
				}
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				// The new locale is applied to the base context's resources so that strings loaded
				// afterwards are in that language.
				getBaseContext().getResources().updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
				
				this.activity.runOnUiThread(new Runnable() {
					public void run() {
						
						// Notificacion solicitudes o novedades valoracion: No sincronizar
						if (!entradaNotificacionNovedades && !entradaNotificacionSolicitudes) { 
							final ProgressDialog pd = new ProgressDialog(SplashScreenActivityNotifSolicitudes.this);
							pd.setTitle("AppReserva");
							pd.setMessage(getResources().getString(R.string.sincronizando));
							pd.setCancelable(false);
							pd.setIndeterminate(true);
							pd.show();
							// This activity is the listener, so sincFinalize receives the outcome
							// along with pd.
							new SincTask(SplashScreenActivityNotifSolicitudes.this, pd, SplashScreenActivityNotifSolicitudes.this).execute();
						} else {
							Class<?> cl = SelectVersionActivity.class;
							if (UsuarioSingleton.getInstance().getVersionMovilNULL() != null) {
								if (UsuarioSingleton.getInstance().getVersionMovil()) {
									if (!UsuarioSingleton.getInstance().isModCalendario()) {
										cl = ListaActivity.class;
									} else {
										cl = CalendarioActivity.class;
									}
								} else {
									cl = PrincipalTabletActivity.class;
								}
							}
							Intent mainIntent = new Intent().setClass(SplashScreenActivityNotifSolicitudes.this, cl);
							// Notificacion solicitudes
							if (entradaNotificacionSolicitudes)
								mainIntent.putExtra(MainActivity.NOTIFICACION_SOLICITUDES, true);
							if (entradaNotificacionNovedades)
								mainIntent.putExtra(MainActivity.NOTIFICACION_NOVEDADES, true);
							
							SplashScreenActivityNotifSolicitudes.this.startActivity(mainIntent);
							SplashScreenActivityNotifSolicitudes.this.finish();
						}
						
					}
				});
			} else {
				// No active user was found, so the version and login flow starts from
				// SelectVersionActivity.
				Intent mainIntent = new Intent().setClass(SplashScreenActivityNotifSolicitudes.this, SelectVersionActivity.class);

				SplashScreenActivityNotifSolicitudes.this.startActivity(mainIntent);
				SplashScreenActivityNotifSolicitudes.this.finish();
			}
			// The one task has run, so the Timer's thread is released.
			timer.cancel();
		}
	}

}
