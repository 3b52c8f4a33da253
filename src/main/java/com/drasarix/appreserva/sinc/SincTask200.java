/*
 * Runs one synchronisation of the current user's local data with a remote sync service on a
 * background thread, then reports the outcome to a listener. doInBackground loads the stored sync
 * record and decides between a first full sync and an incremental one. It then chains requests to
 * the service through Datasource, each parsed by SincParserJSon200 into a new Sinc that replaces
 * the previous one, so the key, flags and error code flow from one call to the next. The outgoing
 * payloads are built by getDatos from the SQLite query helpers below, all filtered by the user id
 * in UsuarioSingleton. onPostExecute turns the final error code into a message string for the
 * listener.
 */
package com.drasarix.appreserva.sinc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Delete;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Sinc;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.utils.Datasource;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask taking no input, publishing Integer progress values and producing the final Sinc state
 * that onPostExecute reports.
 */
public class SincTask200 extends AsyncTask<Void,Integer, Sinc> {
	
	/**
	 * Used as the Context for each DBHelper, for string resources and for reading the app's
	 * package version.
	 */
	private Activity activity;
	/**
	 * Receives the progress message here and is handed to the listener at the end, which decides
	 * what to do with it.
	 */
	private ProgressDialog dialog;
	/**
	 * Optional; every callback is guarded by a null check, so a null listener just runs the sync
	 * silently.
	 */
	private SincronizarListener listener;
	
	
	public SincTask200(Activity activity,ProgressDialog dialog,SincronizarListener listener) {
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
	}
	
	
	/**
	 * Runs on the UI thread before doInBackground starts, giving the listener a chance to prepare
	 * its UI.
	 */
	protected void onPreExecute()
	{
		
		if(listener!=null)
		{
			listener.sincInitialize();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progUpdate) {    
		// The published integer is ignored; any progress call only sets the same localized message
		// on the dialog.
		this.dialog.setMessage(activity.getResources().getString(R.string.sincronizando));
	}
	
	
	@Override
	protected Sinc doInBackground(Void... parameters) {
		Sinc sinc;			
		// Triggers onProgressUpdate on the UI thread so the dialog shows its message before the
		// network calls begin.
		publishProgress(1);
		
		DBHelper dbh = new DBHelper(activity);
		// Null means no sync row is stored yet for this user.
		sinc = getSinc(dbh);
		
		// A pending version update skips every request and returns error 9, which onPostExecute
		// maps to the update message.
		if(UsuarioSingleton.getInstance().isHayQueActualizarVersion()){
			sinc = new Sinc();
			sinc.setUsuario(UsuarioSingleton.getInstance().getId());
			sinc.setError(9);
		}else {
		
			// With no stored row, the sync starts as initial, so the data request below sends the
			// initial flag instead of local changes.
			if(sinc==null)
			{
				sinc = new Sinc();
				sinc.setInicial(1);
				sinc.setUsuario(UsuarioSingleton.getInstance().getId());
			}
			else
			{
				// In state 2 only the last date is kept; the new Sinc has no key, so the login
				// request below runs again.
				if(sinc.getEstado()==2)
				{
					//creamos un nuevo registro de sinc con la fecha de la última realizada
					Date fechaUlt = sinc.getFecha();
					sinc = new Sinc();
					sinc.setUsuario(UsuarioSingleton.getInstance().getId());
					sinc.setFecha(fechaUlt);
				}
				
			}
			
			//SINCRONIZACIÓN
			JSONObject jsonObject = new JSONObject();	
			
			try
			{
				
				
				// Only the login request is sent when no key is held; a stored key resumes
				// straight at the data request.
				if(StringUtils.isEmpty(sinc.getClave()))//si tenemos una clave, hay que continuar con la sincronización
				{
					jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
					jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
					jsonObject.put("fecha", Utils.dateToStringTime(sinc.getFecha()));
					
						// The installed version name and the fixed OS label travel with the
						// credentials; getPackageInfo can throw, which lands in the generic catch
						// and sets error 1.
						PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						String version = pInfo.versionName;
						String so = "Android";
						jsonObject.put("version", version);
						jsonObject.put("so", so);
					
					
					
					// The current Sinc is given to the parser, so the returned object is built
					// from it plus the server reply; a positive error ends the sync here.
					sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject, new SincParserJSon200(sinc), new DBHelper(activity));
					if(sinc.getError()>0)
						return sinc;
					
					// The flag is checked again after the login reply, so an update requirement
					// raised during that call still stops the sync with error 9.
					if(UsuarioSingleton.getInstance().isHayQueActualizarVersion()){
						sinc = new Sinc();
						sinc.setUsuario(UsuarioSingleton.getInstance().getId());
						sinc.setError(9);
						return sinc;
					}
				}
	
	
	
	
				// The key obtained or resumed above identifies this sync session to the server.
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("clave", sinc.getClave());
				// An initial sync sends only the marker; otherwise getDatos adds the local rows
				// changed since the Sinc date as JSON arrays.
				if(sinc.getInicial()==1)
				{
					jsonObject1.put("inicial", "si");
				}
				else 
				{
					getDatos(sinc.getFecha(), jsonObject1);
				}
				
				
				sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject1, new SincParserJSon200(sinc), new DBHelper(activity));
				if(sinc.getError()>0)
					return sinc;
				
				
				// The server may ask for the data again: while the returned Sinc reports
				// reenviado, changes are resent; once it does not, a closing request is sent and
				// the loop ends.
				do
				{
					// Not reenviado means the server accepted the data, so the session is closed
					// with the finished marker.
					if(!sinc.isReenviado())
					{
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("clave", sinc.getClave());
						jsonObject2.put("finalizado", "si");
						
						sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject2, new SincParserJSon200(sinc), new DBHelper(activity));
						
						
						// The Sinc from this closing call is the one returned, including any error
						// it carries.
						break;
					}
					else 
					{		
						// Resend path: the same key with the rerun marker and a freshly collected
						// change set since the date now held by sinc.
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("clave", sinc.getClave());
						jsonObject2.put("reejecutar", "si");
						
						getDatos(sinc.getFecha(), jsonObject2);
						sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject2, new SincParserJSon200(sinc), new DBHelper(activity));
						
						if(sinc.getError()>0)
							return sinc;
					}
				}
				while (true);
				
			
			}
			catch(JSONException ex)
			{
				// JSON building failures mark the current Sinc with error 1, which onPostExecute
				// reports with the first generic message.
				sinc.setError(1);
			}
			catch(Exception ex)
			{
				// Any other failure, such as the package lookup, is reported with the same error
				// 1.
				sinc.setError(1);
			}
		
		}
		return sinc;
		
		
	}
	
	
	
	/**
	 * Reads the stored sync record for the current user; the column order here fixes the indexes
	 * crearSincCursor reads.
	 */
	private Sinc getSinc(DBHelper dbh)
	{
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String sTabla = Sinc.nombre_tabla;
		
		String[] sColumnas=new String[]{
				Sinc.campoClave,
				Sinc.campoEstado,
				Sinc.campoFecha
		};
		
		String sSelection=Sinc.campoUsuarioId+" = ? ";
		String[] selectionArgs = new String[]{
				UsuarioSingleton.getInstance().getId()+""
		};
		
		Sinc sinc = null;
		
		queryBuilder.setTables(sTabla);
		Cursor c = queryBuilder.query(db, sColumnas,
				sSelection, selectionArgs, null, null, null);
		
		// Only the first matching row is used; any further rows for the same user are ignored.
		if(c.moveToFirst()) { 
			sinc = crearSincCursor(c);
		}
		
		if(!c.isClosed()) c.close();
		
		return sinc;
	}
	
	
	/**
	 * Maps the three queried columns in order: key, state, then date text converted by
	 * Utils.stringToDate; the user id comes from the singleton, not the row.
	 */
	private Sinc crearSincCursor(Cursor c)
	{
		Sinc sinc = new Sinc();
		
		sinc.setUsuario(UsuarioSingleton.getInstance().getId());
		sinc.setClave(c.getString(0));
		sinc.setEstado(c.getInt(1));
		sinc.setFecha(Utils.stringToDate(c.getString(2)));
		
		return sinc;
	}
	
	
	/**
	 * Fills the given JSON object with up to four arrays (clientes, reservas, solicitudes,
	 * deletes); a key is added only when its list is non-empty.
	 */
	public void getDatos(Date fecha,JSONObject jsonObject) 
	{
		
		try {
			// New rows come from the local tables and modified ones from the main tables filtered
			// by date, so one list can hold both kinds.
			List<Cliente> clientes = new ArrayList<Cliente>();
			clientes.addAll(getClientesNuevos());
			clientes.addAll(getClientesModificados(fecha));
			
			List<Reserva> reservas = new ArrayList<Reserva>();
			reservas.addAll(getReservasNuevas());
			reservas.addAll(getReservasModificadas(fecha));
			
			List<Solicitud> solicitudes = new ArrayList<Solicitud>();
			solicitudes.addAll(getSolicitudesModificadas(fecha));
		
			// Deletion rows are collected for the user without a date filter.
			List<Delete> deletes = getDeletes(fecha);			
			
			
			if(clientes.size()>0)
			{
				JSONArray arrClientes=new JSONArray();		
				for(Cliente cliente : clientes)
				{
					JSONObject j = cliente.toJSON();
					// Entities whose toJSON returns null are skipped, so an array can end up
					// shorter than its list, or empty.
					if(j!=null)
						arrClientes.put(j);
					
				}
				jsonObject.put("clientes", arrClientes);
	
			}
			
			if(reservas.size()>0)
			{
				JSONArray arrReservas=new JSONArray();		
				for(Reserva reserva : reservas)
				{
					JSONObject j = reserva.toJSON();
					if(j!=null)
						arrReservas.put(j);
					
				}
				jsonObject.put("reservas", arrReservas);
			
			}
			
			if(solicitudes.size()>0)
			{
				JSONArray arrSolicitudes=new JSONArray();		
				for(Solicitud solicitud : solicitudes)
				{
					JSONObject j = solicitud.toJSON();
					if(j!=null)
						arrSolicitudes.put(j);
					
				}
				jsonObject.put("solicitudes", arrSolicitudes);
			
			}
			
			if(deletes.size()>0)
			{
				JSONArray arrDeletes=new JSONArray();		
				for(Delete delete : deletes)
				{
					JSONObject j = delete.toJSON();
					if(j!=null)
						arrDeletes.put(j);
					
				}
				jsonObject.put("deletes", arrDeletes);
			
			}
			
		} catch (JSONException e) {
			// The exception is printed, not rethrown, so the caller still sends whatever keys were
			// added before the failure.
			e.printStackTrace();
		} 
	}
	
    
    
    /**
     * Returns every row of the local client table for the current user, with no date filter.
     */
    protected List<Cliente> getClientesNuevos()
    {
    	DBHelper dbh = new DBHelper(activity);
    	SQLiteDatabase db = dbh.getReadableDatabase();

    	List<Cliente> clientes = new ArrayList<Cliente>();

    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    	String sTabla = Cliente.nombre_tabla_local;

    	String[] sColumnas=new String[]{
    			Cliente.campoId,
    			Cliente.campoIdAux,
    			Cliente.campoUsuarioId,
    			Cliente.campoNombre,
    			Cliente.campoApell1,
    			Cliente.campoApell2,
    			Cliente.campoNif,
    			Cliente.campoDireccion,
    			Cliente.campoCP,
    			Cliente.campoProvincia,
    			Cliente.campoLocalidad,
    			Cliente.campoPais,
    			Cliente.campoTelefono1,
    			Cliente.campoTelefono2,
    			Cliente.campoEmail,
    			Cliente.campoNotas,
    			Cliente.campoAlta};

    	String sSelection=Cliente.campoUsuarioId+" = ? ";
    	String[] selectionArgs = new String[]{
    			UsuarioSingleton.getInstance().getId()+""
    	};


    	queryBuilder.setTables(sTabla);
    	Cursor c = queryBuilder.query(db, sColumnas,
    			sSelection, selectionArgs, null, null, null);

    	// moveToFirst returns false on an empty result, which leaves the list empty instead of
    	// reading a missing row.
    	if(c.moveToFirst())
    	{ 
    		do
    		{
    			clientes.add(crearClienteCursor(c));

    		}while(c.moveToNext());    
    	}

    	if(!c.isClosed())
    		c.close();

    	return clientes;
   
    }
    
    
    /**
     * Returns clients from the main table whose modification time is later than fecha, for the
     * current user.
     */
    protected List<Cliente> getClientesModificados(Date fecha)
    {

        DBHelper dbh = new DBHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();

        Calendar cal = new GregorianCalendar();
        cal.setTime(fecha);
        int day=cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at zero, so a March date yields 2 and the +1 makes the SQL literal
        // use month 3.
        int month=cal.get(Calendar.MONTH)+1;
        int year=cal.get(Calendar.YEAR);
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        int min=cal.get(Calendar.MINUTE);
        int seconds=cal.get(Calendar.SECOND);


        List<Cliente> clientes = new ArrayList<Cliente>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String sTabla = Cliente.nombre_tabla;

        String[] sColumnas=new String[]{
        		Cliente.campoId,
        		Cliente.campoIdAux,
        		Cliente.campoUsuarioId,
        		Cliente.campoNombre,
        		Cliente.campoApell1,
        		Cliente.campoApell2,
        		Cliente.campoNif,
        		Cliente.campoDireccion,
        		Cliente.campoCP,
        		Cliente.campoProvincia,
        		Cliente.campoLocalidad,
        		Cliente.campoPais,
        		Cliente.campoTelefono1,
        		Cliente.campoTelefono2,
        		Cliente.campoEmail,
        		Cliente.campoNotas,
        		Cliente.campoAlta};

        // The date is written into the SQL as a literal; each part goes through Utils.padLeft with
        // width 2 so the literal matches the strftime layout of the stored column.
        String sSelection=Cliente.campoUsuarioId+" = ? " +
        				  "AND Datetime(strftime('%Y-%m-%d %H:%M:%S'," +
        				  Cliente.campoModificacion+")) > Datetime('" + year + "-"+Utils.padLeft(month,2)+"-"+Utils.padLeft(day,2)+" "+Utils.padLeft(hour,2)+":"+Utils.padLeft(min,2)+":"+Utils.padLeft(seconds,2)+"')";
        String[] selectionArgs = new String[]{
        		UsuarioSingleton.getInstance().getId()+""
        };


        queryBuilder.setTables(sTabla);
        Cursor c = queryBuilder.query(db, sColumnas,
        		sSelection, selectionArgs, null, null, null);

        if(c.moveToFirst())
        { 
        	do
        	{
        		clientes.add(crearClienteCursor(c));

        	}while(c.moveToNext());    
        }

        if(!c.isClosed())
        	c.close();

        return clientes;

    }
    
    
    /**
     * Reads columns by position, so the order must stay in step with the column arrays of both
     * client queries.
     */
    protected Cliente crearClienteCursor(Cursor c)
    {
    	Cliente cliente= new Cliente();
    	cliente.setId(c.getInt(0));
    	cliente.setIdAux(c.getInt(1));
    	cliente.setUsuario(c.getInt(2));
    	cliente.setNombre(c.getString(3));
    	// Optional columns are read only when not NULL, leaving the Cliente defaults untouched for
    	// missing values.
    	if(!c.isNull(4)) cliente.setApellido1(c.getString(4));
    	if(!c.isNull(5)) cliente.setApellido2(c.getString(5));
    	if(!c.isNull(6)) cliente.setNif(c.getString(6));
    	if(!c.isNull(7)) cliente.setDireccion(c.getString(7));
    	if(!c.isNull(8)) cliente.setCp(c.getString(8));
    	if(!c.isNull(9)) cliente.setProvincia(c.getString(9));
    	if(!c.isNull(10)) cliente.setLocalidad(c.getString(10));
    	if(!c.isNull(11)) cliente.setPais(c.getString(11));
    	if(!c.isNull(12))cliente.setTelefono1(c.getString(12));
    	if(!c.isNull(13)) cliente.setTelefono2(c.getString(13));
    	if(!c.isNull(14)) cliente.setEmail(c.getString(14));
    	if(!c.isNull(15)) cliente.setNotas(c.getString(15));
    	// Column 16 is read without a NULL check; its text goes straight to Utils.stringToDate.
    	cliente.setAlta(Utils.stringToDate(c.getString(16)));

    	return cliente;
    }
    
    
    /**
     * Returns local bookings whose accommodation belongs to the current user.
     */
    protected List<Reserva> getReservasNuevas()
    {
        DBHelper dbh = new DBHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The join filters bookings by accommodation owner, since the user filter is applied to
        // the accommodation table, not the booking.
        String sTabla = Reserva.nombre_tabla_local+" r JOIN "+Alojamiento.nombre_tabla+" a ON a."+Alojamiento.campoId+" = r.n_alojamiento_id";

        String[] sColumnas=new String[]{
        		"r."+Reserva.campoId,
        		"r."+Reserva.campoEstadoId,
        		"r.n_alojamiento_id",
        		"r."+Reserva.campoEntrada,
        		"r."+Reserva.campoSalida,
        		"r."+Reserva.campoNombreC1,
        		"r."+Reserva.campoApell1C1,
        		"r."+Reserva.campoComentarioC1,
        		"r."+Reserva.campoObservaciones,
        		"r."+Reserva.campoAdultos,
        		"r."+Reserva.campoNinos,
        		"r."+Reserva.campoAlta,
        		"r."+Reserva.campoModificacion,
        		"r."+Reserva.campoSupletorias,
        		"r."+Reserva.campoMascotas,
        		"r."+Reserva.campoClienteIdC1,
        		"r."+Reserva.campoApell2C1,
        		"r."+Reserva.campoTelefonoC1,
        		"r."+Reserva.campoMovilC1,
        		"r."+Reserva.campoEmailC1,
        		"r."+Reserva.campoNifC1,
        		"r."+Reserva.campoDireccionC1,
        		"r."+Reserva.campoCPC1,
        		"r."+Reserva.campoProvinciaC1,
        		"r."+Reserva.campoLocalidadC1,
        		"r."+Reserva.campoPaisC1,
        		"r."+Reserva.campoImporte,
        		"r."+Reserva.campoSenal,
        		"r."+Reserva.campoFianza,
        		"r."+Reserva.campoConocer,
        		"r."+Cliente.campoIdAux,
        		"r."+Reserva.campoClienteIdAuxC1
        };

        // The placeholder is bound to the user id from the singleton, as in every other query
        // here.
        String sSelection="a."+Alojamiento.campoUsuarioId+" = ? ";
        String[] selectionArgs = new String[]{
        		UsuarioSingleton.getInstance().getId()+""
        };

        queryBuilder.setTables(sTabla);
        Cursor c = queryBuilder.query(db, sColumnas,
        		sSelection, selectionArgs, null, null, null);

        List<Reserva> reservas= new ArrayList<Reserva>();

        if(c.moveToFirst()) 
        { 
        	do
        	{
        		Reserva reserva=crearReservaCursor(c);
        		reservas.add(reserva);

        	}while(c.moveToNext());    
        }

        if(!c.isClosed())
        	c.close();

        return reservas;
    }

    

    
    /**
     * Same join and columns as getReservasNuevas but on the main table, keeping only bookings
     * modified after fecha.
     */
    protected List<Reserva> getReservasModificadas(Date fecha)
    {
        DBHelper dbh = new DBHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();

        Calendar cal = new GregorianCalendar();
        cal.setTime(fecha);
        int day=cal.get(Calendar.DAY_OF_MONTH);
        int month=cal.get(Calendar.MONTH)+1;
        int year=cal.get(Calendar.YEAR);
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        int min=cal.get(Calendar.MINUTE);
        int seconds=cal.get(Calendar.SECOND);


        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String sTabla = Reserva.nombre_tabla+" r JOIN "+Alojamiento.nombre_tabla+" a ON a."+Alojamiento.campoId+" = r.n_alojamiento_id";

        String[] sColumnas=new String[]{
        		"r."+Reserva.campoId,
        		"r."+Reserva.campoEstadoId,
        		"r.n_alojamiento_id",
        		"r."+Reserva.campoEntrada,
        		"r."+Reserva.campoSalida,
        		"r."+Reserva.campoNombreC1,
        		"r."+Reserva.campoApell1C1,
        		"r."+Reserva.campoComentarioC1,
        		"r."+Reserva.campoObservaciones,
        		"r."+Reserva.campoAdultos,
        		"r."+Reserva.campoNinos,
        		"r."+Reserva.campoAlta,
        		"r."+Reserva.campoModificacion,
        		"r."+Reserva.campoSupletorias,
        		"r."+Reserva.campoMascotas,
        		"r."+Reserva.campoClienteIdC1,
        		"r."+Reserva.campoApell2C1,
        		"r."+Reserva.campoTelefonoC1,
        		"r."+Reserva.campoMovilC1,
        		"r."+Reserva.campoEmailC1,
        		"r."+Reserva.campoNifC1,
        		"r."+Reserva.campoDireccionC1,
        		"r."+Reserva.campoCPC1,
        		"r."+Reserva.campoProvinciaC1,
        		"r."+Reserva.campoLocalidadC1,
        		"r."+Reserva.campoPaisC1,
        		"r."+Reserva.campoImporte,
        		"r."+Reserva.campoSenal,
        		"r."+Reserva.campoFianza,
        		"r."+Reserva.campoConocer,
        		"r."+Cliente.campoIdAux,
        		"r."+Reserva.campoClienteIdAuxC1
        };

        // The modification column is qualified with the booking alias so it is not confused with
        // columns of the joined table.
        String sSelection="a."+Alojamiento.campoUsuarioId+" = ? " +
        		"AND Datetime(strftime('%Y-%m-%d %H:%M:%S',r."+
        				Reserva.campoModificacion+")) > Datetime('" + year + "-"+Utils.padLeft(month,2)+"-"+Utils.padLeft(day,2)+" "+Utils.padLeft(hour,2)+":"+Utils.padLeft(min,2)+":"+Utils.padLeft(seconds,2)+"')";
        String[] selectionArgs = new String[]{
        		UsuarioSingleton.getInstance().getId()+""
        };

        queryBuilder.setTables(sTabla);
        Cursor c = queryBuilder.query(db, sColumnas,
        		sSelection, selectionArgs, null, null, null);

        List<Reserva> reservas= new ArrayList<Reserva>();

        if(c.moveToFirst()) 
        { 
        	do
        	{
        		Reserva reserva=crearReservaCursor(c);
        		reservas.add(reserva);

        	}while(c.moveToNext());    
        }

        if(!c.isClosed())
        	c.close();

        return reservas;

    }

    

    
    /**
     * Positions 0 to 31 follow the column arrays of both booking queries; adding a column there
     * means shifting these indexes.
     */
    protected Reserva crearReservaCursor(Cursor c)
    {
        Reserva reserva=new Reserva();
        reserva.setId(c.getInt(0));
        reserva.setEstado(c.getInt(1));
        // The accommodation id is stored through setAlojamientoOld.
        reserva.setAlojamientoOld(c.getInt(2));
        reserva.setEntrada(Utils.stringToDate(c.getString(3)));
        reserva.setSalida(Utils.stringToDate(c.getString(4)));
        reserva.setNombreC1(c.getString(5));        
        if(!c.isNull(6))reserva.setApellido1C1(c.getString(6));
        if(!c.isNull(7))reserva.setComentarioC1(c.getString(7));
        if(!c.isNull(8))reserva.setObservaciones(c.getString(8));
        reserva.setAdultos(c.getInt(9));
        reserva.setNinos(c.getInt(10));
        reserva.setAlta(Utils.stringToDate(c.getString(11)));
        reserva.setModificacion(Utils.stringToDate(c.getString(12)));
        reserva.setSupletorias(c.getInt(13));
        reserva.setMascotas(c.getString(14));
        reserva.setClienteC1(c.getInt(15));
        reserva.setApellido2C1(c.getString(16));
        reserva.setTelefonoC1(c.getString(17));
        reserva.setMovilC1(c.getString(18));
        reserva.setEmailC1(c.getString(19));
        reserva.setNifC1(c.getString(20));
        reserva.setDireccionC1(c.getString(21));
        reserva.setCpC1(c.getString(22));
        reserva.setProvinciaC1(c.getString(23));
        reserva.setLocalidadC1(c.getString(24));
        reserva.setPaisC1(c.getString(25));
        // Amounts and the conocer value are read as text and converted through Utils helpers
        // rather than the cursor's numeric getters.
        reserva.setImporte(Utils.stringToDouble(c.getString(26)));
        reserva.setSenal(Utils.stringToDouble(c.getString(27)));
        reserva.setFianza(Utils.stringToDouble(c.getString(28)));
        reserva.setConocer(Utils.stringToInt(c.getString(29)));
        reserva.setIdAux(c.getInt(30));
        reserva.setClienteAuxC1(c.getInt(31));

        return reserva;
    }

    

    

    /**
     * Returns requests for the current user whose modification time is later than fecha; the date
     * literal is built the same way as for clients.
     */
    protected List<Solicitud> getSolicitudesModificadas(Date fecha)
    {
    	DBHelper dbh = new DBHelper(activity);
    	SQLiteDatabase db = dbh.getReadableDatabase();

    	Calendar cal = new GregorianCalendar();
    	cal.setTime(fecha);
    	int day=cal.get(Calendar.DAY_OF_MONTH);
    	int month=cal.get(Calendar.MONTH)+1;
    	int year=cal.get(Calendar.YEAR);
    	int hour=cal.get(Calendar.HOUR_OF_DAY);
    	int min=cal.get(Calendar.MINUTE);
    	int seconds=cal.get(Calendar.SECOND);


    	List<Solicitud> solicitudes = new ArrayList<Solicitud>();

    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    	String sTabla = Solicitud.nombre_tabla;

    	String[] sColumnas=new String[]{
    			Solicitud.campoId,
    			Solicitud.campoUsuarioId,
    			Solicitud.campoAlta,
    			Solicitud.campoModificacion,
    			Solicitud.campoEstado,
    			Solicitud.campoEntrada,
    			Solicitud.campoSalida,
    			Solicitud.campoAdultos,
    			Solicitud.campoNinos,
    			Solicitud.campoNombre,
    			Solicitud.campoApell1,
    			Solicitud.campoApell2,
    			Solicitud.campoTelefono,
    			Solicitud.campoEmail,
    			Solicitud.campoComentario,
    			Solicitud.campoTipo,
    			Solicitud.campoUrl,
    	};

    	// Same text comparison of strftime-formatted column against a padded literal as the client
    	// and booking queries.
    	String sSelection=Solicitud.campoUsuarioId+" = ? " +
    			"AND Datetime(strftime('%Y-%m-%d %H:%M:%S',"+
    					Solicitud.campoModificacion+")) > Datetime('" + year + "-"+Utils.padLeft(month,2)+"-"+Utils.padLeft(day,2)+" "+Utils.padLeft(hour,2)+":"+Utils.padLeft(min,2)+":"+Utils.padLeft(seconds,2)+"')";
    	String[] selectionArgs = new String[]{
    			UsuarioSingleton.getInstance().getId()+""
    	};

    	queryBuilder.setTables(sTabla);
    	Cursor c = queryBuilder.query(db, sColumnas,
    			sSelection, selectionArgs, null, null, null);


    	if(c.moveToFirst())
    	{ 
    		do
    		{
    			solicitudes.add(crearSolicitudCursor(c));

    		}while(c.moveToNext());    
    	}

    	if(!c.isClosed())
    		c.close();

    	return solicitudes;

    }

    
    /**
     * Required fields are read directly; columns 10 to 16 are set only when not NULL.
     */
    protected Solicitud crearSolicitudCursor(Cursor c)
    {
    	Solicitud solicitud= new Solicitud();
    	solicitud.setId(c.getInt(0));
    	solicitud.setUsuario(c.getInt(1));
    	solicitud.setAlta(Utils.stringToDate(c.getString(2)));
    	solicitud.setModificacion(Utils.stringToDate(c.getString(3)));
    	solicitud.setEstado(c.getInt(4));
    	solicitud.setEntrada(Utils.stringToDate(c.getString(5)));
    	solicitud.setSalida(Utils.stringToDate(c.getString(6)));
    	solicitud.setAdultos(c.getInt(7));
    	solicitud.setNinos(c.getInt(8));
    	solicitud.setNombre(c.getString(9));

    	if(!c.isNull(10)) solicitud.setApellido1(c.getString(10));
    	if(!c.isNull(11)) solicitud.setApellido2(c.getString(11));
    	if(!c.isNull(12)) solicitud.setTelefono(c.getString(12));
    	if(!c.isNull(13)) solicitud.setEmail(c.getString(13));
    	if(!c.isNull(14)) solicitud.setComentario(c.getString(14));
    	if(!c.isNull(15)) solicitud.setTipo(c.getString(15));
    	if(!c.isNull(16)) solicitud.setUrl(c.getString(16));

    	return solicitud;
    }
    
    
    
    /**
     * Returns every deletion row of the current user, each holding the user, the object id and its
     * type.
     */
    protected List<Delete> getDeletes(Date fecha)
    {
		 DBHelper dbh = new DBHelper(activity);
			SQLiteDatabase db = dbh.getReadableDatabase();

			List<Delete> deletes= new ArrayList<Delete>();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			String sTabla = Delete.nombre_tabla;

			String[] sColumnas=new String[]{
					Delete.campoUsuarioId,
					Delete.campoObjetoId,
					Delete.campoTipo
			};

			String sSelection=Delete.campoUsuarioId+" = ? ";
			String[] selectionArgs = new String[]{
					UsuarioSingleton.getInstance().getId()+""
			};
			
			queryBuilder.setTables(sTabla);
			
			Cursor c = queryBuilder.query(db, sColumnas,
					sSelection, selectionArgs, null, null, null);

			  
			if(c.moveToFirst())
			{ 
				do
				{

					deletes.add(crearDeleteCursor(c));

				}while(c.moveToNext());    
			}

			if(!c.isClosed())
				c.close();

			return deletes;
   
    }
    
    
    /**
     * Maps the three columns in query order: user, object id, type.
     */
    protected Delete crearDeleteCursor(Cursor c)
	{
		Delete delete = new Delete();
		
		delete.setUsuario(c.getInt(0));
		delete.setObjeto(c.getInt(1));
		delete.setTipo(c.getInt(2));
		
		
		return delete;
		
		
	}

    
    
	

	/**
	 * Runs on the UI thread with the Sinc from doInBackground and passes a message plus the dialog
	 * to the listener.
	 */
	@Override
	protected void onPostExecute(Sinc sinc)
	{
		String error="";
		// A code of 0 or below leaves error as the empty string it was initialised to, which the
		// listener receives on success.
		if(sinc.getError()>0)
		{
			Resources res = activity.getResources();
			switch(sinc.getError())
			{
				case 1:
					error=res.getString(R.string.errorSinc1);
					break;
				case 2:
					error=res.getString(R.string.errorSinc2);
					break;
				case 3:
					error=res.getString(R.string.errorSinc3);
					break;
				case 4:
					error=res.getString(R.string.errorSinc4);
					break;
				case 5:
					error=res.getString(R.string.errorSinc5);
					break;
				case 6:
					error=res.getString(R.string.errorSinc6);
					break;
				case 7:
					error=res.getString(R.string.errorSinc7);
					break;
				case 8:
					error=res.getString(R.string.errorSinc8);
					break;
				// 9 is the code set locally when a version update is pending.
				case 9:
					error=res.getString(R.string.hayQueActualizarVersion);
					break;
				// Unknown codes fall back to the same message as code 1.
				default:
					error=res.getString(R.string.errorSinc1);
					break;
			}
		}
		// The listener is told in every outcome, success or failure, so it can dismiss the dialog
		// itself.
		if(listener!=null)
		{
			listener.sincFinalize(error,dialog);
		}


	}

}
