/*
 * Applies a synchronization response from the server to the local SQLite database and records the
 * outcome on the Sinc object given at construction. parse, errorIndeterminado and errorConexion
 * all change that object and return it. A response with "error" only records the code. One with
 * "clave" stores the key and an optional version. Otherwise every entity array present is written
 * inside a single transaction, which commits only when the Sinc row insert returns the current
 * user id. Exceptions set error 1 and estado 0, and the finally block ends any open transaction,
 * discarding its writes unless it was marked successful.
 */
package com.drasarix.appreserva.sinc;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drasarix.appreserva.bd.AlojamientoDB;
import com.drasarix.appreserva.bd.AlojamientoReservaDB;
import com.drasarix.appreserva.bd.ClienteDB;
import com.drasarix.appreserva.bd.CobroDB;
import com.drasarix.appreserva.bd.ConfiguracionDB;
import com.drasarix.appreserva.bd.ConocerDB;
import com.drasarix.appreserva.bd.CorreoDB;
import com.drasarix.appreserva.bd.DeleteDB;
import com.drasarix.appreserva.bd.GrupoAlojamientoDB;
import com.drasarix.appreserva.bd.GrupoDB;
import com.drasarix.appreserva.bd.NovedadDB;
import com.drasarix.appreserva.bd.PlantillaDB;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.bd.SincDB;
import com.drasarix.appreserva.bd.SolicitudAlojamientoDB;
import com.drasarix.appreserva.bd.SolicitudDB;
import com.drasarix.appreserva.bd.TipoCobroDB;
import com.drasarix.appreserva.bd.UsuarioConocerDB;
import com.drasarix.appreserva.bd.UsuarioModuloDB;
import com.drasarix.appreserva.bd.UsuarioPlantillaDB;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.AlojamientoReserva;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Cobro;
import com.drasarix.appreserva.modelo.Configuracion;
import com.drasarix.appreserva.modelo.Conocer;
import com.drasarix.appreserva.modelo.Correo;
import com.drasarix.appreserva.modelo.Delete;
import com.drasarix.appreserva.modelo.Grupo;
import com.drasarix.appreserva.modelo.GrupoAlojamiento;
import com.drasarix.appreserva.modelo.Novedad;
import com.drasarix.appreserva.modelo.Plantilla;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Sinc;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.SolicitudAlojamiento;
import com.drasarix.appreserva.modelo.TipoCobro;
import com.drasarix.appreserva.modelo.UsuarioConocer;
import com.drasarix.appreserva.modelo.UsuarioModulo;
import com.drasarix.appreserva.modelo.UsuarioPlantilla;
import com.drasarix.appreserva.modelo.Version;
import com.drasarix.appreserva.utils.ParserJSon;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SincParserJSon extends ParserJSon{

	/**
	 * The one shared state of the parser. Callers read estado, error, clave, fecha and reenviado
	 * from the returned instance.
	 */
	private Sinc sinc;
	
	public SincParserJSon(Sinc sinc) {
		this.sinc = sinc;
	}
	
	@SuppressWarnings("null")
	@Override
	public Object parse(String json, DBHelper dbh) {
		/**Solo se ejecuta el proceso si el estado de la sincronización es distinto de 2 y el JSon no es null**/
		if(sinc.getEstado() != 2  && json != null){
			JSONObject jsonObj = null;
			JSONArray jsonArray = null;
			// Obtained before the try so the finally block can end a transaction left open by an
			// exception.
			SQLiteDatabase db = dbh.getWritableDatabase();
			try {
				// Malformed JSON throws here and ends in the JSONException branch with error 1 and
				// estado 0.
				jsonObj = new JSONObject(json);
				if(jsonObj.has("error")){
        	    	int error = Utils.stringToInt(jsonObj.getString("error"));
        	    	// Code 4 stores the Sinc with estado 2, outside any transaction. Because of
        	    	// the guard above, later parse calls with this object then skip all
        	    	// processing.
        	    	if(error == 4){
        	    	    sinc.setEstado(2);
        	    	    SincDB.insert(db, sinc);
        	    	    UsuarioSingleton.getInstance().getId();
        	    	}
        	    	// Recorded for every error code, including 4.
        	    	sinc.setError(error);
        	    }else if(jsonObj.has("clave")){
        	    	if(jsonObj.has("version") ){
        	    		// The version, when present, is reloaded before the key is stored.
        	    		UsuarioConfiguracionSingleton.getInstance().recargarVersion(dbh, null, new Version(jsonObj.getJSONObject("version")));
        	    	}
        	    	sinc.setClave(jsonObj.getString("clave"));
        	    	// SincDB.insert must return the current user id. On a mismatch the error
        	    	// becomes 7 and the in-memory clave is set to "".
        	    	if(SincDB.insert(db, sinc) != UsuarioSingleton.getInstance().getId()){
        	    		sinc.setError(7);
        	    		sinc.setClave("");
        	    	}
        	    }else{
        	    	// The mere presence of the "reenviado" key sets the flag, whatever its value.
        	    	if(jsonObj.has("reenviado")){
        	    		sinc.setReenviado(true);
        	    	}else{
        	    	    sinc.setReenviado(false);
        	    	}
        	    	// Every write from here through the final SincDB.insert belongs to this
        	    	// transaction. It either commits as a whole or is discarded in finally.
        	    	db.beginTransaction();
        	    	if(jsonObj.has("usuario_modulo")){
        	    		jsonArray = jsonObj.getJSONArray("usuario_modulo");
                    	// Each array is optional. A missing key skips its table, and an empty
                    	// array writes nothing.
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		UsuarioModuloDB.insert(db, new UsuarioModulo(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("conocer")){
        	    		jsonArray = jsonObj.getJSONArray("conocer");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		ConocerDB.insert(db, new Conocer(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("usuario_conocer")){
        	    		jsonArray = jsonObj.getJSONArray("usuario_conocer");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		UsuarioConocerDB.insert(db, new UsuarioConocer(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("plantilla")){
        	    		jsonArray = jsonObj.getJSONArray("plantilla");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		PlantillaDB.insert(db, new Plantilla(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("usuario_plantilla")){
        	    		jsonArray = jsonObj.getJSONArray("usuario_plantilla");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		UsuarioPlantillaDB.insert(db, new UsuarioPlantilla(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
                    // Deletions run after the module, knowledge and template inserts but before
                    // the accommodation, group, client and reservation writes below. Rows sent in
                    // those later arrays are therefore written after the deletions.
                    if(jsonObj.has("delete")){
                    	jsonArray = jsonObj.getJSONArray("delete");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		DeleteDB.delete(db, new Delete(jsonArray.getJSONObject(i)));
                    	}
                    }
                    
        	    	if(jsonObj.has("alojamiento")){
        	    		jsonArray = jsonObj.getJSONArray("alojamiento");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		AlojamientoDB.insertIfNot(db, new Alojamiento(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("grupo")){
        	    		// When "grupo" is present, the table is emptied and refilled from the
        	    		// array, so an empty array leaves it empty. Without the key, the table is
        	    		// untouched. grupo_alojamiento below follows the same rule.
        	    		GrupoDB.vaciar(db);
        	    		jsonArray = jsonObj.getJSONArray("grupo");
        	    		for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		GrupoDB.insert(db, new Grupo(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("grupo_alojamiento")){
        	    		GrupoAlojamientoDB.vaciar(db);
        	    		jsonArray = jsonObj.getJSONArray("grupo_alojamiento");
        	    		for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		GrupoAlojamientoDB.insert(db, new GrupoAlojamiento(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("cliente")){
        	    		jsonArray = jsonObj.getJSONArray("cliente");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		Cliente cliente = new Cliente(jsonArray.getJSONObject(i));
                    		ClienteDB.insertIfNot(db, cliente);
                    		// The server copy is inserted first. Only when the client carries a
                    		// positive idAux is deleteLocal called for it. Reservations below
                    		// follow the same order.
                    		if(cliente.getIdAux() > 0 ){
                    			ClienteDB.deleteLocal(db, cliente);
                    		}
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("reserva")){
        	    		jsonArray = jsonObj.getJSONArray("reserva");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		Reserva reserva = new Reserva(jsonArray.getJSONObject(i));
                    		ReservaDB.insertIfNot(db, reserva);
                    		if(reserva.getIdAux() > 0){
                    			ReservaDB.deleteLocal(db, reserva);
                    		}
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("alojamiento_reserva")){
        	    		jsonArray = jsonObj.getJSONArray("alojamiento_reserva");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		AlojamientoReserva alojamientoReserva = new AlojamientoReserva(jsonArray.getJSONObject(i));
                    		AlojamientoReservaDB.insertIfNot(db, alojamientoReserva);
                    		// Uses reservaAux as the test. The value returned by deleteLocal is
                    		// written to the error log.
                    		if(alojamientoReserva.getReservaAux() > 0 ){
                        		Log.e("num", AlojamientoReservaDB.deleteLocal(db, alojamientoReserva) + "");
                    		}
                        }
        	    	}
        	    	
        	    	if(jsonObj.has("solicitud")){
        	    		jsonArray = jsonObj.getJSONArray("solicitud");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		SolicitudDB.insertIfNot(db, new Solicitud(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("solicitud_alojamiento")){
        	    		jsonArray = jsonObj.getJSONArray("solicitud_alojamiento");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		SolicitudAlojamientoDB.insert(db, new SolicitudAlojamiento(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("correo")){
        	    		jsonArray = jsonObj.getJSONArray("correo");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		CorreoDB.insert(db, new Correo(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("tipo_cobro")){
        	    		jsonArray = jsonObj.getJSONArray("tipo_cobro");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		TipoCobroDB.insert(db, new TipoCobro(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("cobro")){
        	    		jsonArray = jsonObj.getJSONArray("cobro");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		CobroDB.insert(db, new Cobro(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("configuracion")){
        	    		jsonArray = jsonObj.getJSONArray("configuracion");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		ConfiguracionDB.insert(db, new Configuracion(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	if(jsonObj.has("novedad")){
        	    		jsonArray = jsonObj.getJSONArray("novedad");
                    	for(int i = 0; (jsonArray != null && i < jsonArray.length()); i++){
                    		// Written through insertIfNotRead instead of the plain inserts used
                    		// for most other arrays.
                    		NovedadDB.insertIfNotRead(db, new Novedad(jsonArray.getJSONObject(i)));
                    	}
        	    	}
        	    	
        	    	/**Si se puede insertar la BBDD se eliminan los datos pendientes de la tabla delete
                	 * Y se actualiza la fecha de sincronizacion**/
        	    	Date fecha = sinc.getFecha();
                	// The previous fecha, read just above, lets a failed insert restore it. With
                	// reenviado, estado becomes 1 and fecha is not advanced. Otherwise estado is 2
                	// and fecha becomes TimeUtils.getDateSinc().
                	sinc.setEstado(2);
                	if(sinc.isReenviado()){
                		sinc.setEstado(1);
                	}else{
                    	sinc.setFecha(TimeUtils.getDateSinc());
                	}
                    // The transaction commits only if the insert returns the current user id, and
                    // emptying the delete table is part of the same commit. Otherwise error 1,
                    // estado 0 and the old fecha are set, and finally rolls back every entity
                    // write above.
                    if(SincDB.insert(db, sinc) == UsuarioSingleton.getInstance().getId()){
                    	DeleteDB.vaciar(db);
               	     	db.setTransactionSuccessful();
                    }else {
                   	   sinc.setError(1);
                   	   sinc.setEstado(0);
                   	   sinc.setFecha(fecha);
                    }
        	    }
			}catch(JSONException ex){
				// estado 0 keeps the guard at the top open, so a later parse call with this Sinc
				// processes again.
				sinc.setError(1);
				sinc.setEstado(0);
			} catch (Exception e) {
				sinc.setError(1);
			    sinc.setEstado(0);
			}finally{
				// The check is needed because the "error" and "clave" branches never begin a
				// transaction.
				if(db != null && db.inTransaction()){
               	   db.endTransaction();
                }
			}
		}
		return sinc;
	}

	@Override
	public Object errorIndeterminado() {
		// Sets error 1 without changing estado.
		sinc.setError(1);
		return sinc;
	}

	@Override
	public Object errorConexion() {
		// Connection failures are reported as error 2, also leaving estado unchanged.
		sinc.setError(2);
		return sinc;
	}
}
