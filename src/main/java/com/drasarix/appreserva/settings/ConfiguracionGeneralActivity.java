/*
 * Settings screen for the signed-in user, covering language, the alternative reply address and
 * sender name, four calendar flags, the password and the user's ordered list of Conocer entries.
 * Each change follows one path: check connectivity, show a non-cancelable progress dialog, then
 * start a ConfiguracionTask with a numeric change code and its value. confFinalize switches on the
 * same codes. It either saves a Configuracion snapshot built from UsuarioSingleton, or, for the
 * Conocer codes 8 to 12, passes the same dialog to a SincTask whose outcome reaches sincFinalize.
 * The hayQueActualizar and hayQueRecargar flags collect what happened and are returned to the
 * caller as result extras when the screen closes.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.bd.ConfiguracionDB;
import com.drasarix.appreserva.bd.UsuarioDB;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Configuracion;
import com.drasarix.appreserva.modelo.Conocer;
import com.drasarix.appreserva.modelo.UsuarioConocer;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own ConfiguracionListener, so every task started here reports back to confFinalize
 * or sincFinalize on this instance.
 */
public class ConfiguracionGeneralActivity extends MainActivity implements ConfiguracionListener {

	protected Spinner diaSalida;
	protected Spinner diaSalidaSinc;
	protected Spinner pendiente;
	protected Spinner pendienteSinc;
	/**
	 * Each spinner has its own flag. The first onItemSelected after a listener is attached only
	 * sets the flag, so the initial selection made in init is not sent to the server as a change.
	 */
	protected boolean diaSalidaIniciado = false;
	protected boolean diaSalidaSincIniciado  = false;
	protected boolean pendienteIniciado  = false;
	protected boolean pendienteSincIniciado  = false;
	protected TextView nombreHeaderAlojamiento;
	/**
	 * Keeps the same order as the add spinner minus its placeholder, so spinner position p maps to
	 * index p - 1 here.
	 */
	protected List<Conocer> objetosConocerSeleccionar;
	protected Spinner spinnerAnadirConocer;
	protected TextView textoNuevoConocer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configuracion_general);

		initialize();

		init();
	}

	/**
	 * Runs from onCreate and again from confFinalize after setContentView on a language change.
	 * Every view reference and flag is reset first so nothing points into the layout that was
	 * replaced.
	 */
	protected void init() {
		diaSalida = null;
		diaSalidaSinc = null;
		pendiente = null;
		pendienteSinc = null;
		diaSalidaIniciado = false;
		diaSalidaSincIniciado  = false;
		pendienteIniciado  = false;
		pendienteSincIniciado = false;
		objetosConocerSeleccionar = null;
		spinnerAnadirConocer = null;
		textoNuevoConocer = null;

		// Null until crearHeaderAlojamiento has built the action bar view; on a rebuild it
		// refreshes the title with strings from the newly applied language.
		if (nombreHeaderAlojamiento != null) {
			nombreHeaderAlojamiento.setText(getResources().getString(R.string.configuracion_general).toUpperCase());
		}

		View vi;
		CheckBox chk;
		final View viES = findViewById(R.id.panelIdiomaES);
		final View viCAT = findViewById(R.id.panelIdiomaCAT);
		final View viEN = findViewById(R.id.panelIdiomaEN);

		// The current language's checkbox is checked and its panel gets the border. Only the other
		// two panels get click listeners, so tapping the active language does nothing. Example:
		// "en" checks chkEN and makes the ES and CAT panels clickable. Any value other than "cat"
		// or "en", including "es", takes the else branch.
		final String idioma = UsuarioSingleton.getInstance().getIdioma();
		chk = (CheckBox)findViewById(R.id.chkES);
		vi = viES;
		if (idioma.equals("cat")) {
			chk = (CheckBox)findViewById(R.id.chkCAT);
			vi = viCAT;
			viES.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("es");
				}
			});
			viEN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("en");
				}
			});
		}
		else if (idioma.equals("en")) {
			chk = (CheckBox)findViewById(R.id.chkEN);
			vi = viEN;
			viES.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("es");
				}
			});
			viCAT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("cat");
				}
			});
		}
		else {
			viCAT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("cat");
				}
			});
			viEN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarIdioma("en");
				}
			});
		}
		chk.setChecked(true);
		chk.setVisibility(View.VISIBLE);
		vi.setBackgroundResource(R.drawable.border);

		// The alternative email and sender-name panels are shown only when the communications
		// module is enabled, and they are prefilled from the singleton.
		if (UsuarioSingleton.getInstance().isModComunicaciones()) {
			findViewById(R.id.panelCorreoAlternativo).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.correoAltenativo)).setText(UsuarioSingleton.getInstance().getEmailRespuesta());
			findViewById(R.id.panelNombreEmail).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.nombreEmail)).setText(UsuarioSingleton.getInstance().getEmailReply());
		}
		// Position 0 stands for marked and position 1 for unmarked. The listeners therefore send
		// position == 0 as the new boolean.
		if (UsuarioSingleton.getInstance().isModCalendario()) {
			findViewById(R.id.panelAjustesCalendario).setVisibility(View.VISIBLE);
			diaSalida = (Spinner)findViewById(R.id.marcarDiaSalida);
			diaSalidaSinc = (Spinner)findViewById(R.id.marcarDiaSalidaSinc);
			pendiente = (Spinner)findViewById(R.id.marcarPendiente);
			pendienteSinc = (Spinner)findViewById(R.id.marcarPendienteSinc);

			if (UsuarioSingleton.getInstance().isDiaSalidaMarcado()) {
				diaSalida.setSelection(0);
			}
			else {
				diaSalida.setSelection(1);
			}
			if (UsuarioSingleton.getInstance().isDiaSalidaMarcadoSinc()) {
				diaSalidaSinc.setSelection(0);
			}
			else {
				diaSalidaSinc.setSelection(1);
			}
			if (UsuarioSingleton.getInstance().isPendienteSenalMarcado()) {
				pendiente.setSelection(0);
			}
			else {
				pendiente.setSelection(1);
			}
			if (UsuarioSingleton.getInstance().isPendienteSenalMarcadoSinc()) {
				pendienteSinc.setSelection(0);
			}
			else {
				pendienteSinc.setSelection(1);
			}
			// Codes 3 and 5 apply at once without confirmation, while the Sinc variants, codes 4
			// and 6, ask first.
			diaSalida.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					if (diaSalidaIniciado) {
						cambiarAjusteCalendario(3, position == 0);
					}
					else {
						diaSalidaIniciado = true;
					}
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			diaSalidaSinc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					if (diaSalidaSincIniciado) {
						final int pos = position;
						// If the user declines, the flag is cleared before the spinner is
						// reverted. The callback caused by that revert then only sets the flag
						// again instead of opening another dialog. Example: the user picks 0 and
						// declines, so the flag becomes false, setSelection(1) fires, and the flag
						// becomes true with nothing sent.
						new AlertDialog.Builder(ConfiguracionGeneralActivity.this)
						.setTitle("AppReserva")
						.setMessage(getResources().getString(R.string.mensajeCambioAjusteCalendario))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								cambiarAjusteCalendario(4, pos == 0);
							} })
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									diaSalidaSincIniciado = false;
									if (pos == 0) {
										diaSalidaSinc.setSelection(1);
									}
									else {
										diaSalidaSinc.setSelection(0);
									}
								} })
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}
					else {
						diaSalidaSincIniciado = true;
					}
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			pendiente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					if (pendienteIniciado) {
						cambiarAjusteCalendario(5, position == 0);
					}
					else {
						pendienteIniciado = true;
					}
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			pendienteSinc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					if (pendienteSincIniciado) {
						final int pos = position;
						// Same confirm-or-revert handling as diaSalidaSinc, sending code 6.
						new AlertDialog.Builder(ConfiguracionGeneralActivity.this)
						.setTitle("AppReserva")
						.setMessage(getResources().getString(R.string.mensajeCambioAjusteCalendario))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								cambiarAjusteCalendario(6, pos == 0);
							} })
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									pendienteSincIniciado = false;
									if (pos == 0) {
										pendienteSinc.setSelection(1);
									}
									else {
										pendienteSinc.setSelection(0);
									}
								} })
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}
					else {
						pendienteSincIniciado = true;
					}
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
		}

		// Built on every init, whichever modules are enabled.
		rellenarTablaConocer();

		setupUI(findViewById(R.id.panelPrincipal));
	}

	/**
	 * Rebuilds the table below its header row. Each entry adds a data row followed by a separator
	 * row. Move up (code 8) is wired from the second row on, move down (code 9) up to the
	 * second-to-last row, and delete (code 10) on every row, each sending the entry's id.
	 * Afterwards it refreshes the add-existing spinner.
	 */
	protected void rellenarTablaConocer() {
		int i;
		List<Conocer> objetosConocer = getConocer();
		TableLayout tabla = (TableLayout)findViewById(R.id.tablaConocer);

		int childCount = tabla.getChildCount();
		// Keeps child 0 as the header. Example: header plus three entries gives 7 children, so 6
		// views are removed starting at index 1.
		if (childCount > 1) {
			tabla.removeViews(1, childCount - 1);
		}

		View fila;
		View linea;
		for (i=0; i<objetosConocer.size(); i++) {
			fila = getLayoutInflater().inflate(R.layout.fila_conocer, null);
			// Final copy so each click listener captures its own row's entry.
			final Conocer conocer = objetosConocer.get(i);
			((TextView)fila.findViewById(R.id.ordenConocer)).setText("" + conocer.getOrden());
			((TextView)fila.findViewById(R.id.nombreConocer)).setText(conocer.getTexto());
			tabla.addView(fila);
			linea = getLayoutInflater().inflate(R.layout.fila_linea, null);
			tabla.addView(linea);
			if (i > 0) {
				((ImageView)fila.findViewById(R.id.subirConocer)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cambiarConocer(8, conocer.getId());
					}
				});
			}
			if (i < objetosConocer.size() - 1) {
				((ImageView)fila.findViewById(R.id.bajarConocer)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cambiarConocer(9, conocer.getId());
					}
				});
			}
			((ImageView)fila.findViewById(R.id.eliminarConocer)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cambiarConocer(10, conocer.getId());
				}
			});
		}

		// Computed from the list just shown, so entries already in the table are never offered
		// again.
		objetosConocerSeleccionar = getConocerSeleccionar(objetosConocer);

		if (objetosConocerSeleccionar.size() > 0) {
			findViewById(R.id.panelAnadirConocer).setVisibility(View.VISIBLE);
			// Slot 0 holds the "select existing" prompt, so 3 selectable entries give a 4-element
			// array.
			String[] objConocerSelec = new String[objetosConocerSeleccionar.size() + 1];
			objConocerSelec[0] = getResources().getString(R.string.seleccioneExistente);
			for (i=0; i<objetosConocerSeleccionar.size(); i++) {
				objConocerSelec[i+1] = objetosConocerSeleccionar.get(i).getTexto();
			}
			ArrayAdapter<String> conocerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, objConocerSelec);
			conocerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAnadirConocer = (Spinner)findViewById(R.id.spinnerAnadirConocer);
			spinnerAnadirConocer.setAdapter(conocerAdapter);

			textoNuevoConocer = (TextView)findViewById(R.id.textoNuevoConocer);
		}
		else {
			// Hidden when nothing is left to add. spinnerAnadirConocer and textoNuevoConocer then
			// stay null from init.
			findViewById(R.id.panelAnadirConocer).setVisibility(View.GONE);
		}
	}

	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();

		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		nombreHeaderAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		nombreHeaderAlojamiento.setText(getResources().getString(R.string.configuracion_general).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}

	/**
	 * Reads the user's active entries, meaning rows joined to Conocer where the user id matches
	 * and baja is 0, ordered by the stored order. A fresh DBHelper is opened and closed on each
	 * call.
	 */
	protected List<Conocer> getConocer() {
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();

		List<Conocer> objetosConocer = new ArrayList<Conocer>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Conocer.nombre_tabla + " c JOIN " + UsuarioConocer.nombre_tabla + " uc ON uc." + UsuarioConocer.campoConocerId + " = c." + Conocer.campoId;
		String[] projection = {"c." + Conocer.campoId, "c." + Conocer.campoTexto, "uc." + UsuarioConocer.campoOrden};
		String selection = "uc." + UsuarioConocer.campoUsuarioId + " = ? AND uc." + UsuarioConocer.campoBaja + " = 0";
		String[] selectionArgs = {"" + UsuarioSingleton.getInstance().getId()};
		String order = "uc." + UsuarioConocer.campoOrden;
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);

		if (c.moveToFirst()) {
			do {
				objetosConocer.add(crearConocerCursor(c));
			} while(c.moveToNext());
		}
		else {
			if (!c.isClosed()) {
				c.close();
			}
			// Sin opciones propias del usuario se usan las primeras por defecto
			queryBuilder = new SQLiteQueryBuilder();
			table = Conocer.nombre_tabla;
			// The id is projected twice so that column 2, read by crearConocerCursor as the order,
			// holds the id. Example: id 3 gets orden 3.
			projection = new String[]{Conocer.campoId, Conocer.campoTexto, Conocer.campoId};
			selection = Conocer.campoId + " <= 5 ";
			order = Conocer.campoId;
			queryBuilder.setTables(table);
			c = queryBuilder.query(db, projection, selection, null, null, null, order);

			if (c.moveToFirst()) {
				do {
					objetosConocer.add(crearConocerCursor(c));
				} while(c.moveToNext());
			}
		}
		// Closes whichever cursor is current, the joined one or the fallback one.
		if (!c.isClosed()) {
			c.close();
		}
		dbh.close();

		return objetosConocer;
	}

	/**
	 * Offers Conocer rows with id up to 10 that are not in the given list, matched by id with a
	 * linear scan. Example: if ids 1, 2 and 3 are shown, rows 4 to 10 that exist are returned in
	 * id order.
	 */
	protected List<Conocer> getConocerSeleccionar(List<Conocer> objetosConocer) {
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();

		List<Conocer> objetosConocerSeleccionar = new ArrayList<Conocer>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Conocer.nombre_tabla;
		String[] projection = {Conocer.campoId, Conocer.campoTexto, Conocer.campoId};
		String selection = Conocer.campoId + " <= 10 ";
		String order = Conocer.campoId;
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, null, null, null, order);

		if (c.moveToFirst()) {
			do {
				Conocer conocer = crearConocerCursor(c);
				boolean esta = false;
				for (Conocer con : objetosConocer) {
					if (con.getId() == conocer.getId()) {
						esta = true;
						break;
					}
				}
				if (!esta) {
					objetosConocerSeleccionar.add(conocer);
				}
			} while(c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		dbh.close();

		return objetosConocerSeleccionar;
	}

	/**
	 * Reads columns by position: 0 is the id, 1 is the text, 2 is the order. Every query in this
	 * class projects in that order. A NULL text leaves the text unset.
	 */
	protected Conocer crearConocerCursor(Cursor c) {
		Conocer conocer = new Conocer();

		conocer.setId(c.getInt(0));
		if (!c.isNull(1)) {
			conocer.setTexto(c.getString(1));
		}
		conocer.setOrden(c.getInt(2));

		return conocer;
	}

	/**
	 * Sends code 1 with the language tag. When offline, only the alert is shown and nothing is
	 * sent.
	 */
	private void cambiarIdioma(String idioma) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			new ConfiguracionTask(this, pd, this, 1, idioma).execute();
		}
	}

	public void cambiarDireccionAlternativa(View view) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			String email = ((EditText)findViewById(R.id.correoAltenativo)).getText().toString();
			// An empty field is sent as "", so clearing the field clears the stored address. A
			// non-empty value must pass Utils.isValidEmail, or nothing is sent.
			if (StringUtils.isEmpty(email)) {
				email = "";
			}
			else if (!Utils.isValidEmail(email)) {
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(getResources().getString(R.string.emailNoValido))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} })
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				return;
			}
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			new ConfiguracionTask(this, pd, this, 2, email).execute();
		}
	}

	/**
	 * Sends code 13. Unlike the address, the name is not format-checked, and an empty field is
	 * sent as "".
	 */
	public void cambiarNombreEmail(View view) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			String nombreEmail = ((EditText)findViewById(R.id.nombreEmail)).getText().toString();
			if (StringUtils.isEmpty(nombreEmail)) {
				nombreEmail = "";
			}
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			new ConfiguracionTask(this, pd, this, 13, nombreEmail).execute();
		}
	}

	/**
	 * The boxed Boolean travels as valor and is cast back to Boolean in confFinalize for codes 3
	 * to 6.
	 */
	private void cambiarAjusteCalendario(int codCambio, Boolean valor) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			new ConfiguracionTask(this, pd, this, codCambio, valor).execute();
		}
	}

	/**
	 * Position 0 is the prompt, so it is rejected. Example: position 2 selects
	 * objetosConocerSeleccionar index 1, and its id is sent with code 11.
	 */
	public void anadirConocer(View view) {
		int pos = spinnerAnadirConocer.getSelectedItemPosition();
		if (pos == 0) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.datosObligatorios))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			cambiarConocer(11, objetosConocerSeleccionar.get(pos - 1).getId());
		}
	}

	/**
	 * Sends code 12 with the raw text; only emptiness is checked.
	 */
	public void nuevoConocer(View view) {
		String texto = textoNuevoConocer.getText().toString();
		if (StringUtils.isEmpty(texto)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.datosObligatorios))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			cambiarConocer(12, texto);
		}
	}

	/**
	 * valor is an Integer id for codes 8 to 11 and a String for code 12.
	 */
	private void cambiarConocer(int codCambio, Object valor) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			new ConfiguracionTask(this, pd, this, codCambio, valor).execute();
		}
	}

	/**
	 * Checks run in order: all three fields filled, the two new entries equal, then the md5 of the
	 * current entry equal to the stored pwd. Only then is the md5 of the new password sent with
	 * code 7. The singleton therefore holds the same md5 form that is compared here.
	 */
	public void cambiarContrasena(View view) {
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			String pwdActual = ((EditText)findViewById(R.id.passwordActual)).getText().toString();
			String pwdNueva = ((EditText)findViewById(R.id.passwordNueva)).getText().toString();
			String pwdNueva2 = ((EditText)findViewById(R.id.passwordNueva2)).getText().toString();
			if (StringUtils.isEmpty(pwdActual) || StringUtils.isEmpty(pwdNueva) || StringUtils.isEmpty(pwdNueva2)) {
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(getResources().getString(R.string.datosObligatorios))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} })
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			}
			else {
				if (!pwdNueva.equals(pwdNueva2)) {
					new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.passwordsDiferentes))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} })
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				}
				else if (!Utils.md5(pwdActual).equals(UsuarioSingleton.getInstance().getPwd())) {
					new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.passwordActualErronea))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} })
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				}
				else {
					ProgressDialog pd = new ProgressDialog(this);
					pd.setTitle("AppReserva");
					pd.setMessage(getResources().getString(R.string.cambiando));
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
					new ConfiguracionTask(this, pd, this, 7, Utils.md5(pwdNueva)).execute();
				}
			}
		}
	}

	/**
	 * Snapshot of every saved setting from the singleton. confFinalize overrides one field, so
	 * each insert carries all the other values unchanged.
	 */
	protected Configuracion getConfiguracion() {
		Configuracion conf = new Configuracion();
		conf.setUsuario(UsuarioSingleton.getInstance().getId());
		conf.setIdioma(UsuarioSingleton.getInstance().getIdioma());
		conf.setDiaSalidaMarcado(UsuarioSingleton.getInstance().isDiaSalidaMarcado());
		conf.setDiaSalidaMarcadoSinc(UsuarioSingleton.getInstance().isDiaSalidaMarcadoSinc());
		conf.setPendienteSenalMarcado(UsuarioSingleton.getInstance().isPendienteSenalMarcado());
		conf.setPendienteSenalMarcadoSinc(UsuarioSingleton.getInstance().isPendienteSenalMarcadoSinc());
		conf.setEmailRespuesta(UsuarioSingleton.getInstance().getEmailRespuesta());
		conf.setEmailReply(UsuarioSingleton.getInstance().getEmailReply());
		return conf;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch(item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			hideSoftKeyboard();
			// The launching intent is reused as the result, with the same extras finish adds.
			Intent i = getIntent();
			if (hayQueActualizar) {
				i.putExtra(ACTUALIZAR, true);
			}
			if (hayQueRecargar) {
				i.putExtra(RECARGAR, true);
			}
			setResult(RESULT_OK, i);
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * On error, the dialog is dismissed and the message is shown, and neither the local database
	 * nor the singleton is touched.
	 */
	@Override
	public void confFinalize(String error, ProgressDialog pd, int codCambio, Object valor) {
		if(!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			// guardarConf marks codes that write a new Configuracion row. recargar marks the
			// language change that rebuilds the screen.
			boolean guardarConf = false;
			boolean recargar = false;

			DBHelper dbh = new DBHelper(this);
			SQLiteDatabase db = dbh.getWritableDatabase();

			Configuracion conf = getConfiguracion();
			switch(codCambio) {
			case 1:
				conf.setIdioma((String)valor);
				guardarConf = true;
				recargar = true;
				hayQueRecargar = true;
				break;
			case 2:
				conf.setEmailRespuesta((String)valor);
				guardarConf = true;
				break;
			case 13:
				conf.setEmailReply((String)valor);
				guardarConf = true;
				break;
			// The password change writes straight to the user table and the singleton and clears
			// the three fields. No Configuracion row is saved, so it ends with the confirmation
			// message.
			case 7:
				UsuarioDB.cambiarContrasena(db, UsuarioSingleton.getInstance().getId(), (String)valor);
				UsuarioSingleton.getInstance().setPwd((String)valor);
				((EditText)findViewById(R.id.passwordActual)).setText("");
				((EditText)findViewById(R.id.passwordNueva)).setText("");
				((EditText)findViewById(R.id.passwordNueva2)).setText("");
				break;
			// The Conocer list changes are followed by a sync. The database is closed here and the
			// still-open progress dialog passes to SincTask, which ends in sincFinalize. The
			// return skips the dismiss and message below.
			case 11:
			case 9:
			case 10:
			case 12:
			case 8:
				dbh.close();
				new SincTask(this, pd, this).execute();
				// Aquí salgo porque voy a hacer una sincronización
				return;
			// Codes 3 and 5 also set hayQueActualizar for the caller; the Sinc variants 4 and 6 do
			// not.
			case 3:
				conf.setDiaSalidaMarcado((Boolean)valor);
				guardarConf = true;
				hayQueActualizar = true;
				break;
			case 4:
				conf.setDiaSalidaMarcadoSinc((Boolean)valor);
				guardarConf = true;
				break;
			case 5:
				conf.setPendienteSenalMarcado((Boolean)valor);
				guardarConf = true;
				hayQueActualizar = true;
				break;
			case 6:
				conf.setPendienteSenalMarcadoSinc((Boolean)valor);
				guardarConf = true;
				break;
			}

			// The row is inserted first and the singleton reloaded from the database, so its
			// getters and the next getConfiguracion see the new value. ponerIdioma runs only for
			// the language change and before the layout is rebuilt.
			if (guardarConf) {
				ConfiguracionDB.insert(db, conf);
				UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), db);
				if (recargar) ponerIdioma();
			}
			dbh.close();

			pd.dismiss();
			// A language change inflates the layout again and reruns init so every string uses the
			// new language. Other changes show a non-cancelable notice that is handed to
			// AlertTimerTask on a timer scheduled 2000 ms later.
			if (recargar) {
				findViewById(R.id.panelPrincipal).invalidate();
				setContentView(R.layout.configuracion_general);
				init();
			}
			else {
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setTitle("AppReserva");
				ad.setMessage(getResources().getString(R.string.cambioRealizado));
				ad.setCancelable(false);
				ad.show();
				Timer timer = new Timer();
				TimerTask task = new AlertTimerTask(ad, timer);
				timer.schedule(task, 2000);
			}
		}
	}

	/**
	 * On success, the singleton is reloaded with a null database argument and the table and add
	 * spinner are rebuilt from the database before the dialog that came from confFinalize is
	 * dismissed.
	 */
	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if(!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}
		else {
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			rellenarTablaConocer();
			pd.dismiss();
		}
	}

	/**
	 * Every exit path, including Back, returns RESULT_OK with ACTUALIZAR and RECARGAR extras added
	 * only when the matching flags were set.
	 */
	@Override
	public void finish() {
		Intent i = getIntent();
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
