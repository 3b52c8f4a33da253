/*
 * Shows one booking request, looked up by the id passed in the intent, and lets the user act on
 * it. Opening an unread request (state 1) marks it read (state 2). Converting it to a reservation
 * sets state 3, discarding sets 0 and recovering sets 2. Each action saves the request locally,
 * redraws the screen through cargar and then starts a SincTask whose callback, sincFinalize, uses
 * the flags creadaNuevaReserva and finalizar to choose between showing a message and closing,
 * closing at once, or staying. On closing, the result intent carries ACTUALIZAR and, after a
 * conversion, ACTUALIZAR_RESERVAS, so the caller can refresh its lists.
 */
package com.drasarix.appreserva.solicitudes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.bd.SolicitudDB;
import com.drasarix.appreserva.comunicaciones.Comunicaciones;
import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.ShowMessageAndFinish;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Actividad para ver los detalles de una solicitud
 */
public class VerSolicitudActivity extends MainActivity implements Comunicaciones {
	
	/**
	 * Extra added to the result intent only when a reservation was created here.
	 */
	protected static String ACTUALIZAR_RESERVAS = "actualizar_reservas";
	
	/**
	 * Message shown after a conversion; sincFinalize appends any sync error to it before it is
	 * displayed.
	 */
	private String msgInfo;
	/**
	 * Set by crearReserva; tells sincFinalize and the home button to report new reservations and
	 * to show msgInfo before closing.
	 */
	private boolean creadaNuevaReserva = false;
	/**
	 * Set only by a confirmed discard, so the sync callback closes the screen with RESULT_OK.
	 */
	private boolean finalizar = false;
	private ScrollView scrollView;
	private LinearLayout panel;
	/**
	 * Last panel placed above the communications panel: the actions panel when it is shown,
	 * otherwise the other-data panel.
	 */
	private View panelPadre;
	/**
	 * Kept so onActivityResult can swap it in place after an email is sent.
	 */
	private View panelComunicaciones;
	private Solicitud solicitud;
	/**
	 * Id of the unread-requests notification, cancelled once no unread request remains.
	 */
	public static int ID_NOTIFICATION = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// The id extra must exist and be positive; otherwise the screen closes without building
		// any layout.
		if (i.getExtras() != null && i.getExtras().containsKey("solicitudId") && i.getIntExtra("solicitudId", 0) > 0) {
			setContentView(R.layout.ver_solicitud_activity);
			// initialize comes before the findViewById calls and before cargar, which fills the
			// panel these calls look up.
			initialize();
			scrollView = (ScrollView) findViewById(R.id.scrollView);
			panel = (LinearLayout) findViewById(R.id.panel);
			int id = i.getIntExtra("solicitudId", 0);
			cargar(id);
			mostrarHome();
		} else {
			// Error: se debe tener el id de la solicitud
			finish();
		}
	}
	

	@Override
	protected void crearHeaderAlojamiento() {
		// configurar cabecera para customizar
		ActionBar actionBar = getSupportActionBar();
		// Replaces the default action bar title with a custom view that shows the upper-cased word
		// for request and a transparent icon.
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		((TextView) viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(getResources().getString(R.string.solicitud).toUpperCase(Locale.getDefault()));
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}	
	
	/**
	 * Rebuilds the whole screen from the stored request. The action methods call it again after
	 * changing the state, so the panels reflect the new state. If no request is found, it records
	 * the pending refresh and closes.
	 */
	public void cargar(int solicitudId) {
		View loaderView = findViewById(R.id.loader);
		solicitud = ConcentradorConsultas.getSolicitudVer(this, solicitudId);
		if (solicitud != null) {
			
			if (solicitud.getEstado() == 1) {
				// Esta solicitud esta sin leer, la marcamos como leida
				solicitud.setEstado(2);
				// The modification stamp is updated with the state so the next sync sends the
				// change.
				solicitud.setModificacion(TimeUtils.getDateSinc());
				
				DBHelper dbh = new DBHelper(this);
				SQLiteDatabase db = dbh.getReadableDatabase();
				// SolicitudDB.insert is used here and in every action to save the changed request.
				SolicitudDB.insert(db, solicitud);
				dbh.close();
				
				hayQueActualizar = true;
				// Boxing with Integer.valueOf makes List.remove delete by value, not by position.
				UsuarioSingleton.getInstance().getSolicitudesNoLeidas().remove(Integer.valueOf(solicitud.getId()));
				
				if (UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size() == 0) {
					// Borramos la notificacion porque ya no quedan sin leer
					NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(ID_NOTIFICATION);
				}
				
				ProgressDialog pd = new ProgressDialog(this);
				pd.setTitle("AppReserva");
				pd.setMessage(getResources().getString(R.string.sincronizando));
				pd.setCancelable(false);
				pd.setIndeterminate(true);

				// Sincronizamos como leida
				hayQueActualizar = true;
				// Starts a sync so the server also sees the request as read.
				new SincTask(this, pd, this).execute();
				
			}

			// Clearing first lets cargar be called repeatedly without duplicating panels.
			panel.removeAllViews();
			
			// Cabecera con los datos personales
			panel.addView(CreateViews.crearHeaderSolicitud(this, solicitud, false));
			
			// Permite indicar otros datos
			View panelOtrosDatos = CreateViews.crearOtrosDatosSolicitud(this, solicitud);
			panel.addView(panelOtrosDatos);
			
			// La cabecera para los otros paneles
			panelPadre = panelOtrosDatos;
			
			// Actions appear only while the request is not yet a reservation and its departure
			// date is today or later, comparing dates only. A request whose departure was
			// yesterday gives a negative comparison, so no actions panel is shown.
			if (solicitud.getEstado() != 3 &&  Utils.compararSoloFecha(solicitud.getSalida(), new Date()) >= 0) {
				// si no se ha pasado a reserva y la fecha de salida es hoy o posterior a la fecha actual
				// mostramos el panel de acciones
				panelPadre = CreateViews.crearAccionesSolicitud(this, solicitud);
				panel.addView(panelPadre);
			}
			
			// Enviar comunicaciones si esta configurado
			if (UsuarioSingleton.getInstance().isModComunicaciones()) {
				// Built only when the communications module is enabled for the user.
				panelComunicaciones = CreateViews.crearComunicacionesSolicitud(this, solicitud, scrollView, panelPadre, true);
				panel.addView(panelComunicaciones);
			}
			
			// Las fechas de entrada y salida, con numero de dias
			panel.addView(CreateViews.crearFechasSolicitud(this, solicitud));
			
			// Mostrar el panel
			loaderView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		} else {
			// With no request to show, a pending change is still reported to the caller before
			// closing.
			if (hayQueActualizar) {
				Intent i = getIntent();
				i.putExtra(ACTUALIZAR, true);
				setResult(RESULT_OK, i);
			}
			finish();
		}
	}
	
	/**
	 * Chooses the lodgings for the new reservation. With more than one lodging, a dialog of
	 * checkboxes is shown, preselecting those named in the request. With a single lodging, that
	 * one is used directly. The else branch reads the first entry, so the user must have at least
	 * one lodging.
	 */
	public void pasarAReserva(View v) {
		final List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
		final List<Integer> alojsSeleccionados = new ArrayList<Integer>();
		final List<CheckBox> chks = new ArrayList<CheckBox>();
		if (alojs.size() > 1) {
			// Deben elegir el alojamiento al que pasar la reserva.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_alojamientos);
			dialog.setTitle(R.string.seleccionar);

			LinearLayout panelChecksAlojamientos = (LinearLayout) dialog.findViewById(R.id.panelChecksAlojamientos);

			final View mensajeError = dialog.findViewById(R.id.seleccionarAlojamientosError);
			
			Button btnAceptar = (Button) dialog.findViewById(R.id.btnAceptar);
			
			for (int i = 0; i < alojs.size(); i++) {
				Alojamiento aloj = alojs.get(i);
				CheckBox checkBox = new CheckBox(this);
				// The lodging id is kept in the tag so the accept handler can collect it from the
				// checked boxes.
				checkBox.setTag(aloj.getId());
				checkBox.setText(aloj.getIdentificador() + ".- " + aloj.getNombre());
				for (Alojamiento a : solicitud.getAlojamientos()) {
					// El check estará seleccionado si contiene el alojamiento en el que se ha solicitado
					if (a.getId() == aloj.getId()) {
						checkBox.setChecked(true);
					}
				}
				panelChecksAlojamientos.addView(checkBox);
				chks.add(checkBox);
			}
			
			btnAceptar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Checked ids are gathered only when accept is pressed, so unchecking before
					// that has no lasting effect.
					for (CheckBox chk : chks) {
						if (chk.isChecked()) {
							alojsSeleccionados.add((Integer) chk.getTag());
						}
					}
					// With nothing checked, the dialog stays open and shows its error view instead
					// of creating a reservation.
					if (alojsSeleccionados.size() > 0) {
						crearReserva(solicitud, alojsSeleccionados);
						dialog.dismiss();
					} else {
						mensajeError.setVisibility(View.VISIBLE);
					}
				}
			});

			Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancelar);
			btnCancelar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialog.dismiss();					
				}
			});
			
			dialog.show();
		} else {
			// Solo hay un alojamiento, lo usamos directamente para crear la reserva
			alojsSeleccionados.add(alojs.get(0).getId());
			crearReserva(solicitud, alojsSeleccionados);
		}
		
	}
	
	/**
	 * Toma los datos de la solicitud para crear una nueva reserva. Esta reserva
	 * se creará en los alojamientos seleccionados.
	 */
	private void crearReserva(Solicitud sol, List<Integer> alojsSeleccionados) {
		
		// The new reservation starts in state 1.
		Reserva reserva = new Reserva();
		reserva.setEstado(1);
		
		// Entry and exit keep the request's dates but are set to 00:01:00.000. For example, a
		// request entering at 17:45 yields an entry at 00:01 of that same day.
		Calendar ent = new GregorianCalendar();
		ent.setTime(sol.getEntrada());
		ent.set(Calendar.HOUR_OF_DAY, 0);
		ent.set(Calendar.MINUTE, 1);
		ent.set(Calendar.SECOND, 0);
		ent.set(Calendar.MILLISECOND, 0);
		reserva.setEntrada(ent.getTime());

		Calendar sal = new GregorianCalendar();
		sal.setTime(sol.getSalida());
		sal.set(Calendar.HOUR_OF_DAY, 0);
		sal.set(Calendar.MINUTE, 1);
		sal.set(Calendar.SECOND, 0);
		sal.set(Calendar.MILLISECOND, 0);
		reserva.setSalida(sal.getTime());
		
		reserva.setAdultos(sol.getAdultos());
		reserva.setNinos(sol.getNinos());

		reserva.setNombreC1(sol.getNombre());
		reserva.setApellido1C1(sol.getApellido1());
		reserva.setApellido2C1(sol.getApellido2());

		// A number beginning with 6 is stored as the guest's mobile; any other non-empty number is
		// stored as a landline. Null or empty numbers are skipped.
		if (sol.getTelefono() != null && sol.getTelefono().length() > 0) {
			if (sol.getTelefono().startsWith("6")) {
				reserva.setMovilC1(sol.getTelefono());
			} else {
				reserva.setTelefonoC1(sol.getTelefono());
			}
		}
		
		reserva.setEmailC1(sol.getEmail());
		
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		// The reservation holds one lodging object per selected id, carrying only the id.
		for (Integer idAloj : alojsSeleccionados) {
			Alojamiento a = new Alojamiento(); 
			a.setId(idAloj);
			reserva.getAlojamientosObj().add(a);
		}
		
		ReservaDB.insertAPP(db, reserva);
		
		// State 3 hides the actions panel on the next cargar, so the request cannot be converted
		// twice.
		solicitud.setEstado(3);
		solicitud.setModificacion(TimeUtils.getDateSinc());
		SolicitudDB.insert(db, solicitud);
		dbh.close();

		hayQueActualizar = true;
		creadaNuevaReserva = true;
		
		msgInfo = getResources().getString(R.string.pasarAReservaUnoOK);
		// The plural message is used when more than one lodging was selected.
		if (alojsSeleccionados.size() > 1) {
			msgInfo = getResources().getString(R.string.pasarAReservaOK);
		}
		// Redibujar la página para que ya no se pueda pasar a reserva
		cargar(solicitud.getId());
		
		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.sincronizando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		
		// The sync callback then shows msgInfo and closes, because creadaNuevaReserva is set.
		new SincTask(this, pd, this).execute();
		
	}
	
	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		// The message normally stays for 2000 ms. After a sync error, that delay drops to 0 and
		// the error text is added to msgInfo.
		int timeInfo = 2000;
		Intent intent = getIntent();
		intent.putExtra(ACTUALIZAR, "si");
		if (!StringUtils.isEmpty(error)) {
			// Hubo error durante la sincronización, añadimos información de esto.
			msgInfo += "\n\n" + error + "\n";
			pd.dismiss();
			timeInfo = 0;
		}
		// Only after a conversion is msgInfo shown; ShowMessageAndFinish receives the intent with
		// both refresh extras.
		if (creadaNuevaReserva) {
			intent.putExtra(ACTUALIZAR_RESERVAS, true);
			pd.dismiss();
			// Indicar que la reserva se ha creado, y finalizar
			new ShowMessageAndFinish().run(this, msgInfo, intent, timeInfo);
		} else if (finalizar) {
			// Se ha finalizado esta visita
			setResult(RESULT_OK, intent);
			pd.dismiss();
			finish();
		} else {
			pd.dismiss();
		}
	}
	
	/**
	 * Asks for confirmation, then sets state 0, saves, redraws and syncs. finalizar makes the sync
	 * callback close the screen.
	 */
	public void descartar(View v) {
		new AlertDialog.Builder(this)
        .setTitle("AppReserva")
        .setMessage(getResources().getString(R.string.estaSeguro))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	solicitud.setEstado(0);
        		solicitud.setModificacion(TimeUtils.getDateSinc());
        		
        		DBHelper dbh = new DBHelper(VerSolicitudActivity.this);
        		SQLiteDatabase db = dbh.getReadableDatabase();
        		SolicitudDB.insert(db, solicitud);
        		dbh.close();
        		
        		hayQueActualizar = true;
        		
        		// Recargamos la pagina para evitar que vuelva a pulsar sobre aceptar o descartar
        		cargar(solicitud.getId());
        		
        		ProgressDialog pd = new ProgressDialog(VerSolicitudActivity.this);
        		pd.setTitle("AppReserva");
        		pd.setMessage(getResources().getString(R.string.sincronizando));
        		pd.setCancelable(false);
        		pd.setIndeterminate(true);
        		pd.show();
        		
        		hayQueActualizar = true;
        		finalizar = true;
        		new SincTask(VerSolicitudActivity.this, pd, VerSolicitudActivity.this).execute();
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();

	}
	
	/**
	 * Returns the request to state 2 (read), saves, redraws and syncs. finalizar stays unset, so
	 * the screen remains open afterwards.
	 */
	public void recuperar(View v) {
		solicitud.setEstado(2);
		solicitud.setModificacion(TimeUtils.getDateSinc());
		
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SolicitudDB.insert(db, solicitud);
		dbh.close();
		
		hayQueActualizar = true;
		
		// Recargamos la pagina para evitar que vuelva a pulsar sobre aceptar o descartar
		cargar(solicitud.getId());
		
		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.sincronizando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		
		hayQueActualizar = true;
		new SincTask(this, pd, this).execute();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
        		// The home button reports pending changes, adding ACTUALIZAR_RESERVAS after a
        		// conversion, before closing.
        		if (hayQueActualizar) {
        			Intent i = getIntent();
        			i.putExtra(ACTUALIZAR, true);
        			if (creadaNuevaReserva) {
        				i.putExtra(ACTUALIZAR_RESERVAS, true);
        			}
        			setResult(RESULT_OK, i);
        		}
        		finish();
	            break;  
	        default:
	        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
	

	public void enviarConfirmacionReserva(View v) {
	}

	public void enviarConfirmacionPago(View v) {

	}

	public void enviarCancelacionReserva(View v) {

	}

	@Override
	public void enviarCorreo(View v) {
		// Opens the email flow for the requester's address and this request's id.
		enviar(solicitud.getEmail(), solicitud.getId(), 0, 1);
	}
	

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null && data.getExtras() != null) {
			
			// A request for another view is passed back to the caller under the "vista" extra, and
			// this screen closes.
			if (data.getExtras().containsKey(VISTA)) {
				// Se ha pedido otra vista: la devolvemos y cerramos
				Intent i = getIntent();
				i.putExtra("vista", data.getStringExtra(VISTA));
				setResult(RESULT_OK, i);
				finish();
				
			
			} else if (data.getExtras().containsKey(MailActivity.CORREO_ENVIADO)) {
				// Nos acaba de llegar el indicador de que se ha enviado el correo, tenemos que volver a dibujar el panel
				View pc = CreateViews.crearComunicacionesSolicitud(this, solicitud, scrollView, panelPadre, true);
				ViewGroup parent = (ViewGroup) panelComunicaciones.getParent();
				int index = parent.indexOfChild(panelComunicaciones);
				parent.removeView(panelComunicaciones);
				parent.addView(pc, index);
				panelComunicaciones = pc;
			}
		}
	}
	
	
	@Override
	public void finish() {
		// Every close, including those from cargar and onCreate, adds ACTUALIZAR with RESULT_OK
		// when something changed.
		if (hayQueActualizar) {
			Intent i = getIntent();
			i.putExtra(ACTUALIZAR, true);
			setResult(RESULT_OK, i);
		}
		super.finish();
	}
}
