/*
 * Lets the user create or edit one reservation and its contact details, then stores it locally and
 * starts a sync. onCreate picks a new or existing Reserva from the intent extras. cargar then adds
 * the form sections to the panel and fills the state, "conocer" and client lists, and the fields
 * are bound to the views afterwards. Date dialogs, the client picker and the save path all read
 * and change the one shared reserva object. Saving runs guardarReserva, guardar, avisarYCerrar and
 * finally sincFinalize, which reads the message and delay that avisarYCerrar left in msgInfo and
 * timeInfo.
 */
package com.drasarix.appreserva.reservas;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.MyCalendar;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.SqlActivity;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.auxiliares.ClienteAdapter;
import com.drasarix.appreserva.bd.ClienteDB;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Conocer;
import com.drasarix.appreserva.modelo.Estado;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.UsuarioConocer;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.ShowMessageAndFinish;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Plugs into MainActivity through the overridden hooks crearHeaderAlojamiento, getIconos and
 * sincFinalize; the remaining public methods taking a View are click handlers for buttons in the
 * form.
 */
public class EditReservaActivity extends MainActivity {
	public final int NUM_RESERVAS_POR_PAGINA=10;	
	/**
	 * Starts as an empty Reserva so a new booking has an object to fill. onCreate replaces it with
	 * the loaded one when an id extra is present, and cargar finishes the activity if that load
	 * gives null.
	 */
	private Reserva reserva = new Reserva();
	private ScrollView scrollView;
	private LinearLayout panel;
	/**
	 * Filled by getEstados with ids 1 to 5 in that order. guardarReserva indexes it by the checked
	 * radio button's child position, so the list order must match the order of the state radio
	 * buttons.
	 */
	private List<Estado> estados = new ArrayList<Estado>();	
	/**
	 * Spinner position p maps to element p-1, because position 0 of the spinner is the "nothing
	 * chosen" entry (see guardarReserva).
	 */
	private List<Conocer> objetosConocer = new ArrayList<Conocer>();
	/**
	 * Filled once by getClientes and handed to a fresh ClienteAdapter each time the picker dialog
	 * opens.
	 */
	private List<Cliente> clientes = new ArrayList<Cliente>();
	private ClienteAdapter clienteAdapter;
		
	/**
	 * Set by avisarYCerrar before the sync starts and read by sincFinalize afterwards, which may
	 * append a sync error to it.
	 */
	private String msgInfo;
	/**
	 * Delay handed to ShowMessageAndFinish: 2000 on success or delete, 4000 when a client step
	 * failed, and 0 when the sync reported an error.
	 */
	private int timeInfo;
	
	/**
	 * Header title view. Only crearHeaderAlojamiento assigns it, and onCreate writes to it right
	 * after initialize(), so it must be assigned by then.
	 */
	private TextView nombreAlojamiento;
	private EditText adultos, ninos, supletorias, mascotas;
	private EditText importe, senal, fianza;
	private EditText observaciones;
	private EditText nombreContacto, apellido1Contacto, apellido2Contacto, telefono1Contacto;
	private EditText telefono2Contacto, emailContacto, nifContacto, direccionContacto;
	private EditText cpContacto, provinciaContacto, localidadContacto, paisContacto, notasContacto; 
	private Spinner spinnerConocer;
	private RadioGroup radioEstado;
	private View filaNif, filaDireccion, filaCp, filaProvincia, filaLocalidad, filaPais, filaMasDatos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_reserva_activity);
		
		initialize();

		scrollView = (ScrollView)findViewById(R.id.scrollView); 
		panel = (LinearLayout)findViewById(R.id.panel);
		
		Intent i = getIntent();
		// A new reservation is assumed when there are no extras, or when neither reservaId nor
		// reservaIdAux carries a positive value. For example, reservaIdAux=7 on its own opens the
		// edit path with the auxiliary id.
		if(i.getExtras()==null || 
				(!(i.getExtras().containsKey("reservaId") && i.getIntExtra("reservaId", 0)>0) && 
						!(i.getExtras().containsKey("reservaIdAux") && i.getIntExtra("reservaIdAux", 0)>0))){
			nombreAlojamiento.setText(getResources().getString(R.string.nuevaReserva));
		} else {
			int id;
			boolean isAux=false;
			// When the reservaId key is present it is used. Only otherwise is reservaIdAux loaded,
			// with isAux set so getReservaEdit is told which kind of id it receives.
			if(i.getExtras().containsKey("reservaId")){
				id=i.getIntExtra("reservaId", 0);
			} else {
				id=i.getIntExtra("reservaIdAux", 0);
				isAux=true;
			}
			reserva = ConcentradorConsultas.getReservaEdit(this, id, isAux);
			nombreAlojamiento.setText(getResources().getString(R.string.editarReserva));
		}
		
		// cargar adds the form sections to the panel before the fields below are looked up. If it
		// called finish() because reserva was null, setup stops here.
		cargar();
		if(isFinishing()) return;
		
		adultos = (EditText)findViewById(R.id.ocupacion_adultos);
		ninos = (EditText)findViewById(R.id.ocupacion_ninos);
		supletorias = (EditText)findViewById(R.id.ocupacion_supletorias);
		mascotas = (EditText)findViewById(R.id.ocupacion_mascotas);
		importe = (EditText)findViewById(R.id.cobro_importe);
		senal = (EditText)findViewById(R.id.cobro_senal);
		fianza = (EditText)findViewById(R.id.cobro_fianza);
		observaciones = (EditText)findViewById(R.id.observaciones_observaciones);
		nombreContacto = (EditText)findViewById(R.id.contacto_nombre);
		apellido1Contacto = (EditText)findViewById(R.id.contacto_apellido1);
		apellido2Contacto = (EditText)findViewById(R.id.contacto_apellido2);
		telefono1Contacto = (EditText)findViewById(R.id.contacto_telefono1);
		telefono2Contacto = (EditText)findViewById(R.id.contacto_telefono2);
		emailContacto = (EditText)findViewById(R.id.contacto_email);
		
		filaMasDatos = findViewById(R.id.fila_mas_datos);
		filaNif = findViewById(R.id.fila_nif);
		filaDireccion = findViewById(R.id.fila_direccion);
		filaCp = findViewById(R.id.fila_cp);
		filaProvincia = findViewById(R.id.fila_provincia);
		filaLocalidad = findViewById(R.id.fila_localidad);
		filaPais = findViewById(R.id.fila_pais);
		
		filaMasDatos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarCamposOcultosContacto();
			}
     	});
		
		// Opens the extra contact rows when a loaded reservation already has any NIF, address,
		// postcode, province, locality or country, so saved values are not hidden behind the "more
		// data" row.
		if(!StringUtils.isEmpty(reserva.getNifC1()) || 
				!StringUtils.isEmpty(reserva.getDireccionC1()) ||
				!StringUtils.isEmpty(reserva.getCpC1()) ||
				!StringUtils.isEmpty(reserva.getProvinciaC1()) ||
				!StringUtils.isEmpty(reserva.getLocalidadC1()) ||
				!StringUtils.isEmpty(reserva.getPaisC1())){
			mostrarCamposOcultosContacto();
		}
		
		nifContacto = (EditText)findViewById(R.id.contacto_nif);
		direccionContacto = (EditText)findViewById(R.id.contacto_direccion);
		cpContacto = (EditText)findViewById(R.id.contacto_cp);
		provinciaContacto = (EditText)findViewById(R.id.contacto_provincia);
		localidadContacto = (EditText)findViewById(R.id.contacto_localidad);
		paisContacto = (EditText)findViewById(R.id.contacto_pais);
		notasContacto = (EditText)findViewById(R.id.contacto_notas);
		spinnerConocer = (Spinner)findViewById(R.id.conocieron_spinner);
		radioEstado = (RadioGroup)findViewById(R.id.estado_estado);
		
		mostrarHome();
	}
	
	/**
	 * One-way: hides the "more data" row and shows the six extra rows. Nothing in this class
	 * collapses them again.
	 */
	private void mostrarCamposOcultosContacto(){
		filaMasDatos.setVisibility(View.GONE);
		filaNif.setVisibility(View.VISIBLE);
		filaDireccion.setVisibility(View.VISIBLE);
		filaCp.setVisibility(View.VISIBLE);
		filaProvincia.setVisibility(View.VISIBLE);
		filaLocalidad.setVisibility(View.VISIBLE);
		filaPais.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Replaces the action bar title with a custom header view whose text view becomes
	 * nombreAlojamiento. The icon is set to a transparent drawable so it takes no visible space.
	 */
	@Override
	protected void crearHeaderAlojamiento(){
	    ActionBar actionBar = getSupportActionBar();
	    View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
	    nombreAlojamiento = ((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento));
	    actionBar.setCustomView(viewLayout);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false); 
	    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	/**
	 * Picks the new-reservation menu only when neither the server id nor the local auxiliary id is
	 * positive. For example, id 0 with idAux 12 counts as an edit.
	 */
	@Override
	protected int getIconos(){
		return (reserva.getId()<=0 && reserva.getIdAux()<=0) ? R.menu.iconos_nueva : R.menu.iconos_editar; 
	}
		
	/**
	 * Builds the form in a fixed order. getEstados, getConocer and getClientes must run before the
	 * "conocieron" section, because that section receives objetosConocer. Every step appends, so a
	 * second call would add each section and each list item again.
	 */
	public void cargar(){
		final View loaderView= findViewById(R.id.loader); 
		
		if(reserva!=null){
			//Selección de alojamientos
			panel.addView(CreateViews.crearSelectAlojamiento(this, reserva));
			
			//Fechas de estancia
			panel.addView(CreateViews.crearSelectFechas(this, reserva));
			//Nº adultos, niños, supletorias y mascotas
			panel.addView(CreateViews.crearEditarOcupacion(this, reserva));
			//Tarifa, señal y fianza
			panel.addView(CreateViews.crearEditarCobro(this, reserva));
			//Observaciones
			panel.addView(CreateViews.crearEditarObservaciones(this, reserva));
			//Datos de contacto y notas
			panel.addView(CreateViews.crearEditarContacto(this, reserva));
			//Estados y cómo conoció el alojamiento
			getEstados();
			getConocer();
			//Contactos
			getClientes();
			
			panel.addView(CreateViews.crearEditarConocieron(this, reserva, objetosConocer));
			//Estado de la reserva
			panel.addView(CreateViews.crearEditarEstado(this, reserva));
			
			// The loader is hidden and the scroll view shown only after every section has been
			// added.
			loaderView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
	    	
	    	setupUI(scrollView);
	    	
		} else {
			finish();
		}
	}
	
	/**
	 * Builds the five fixed states with ids 1 to 5. Each name comes from resources via setNombre
	 * with the same number.
	 */
	private void getEstados(){
		Estado e1 = new Estado();
		e1.setId(1); e1.setNombre(1, getResources());
		estados.add(e1);
		
		Estado e2 = new Estado();
		e2.setId(2); e2.setNombre(2, getResources());
		estados.add(e2);
		
		Estado e3 = new Estado();
		e3.setId(3); e3.setNombre(3, getResources());
		estados.add(e3);
		
		Estado e4 = new Estado();
		e4.setId(4); e4.setNombre(4, getResources());
		estados.add(e4);

		Estado e5 = new Estado();
		e5.setId(5); e5.setNombre(5, getResources());
		estados.add(e5);
	}

	
	/**
	 * Loads the options for how the guests heard of the place. It first tries the options linked
	 * to the current user in UsuarioConocer that are not marked as dropped (baja = 0), in the
	 * user's own order. If that returns no rows, it falls back to the Conocer rows with id up to
	 * 5, ordered by id. Both queries project id then text, which crearConocerCursor reads by
	 * position.
	 */
	protected void getConocer(){
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        Cursor c;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		//CONULTA PARA RELLENAR OBJETOS CONOCER (CONOCIERON)
		String table = Conocer.nombre_tabla + " c" +
	    			   " JOIN " + UsuarioConocer.nombre_tabla +" uc" +
	    			   " ON uc."+UsuarioConocer.campoConocerId+" = c."+Conocer.campoId;
		String[] projection = new String[]{"c."+Conocer.campoId,"c."+Conocer.campoTexto};
		String selection = "uc."+UsuarioConocer.campoUsuarioId+" = ? AND uc."+UsuarioConocer.campoBaja+" = 0";
		// The current user id from UsuarioSingleton is bound as text to the single ? placeholder.
		String[] selectionArgs = new String[]{UsuarioSingleton.getInstance().getId()+""};
		String order = "uc."+UsuarioConocer.campoOrden;

		//CONSTRUIR QUERY
		queryBuilder.setTables(table);
		
		//EJECUTAR QUERY
		c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
	    if (c.moveToFirst()) {
	    	do {
	        	objetosConocer.add(crearConocerCursor(c)); 
	        } while (c.moveToNext()); 
	    } else {
		
			// The first cursor is closed before c is reassigned to the fallback query. The final
			// close below then handles whichever cursor c points to at that moment.
			if (!c.isClosed()) { c.close(); }
			
			//CONSULTA PARA RELLENAR OBJETOS CONOCER (CONOCIERON)
		    queryBuilder = new SQLiteQueryBuilder();
		    
			table = Conocer.nombre_tabla;
			projection = new String[]{Conocer.campoId,Conocer.campoTexto};
			selection = Conocer.campoId+" <= 5 ";
			order = Conocer.campoId;

			//CONSTRUIR QUERY
			queryBuilder.setTables(table);
			
			//EJECUTAR QUERY
			c = queryBuilder.query(db, projection, selection, null, null, null, order);
		    if (c.moveToFirst()) {
		    	do {
		        	objetosConocer.add(crearConocerCursor(c)); 
		        } while (c.moveToNext()); 
		    }
		}
		if(!c.isClosed()){ c.close(); }
	}
	
	//Crea un objeto Conocer con los datos del cursor q llega
	protected Conocer crearConocerCursor(Cursor c){
		Conocer conocer = new Conocer();
    	conocer.setId(c.getInt(0));
    	if(!c.isNull(1)){
    		conocer.setTexto(c.getString(1));
    	}
    	return conocer;
	}
	
	/**
	 * Loads the user's clients from both the main and the local client tables. Two SELECTs with
	 * the same projection and filter are built and joined with buildUnionQuery, so exact duplicate
	 * rows across the tables collapse into one. The union is ordered by name and first surname
	 * case-insensitively, then by second surname.
	 */
	protected void getClientes(){
        DBHelper dbh = new DBHelper(this);
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String table = Cliente.nombre_tabla;
		String table_local = Cliente.nombre_tabla_local;
		// This column order fixes the indexes used in crearClienteCursor: 0 is id, 1 is idAux, 2
		// is name, and so on up to 17 for alta. Province and locality appear twice, at 5-6 and
		// again at 13-14.
		String[] projection = new String[]{Cliente.campoId, Cliente.campoIdAux, Cliente.campoNombre, Cliente.campoApell1, 
				                           Cliente.campoApell2, Cliente.campoProvincia, Cliente.campoLocalidad, 
				                           Cliente.campoTelefono1, Cliente.campoTelefono2, Cliente.campoEmail, 
				                           Cliente.campoNif, Cliente.campoDireccion, Cliente.campoCP, 
				                           Cliente.campoProvincia, Cliente.campoLocalidad, Cliente.campoPais, Cliente.campoNotas, Cliente.campoAlta};
		String selection = Cliente.campoUsuarioId+" = ? ";
		String order = Cliente.campoNombre+" COLLATE NOCASE"+", "+
	    			   Cliente.campoApell1+" COLLATE NOCASE"+", "+
	    			   Cliente.campoApell2;
		
		//QUERY de la tabla de contactos
		queryBuilder.setTables(table);
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		
		//QUERY de la tabla local de contactos
		queryBuilder.setTables(table_local);
		// The same builder is reused. Each buildQuery uses the table set just before it, so the
		// second SELECT reads the local table with the same columns and filter.
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		
		//UNION de los 2 queries
		String[] queries = new String[]{uno, dos};
		String sq = queryBuilder.buildUnionQuery(queries, order, null);
		
		//EJECUTAR QUERY
		String[] selectionArgs = new String[]{UsuarioSingleton.getInstance().getId()+"", UsuarioSingleton.getInstance().getId()+""};
		c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		
	    if (c.moveToFirst()) {
	    	do {
	        	clientes.add(crearClienteCursor(c)); 
	        } while (c.moveToNext()); 
	    }
		if(!c.isClosed()){ c.close(); }
	}
	
	//Crea un objeto Cliente con los datos del cursor que llega
	protected Cliente crearClienteCursor(Cursor c){
		Cliente cliente = new Cliente();
    	cliente.setId(c.getInt(0));
    	cliente.setIdAux(c.getInt(1));
    	cliente.setNombre(c.getString(2));
    	if(!c.isNull(3)){
    		cliente.setApellido1(c.getString(3));
    	}
    	if(!c.isNull(4)){
    		cliente.setApellido2(c.getString(4));
    	}
    	if(!c.isNull(5)){
    		cliente.setProvincia(c.getString(5));
    	}
    	if(!c.isNull(6)){
    		cliente.setLocalidad(c.getString(6));
    	}
    	if(!c.isNull(7)){
    		cliente.setTelefono1(c.getString(7));
    	}
    	if(!c.isNull(8)){
    		cliente.setTelefono2(c.getString(8));
    	}
    	if(!c.isNull(9)){
    		cliente.setEmail(c.getString(9));
    	}
    	if(!c.isNull(10)){
    		cliente.setNif(c.getString(10));
    	}
    	if(!c.isNull(11)){
    		cliente.setDireccion(c.getString(11));
    	}
    	if(!c.isNull(12)){
    		cliente.setCp(c.getString(12));
    	}
    	if(!c.isNull(13)){
    		cliente.setProvincia(c.getString(13));
    	}
    	if(!c.isNull(14)){
    		cliente.setLocalidad(c.getString(14));
    	}
    	if(!c.isNull(15)){
    		cliente.setPais(c.getString(15));
    	}
    	if(!c.isNull(16)){
    		cliente.setNotas(c.getString(16));
    	}
    	cliente.setAlta(Utils.stringToDate(c.getString(17)));
    	return cliente;
	}
	
	//HEADER
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation hides the keyboard and, when the inherited hayQueActualizar flag is set,
        // returns RESULT_OK with actualizar=true before finishing. Delete and save also hide the
        // keyboard before opening their dialogs. Items not listed are passed to MainActivity.
        boolean handled = true;
        Intent mainIntent;
        switch (item.getItemId()) {
        case android.R.id.home:
        	hideSoftKeyboard();
        	if(hayQueActualizar){
        		final Intent i = getIntent();
        		i.putExtra("actualizar", true);
    			this.setResult(RESULT_OK, i);
    			
        	}
			finish();
            break;

        case R.id.menu_mas:
        	mainIntent = new Intent().setClass(this, SqlActivity.class);
            startActivity(mainIntent);
            break;
        case R.id.menu_borrar:
        	hideSoftKeyboard();
        	eliminarReserva();
            break;
        case R.id.menu_guardar:
        	hideSoftKeyboard();
        	guardarReserva();
            break;
        
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }	
	
	/**
	 * Copies every form field into reserva, then validates, checks for overlapping reservations
	 * and only then stores. Counts and amounts go through Utils.stringToInt and stringToDouble,
	 * while mascotas is kept as text. The modification stamp and the other values are written into
	 * the in-memory reserva even when validation later stops the save.
	 */
	private void guardarReserva(){
		
		//Rellenamos la reserva con los datos modificados
		
		//OCUPACION
		reserva.setAdultos(Utils.stringToInt(adultos.getText().toString()));
		reserva.setNinos(Utils.stringToInt(ninos.getText().toString()));
		reserva.setSupletorias(Utils.stringToInt(supletorias.getText().toString()));
		reserva.setMascotas(mascotas.getText().toString());
	   	
		//PRECIOS
	   	reserva.setImporte(Utils.stringToDouble(importe.getText().toString()));
	   	reserva.setSenal(Utils.stringToDouble(senal.getText().toString()));
	   	reserva.setFianza(Utils.stringToDouble(fianza.getText().toString()));
	   	
	   	//OBSERVACIONES
	   	reserva.setObservaciones(observaciones.getText().toString());
	   	
	   	//CONTACTO
	   	reserva.setNombreC1(nombreContacto.getText().toString());
 	   	reserva.setApellido1C1(apellido1Contacto.getText().toString());
 	   	reserva.setApellido2C1(apellido2Contacto.getText().toString());
 	   	reserva.setTelefonoC1(telefono1Contacto.getText().toString());
 	   	reserva.setMovilC1(telefono2Contacto.getText().toString());
 	   	reserva.setEmailC1(emailContacto.getText().toString());
		reserva.setNifC1(nifContacto.getText().toString());
		reserva.setDireccionC1(direccionContacto.getText().toString());
		reserva.setCpC1(cpContacto.getText().toString());
		reserva.setProvinciaC1(provinciaContacto.getText().toString());
		reserva.setLocalidadC1(localidadContacto.getText().toString());
		reserva.setPaisC1(paisContacto.getText().toString());
		reserva.setComentarioC1(notasContacto.getText().toString());
		
		//HA CAMBIADO ALGO SÍ
		reserva.setModificacion(TimeUtils.getDateSinc());
		
		//CONOCIERON
        int indexConocer = spinnerConocer.getSelectedItemPosition();
        //OJO!!! LO QUE ESTÁ EN LA POSICIÓN 0 ES 'quién' lo que significa q no seleccionaron qué
        if (indexConocer > 0) {  
        	// For example, spinner position 3 stores objetosConocer.get(2).getId(), and position 0
        	// stores 0.
        	reserva.setConocer(objetosConocer.get(indexConocer-1).getId());
        } else {
        	reserva.setConocer(0);
        }
	   	
	   	//ESTADO RESERVA
	   	int radioButtonID = radioEstado.getCheckedRadioButtonId();
    	// Goes from the checked button's id to its view, then to its child index, which selects
    	// from estados. For example, the first child gives state id 1.
    	View radioButton = radioEstado.findViewById(radioButtonID);
    	int indexEstado = radioEstado.indexOfChild(radioButton);
    	
    	reserva.setEstado(estados.get(indexEstado).getId());
    	reserva.setEstadoObj(estados.get(indexEstado));
    	
		// Any validation message blocks the save. All messages are shown in one dialog, separated
		// by blank lines, and the method returns.
		List<String> errores = reserva.validar(getResources());
		if(errores.size()>0){
			StringBuilder sb = new StringBuilder();
			for(String e : errores){
				sb.append(e);
				sb.append("\n\n");
			}
			new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(sb.toString())
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
			return;
		}
		
		//Comprobar si hay reservas simultáneas
		List<Reserva> reservasSimul = ConcentradorConsultas.obtenerReservasSimultaneas(this, reserva);
		if(reservasSimul.size()>0){
			String txtSimul = "";
			for(Reserva resSimul : reservasSimul){
				txtSimul += " - " + Utils.dateToString(resSimul.getEntrada());
				txtSimul += " - " + Utils.dateToString(resSimul.getSalida());
				String sAloj = "";
				// One accommodation is shown as "identifier.- name". With several, commas separate
				// the items and the last one is preceded by the R.string.y text in spaces. For A,
				// B and C the loop builds "A, B", then the y text, then "C". With two items it
				// builds "A", the y text, then "B".
				if(resSimul.getAlojamientosObj().size()==1){
					Alojamiento a = resSimul.getAlojamientosObj().get(0);
					sAloj += a.getIdentificador() + ".- " + a.getNombre();
				} else {
					for(int i=0;i<resSimul.getAlojamientosObj().size();i++){
						Alojamiento a = resSimul.getAlojamientosObj().get(i);
						if(i==resSimul.getAlojamientosObj().size()-1){
							sAloj+= " "+getResources().getString(R.string.y)+" ";
						}
						sAloj += a.getIdentificador() + ".- " + a.getNombre();
						if(i<resSimul.getAlojamientosObj().size()-2){
							sAloj+= ", ";
						}
					}					
				}
				txtSimul += " <b>" + sAloj + "</b>";
				txtSimul += " "+ resSimul.getEstadoObj().getNombre();
				// First name and first surname are joined with no space between them.
				txtSimul += " "+resSimul.getNombreC1() + resSimul.getApellido1C1() + "<br/>";
			}
			
			txtSimul = getResources().getString(R.string.textoReservasSimul1) + "<br/><br/>" +
					txtSimul + "<br/>" + 
					getResources().getString(R.string.textoReservasSimul2) + "<br/>";
			new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(Html.fromHtml(txtSimul))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//Si se acepta guarda la reserva
						guardar();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				    	//Si no le damos al botón No no guarda la reserva
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			return;
		}
		
		//Si todo se ha validado bien, la guardamos.
		guardar();
	}	
	
	/**
	 * Stores the reservation with ReservaDB.insertAPP and treats a returned id below 1 as failure,
	 * showing the error dialog and staying on screen. On success it builds a Cliente from the
	 * contact fields and, depending on whether a client is linked, offers to create or update it.
	 * Every branch after a successful insert ends in avisarYCerrar with a status code.
	 */
	private void guardar(){
        DBHelper dbh = new DBHelper(this);
        SQLiteDatabase db = dbh.getWritableDatabase();
		
		long idRes = ReservaDB.insertAPP(db, reserva);
		if(idRes<1){
			mostrarError();
		} else {
			//Si es agenda local guardo el id autonumerico nuevo en el objeto
			if(reserva.getId()==0){
				reserva.setIdAux((int)idRes);
			}
			
			//Cliente
			final Cliente cliente = new Cliente();
			cliente.setId(reserva.getClienteC1());
			cliente.setIdAux(reserva.getClienteAuxC1());
			cliente.setUsuario(UsuarioSingleton.getInstance().getId());
			cliente.setNombre(reserva.getNombreC1());
			cliente.setApellido1(reserva.getApellido1C1());
			cliente.setApellido2(reserva.getApellido2C1());
			cliente.setTelefono1(reserva.getTelefonoC1());
			cliente.setTelefono2(reserva.getMovilC1());
			cliente.setEmail(reserva.getEmailC1());
			cliente.setNif(reserva.getNifC1());
			cliente.setDireccion(reserva.getDireccionC1());
			cliente.setCp(reserva.getCpC1());
			cliente.setProvincia(reserva.getProvinciaC1());
			cliente.setLocalidad(reserva.getLocalidadC1());
			cliente.setPais(reserva.getPaisC1());
			cliente.setNotas(reserva.getComentarioC1());
				
			
			//Si no es existente guardar
			if(reserva.getClienteC1()<=0 && reserva.getClienteAuxC1()<=0){
				//Guardar nuevo cliente y modificarlo    		
				new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(getResources().getString(R.string.guardarNuevoCliente))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Sí
	
					        DBHelper dbh = new DBHelper(EditReservaActivity.this);
					        SQLiteDatabase db = dbh.getWritableDatabase();
							long idCliente = ClienteDB.updateDatosReserva(db, cliente);
							
							if(idCliente>0){
								//Enlazar cliente con reserva
								if(ReservaDB.updateCliente(db, reserva, (int)idCliente)==1){
									avisarYCerrar(0);
					        	} else {
					        		avisarYCerrar(3);
					        	}
				        	} else {
				        		avisarYCerrar(2);
				        	}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// No     
							avisarYCerrar(0);
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else {
				//Si es existente, guardar modificación del cliente
				cliente.setAlta(reserva.getClienteObj().getAlta());
				if(reserva.getClienteObj().hayDatosReservaCambiados(cliente)){
					
					new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(getResources().getString(R.string.guardarCambiosCliente))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Sí
									DBHelper dbh = new DBHelper(EditReservaActivity.this);
							        SQLiteDatabase db = dbh.getWritableDatabase();
									long idCliente = ClienteDB.updateDatosReserva(db, cliente);
			
									if(idCliente>0){
										avisarYCerrar(0);
									} else {
										avisarYCerrar(1);
									}
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// No     
									avisarYCerrar(0);
								}
							}).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					avisarYCerrar(0);
				}
			} 
		}
	}
	
	//ELIMINAR LA RESERVA
	private void eliminarReserva(){
		// Asks before deleting. ReservaDB.deleteApp must report exactly one affected row for the
		// deletion to count; otherwise the generic error dialog is shown and the screen stays
		// open.
		new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(getResources().getString(R.string.eliminarReserva))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		//Si se acepta borra la reserva
					DBHelper dbh = new DBHelper(EditReservaActivity.this);
					SQLiteDatabase db = dbh.getWritableDatabase();
					if(ReservaDB.deleteApp(db, reserva)==1){
						avisarYCerrar(4);
			    	} else {
			    		mostrarError();
			    	}
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			    	//Si no le damos al botón No no borra la reserva
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	// 0: OK, 1: error al actualizar cliente, 2: error al crear cliente,
	// 3: error al enlazar cliente con reserva, 4: reserva eliminada
	private void avisarYCerrar(int mensaje){
		msgInfo = getResources().getString(R.string.avisoReservaGuardadaOK);
    	timeInfo = 2000;
		switch(mensaje){
		case 1:
	    	msgInfo+="\n"+getResources().getString(R.string.avisoClienteActualizarKO);
			timeInfo = 4000;
			break;
		case 2:
	    	msgInfo+="\n"+getResources().getString(R.string.avisoClienteCrearKO);
			timeInfo = 4000;
			break;
		case 3:
	    	msgInfo+="\n"+getResources().getString(R.string.avisoClienteReservaActualizarKO);
			timeInfo = 4000;
			break;
		case 4:
	    	msgInfo = getResources().getString(R.string.avisoReservaEliminadaOK);
	    	break;
		default:
			break;			
		}
				
		ProgressDialog pd = new ProgressDialog(EditReservaActivity.this);
        pd.setTitle("AppReserva");
        pd.setMessage(getResources().getString(R.string.sincronizando));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
        
        new SincTask(this, pd, this).execute();
	}
	
	@Override
	public void sincFinalize(String error, ProgressDialog pd){
		Intent intent = getIntent();
		intent.putExtra(ACTUALIZAR, "si");
		if(!StringUtils.isEmpty(error)){
			msgInfo+="\n\n"+error+"\n";
			timeInfo = 0;
		}
		if(reserva.getId()<=0){
			intent.putExtra(MailActivity.RESERVA_SINCRONIZADA, getIdReserva());
		}
		pd.dismiss();
		new ShowMessageAndFinish().run(EditReservaActivity.this, msgInfo, intent, timeInfo);
	}
	
	/**
	 * Reads campoId from the Reserva row whose campoIdAux equals reserva's idAux. It returns the
	 * first match, or 0 when there is none.
	 */
	protected int getIdReserva(){
        int id = 0;
        
        //Abrir base de datos en modo lectura
        DBHelper dbh = new DBHelper(EditReservaActivity.this);
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c;
        
		//TRAER RESERVA EN BASE A SU ID AUXILIAR
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        
   	    String table = Reserva.nombre_tabla;
   	    String[] projection = new String[]{Reserva.campoId};
	    String selection = Reserva.campoIdAux+" = ? ";
	    String[] selectionArgs = new String[]{reserva.getIdAux()+""};
		
		//CONSTRUIR QUERY
		queryBuilder.setTables(table);
		
		//EJECUTAR QUERY
		c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
	    
	    if (c.moveToFirst()) {
	    	id = c.getInt(0);
	    	c.close();
	    } else {
			if(!c.isClosed()){ c.close(); }
		}
	    
	    return id;
	}
	
	private void mostrarError(){
		new AlertDialog.Builder(this).setTitle("AppReserva").setMessage(getResources().getString(R.string.errorGeneral))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		//Si acepta no hacemos nada
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	//Mostrar cuadro de diálogo de fecha y hora
	public void mostrarFechaEntrada(View v){
		mostrarFecha(true);
	}
	public void mostrarFechaSalida(View v){
		mostrarFecha(false);
	}
	
	/**
	 * Shows a date and time dialog seeded from the stored entry or exit. A time of 00:01 means "no
	 * hour". Unchecking the box hides the time picker and sets 00:01; checking it shows the picker
	 * with a default of 17:00 for entry or 12:00 for exit.
	 */
	public void mostrarFecha(final boolean esEntrada){
		final Dialog dialog = new Dialog(EditReservaActivity.this);
		dialog.setContentView(R.layout.dialog_fecha);
		if(esEntrada){
			dialog.setTitle(R.string.llegada);
		} else {
			dialog.setTitle(R.string.salida);				
		}
    		
		final DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.datePicker);
		final TimePicker timepicker = (TimePicker)dialog.findViewById(R.id.timePicker);
		timepicker.setIs24HourView(true);
		
		Calendar cal = new GregorianCalendar(); 
		if(esEntrada){
			cal.setTime(reserva.getEntrada());
		}else{
			cal.setTime(reserva.getSalida());
		}
		datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		final CheckBox chkHora = (CheckBox)dialog.findViewById(R.id.chkHora);
		chkHora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	           @Override
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	              if(isChecked){
	            	  //hora por defecto
	            	  if(esEntrada){
		            	  timepicker.setCurrentHour(17);
		            	  timepicker.setCurrentMinute(0);
	            	  } else { 
	            		  timepicker.setCurrentHour(12);
		            	  timepicker.setCurrentMinute(0);
	            	  }
		              timepicker.setVisibility(View.VISIBLE);
	            	  } else {
		            	  timepicker.setVisibility(View.GONE);
		            	  timepicker.setCurrentHour(0);
		            	  timepicker.setCurrentMinute(1);
	            	  }
	           } }); 

		int hora = cal.get(Calendar.HOUR_OF_DAY);
		int minuto = cal.get(Calendar.MINUTE);
		// A stored time other than 00:01 checks the box. When that changes the box to checked, the
		// listener loads the 17:00 or 12:00 default, so the stored time must be written to the
		// picker afterwards, as the next lines do. A stored 15:30 therefore shows 15:30, not
		// 17:00.
		if(hora!=0 || minuto!=1){
			chkHora.setChecked(true);
			timepicker.setVisibility(View.VISIBLE);
		}
		timepicker.setCurrentHour(hora);
		timepicker.setCurrentMinute(minuto);
    	
		Button btnAceptar = (Button)dialog.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
		@Override
           public void onClick(View v) {
        		// ponerFecha reads both pickers, so the 00:01 "no hour" value is saved whenever
        		// the box is unchecked.
        		ponerFecha(datepicker, timepicker, esEntrada);
        		dialog.dismiss();
           }
       });
		
		Button btnCancelar = (Button)dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
	           public void onClick(View v) {
	        		dialog.dismiss();
	           }
	       });
			dialog.show();
	}
	
	/**
	 * Writes the picked date and time into reserva with seconds set to 0, and updates the entry or
	 * exit button text. It then redraws the calendar for the entry month and the night count. The
	 * time is shown on the button only when it is not the 00:01 "no hour" value.
	 */
	protected void ponerFecha(DatePicker datepicker, TimePicker timepicker, boolean esEntrada){
		int day = datepicker.getDayOfMonth();
		int month = datepicker.getMonth();
		int year = datepicker.getYear();

		int hour = timepicker.getCurrentHour();
		int minute = timepicker.getCurrentMinute();
		
		Calendar cal = new GregorianCalendar(); 
		cal.set(year, month, day, hour, minute, 0);
		if(esEntrada){
			reserva.setEntrada(cal.getTime());
			String txtEntrada = "<b>Llegada</b><br/>"+Utils.dateToString(reserva.getEntrada());
			if(hour!=0 || minute!=1){
				txtEntrada+="<br/>"+Utils.padLeft(hour, 2)+":"+Utils.padLeft(minute, 2);
			}
			((Button)findViewById(R.id.btnEntrada)).setText(Html.fromHtml(txtEntrada));			
			//Si la entrada no es anterior a la salida, la salida pasa al día siguiente
			if(Utils.compararSoloFecha(reserva.getEntrada(), reserva.getSalida())>=0){
				// Moves the exit to the day after the new entry, at the 00:01 "no hour" value. For
				// example, an entry on day 10 at 17:00 with the exit also on day 10 gives an exit
				// on day 11 at 00:01.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 1);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.DATE, 1);

				reserva.setSalida(cal.getTime());
				String txtSalida = "<b>Salida</b><br/>"+Utils.dateToString(reserva.getSalida());
				((Button)findViewById(R.id.btnSalida)).setText(Html.fromHtml(txtSalida));			
			}
		} else {
			reserva.setSalida(cal.getTime());
			String txtSalida = "<b>Salida</b><br/>"+Utils.dateToString(reserva.getSalida());
			if(hour!=0 || minute!=1){
				txtSalida+="<br/>"+Utils.padLeft(hour, 2)+":"+Utils.padLeft(minute, 2);
			}
			((Button)findViewById(R.id.btnSalida)).setText(Html.fromHtml(txtSalida));			
		}
		
		// In the exit branch cal holds the exit date, so it is reset to the entry and MyCalendar
		// opens on the entry's month and year.
		cal.setTime(reserva.getEntrada());
    	GridView gridview = (GridView) findViewById(R.id.grid_calendario);
    	TextView mnv1=(TextView)findViewById(R.id.text_month);
    	
		new MyCalendar(EditReservaActivity.this, gridview, mnv1, null, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), reserva);

		String nochesTxt = "<b>"+getResources().getString(R.string.noches) + ": " + TimeUtils.diasEntre(reserva.getEntrada(), reserva.getSalida());
		((TextView)findViewById(R.id.noches)).setText(Html.fromHtml(nochesTxt));
	}

	/**
	 * True from API 16, the first level where View.setBackground(Drawable) exists. ponerBackground
	 * is only called after this check.
	 */
	private boolean isSDK16(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void ponerBackground(View v, Drawable background){
		v.setBackground(background);
	}
	
	/**
	 * Unlinks the client by zeroing both ids and the client object, so guardar will treat the
	 * contact as new. It clears every contact field and makes the name and first surname editable
	 * again, undoing ponerCliente's lock. On API 16+ both fields take the background drawable of
	 * the second-surname field; otherwise they get plain white. Finally it swaps the remove button
	 * for the search button.
	 */
	public void quitarCliente(View v){
		reserva.setClienteC1(0);
		reserva.setClienteAuxC1(0);
		reserva.setClienteObj(null);
		
		nombreContacto.setText("");
        apellido1Contacto.setText("");
		nombreContacto.setFocusable(true);
		nombreContacto.setFocusableInTouchMode(true);
        nombreContacto.setBackgroundColor(getResources().getColor(R.color.white));
 		apellido1Contacto.setFocusable(true);
		apellido1Contacto.setFocusableInTouchMode(true);
		if(isSDK16()){
			ponerBackground(nombreContacto, apellido2Contacto.getBackground());
			ponerBackground(apellido1Contacto, apellido2Contacto.getBackground());
		} else {
			nombreContacto.setBackgroundColor(getResources().getColor(R.color.white));
			apellido1Contacto.setBackgroundColor(getResources().getColor(R.color.white));
		}
        apellido2Contacto.setText("");
 	   	telefono1Contacto.setText("");
 	   	telefono2Contacto.setText("");
 	   	emailContacto.setText("");
		nifContacto.setText("");
		direccionContacto.setText("");
		cpContacto.setText("");
		provinciaContacto.setText("");
		localidadContacto.setText("");
		paisContacto.setText("");
		notasContacto.setText("");
		
		findViewById(R.id.contacto_quitarCliente).setVisibility(View.GONE);
		findViewById(R.id.contacto_buscarCliente).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens a picker over clientes, with a new ClienteAdapter each time. Tapping a row links that
	 * client through ponerCliente and closes the dialog. Typing filters the adapter. When the text
	 * got shorter (count < before; deleting one character gives before 1 and count 0), resetData
	 * runs before the new filter is applied.
	 */
	public void buscarCliente(View v){
		final Dialog dialog;
		dialog = new Dialog(EditReservaActivity.this);
		dialog.setContentView(R.layout.dialog_select_cliente);
		dialog.setTitle(R.string.seleccionar_cliente);
		
		ListView lv = (ListView)dialog.findViewById(R.id.listView);
		clienteAdapter = new ClienteAdapter(clientes, EditReservaActivity.this);
		lv.setAdapter( clienteAdapter );
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parentAdapter, final View view, int position, long id) {
		    	Cliente c = (Cliente) parentAdapter.getAdapter().getItem(position);
				ponerCliente(c);
	    		dialog.dismiss();
			}
		});
	    registerForContextMenu(lv);

	    lv.setTextFilterEnabled(true);

		EditText busquedaTxt = (EditText)dialog.findViewById(R.id.busquedaTxt);
		busquedaTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count < before) {
					clienteAdapter.resetData();
				}
				clienteAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				/* Do Nothing */
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Abstract Method of TextWatcher Interface.
			}
		});
		
   		Button btnCancelar = (Button)dialog.findViewById(R.id.btnCancelar);
   		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
           public void onClick(View v) {
        		dialog.dismiss();
           }
	    });
    	
		dialog.show();
	}	
	
	/**
	 * Links the client by its server id when that is positive, otherwise by its local auxiliary
	 * id. The object is kept so that guardar can compare it with the edited contact data. Name and
	 * first surname are locked and shown in the disabled colour, the extra contact rows are
	 * opened, and the search button is swapped for the remove button.
	 */
	private void ponerCliente(Cliente cliente){
		if(cliente.getId()>0){
			reserva.setClienteC1(cliente.getId());
		} else {
			reserva.setClienteAuxC1(cliente.getIdAux());
		}
		
		reserva.setClienteObj(cliente);
		nombreContacto.setText(cliente.getNombre());
		apellido1Contacto.setText(cliente.getApellido1());
		nombreContacto.setFocusable(false);
		nombreContacto.setBackgroundColor(getResources().getColor(R.color.disabled));
		apellido1Contacto.setFocusable(false);
		apellido1Contacto.setBackgroundColor(getResources().getColor(R.color.disabled));
		apellido2Contacto.setText(cliente.getApellido2());
		telefono1Contacto.setText(cliente.getTelefono1());
		telefono2Contacto.setText(cliente.getTelefono2());
		emailContacto.setText(cliente.getEmail());
		nifContacto.setText(cliente.getNif());
		direccionContacto.setText(cliente.getDireccion());
		cpContacto.setText(cliente.getCp());
		provinciaContacto.setText(cliente.getProvincia());
		localidadContacto.setText(cliente.getLocalidad());
		paisContacto.setText(cliente.getPais());
		notasContacto.setText(cliente.getNotas());
		
		mostrarCamposOcultosContacto();
		
		findViewById(R.id.contacto_buscarCliente).setVisibility(View.GONE);
		findViewById(R.id.contacto_quitarCliente).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
    	// When a started activity returns a "vista" extra, the value is copied into this
    	// activity's own intent and returned as RESULT_OK. This screen then finishes too, passing
    	// the value further back.
    	if (data!=null && data.getExtras()!=null && data.getExtras().containsKey("vista")) {
			Intent i = getIntent();
			i.putExtra("vista", data.getStringExtra("vista"));
			this.setResult(RESULT_OK, i);
			finish();
    	}
	}
}
