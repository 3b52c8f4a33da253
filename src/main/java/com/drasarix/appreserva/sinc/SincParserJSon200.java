/*
 * Handles a synchronization response the same way as the full parser for its "error" and "clave"
 * cases. For any other response it writes no entity data. It only opens a transaction, updates
 * estado and fecha on the Sinc, stores the Sinc, and empties the delete table. It commits when the
 * insert returns the current user id. The same Sinc instance is changed and returned by every
 * method.
 */
package com.drasarix.appreserva.sinc;

import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.bd.DeleteDB;
import com.drasarix.appreserva.bd.SincDB;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Sinc;
import com.drasarix.appreserva.modelo.Version;
import com.drasarix.appreserva.utils.ParserJSon;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SincParserJSon200 extends ParserJSon{

	private Sinc sinc;
	
	public SincParserJSon200(Sinc sinc) {
		this.sinc = sinc;
	}
	
	@Override
	public Object parse(String json, DBHelper dbh) {
		/**Solo se ejecuta el proceso si el estado de la sincronización es distinto de 2 y el JSon no es null**/
		if(sinc.getEstado() != 2  && json != null){
			JSONObject jsonObj = null;
			SQLiteDatabase db = dbh.getWritableDatabase();
			try {
				jsonObj = new JSONObject(json);
				if(jsonObj.has("error")){
        	    	int error = Utils.stringToInt(jsonObj.getString("error"));
        	    	if(error == 4){
        	    	    sinc.setEstado(2);
        	    	    SincDB.insert(db, sinc);
        	    	    UsuarioSingleton.getInstance().getId();
        	    	}
        	    	sinc.setError(error);
        	    }else if(jsonObj.has("clave")){
        	    	if(jsonObj.has("version") ){
        	    		UsuarioConfiguracionSingleton.getInstance().recargarVersion(dbh, null, new Version(jsonObj.getJSONObject("version")));
        	    	}
        	    	sinc.setClave(jsonObj.getString("clave"));
        	    	if(SincDB.insert(db, sinc) != UsuarioSingleton.getInstance().getId()){
        	    		sinc.setError(7);
        	    		sinc.setClave("");
        	    	}
        	    }else{
        	    	if(jsonObj.has("reenviado")){
        	    		sinc.setReenviado(true);
        	    	}else{
        	    	    sinc.setReenviado(false);
        	    	}
        	    	// This transaction covers only the Sinc insert and DeleteDB.vaciar. A failed
        	    	// id check therefore also undoes the emptying of the delete table.
        	    	db.beginTransaction();
        	    	
        	    	/**Si se puede insertar la BBDD se eliminan los datos pendientes de la tabla delete
                	 * Y se actualiza la fecha de sincronizacion**/
        	    	Date fecha = sinc.getFecha();
                	// For example, a response containing "reenviado" leaves estado 1 with fecha
                	// unchanged. Without it, estado is 2 and fecha is advanced.
                	sinc.setEstado(2);
                	if(sinc.isReenviado()){
                		sinc.setEstado(1);
                	}else{
                    	sinc.setFecha(TimeUtils.getDateSinc());
                	}
                    if(SincDB.insert(db, sinc) == UsuarioSingleton.getInstance().getId()){
                    	DeleteDB.vaciar(db);
               	     	db.setTransactionSuccessful();
                    }else {
                   	   // fecha is put back to its value before this call, and estado 0 lets a
                   	   // later call retry.
                   	   sinc.setError(1);
                   	   sinc.setEstado(0);
                   	   sinc.setFecha(fecha);
                    }
        	    }
			}catch(JSONException ex){
				sinc.setError(1);
				sinc.setEstado(0);
			} catch (Exception e) {
				sinc.setError(1);
			    sinc.setEstado(0);
			}finally{
				// No transaction is open after the "error" or "clave" branches, so the call is
				// skipped there.
				if(db != null && db.inTransaction()){
               	   db.endTransaction();
                }
			}
		}
		return sinc;
	}

	@Override
	public Object errorIndeterminado() {
		sinc.setError(1);
		return sinc;
	}

	@Override
	public Object errorConexion() {
		// Reported as error 2, leaving estado as it was.
		sinc.setError(2);
		return sinc;
	}
}
