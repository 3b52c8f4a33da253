/*
 * Runs a multi-step synchronization of the current user's local booking data with a remote service
 * on a background thread. doInBackground reads the stored sync row and chooses between an initial
 * and an incremental exchange. When no key is held it first sends credentials to get one, then
 * posts the changes gathered by getDatos, repeats while the reply says the data was resent, and
 * finally sends a completion message. Each request goes through Datasource with a SincParserJSon
 * built from the previous Sinc, and the parsed result replaces it. Failures travel as the Sinc's
 * error code, which onPostExecute turns into a localized message for the listener.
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
import com.drasarix.appreserva.modelo.AlojamientoReserva;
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
 * AsyncTask that takes no input, reports Integer progress and yields the final Sinc; its error
 * code is the only outcome the UI thread inspects.
 */
public class SincTask extends AsyncTask<Void, Integer, Sinc> {

	/**
	 * Used as the Context for every DBHelper, for string resources and for the package manager
	 * lookup of the app version.
	 */
	private Activity 		activity;
	/**
	 * Only given a message here; otherwise it is handed unchanged to the listener when the task
	 * finishes.
	 */
	private ProgressDialog 	dialog;
	/**
	 * Optional; both callbacks are skipped when it is null.
	 */
	private SincronizarListener listener;
	
	public SincTask(Activity activity, ProgressDialog dialog, SincronizarListener listener) {
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
    protected void onPreExecute() 
    {
		// Runs on the UI thread before doInBackground starts, so the listener can prepare its UI
		// before any work begins.
		if (listener != null) {
			listener.sincInitialize();
		}
    }
	
	@Override
    protected void onProgressUpdate(Integer... progUpdate) {
		// The progress value is ignored; the same "synchronizing" text is shown whatever number
		// was published.
		dialog.setMessage(activity.getResources().getString(R.string.sincronizando));
	}
	
	@Override
	protected Sinc doInBackground(Void... parameters) {
    	// Published once, before any database or network work, so the dialog text is set as the
    	// task starts.
    	publishProgress(1);
    	
		// This helper is used only to read the stored sync row; every later query and request
		// builds its own DBHelper.
		DBHelper dbh = new DBHelper(activity);
    	
    	Sinc sinc = getSinc(dbh);
    	// Checked before any request is sent: if the flag is already set, the stored state is
    	// discarded and error 9 is returned, which onPostExecute shows as the "update the version"
    	// message.
    	if (UsuarioSingleton.getInstance().isHayQueActualizarVersion()) {
    		// Invalidamos el sinc para que no haya más queries
        	sinc = new Sinc();
        	sinc.setUsuario(UsuarioSingleton.getInstance().getId());
        	sinc.setError(9);
    	} else {
	    	
	    	// No stored row for this user means no earlier exchange, so the run is marked initial
	    	// and the later data request sends "inicial" instead of local changes.
	    	if (sinc == null) {
	    		sinc = new Sinc();
	    		sinc.setInicial(1);
	    		sinc.setUsuario(UsuarioSingleton.getInstance().getId());
	    	} else if (sinc.getEstado() == 2) {
	    		Date fechaUlt = sinc.getFecha();
	    		sinc = new Sinc();
	    		sinc.setUsuario(UsuarioSingleton.getInstance().getId());
	    		sinc.setFecha(fechaUlt);
	    	}
	    	
			// Holds the credential request, built only when the current Sinc has no key.
			JSONObject jsonObject = new JSONObject();
	    	try {
	    		// A stored row with a key in any state other than 2 skips this step and resumes
	    		// with the data request using the stored key.
	    		if (StringUtils.isEmpty(sinc.getClave())) {
		    		jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
		    		jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
		    		jsonObject.put("fecha", Utils.dateToStringTime(sinc.getFecha()));
		    		
		    		// The installed version name is sent with the platform name so the service can
		    		// judge the client version.
		    		PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    	    String version = pInfo.versionName;
		    	    String so = "Android";
		    		jsonObject.put("version", version);
		    		jsonObject.put("so", so);
		    		
		    		// The parser is given the current Sinc and its result replaces it, so the key
		    		// and flags from the reply feed the next request.
		    		sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject, 
		    				new SincParserJSon(sinc), new DBHelper(activity));
		    		// Any positive error code from the credential step ends the run at once; no
		    		// data is sent.
		    		if (sinc.getError() > 0) {
		    			return sinc;
		    		}
		    		// The flag is read again after the reply is parsed, so a version requirement
		    		// learned during this request also stops the run with error 9.
		    		if (UsuarioSingleton.getInstance().isHayQueActualizarVersion()) {
		    			// Invalidamos el sinc para que no haya más queries
		            	sinc = new Sinc();
		            	sinc.setUsuario(UsuarioSingleton.getInstance().getId());
		            	sinc.setError(9);
		    			return sinc;
		    		}
	    		}
	    			
	    		// Second request: it carries the key and either the "inicial" marker or the local
	    		// changes since the last sync date.
	    		JSONObject jsonObject1 = new JSONObject();
	    		jsonObject1.put("clave", sinc.getClave());
	    		if (sinc.getInicial() == 1) {
	    			jsonObject1.put("inicial", "si");
	    		} else {
	    			// For an incremental run, getDatos adds arrays only for entity kinds that have
	    			// rows; an empty result sends just the key.
	    			getDatos(sinc.getFecha(), jsonObject1);
	    		}
	    		// As before, the parsed reply replaces sinc; a positive error code is returned
	    		// without sending the completion message.
	    		sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject1, 
					new SincParserJSon(sinc), new DBHelper(activity));
	    		// Si hay error solo se marcan los errores sin más.
				if (sinc.getError() > 0) {
	    			return sinc;
	    		}
				// The body acts only when the last reply was flagged as resent, so a reply without
				// the flag leaves the loop untouched. Each pass collects the changes again with
				// the latest date and sends them with "reejecutar", repeating as long as the
				// service keeps flagging the reply.
				do {
		    		if (sinc.isReenviado()) {
			    		JSONObject jsonObject2 = new JSONObject();
			    		jsonObject2.put("clave", sinc.getClave());
			    		jsonObject2.put("reejecutar", "si");
			    		getDatos(sinc.getFecha(), jsonObject2);
			    		sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject2, 
								new SincParserJSon(sinc), new DBHelper(activity));
			    		if (sinc.getError() > 0) {
			    			return sinc;
			    		}
		    		}
		    	} while (sinc.isReenviado());
				
		    	// Completion message carrying only the key and "finalizado"; its error code is not
		    	// checked here and reaches onPostExecute through the returned Sinc.
		    	JSONObject jsonObject2 = new JSONObject();
	    		jsonObject2.put("clave", sinc.getClave());
	    		jsonObject2.put("finalizado", "si");
	    		
	    		sinc = (Sinc)Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", jsonObject2, 
						new SincParserJSon(sinc), new DBHelper(activity));
	    		
	    	} catch (JSONException e) {
	    		// JSON building failures and any other exception, including a failed package
	    		// lookup or a failed request, both become error 1, which onPostExecute maps to the
	    		// generic sync error text.
	    		sinc.setError(1);
	    	} catch (Exception e) {
	    		sinc.setError(1);
	    	}
	    	
    	}
		
    	// Reached after the completion reply, after an exception, or on the version-update path
    	// decided before any request.
    	return sinc;
	} 
    
    /**
     * Returns the stored sync row for the singleton user, or null when there is none; the caller
     * treats null as the signal for an initial sync.
     */
    private Sinc getSinc(DBHelper dbh) {
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Sinc.nombre_tabla;
		String[] projection = { Sinc.campoClave, Sinc.campoEstado, Sinc.campoFecha, Sinc.campoInicial };
		String selection = Sinc.campoUsuarioId + " = ? ";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		 
		Sinc sinc = null;
		// Only the first matching row is used, even if the user has several.
		if (c.moveToFirst()) {
			 sinc = crearSincCursor(c);
		}
		// The cursor is closed before returning in every case, including when no row matched.
		if (!c.isClosed())
			c.close();
		
		return sinc;
    }
    
    /**
     * Column indexes follow the projection order in getSinc: clave, estado, fecha, inicial.
     */
    private Sinc crearSincCursor(Cursor c) {
    	Sinc sinc = new Sinc();
    	// The user id is not in the projection, so it comes from the singleton, which is the same
    	// id the query filtered on.
    	sinc.setUsuario(UsuarioSingleton.getInstance().getId());
    	sinc.setClave(c.getString(0));
    	sinc.setEstado(c.getInt(1));
    	// The stored date is text and is parsed back with Utils.stringToDate; this date later
    	// bounds every "modified since" query.
    	sinc.setFecha(Utils.stringToDate(c.getString(2)));
    	sinc.setInicial(c.getInt(3));
		return sinc;
    }
    
    /**
     * Fills the given request object with the user's pending changes. Clients, bookings and
     * accommodation links combine every row of a local table with rows of the main table modified
     * after fecha. Requests come only from the modified query, and deletions are read without a
     * date filter. A JSONException is printed and swallowed, so the object may go out with only
     * the arrays added before the failure.
     */
    public void getDatos(Date fecha, JSONObject jsonObject) {
    	try {
	    	List<Cliente> clientes = new ArrayList<Cliente>();
	    	clientes.addAll(getClientesNuevos());
	    	clientes.addAll(getClientesModificados(fecha));
	    	List<Reserva> reservas = new ArrayList<Reserva>();
	    	reservas.addAll(getReservasNuevas());
	    	reservas.addAll(getReservasModificadas(fecha));
	    	List<AlojamientoReserva> alojamientosReservas = new ArrayList<AlojamientoReserva>();
	    	alojamientosReservas.addAll(getAlojamientosReservasNuevos());
	    	alojamientosReservas.addAll(getAlojamientosReservasModificados(fecha));
	    	List<Solicitud> solicitudes = new ArrayList<Solicitud>();
	    	solicitudes.addAll(getSolicitudesModificadas(fecha));
	    	List<Delete> deletes = getDeletes(fecha);
	    	
	    	// A kind with no rows gets no key at all, so the service sees a missing field rather
	    	// than an empty array.
	    	if (clientes.size() > 0) {
	    		JSONArray arrClientes = new JSONArray();
	        	for (Cliente cliente : clientes) {
	        		JSONObject j = cliente.toJSON();
	        		// Entities whose toJSON returns null are left out, so an array can be shorter
	        		// than its list.
	        		if (j != null) {
	        			arrClientes.put(j);
	        		}
	        	}
	        	jsonObject.put("clientes", arrClientes);
	        }
	    	if (reservas.size() > 0) {
	    		JSONArray arrReservas = new JSONArray();
	        	for (Reserva reserva : reservas) {
	        		JSONObject j = reserva.toJSON();
	        		if (j != null) {
	        			arrReservas.put(j);
	        		}
	        	}
	        	jsonObject.put("reservas", arrReservas);
	        }
	    	if (alojamientosReservas.size() > 0) {
	    		JSONArray arrAlojamientosReservas = new JSONArray();
	        	for (AlojamientoReserva alojamientoReserva : alojamientosReservas) {
	        		JSONObject j = alojamientoReserva.toJSON();
	        		if (j != null) {
	        			arrAlojamientosReservas.put(j);
	        		}
	        	}
	        	jsonObject.put("alojamientosReservas", arrAlojamientosReservas);
	        }
	    	if (solicitudes.size() > 0) {
	    		JSONArray arrSolicitudes = new JSONArray();
	        	for (Solicitud solicitud : solicitudes) {
	        		JSONObject j = solicitud.toJSON();
	        		if (j != null) {
	        			arrSolicitudes.put(j);
	        		}
	        	}
	        	jsonObject.put("solicitudes", arrSolicitudes);
	        }
	    	if (deletes.size() > 0) {
	    		JSONArray arrDeletes = new JSONArray();
	        	for (Delete delete : deletes) {
	        		JSONObject j = delete.toJSON();
	        		if (j != null) {
	        			arrDeletes.put(j);
	        		}
	        	}
	        	jsonObject.put("deletes", arrDeletes);
	        }
	    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reads every row of the client local table for this user with no date filter; each such row
     * is sent as a new client.
     */
    protected List<Cliente> getClientesNuevos() {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	List<Cliente> clientes = new ArrayList<Cliente>();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Cliente.nombre_tabla_local;
		String[] projection = { Cliente.campoId, Cliente.campoIdAux, Cliente.campoUsuarioId, Cliente.campoNombre, Cliente.campoApell1,
				Cliente.campoApell2, Cliente.campoNif, Cliente.campoDireccion, Cliente.campoCP, Cliente.campoProvincia, Cliente.campoLocalidad, 
				Cliente.campoPais, Cliente.campoTelefono1, Cliente.campoTelefono2, Cliente.campoEmail, Cliente.campoNotas, Cliente.campoAlta };
		String selection = Cliente.campoUsuarioId + " = ? ";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		 // Column order here must match the fixed indexes read in crearClienteCursor.
		 Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		 if (c.moveToFirst()) {
			 do {
				
				 clientes.add(crearClienteCursor(c));
				
			} while (c.moveToNext());
		 }
		 
		 if (!c.isClosed())
			 c.close();
		 
		 return clientes;
    }

	/**
	 * Returns clients from the main table whose modification time is strictly later than fecha,
	 * for this user only.
	 */
	protected List<Cliente> getClientesModificados(Date fecha) {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	Calendar cal = new GregorianCalendar();
    	// Calendar uses the default time zone, so the extracted fields are local time, matching
    	// how the bound is compared as plain text.
    	cal.setTime(fecha);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	// Calendar.MONTH is zero based, so March comes back as 2 and is shifted to 3 to fit
    	// SQLite's date format.
    	int month = cal.get(Calendar.MONTH) + 1;
    	int year = cal.get(Calendar.YEAR);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minutes = cal.get(Calendar.MINUTE);
    	int seconds = cal.get(Calendar.SECOND);
    	
    	List<Cliente> clientes = new ArrayList<Cliente>();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Cliente.nombre_tabla;
		String[] projection = { Cliente.campoId, Cliente.campoIdAux, Cliente.campoUsuarioId, Cliente.campoNombre, Cliente.campoApell1,
				Cliente.campoApell2, Cliente.campoNif, Cliente.campoDireccion, Cliente.campoCP, Cliente.campoProvincia, Cliente.campoLocalidad, 
				Cliente.campoPais, Cliente.campoTelefono1, Cliente.campoTelefono2, Cliente.campoEmail, Cliente.campoNotas, Cliente.campoAlta };
		// The stored modification value is normalized with strftime and compared with a literal
		// built from the date parts padded to two digits. Because the test is strictly
		// greater-than, a row changed in the very second recorded as the last sync is not sent
		// again.
		String selection = Cliente.campoUsuarioId + " = ? "
						+ "AND Datetime(strftime('%Y-%m-%d %H:%M:%S'," + Cliente.campoModificacion + ")) > "
						+ "Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " "
						+ Utils.padLeft(hour, 2) + ":" + Utils.padLeft(minutes, 2) + ":" + Utils.padLeft(seconds, 2) + "')";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		 Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		 if (c.moveToFirst()) {
			 do {
				
				 clientes.add(crearClienteCursor(c));
				
			} while (c.moveToNext());
		 }
		 
		 if (!c.isClosed())
			 c.close();
		 
		 return clientes;
    }
	
	/**
	 * Shared by both client queries, which use the same projection order. Name and registration
	 * date are read directly. Columns 4 to 15 call their setter only when not NULL, so a NULL
	 * leaves the Cliente's default value instead of storing null.
	 */
	protected Cliente crearClienteCursor(Cursor c) {
		Cliente cliente = new Cliente();
		cliente.setId(c.getInt(0));
		cliente.setIdAux(c.getInt(1));
		cliente.setUsuario(c.getInt(2));
		cliente.setNombre(c.getString(3));
		if (!c.isNull(4)) 
			cliente.setApellido1(c.getString(4));
		if (!c.isNull(5)) 
			cliente.setApellido2(c.getString(5));
		if (!c.isNull(6)) 
			cliente.setNif(c.getString(6));
		if (!c.isNull(7)) 
			cliente.setDireccion(c.getString(7));			
		if (!c.isNull(8)) 
			cliente.setCp(c.getString(8));			
		if (!c.isNull(9)) 
			cliente.setProvincia(c.getString(9));			
		if (!c.isNull(10)) 
			cliente.setLocalidad(c.getString(10));
		if (!c.isNull(11)) 
			cliente.setPais(c.getString(11));			
		if (!c.isNull(12)) 
			cliente.setTelefono1(c.getString(12));			
		if (!c.isNull(13)) 
			cliente.setTelefono2(c.getString(13));			
		if (!c.isNull(14)) 
			cliente.setEmail(c.getString(14));			
		if (!c.isNull(15)) 
			cliente.setNotas(c.getString(15));			
		// The registration date is stored as text and parsed with Utils.stringToDate.
		cliente.setAlta(Utils.stringToDate(c.getString(16)));
		
		return cliente;
	}
    
    /**
     * Reads every booking in the booking local table for this user, with no date filter, as new
     * bookings.
     */
    protected List<Reserva> getReservasNuevas() {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Reserva.nombre_tabla_local;
		// The entry taken from Cliente.campoIdAux sits at index 30 and is read into the booking's
		// idAux; the order of all 32 entries must match crearReservaCursor.
		String[] projection = { Reserva.campoId, Reserva.campoEstadoId, Reserva.campoUsuarioId, Reserva.campoEntrada, Reserva.campoSalida, 
								Reserva.campoNombreC1, Reserva.campoApell1C1, Reserva.campoComentarioC1, Reserva.campoObservaciones, Reserva.campoAdultos, 
								Reserva.campoNinos, Reserva.campoAlta, Reserva.campoModificacion, Reserva.campoSupletorias, Reserva.campoMascotas,
								Reserva.campoClienteIdC1, Reserva.campoApell2C1, Reserva.campoTelefonoC1, Reserva.campoMovilC1, Reserva.campoEmailC1,
								Reserva.campoNifC1, Reserva.campoDireccionC1, Reserva.campoCPC1, Reserva.campoProvinciaC1, Reserva.campoLocalidadC1, 
								Reserva.campoPaisC1, Reserva.campoImporte, Reserva.campoSenal, Reserva.campoFianza, Reserva.campoConocer, Cliente.campoIdAux, 
								Reserva.campoClienteIdAuxC1};
		String selection = Reserva.campoUsuarioId + " = ? ";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		List<Reserva> reservas = new ArrayList<Reserva>();
		 
		if (c.moveToFirst()) {
			do {
				reservas.add(crearReservaCursor(c));
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		return reservas;
    }
    
    /**
     * Same projection as getReservasNuevas, taken from the main booking table and limited to rows
     * modified strictly after fecha.
     */
    protected List<Reserva> getReservasModificadas(Date fecha) {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	Calendar cal = new GregorianCalendar();
    	cal.setTime(fecha);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	int month = cal.get(Calendar.MONTH) + 1;
    	int year = cal.get(Calendar.YEAR);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minutes = cal.get(Calendar.MINUTE);
    	int seconds = cal.get(Calendar.SECOND);
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Reserva.nombre_tabla;
		String[] projection = { Reserva.campoId, Reserva.campoEstadoId, Reserva.campoUsuarioId, Reserva.campoEntrada, Reserva.campoSalida, 
								Reserva.campoNombreC1, Reserva.campoApell1C1, Reserva.campoComentarioC1, Reserva.campoObservaciones, Reserva.campoAdultos, 
								Reserva.campoNinos, Reserva.campoAlta, Reserva.campoModificacion, Reserva.campoSupletorias, Reserva.campoMascotas,
								Reserva.campoClienteIdC1, Reserva.campoApell2C1, Reserva.campoTelefonoC1, Reserva.campoMovilC1, Reserva.campoEmailC1,
								Reserva.campoNifC1, Reserva.campoDireccionC1, Reserva.campoCPC1, Reserva.campoProvinciaC1, Reserva.campoLocalidadC1, 
								Reserva.campoPaisC1, Reserva.campoImporte, Reserva.campoSenal, Reserva.campoFianza, Reserva.campoConocer, Cliente.campoIdAux, 
								Reserva.campoClienteIdAuxC1};
		// The date bound is built the same way as in getClientesModificados: zero-based month
		// shifted by one, fields padded to two digits, strict comparison.
		String selection = Reserva.campoUsuarioId + " = ? "
						+ "AND Datetime(strftime('%Y-%m-%d %H:%M:%S'," + Reserva.campoModificacion + ")) > "
						+ "Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " "
						+ Utils.padLeft(hour, 2) + ":" + Utils.padLeft(minutes, 2) + ":" + Utils.padLeft(seconds, 2) + "')";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		List<Reserva> reservas = new ArrayList<Reserva>();
		 
		if (c.moveToFirst()) {
			do {
				reservas.add(crearReservaCursor(c));
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		return reservas;
    }
    
    /**
     * Reads columns by a running index that must match the shared projection order exactly.
     */
    protected Reserva crearReservaCursor(Cursor c) {
    	Reserva reserva = new Reserva();
		int i = 0;
		reserva.setId(c.getInt(i++));
		reserva.setEstado(c.getInt(i++));
		reserva.setUsuario(c.getInt(i++));  					 							
		reserva.setEntrada(Utils.stringToDate(c.getString(i++)));
		reserva.setSalida(Utils.stringToDate(c.getString(i++)));
		reserva.setNombreC1(c.getString(i++));
		// Each nullable column advances i in both branches; dropping an else increment would make
		// every later read use the wrong column.
		if (!c.isNull(i)) 
			reserva.setApellido1C1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setComentarioC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setObservaciones(c.getString(i++));
		else
			i++;
		// Adult and child counts and both dates are read without a NULL check, so those columns
		// are expected to hold values.
		reserva.setAdultos(c.getInt(i++));
		reserva.setNinos(c.getInt(i++));
		reserva.setAlta(Utils.stringToDate(c.getString(i++)));
		reserva.setModificacion(Utils.stringToDate(c.getString(i++)));
		if (!c.isNull(i)) 
			reserva.setSupletorias(c.getInt(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setMascotas(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setClienteC1(c.getInt(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setApellido2C1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setTelefonoC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setMovilC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setEmailC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setNifC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setDireccionC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setCpC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setProvinciaC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setLocalidadC1(c.getString(i++));
		else
			i++;
		if (!c.isNull(i)) 
			reserva.setPaisC1(c.getString(i++));
		else
			i++;
		// The amounts and the "conocer" value are read as text and converted by Utils, not read as
		// numeric columns.
		reserva.setImporte(Utils.stringToDouble(c.getString(i++)));
		reserva.setSenal(Utils.stringToDouble(c.getString(i++)));
		reserva.setFianza(Utils.stringToDouble(c.getString(i++)));
		reserva.setConocer(Utils.stringToInt(c.getString(i++)));
		// The last two entries are the auxiliary ids at indexes 30 and 31; after these reads i
		// equals 32, the projection length.
		reserva.setIdAux(c.getInt(i++));
		reserva.setClienteAuxC1(c.getInt(i++));
		
		return reserva;
    }
    
    /**
     * Reads local accommodation-booking links joined to accommodations; the user filter applies to
     * the accommodation's owner, since the link rows are selected through that join.
     */
    protected List<AlojamientoReserva> getAlojamientosReservasNuevos() {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = AlojamientoReserva.nombre_tabla_local + " ar JOIN " + 
					   Alojamiento.nombre_tabla + " a ON a." + Alojamiento.campoId + " = " + 
					   AlojamientoReserva.campoAlojamientoId;
		// Columns are prefixed with the "ar" alias so they come from the link table and not from
		// the joined accommodation table.
		String[] projection = { "ar." + AlojamientoReserva.campoAlojamientoId,  "ar." + AlojamientoReserva.campoReservaId,
								"ar." + AlojamientoReserva.campoReservaIdAux, "ar." + AlojamientoReserva.campoModificacion };
		String selection = "a." + Alojamiento.campoUsuarioId + " = ? ";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		List<AlojamientoReserva> alojamientosReservas = new ArrayList<AlojamientoReserva>();
		 
		if (c.moveToFirst()) {
			do {
				alojamientosReservas.add(crearAlojamientoReservaCursor(c));
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		return alojamientosReservas;
    }
    
    /**
     * Same join over the main link table, limited to links whose own modification time, qualified
     * with "ar", is strictly later than fecha.
     */
    protected List<AlojamientoReserva> getAlojamientosReservasModificados(Date fecha) {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	Calendar cal = new GregorianCalendar();
    	cal.setTime(fecha);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	int month = cal.get(Calendar.MONTH) + 1;
    	int year = cal.get(Calendar.YEAR);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minutes = cal.get(Calendar.MINUTE);
    	int seconds = cal.get(Calendar.SECOND);
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = AlojamientoReserva.nombre_tabla + " ar JOIN " + 
						Alojamiento.nombre_tabla + " a ON a." + Alojamiento.campoId + " = " +
						AlojamientoReserva.campoAlojamientoId;
		String[] projection = { "ar." + AlojamientoReserva.campoAlojamientoId,  "ar." + AlojamientoReserva.campoReservaId,
								"ar." + AlojamientoReserva.campoReservaIdAux, "ar." + AlojamientoReserva.campoModificacion };
		// The date literal is built exactly as in the other modified-since queries.
		String selection = "a." + Alojamiento.campoUsuarioId + " = ? "
						+ "AND Datetime(strftime('%Y-%m-%d %H:%M:%S',ar." + AlojamientoReserva.campoModificacion + ")) > "
						+ "Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " "
						+ Utils.padLeft(hour, 2) + ":" + Utils.padLeft(minutes, 2) + ":" + Utils.padLeft(seconds, 2) + "')";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		List<AlojamientoReserva> alojamientosReservas = new ArrayList<AlojamientoReserva>();
		
		if (c.moveToFirst()) {
			do {
				alojamientosReservas.add(crearAlojamientoReservaCursor(c));
			} while (c.moveToNext());
		}
		
		if (!c.isClosed())
			c.close();
		return alojamientosReservas;
    }
    
    /**
     * Indexes 0 to 3 follow the projection order shared by both link queries: accommodation,
     * booking, auxiliary booking id, modification.
     */
    protected AlojamientoReserva crearAlojamientoReservaCursor(Cursor c) {
    	AlojamientoReserva alojamientoReserva = new AlojamientoReserva();
		alojamientoReserva.setAlojamiento(c.getInt(0));
		alojamientoReserva.setReserva(c.getInt(1));
		alojamientoReserva.setReservaAux(c.getInt(2));
		alojamientoReserva.setModificacion(Utils.stringToDate(c.getString(3)));
		
		return alojamientoReserva;
    }
    
    /**
     * Requests are collected only from the main table and only when modified strictly after fecha;
     * there is no "new" variant.
     */
    protected List<Solicitud> getSolicitudesModificadas(Date fecha) {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	Calendar cal = new GregorianCalendar();
    	cal.setTime(fecha);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	int month = cal.get(Calendar.MONTH) + 1;
    	int year = cal.get(Calendar.YEAR);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minutes = cal.get(Calendar.MINUTE);
    	int seconds = cal.get(Calendar.SECOND);
    	
    	List<Solicitud> solicitudes = new ArrayList<Solicitud>();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Solicitud.nombre_tabla;
		String[] projection = { Solicitud.campoId, Solicitud.campoUsuarioId, Solicitud.campoAlta, Solicitud.campoModificacion,
								Solicitud.campoEstado, Solicitud.campoEntrada, Solicitud.campoSalida, Solicitud.campoAdultos, 
								Solicitud.campoNinos, Solicitud.campoNombre, Solicitud.campoApell1, Solicitud.campoApell2, 
								Solicitud.campoTelefono, Solicitud.campoEmail, Solicitud.campoComentario, Solicitud.campoTipo, 
								Solicitud.campoUrl };
		// Same modified-since filter as the other incremental queries, on the request's
		// modification column.
		String selection = Solicitud.campoUsuarioId + " = ? "
						+ "AND Datetime(strftime('%Y-%m-%d %H:%M:%S'," + Solicitud.campoModificacion + ")) > "
						+ "Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " "
						+ Utils.padLeft(hour, 2) + ":" + Utils.padLeft(minutes, 2) + ":" + Utils.padLeft(seconds, 2) + "')";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		 Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		 if (c.moveToFirst()) {
			 do {
				
				 solicitudes.add(crearSolicitudCursor(c));
				
			} while (c.moveToNext());
		 }
		 
		 if (!c.isClosed())
			 c.close();
		 
		 return solicitudes;
    }
    
    /**
     * Registration, modification, entry and exit dates are parsed from text; columns 10 to 16 call
     * their setter only when not NULL.
     */
    protected Solicitud crearSolicitudCursor(Cursor c) {
    	Solicitud solicitud = new Solicitud();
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
		if (!c.isNull(10)) 
			solicitud.setApellido1(c.getString(10));
		if (!c.isNull(11)) 
			solicitud.setApellido2(c.getString(11));
		if (!c.isNull(12)) 
			solicitud.setTelefono(c.getString(12));
		if (!c.isNull(13)) 
			solicitud.setEmail(c.getString(13));
		if (!c.isNull(14)) 
			solicitud.setComentario(c.getString(14));
		if (!c.isNull(15)) 
			solicitud.setTipo(c.getString(15));
		if (!c.isNull(16)) 
			solicitud.setUrl(c.getString(16));
		
		return solicitud;
    }
    
    /**
     * fecha plays no part in the query: every deletion row stored for this user is read on each
     * call and so on every data request.
     */
    protected List<Delete> getDeletes(Date fecha) {
    	DBHelper dbh = new DBHelper(activity);
    	
    	SQLiteDatabase db = dbh.getReadableDatabase();
    	
    	List<Delete> deletes = new ArrayList<Delete>();
    	
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Delete.nombre_tabla;
		String[] projection = { Delete.campoUsuarioId, Delete.campoObjetoId, Delete.campoObjeto2Id,
								Delete.campoTipo };
		String selection = Delete.campoUsuarioId + " = ? ";
		String[] selectionArgs= { UsuarioSingleton.getInstance().getId() + "" };
		queryBuilder.setTables(table);
		
		 Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		 if (c.moveToFirst()) {
			 do {
				 deletes.add(crearDeleteCursor(c));
			} while (c.moveToNext());
		 }
		 
		 if (!c.isClosed())
			 c.close();
		 
		 return deletes;
    }
    
    /**
     * Indexes follow the projection: user, first object id, second object id, type.
     */
    protected Delete crearDeleteCursor(Cursor c) {
    	Delete delete = new Delete();
		delete.setUsuario(c.getInt(0));
		delete.setObjeto(c.getInt(1));
		delete.setObjeto2(c.getInt(2));
		delete.setTipo(c.getInt(3));
		
		return delete;
    }
	
	/**
	 * Runs on the UI thread with the returned Sinc. Codes 1 to 8 map to their own sync error
	 * strings, 9 to the version-update string, and any other positive code falls back to the first
	 * one. Zero leaves the message empty, which is what the listener gets on success.
	 */
	@Override
    protected void onPostExecute(Sinc sinc) 
    {
		String error = "";
		if (sinc.getError() > 0) {
			Resources res = activity.getResources();
			switch (sinc.getError()) {
				case 1:
					error = res.getString(R.string.errorSinc1);
					break;
				case 2:
					error = res.getString(R.string.errorSinc2);
					break;
				case 3:
					error = res.getString(R.string.errorSinc3);
					break;
				case 4:
					error = res.getString(R.string.errorSinc4);
					break;
				case 5:
					error = res.getString(R.string.errorSinc5);
					break;
				case 6:
					error = res.getString(R.string.errorSinc6);
					break;
				case 7:
					error = res.getString(R.string.errorSinc7);
					break;
				case 8:
					error = res.getString(R.string.errorSinc8);
					break;
				case 9:
					error = res.getString(R.string.hayQueActualizarVersion);
					break;
				default:
					error = res.getString(R.string.errorSinc1);
					break;
			}
		}
		
		// The dialog is handed back with the message, so the listener decides what to do with it
		// after the run.
		if (listener != null) {
			listener.sincFinalize(error, dialog);
		}
    }
}
