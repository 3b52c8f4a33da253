/*
 * Shows the current user's clients in a searchable list, with dialogs to add or edit a client,
 * confirm a deletion, and view one booking read-only. init fills a ClienteAdapter from
 * getClientes. getClientes unions the synced and local client tables and calls getReservas for
 * each client, so each row carries its bookings. The adapter is the in-memory list that filtering,
 * saving and deleting all change directly, and it is not reloaded from the database afterwards.
 * editarCliente works on a clone and swaps it into the adapter only after a successful write;
 * eliminarCliente unlinks the deleted client's stored bookings.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.auxiliares.ClienteAdapter;
import com.drasarix.appreserva.bd.ClienteDB;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GestionClienteActivity extends MainActivity implements ClienteClickListener {

	/**
	 * Built once in init from getClientes. Later edits and deletes update this list and the
	 * database separately, so the two stay in step only through the calls in editarCliente and
	 * eliminarCliente.
	 */
	private ClienteAdapter clienteAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init runs, because init looks up its views by id and
		// findViewById returns null until then.
		setContentView(R.layout.configuracion_clientes);
		initialize();
		init();
	}

	protected void init() {
		
		Button btnNuevo = (Button) findViewById(R.id.btnNuevoCliente);
		btnNuevo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new client only gets the current user id here. The save path treats a client
				// whose id and idAux are both 0 as new and stores the insert result as its idAux.
				Cliente c = new Cliente();
				c.setUsuario(UsuarioSingleton.getInstance().getId());
				editarCliente(c);
			}
        });
		
        ListView lv = (ListView) findViewById(R.id.listView);
        // getClientes runs on the calling (UI) thread and issues one clients query plus one
        // bookings query per client before the list can appear.
        clienteAdapter = new ClienteAdapter(getClientes(), this, this);
        lv.setAdapter(clienteAdapter);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
    			// The item comes from the adapter, not from the position alone, so while a filter
    			// is active the tap maps to the filtered entry.
    			Cliente c = (Cliente) parentAdapter.getAdapter().getItem(position);
    			editarCliente(c);
    		}
    	});
        
        registerForContextMenu(lv);
		
		lv.setTextFilterEnabled(true);
		EditText busquedaTxt = (EditText) findViewById(R.id.busquedaTxt);
		busquedaTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fewer characters than before means text was removed. The full list is shown again
				// at once; the filter then narrows it, as it always searches the full list.
				if (count < before) {
		    		clienteAdapter.resetData();
		        }
				clienteAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        setupUI(findViewById(R.id.panelPrincipal));
	}

	/**
	 * Comportamiento para header con alojamiento concreto
	 */
	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		TextView nombreAloj = (TextView) viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		// toUpperCase without a Locale uses the device's default locale for the header text.
		nombreAloj.setText(getResources().getString(R.string.configuracion_clientes).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		mostrarHome();
		// A transparent drawable blanks the action bar icon while the custom header view and home
		// affordance stay visible.
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	@Override
	protected int getIconos() {
		// Menu resource that MainActivity uses for this screen's action bar icons.
		return R.menu.iconos_sin;
	}

	/**
	 * Both subqueries share one projection and selection, so their columns line up for the UNION.
	 * crearClienteCursor reads columns by position, so any change to this projection's order must
	 * be mirrored there.
	 */
	protected List<Cliente> getClientes() {
		DBHelper dbh = new DBHelper(GestionClienteActivity.this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Cliente.nombre_tabla;
		String table_local = Cliente.nombre_tabla_local;
		String[] projection = new String[] {
				Cliente.campoId,
				Cliente.campoIdAux,
				Cliente.campoAlta,
				Cliente.campoModificacion,
				Cliente.campoNombre,
				Cliente.campoApell1,
				Cliente.campoApell2,
				Cliente.campoNif,
				Cliente.campoTelefono1,
				Cliente.campoTelefono2,
				Cliente.campoEmail,
				Cliente.campoDireccion,
				Cliente.campoCP,
				Cliente.campoProvincia,
				Cliente.campoLocalidad,
				Cliente.campoPais,
				Cliente.campoNotas
				};
		
		String selection = 	Cliente.campoUsuarioId + " = ? ";
		// Name and first surname compare case-insensitively; the second surname has no COLLATE and
		// uses SQLite's default binary ordering, so "Ruiz" sorts before "ruiz" only at that last
		// level.
		String order = Cliente.campoNombre + " COLLATE NOCASE" + ", " + 
				Cliente.campoApell1 + " COLLATE NOCASE" + ", " + 
				Cliente.campoApell2;
		
		queryBuilder.setTables(table);
		// The builder is reused: setTables switches it to the local table between the two
		// buildQuery calls, and each call captures the table set at that moment.
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null); 
		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		String sq = queryBuilder.buildUnionQuery(new String[] {uno, dos}, order, null);
		
		// Each subquery has its own "?" placeholder, so the user id is bound twice, in subquery
		// order.
		String[] selectionArgs = new String[] {
				UsuarioSingleton.getInstance().getId() + "",
				UsuarioSingleton.getInstance().getId() + ""
			};
		
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		List<Cliente> clientes = new ArrayList<Cliente>();
		if (c.moveToFirst()) {
			do {
				Cliente cli = crearClienteCursor(c);
				//Obtenemos el listado de reservas de cada Cliente
				cli.setReservas(getReservas(cli.getId(), cli.getIdAux()));
				clientes.add(cli);
			} while(c.moveToNext());
		}
		// The cursor is closed before its helper so no open cursor outlives the database
		// connection.
		if (!c.isClosed()) c.close();
		dbh.close();
		return clientes;
	}

	/**
	 * Relies on the projection order of getClientes: 0 id, 1 idAux, 2 alta, 3 modificación, 4
	 * nombre, and 5 through 16 the nullable fields ending with notas. Nullable columns left null
	 * keep whatever value a new Cliente holds.
	 */
	protected Cliente crearClienteCursor(Cursor c) {
		Cliente cliente = new Cliente();
		// The owner comes from the singleton rather than a column, because getClientes returns
		// only rows for that same user id.
		cliente.setUsuario(UsuarioSingleton.getInstance().getId());
		int index = 0;
		cliente.setId(c.getInt(index++));
		cliente.setIdAux(c.getInt(index++));
		// Dates are stored as text and converted with Utils.stringToDate.
		cliente.setAlta(Utils.stringToDate(c.getString(index++)));
		cliente.setModificacion(Utils.stringToDate(c.getString(index++)));
        cliente.setNombre(c.getString(index++));
        //Cada columna ocupa su posición aunque sea nula
        if (!c.isNull(index)) cliente.setApellido1(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setApellido2(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setNif(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setTelefono1(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setTelefono2(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setEmail(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setDireccion(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setCp(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setProvincia(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setLocalidad(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setPais(c.getString(index));
        index++;
        if (!c.isNull(index)) cliente.setNotas(c.getString(index));
        
        return cliente;
	}
	
	/**
	 * Returns the id, aux id and entry and exit dates of one client's bookings, from both booking
	 * tables, excluding rows whose state id is 5. A client with a server id (> 0) is matched on
	 * campoClienteIdC1, otherwise on campoClienteIdAuxC1. For example, id 0 and idAux 7 filters on
	 * the aux column with 7.
	 */
	protected List<Reserva> getReservas(int idCliente, int idAuxCliente) {
		DBHelper dbh = new DBHelper(GestionClienteActivity.this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Reserva.nombre_tabla;
		String table_local = Reserva.nombre_tabla_local;
		String[] projection = new String[] {
				Reserva.campoId,
				Reserva.campoIdAux,
				Reserva.campoEntrada,
				Reserva.campoSalida
				};
		
		String selection = 	Reserva.campoUsuarioId + " = ? " + 
				"AND " + Reserva.campoEstadoId + " <> 5 ";
		
		if (idCliente > 0) {
			selection += " AND " + Reserva.campoClienteIdC1 + " = ? ";
		} else {
			selection += " AND " + Reserva.campoClienteIdAuxC1 + " = ? ";
		}
		
		queryBuilder.setTables(table);
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null); 
		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		// No sort order is given, so the bookings come back in whatever order SQLite yields for
		// the union.
		String sq = queryBuilder.buildUnionQuery(new String[] {uno, dos}, null, null);
		
		// Arguments follow the placeholder order of each subquery, user id and then client key,
		// repeated for the second subquery. Slots 1 and 3 are filled below.
		String[] selectionArgs = new String[] {
				UsuarioSingleton.getInstance().getId() + "",
				"",
				UsuarioSingleton.getInstance().getId() + "",
				""
			};
		
		if (idCliente > 0) {
			selectionArgs[1] = idCliente + "";
			selectionArgs[3] = idCliente + "";
		} else {
			selectionArgs[1] = idAuxCliente + "";
			selectionArgs[3] = idAuxCliente + "";
		}
		
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		List<Reserva> reservas = new ArrayList<Reserva>();
		if (c.moveToFirst()) {
			do {
				Reserva r = new Reserva();
				// Positions 0 to 3 follow the four-column projection above.
				r.setId(c.getInt(0));
				r.setIdAux(c.getInt(1));
				r.setEntrada(Utils.stringToDate(c.getString(2)));
				r.setSalida(Utils.stringToDate(c.getString(3)));
				reservas.add(r);
			} while(c.moveToNext());
		}
		if (!c.isClosed()) c.close();
		dbh.close();
		return reservas;
	}
	
	/**
	 * Fills a dialog from the given client and, on save, writes an edited clone. The original
	 * object stays untouched, so cancelling or a failed write leaves the list unchanged.
	 */
	protected void editarCliente(final Cliente cliente) {
		final String errorNombreVacio = getResources().getString(R.string.errorNombreVacio);
		final String emailNoValido = getResources().getString(R.string.emailNoValido);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_datos_cliente);
		dialog.setTitle(R.string.editarCliente);
		final EditText nombre = (EditText) dialog.findViewById(R.id.cliente_nombre);
		final EditText apellido1 = (EditText) dialog.findViewById(R.id.cliente_apellido1);
		final EditText apellido2 = (EditText) dialog.findViewById(R.id.cliente_apellido2);
		final EditText cifnif = (EditText) dialog.findViewById(R.id.cliente_cifnif);
		final EditText telefono1 = (EditText) dialog.findViewById(R.id.cliente_telefono1);
		final EditText telefono2 = (EditText) dialog.findViewById(R.id.cliente_telefono2);
		final EditText email = (EditText) dialog.findViewById(R.id.cliente_email);
		final EditText direccion = (EditText) dialog.findViewById(R.id.cliente_direccion);
		final EditText cp = (EditText) dialog.findViewById(R.id.cliente_cp);
		final EditText provincia = (EditText) dialog.findViewById(R.id.cliente_provincia);
		final EditText localidad = (EditText) dialog.findViewById(R.id.cliente_localidad);
		final EditText pais = (EditText) dialog.findViewById(R.id.cliente_pais);
		final EditText notas = (EditText) dialog.findViewById(R.id.cliente_notas);
		
		nombre.setText(cliente.getNombre());
		apellido1.setText(cliente.getApellido1());
		apellido2.setText(cliente.getApellido2());
		cifnif.setText(cliente.getNif());
		telefono1.setText(cliente.getTelefono1());
		telefono2.setText(cliente.getTelefono2());
		email.setText(cliente.getEmail());
		direccion.setText(cliente.getDireccion());
		cp.setText(cliente.getCp());
		provincia.setText(cliente.getProvincia());
		localidad.setText(cliente.getLocalidad());
		pais.setText(cliente.getPais());
		notas.setText(cliente.getNotas());
		
		//Guardamos los cambios
		Button btnGuardar = (Button) dialog.findViewById(R.id.btnGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is the only required field; on an empty name an alert opens over the
				// dialog and nothing is saved.
				if (StringUtils.isEmpty(nombre.getText().toString())) {
					new AlertDialog.Builder(GestionClienteActivity.this)
							.setTitle("AppReserva")
							.setMessage(errorNombreVacio)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				} else if (!StringUtils.isEmpty(email.getText().toString()) &&
						   !Utils.isValidEmail(email.getText().toString())) {
					new AlertDialog.Builder(GestionClienteActivity.this)
							.setTitle("AppReserva")
							.setMessage(emailNoValido)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();	
				} else {
					hideSoftKeyboard();
					
					// Editing a clone lets the adapter swap old for new with replace, and keeps
					// the shown list intact if the database write fails.
					Cliente copia = cliente.clonar();
					copia.setNombre(nombre.getText().toString());
					copia.setApellido1(apellido1.getText().toString());
					copia.setApellido2(apellido2.getText().toString());
					copia.setNif(cifnif.getText().toString());
					copia.setTelefono1(telefono1.getText().toString());
					copia.setTelefono2(telefono2.getText().toString());
					copia.setEmail(email.getText().toString());
					copia.setDireccion(direccion.getText().toString());
					copia.setCp(cp.getText().toString());
					copia.setProvincia(provincia.getText().toString());
					copia.setLocalidad(localidad.getText().toString());
					copia.setPais(pais.getText().toString());
					copia.setNotas(notas.getText().toString());
					
					DBHelper dbh = new DBHelper(GestionClienteActivity.this);
					SQLiteDatabase db = dbh.getWritableDatabase();
					
					// The same insert call is made for new and existing clients. A value of 0 or
					// more is taken as success; a negative result leaves the dialog open with no
					// message.
					int id = (int) ClienteDB.insert(db, copia);
					dbh.close();
					if (id >= 0) {
						// Only a brand-new client gets the returned value as its local idAux. For
						// example, a return of 12 gives id 0 and idAux 12, so getReservas later
						// matches its bookings by the aux column.
						if (copia.getId() == 0 && copia.getIdAux() == 0) {
							copia.setIdAux(id);
						}
						
						clienteAdapter.replace(cliente, copia);
						clienteAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
			}
		});
		
		//Cerrar el diálogo sin guardar
		Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	@Override
	public void eliminarCliente(final Cliente cliente) {
		new AlertDialog.Builder(GestionClienteActivity.this)
				.setTitle("AppReserva")
				.setMessage(getResources().getString(R.string.estaSeguro))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DBHelper dbh = new DBHelper(GestionClienteActivity.this);
						SQLiteDatabase db = dbh.getWritableDatabase();
						if (ClienteDB.delete(db, cliente) == 1) {
							//Una vez borrado el cliente se quita su referencia en las reservas
							for (int i = 0; i < cliente.getReservas().size(); i++) {
								// Works from the booking list attached in getClientes, using the
								// same writable database as the delete.
								ReservaDB.quitarCliente(db, cliente.getReservas().get(i));
							}

							clienteAdapter.remove(cliente);
		            		clienteAdapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	
	@Override
	public void verReserva(int idRes, int idAuxRes) {
		boolean isAux = false;
		int id = idRes;
		if (idRes == 0) {
			isAux = true;
			id = idAuxRes;
		}
		final Reserva reserva = ConcentradorConsultas.getReservaVer(this, id, isAux);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_reserva_mini);
		
		//Ponemos el/los nombre(s) de los alojamientos como título del dialog
		String nombreAloj = "";
		// One lodging gives "identificador.- nombre". With several, entries are joined with ", "
		// and R.string.y goes before the last. For three entries A, B and C, index 0 adds ", " (0
		// < 1), index 1 adds none, and index 2 is prefixed with the joining word, giving "A, B y
		// C". An empty list leaves the title empty.
		if (reserva.getAlojamientosObj().size() == 1) {
			nombreAloj = reserva.getAlojamientosObj().get(0).getIdentificador() + ".- " + 
					reserva.getAlojamientosObj().get(0).getNombre();
		} else {
			for (int i = 0; i < reserva.getAlojamientosObj().size(); i++) {
				// This check comes before the append, so the joining word is prefixed to the last
				// entry.
				if (i == reserva.getAlojamientosObj().size()-1) nombreAloj += " " + getResources().getString(R.string.y) + " ";
				nombreAloj += reserva.getAlojamientosObj().get(i).getIdentificador() + ".- " + 
						reserva.getAlojamientosObj().get(i).getNombre();
				if (i < reserva.getAlojamientosObj().size()-2) nombreAloj += ", ";
			}
		}
		dialog.setTitle(nombreAloj);
		
		final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView);
		LinearLayout panel = (LinearLayout) dialog.findViewById(R.id.panel);
		//Cabecera
		panel.addView(CreateViews.crearHeaderReserva(this, reserva, false, null));
		//Cobro
		panel.addView(CreateViews.crearCobroReserva(this, reserva));
		//Contacto
		View panelContacto = CreateViews.crearContactoReserva(this, reserva);
		panel.addView(panelContacto);
		//Observaciones
		View panelObservaciones = CreateViews.crearObservacionesReserva(this, reserva);
		panel.addView(panelObservaciones);
		//Cómo nos conocieron
		View panelComoNosConocieron = CreateViews.crearComoNosConocieronReserva(this, reserva);
		panel.addView(panelComoNosConocieron);
		//Comunicaciones
		if (UsuarioSingleton.getInstance().isModComunicaciones()) {
			// The comunicaciones panel is tied to the contacto panel by default. A positive
			// conocer value moves it to the cómo-nos-conocieron panel; otherwise non-empty
			// observaciones or mascotas move it to the observaciones panel.
			View panelPadre = panelContacto;
			if (reserva.getConocer() > 0) {
				panelPadre = panelComoNosConocieron;
			} else if ((reserva.getObservaciones() != null && reserva.getObservaciones().length() > 0) ||
						(reserva.getMascotas() != null && reserva.getMascotas().length() > 0)) {
				panelPadre = panelObservaciones;
			}
			// The scroll view and the chosen panel are passed so CreateViews can relate the
			// comunicaciones view to them.
			View panelComunicaciones = CreateViews.crearComunicacionesReserva(this, reserva, scrollView, panelPadre, false);
			panel.addView(panelComunicaciones);
		}
		//Fechas
		panel.addView(CreateViews.crearFechasReserva(this, reserva));
		
		Button btnCerrar = (Button) dialog.findViewById(R.id.btnCerrar);
		btnCerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // The action bar home button hides the keyboard and closes this screen; other items go to
	  // MainActivity.
	  switch (item.getItemId()) {
	    case android.R.id.home:
	    	hideSoftKeyboard();
	    	finish();
	      return true;
	  }
	  return super.onOptionsItemSelected(item);
	}

}
