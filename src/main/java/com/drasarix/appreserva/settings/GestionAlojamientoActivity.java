/*
 * Lists the user's lodgings as rows built from UsuarioSingleton and from the groups in
 * ConcentradorConsultas. Each row's buttons and check boxes open a confirmation, a data dialog or
 * a portal dialog, and every path ends in cambiar with a change code. cambiar shows one
 * non-cancelable ProgressDialog and starts AlojamientoTask with this activity as the listener. The
 * same dialog is handed on to SincTask and closed in whichever callback ends the chain. A
 * successful change sets hayQueRecargar, and finish hands that flag back to the screen that opened
 * this one.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Grupo;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that lists the current user's lodgings and creates, edits or deletes them, links or unlinks
 * them to the DrasaRix and MiCasaRural portals, sets the other lodgings that a lodging groups, and
 * switches the DrasaRix calendar and request sync; each change goes through AlojamientoTask and then SincTask, and the list is rebuilt only after
 * both succeed.
 */
public class GestionAlojamientoActivity extends MainActivity implements AlojamientoListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before init, because every findViewById in init and
		// rellenarListaAlojamientos looks inside it.
		setContentView(R.layout.configuracion_alojamientos);

		initialize();
		init();

	}

	/**
	 * The new-lodging button passes null, which makes mostrarEdicion open empty fields and send
	 * change code 1.
	 */
	protected void init(){

		Button btnNuevo = (Button)findViewById(R.id.btnNuevoAlojamiento);
		btnNuevo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarEdicion(null);
			}
		});

		rellenarListaAlojamientos();

		setupUI(findViewById(R.id.panelPrincipal));

	}

	/**
	 * The list is rebuilt from scratch on every call. removeAllViews stops the repeated calls
	 * after each change or failure from stacking duplicate rows. The groups are read once per
	 * rebuild, not once per row.
	 */
	protected void rellenarListaAlojamientos() {
		final Resources res = getResources();

		LinearLayout lista = (LinearLayout)findViewById(R.id.listaAlojamientos);
		lista.removeAllViews();
		List<Grupo> grupos = ConcentradorConsultas.getGrupos(this);

		for (final Alojamiento aloj : UsuarioSingleton.getInstance().getAlojamientos()) {

			View fila = getLayoutInflater().inflate(R.layout.item_alojamiento, null);

			// Optional parts are added as extra lines only when they are not empty. For example,
			// identifier A1, name Casa and only an address give "<b>A1</b>.-
			// Casa<br/><b>label:</b> address".
			String datosTxt = "<b>" + aloj.getIdentificador() + "</b>.- " + aloj.getNombre();
			if (!StringUtils.isEmpty(aloj.getNombreCliente())) {
				datosTxt += "<br/><b>" + res.getString(R.string.alojNombreCliente) + ":</b> " + aloj.getNombreCliente();
			}
			if (!StringUtils.isEmpty(aloj.getDatosPropietario())) {
				datosTxt += "<br/><b>" + res.getString(R.string.alojDatosPropietario) + ":</b> " + aloj.getDatosPropietario();
			}
			if (!StringUtils.isEmpty(aloj.getDireccion())) {
				datosTxt += "<br/><b>" + res.getString(R.string.alojDireccion) + ":</b> " + aloj.getDireccion();
			}
			// Grouped names are joined with ", ", so grouped lodgings B and C show as "B, C", and
			// with none the line is left out.
			String agrupados = "";
			for (Alojamiento a : agrupados(grupos, aloj)) {
				agrupados += (agrupados.isEmpty() ? "" : ", ") + a.getNombre();
			}
			if (!agrupados.isEmpty()) {
				datosTxt += "<br/><b>" + res.getString(R.string.alojAgrupa) + ":</b> " + agrupados;
			}
			((TextView)fila.findViewById(R.id.datosAlojamiento)).setText(Html.fromHtml(datosTxt));

			fila.findViewById(R.id.btnEditar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostrarEdicion(aloj);
				}
			});

			fila.findViewById(R.id.btnEliminar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting is change code 3, sent only after the user confirms.
					confirmar(res.getString(R.string.alojEliminar), 3, aloj);
				}
			});

			// DrasaRix: link when not linked; otherwise unlink, change the access data and switch
			// the calendar and request sync, whose state is read from the stored keys.
			TextView drasaRixTxt = (TextView)fila.findViewById(R.id.drasaRixAlojamiento);
			Button btnDrasaRix = (Button)fila.findViewById(R.id.btnDrasaRix);
			Button btnCambiarDrasaRix = (Button)fila.findViewById(R.id.btnCambiarDrasaRix);
			final CheckBox sincCalendario = (CheckBox)fila.findViewById(R.id.sincCalendarioAlojamiento);
			final CheckBox sincSolicitud = (CheckBox)fila.findViewById(R.id.sincSolicitudAlojamiento);
			// An empty DrasaRix id means the lodging is not linked. The change-access button and
			// both sync boxes are hidden, because they only apply to a linked lodging.
			if (StringUtils.isEmpty(aloj.getIdDrasaRix())) {
				drasaRixTxt.setText(Html.fromHtml("<b>DrasaRix:</b> " + res.getString(R.string.alojNoAsociado)));
				btnDrasaRix.setText(R.string.alojAsociar);
				btnDrasaRix.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mostrarPortal(4, aloj);
					}
				});
				btnCambiarDrasaRix.setVisibility(View.GONE);
				sincCalendario.setVisibility(View.GONE);
				sincSolicitud.setVisibility(View.GONE);
			} else {
				drasaRixTxt.setText(Html.fromHtml("<b>DrasaRix:</b> "
						+ res.getString(R.string.alojAsociado, aloj.getIdDrasaRix(), aloj.getEmailDrasaRix())));
				btnDrasaRix.setText(R.string.alojDesasociar);
				btnDrasaRix.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmar(res.getString(R.string.alojDesasociarSeguro, "DrasaRix"), 8, aloj);
					}
				});
				btnCambiarDrasaRix.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mostrarPortal(10, aloj);
					}
				});
				// Each box shows whether the matching key is stored. By the time onClick runs, the
				// box has already toggled, so isChecked passes the state the user wants.
				sincCalendario.setChecked(!StringUtils.isEmpty(aloj.getClaveAppReserva()));
				sincCalendario.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Code 6 switches calendar sync and code 7 switches request sync, each
						// carrying only its own box's value.
						cambiar(6, aloj, null, null, null, null, null, null, null, null,
								sincCalendario.isChecked(), false, null);
					}
				});
				sincSolicitud.setChecked(!StringUtils.isEmpty(aloj.getClaveSolAppReserva()));
				sincSolicitud.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cambiar(7, aloj, null, null, null, null, null, null, null, null,
								false, sincSolicitud.isChecked(), null);
					}
				});
			}

			// MiCasaRural: only link and unlink.
			TextView miCasaRuralTxt = (TextView)fila.findViewById(R.id.miCasaRuralAlojamiento);
			Button btnMiCasaRural = (Button)fila.findViewById(R.id.btnMiCasaRural);
			// MiCasaRural uses code 5 to link and code 9 to unlink, with the same empty-id test as
			// DrasaRix.
			if (StringUtils.isEmpty(aloj.getIdMiCasaRural())) {
				miCasaRuralTxt.setText(Html.fromHtml("<b>MiCasaRural:</b> " + res.getString(R.string.alojNoAsociado)));
				btnMiCasaRural.setText(R.string.alojAsociar);
				btnMiCasaRural.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mostrarPortal(5, aloj);
					}
				});
			} else {
				miCasaRuralTxt.setText(Html.fromHtml("<b>MiCasaRural:</b> "
						+ res.getString(R.string.alojAsociado, aloj.getIdMiCasaRural(), aloj.getEmailMiCasaRural())));
				btnMiCasaRural.setText(R.string.alojDesasociar);
				btnMiCasaRural.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmar(res.getString(R.string.alojDesasociarSeguro, "MiCasaRural"), 9, aloj);
					}
				});
			}

			// Rows follow the order of UsuarioSingleton's lodging list.
			lista.addView(fila);
		}
	}

	/**
	 * Asks before a change that takes something away (3 delete, 8 and 9 unlink).
	 */
	protected void confirmar(String mensaje, final int codCambio, final Alojamiento aloj) {
		new AlertDialog.Builder(GestionAlojamientoActivity.this)
		.setTitle("AppReserva")
		.setMessage(mensaje)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirmation forwards only the code and the lodging, because these changes take
				// no form data.
				cambiar(codCambio, aloj, null, null, null, null, null, null, null, null, false, false, null);
			}})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	protected void crearHeaderAlojamiento() {
		// This screen shows a fixed upper-case title in the action bar instead of the lodging
		// header.
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(getResources().getString(R.string.configuracion_unidades_alojamiento).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		// A transparent drawable takes the place of the icon, so only the custom title view shows.
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected int getIconos() {
		// This screen uses the menu resource iconos_sin.
		return R.menu.iconos_sin;
	}

	/**
	 * Opens the lodging data dialog; a null alojamiento means a new one with empty fields.
	 */
	protected void mostrarEdicion(final Alojamiento aloj) {
		final Dialog dialog = new Dialog(GestionAlojamientoActivity.this);
		dialog.setContentView(R.layout.dialog_alojamiento);
		if (aloj == null) {
			dialog.setTitle(R.string.alojNuevo);
		} else {
			dialog.setTitle(R.string.alojEditar);
		}
		// The same layout serves mostrarPortal, which hides the data panel instead of the portal
		// panel.
		dialog.findViewById(R.id.panelPortalAlojamiento).setVisibility(View.GONE);

		final TextView identificadorTxt = (TextView)dialog.findViewById(R.id.identificadorAlojamiento);
		final TextView nombreTxt = (TextView)dialog.findViewById(R.id.nombreAlojamiento);
		final TextView nombreClienteTxt = (TextView)dialog.findViewById(R.id.nombreClienteAlojamiento);
		final TextView datosPropietarioTxt = (TextView)dialog.findViewById(R.id.datosPropietarioAlojamiento);
		final TextView direccionTxt = (TextView)dialog.findViewById(R.id.direccionAlojamiento);

		if (aloj != null) {
			identificadorTxt.setText(aloj.getIdentificador());
			nombreTxt.setText(aloj.getNombre());
			nombreClienteTxt.setText(aloj.getNombreCliente());
			datosPropietarioTxt.setText(aloj.getDatosPropietario());
			direccionTxt.setText(aloj.getDireccion());
		}

		// One box per other lodging of the user, ticked when this lodging already groups it.
		LinearLayout panelGrupo = (LinearLayout)dialog.findViewById(R.id.panelGrupoAlojamiento);
		// For a null lodging, agrupados returns an empty list, so every box for a new lodging
		// starts unticked.
		List<Alojamiento> agrupados = agrupados(ConcentradorConsultas.getGrupos(this), aloj);
		final List<CheckBox> checks = new ArrayList<CheckBox>();
		for (Alojamiento otro : UsuarioSingleton.getInstance().getAlojamientos()) {
			// The lodging being edited is skipped by id so it cannot group itself. A new lodging
			// lists all of them.
			if (aloj == null || otro.getId() != aloj.getId()) {
				CheckBox check = new CheckBox(this);
				check.setTag(otro);
				check.setText(otro.getIdentificador() + ".- " + otro.getNombre());
				// getGrupos fills its groups with these same Alojamiento objects.
				check.setChecked(agrupados.contains(otro));
				panelGrupo.addView(check);
				checks.add(check);
			}
		}
		// With no other lodging, for example when editing the user's only one, the grouping panel
		// is hidden.
		if (checks.isEmpty()) {
			panelGrupo.setVisibility(View.GONE);
		}

		Button btnAceptar = (Button) dialog.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String identificador = identificadorTxt.getText().toString();
				String nombre = nombreTxt.getText().toString();
				String nombreCliente = nombreClienteTxt.getText().toString();
				// Identifier, name and the name shown to guests are required (NOT NULL columns).
				if (StringUtils.isEmpty(identificador) || StringUtils.isEmpty(nombre)
						|| StringUtils.isEmpty(nombreCliente)) {
					mostrarDatosObligatorios();
				} else {
					// The dialog closes only after the check passes, so a failed check leaves the
					// typed values in place.
					hideSoftKeyboard();
					dialog.dismiss();
					// The grouped list holds the Alojamiento objects stored as tags on the ticked
					// boxes, and it is empty when none is ticked.
					List<Alojamiento> alojamientos = new ArrayList<Alojamiento>();
					for (CheckBox check : checks) {
						if (check.isChecked()) {
							alojamientos.add((Alojamiento) check.getTag());
						}
					}
					// Code 1 creates and code 2 edits the given lodging.
					cambiar((aloj == null) ? 1 : 2, aloj, identificador, nombre, nombreCliente,
							datosPropietarioTxt.getText().toString(), direccionTxt.getText().toString(),
							null, null, null, false, false, alojamientos);
				}
			}
		});
		Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Opens the portal access dialog: 4 links DrasaRix (with the two sync choices), 5 links
	 * MiCasaRural, 10 changes the DrasaRix access data.
	 */
	protected void mostrarPortal(final int codCambio, final Alojamiento aloj) {
		final Dialog dialog = new Dialog(GestionAlojamientoActivity.this);
		dialog.setContentView(R.layout.dialog_alojamiento);
		// Only code 5 is MiCasaRural, so codes 4 and 10 both show the DrasaRix title.
		dialog.setTitle((codCambio == 5) ? "MiCasaRural" : "DrasaRix");
		dialog.findViewById(R.id.panelDatosAlojamiento).setVisibility(View.GONE);
		dialog.findViewById(R.id.panelPortalAlojamiento).setVisibility(View.VISIBLE);
		// The sync choices appear only when linking DrasaRix (code 4).
		if (codCambio != 4) {
			dialog.findViewById(R.id.panelSincAlojamiento).setVisibility(View.GONE);
		}

		final TextView idExternoTxt = (TextView)dialog.findViewById(R.id.idExternoAlojamiento);
		final TextView usuarioTxt = (TextView)dialog.findViewById(R.id.usuarioPortalAlojamiento);
		final TextView passwordTxt = (TextView)dialog.findViewById(R.id.passwordPortalAlojamiento);
		final CheckBox sincCalendario = (CheckBox)dialog.findViewById(R.id.sincCalendarioPortal);
		final CheckBox sincSolicitud = (CheckBox)dialog.findViewById(R.id.sincSolicitudPortal);

		// Code 10 fills in the stored id and email but not the password. Since the check below
		// requires all three fields, the password has to be typed again.
		if (codCambio == 10) {
			idExternoTxt.setText(aloj.getIdDrasaRix());
			usuarioTxt.setText(aloj.getEmailDrasaRix());
		}

		Button btnAceptar = (Button) dialog.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String idExterno = idExternoTxt.getText().toString();
				String usuario = usuarioTxt.getText().toString();
				String password = passwordTxt.getText().toString();
				if (StringUtils.isEmpty(idExterno) || StringUtils.isEmpty(usuario)
						|| StringUtils.isEmpty(password)) {
					mostrarDatosObligatorios();
				} else {
					hideSoftKeyboard();
					dialog.dismiss();
					// For codes 5 and 10 the sync boxes are hidden, but their state is still
					// passed.
					cambiar(codCambio, aloj, null, null, null, null, null, idExterno, usuario, password,
							sincCalendario.isChecked(), sincSolicitud.isChecked(), null);
				}
			}
		});
		Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The lodgings that aloj groups: those of the group whose id is aloj's, none without one.
	 */
	private static List<Alojamiento> agrupados(List<Grupo> grupos, Alojamiento aloj) {
		// A group matches when its id equals the lodging's id. Its own list is returned and is
		// only read here.
		for (Grupo grupo : grupos) {
			if (aloj != null && grupo.getId() == aloj.getId()) {
				return grupo.getAlojamientos();
			}
		}
		return new ArrayList<Alojamiento>();
	}

	/**
	 * The alert opens over the still-open dialog, so the user can complete the fields after
	 * pressing OK.
	 */
	private void mostrarDatosObligatorios() {
		new AlertDialog.Builder(GestionAlojamientoActivity.this)
				.setTitle("AppReserva")
				.setMessage(getResources().getString(R.string.datosObligatorios))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * codCambio selects the change as AlojamientoTask numbers them; arguments a change does not
	 * use are passed as null or false; alojamientos are the lodgings that a new or edited one
	 * groups. A null alojamiento (new one) is sent as id 0.
	 */
	private void cambiar(final int codCambio, final Alojamiento aloj, final String identificador,
						 final String nombre, final String nombreCliente, final String datosPropietario,
						 final String direccion, final String idExterno, final String usuario,
						 final String password, final boolean sincCalendario, final boolean sincSolicitud,
						 final List<Alojamiento> alojamientos) {

		// Without a connection nothing is sent; the list is rebuilt so a clicked check box shows
		// the stored state again.
		if (!MainUtils.isOnline(this)) {
			rellenarListaAlojamientos();
			new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {

			// Not cancelable; it passes through AlojamientoTask and SincTask and is dismissed in
			// alojamientoFinalize on error or in sincFinalize.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();

			// AlojamientoTask takes the id as text, so lodging 12 is sent as "12".
			String id = (aloj == null) ? "0" : aloj.getId() + "";
			// This activity is both the context and the listener, and the same pd comes back
			// through alojamientoFinalize.
			new AlojamientoTask(GestionAlojamientoActivity.this, pd, GestionAlojamientoActivity.this,
					codCambio, id, nombre, idExterno, usuario, password, sincCalendario, sincSolicitud,
					identificador, nombreCliente, datosPropietario, direccion, alojamientos).execute();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// finish() hands the pending ACTUALIZAR and RECARGAR back.
				finish();
				break;
			default:
				// Other menu items are left to MainActivity.
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void alojamientoFinalize(String error, ProgressDialog pd, int codCambio) {
		if (!StringUtils.isEmpty(error)) {
			// On error, SincTask never starts, so the progress dialog has to be closed here.
			pd.dismiss();
			// The rebuild brings a clicked check box back to the stored state after the change
			// failed.
			rellenarListaAlojamientos();
			new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			// The lodgings change the headers and calendars of the calling screens.
			hayQueRecargar = true;
			// The same pd is passed on, so the progress dialog stays open through the sync.
			new SincTask(GestionAlojamientoActivity.this, pd, GestionAlojamientoActivity.this).execute();
		}
	}

	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			// MainActivity shows the error.
			super.sincFinalize(error, pd);
		} else {

			// The synced lodgings are reloaded and the list rebuilt before the progress dialog is
			// closed.
			UsuarioConfiguracionSingleton.getInstance().recargarAlojamientos(new DBHelper(this), null);

			rellenarListaAlojamientos();
			pd.dismiss();

			// The message has no buttons and cannot be cancelled. A Timer runs AlertTimerTask on
			// it after 2 * 1000 = 2000 ms.
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(getResources().getString(R.string.cambioRealizado));
			ad.setCancelable(false);
			ad.show();
			TimerTask task = new AlertTimerTask(ad);
			Timer timer = new Timer();
			timer.schedule(task, 2 * 1000);
		}
	}

	@Override
	public void finish() {
		Intent i = getIntent();
		// Each extra is added only when its flag is true. A missing extra therefore means nothing
		// changed, and the result is always RESULT_OK on the launching intent.
		if (hayQueActualizar) {
			i.putExtra(ACTUALIZAR, true);
		}
		if (hayQueRecargar) {
			i.putExtra(RECARGAR, true);
		}
		setResult(RESULT_OK, i);
		super.finish();
	}

}
