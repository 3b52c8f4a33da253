/*
 * Persists client records. A client with a positive id is written to the main table, and one
 * without to a local table keyed by its auxiliary id. insert and updateDatosReserva both build the
 * full column set and replace the row. insertIfNot guards insert in two steps: it first refuses a
 * client whose id is logged in the Delete table, then refuses data older than the stored
 * modification date. delete and deleteLocal remove rows from the matching table.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Delete;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

public class ClienteDB {

	// -----------------------
	// INSERT
	// -----------------------	
	
	public static long insert(SQLiteDatabase db, Cliente modelo) {

    	ContentValues values = new ContentValues();
    	
    	values.put(Cliente.campoId, modelo.getId());
    	// An auxiliary id of 0 is stored as NULL rather than 0.
    	values.put(Cliente.campoIdAux, modelo.getIdAux()==0?null:modelo.getIdAux()); 
		values.put(Cliente.campoUsuarioId, modelo.getUsuario());
    	values.put(Cliente.campoAlta, Utils.getDateTime(modelo.getAlta()));
    	values.put(Cliente.campoModificacion, Utils.getDateTime(modelo.getModificacion()));
    	values.put(Cliente.campoNombre, modelo.getNombre());
    	values.put(Cliente.campoApell1, modelo.getApellido1());
    	values.put(Cliente.campoApell2, modelo.getApellido2());
    	values.put(Cliente.campoNif, modelo.getNif());
    	values.put(Cliente.campoDireccion, modelo.getDireccion());
		values.put(Cliente.campoCP, modelo.getCp());
		values.put(Cliente.campoProvincia, modelo.getProvincia());
		values.put(Cliente.campoLocalidad, modelo.getLocalidad());
    	values.put(Cliente.campoPais, modelo.getPais());
    	values.put(Cliente.campoTelefono1, modelo.getTelefono1());
    	values.put(Cliente.campoTelefono2, modelo.getTelefono2());
    	values.put(Cliente.campoEmail, modelo.getEmail());
    	values.put(Cliente.campoNotas, modelo.getNotas());
    	
    	// Any id of 0 or less sends the same values to the local table instead.
    	if (modelo.getId() > 0) {
    		// insert normal
    		return db.replace(Cliente.nombre_tabla, null, values);
    	} else {
    		// insert tabla local
    		return db.replace(Cliente.nombre_tabla_local, null, values);
    	}
    	
    }
	
	public static long insertIfNot(SQLiteDatabase db, Cliente modelo) {

		if (modelo.getId() > 0) {
			
            // se mira si ha sido borrado
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String table = Delete.nombre_tabla;
            String[] projection = { 
            		Delete.campoObjetoId
            };
            String selection = 
            		Delete.campoObjetoId + " = ? AND " +
            		Delete.campoTipo + " = ?";
            // Looks for deletion entries of type code 2 with this client's id; any hit returns 0
            // and nothing is written.
            String[] selectionArgs = { 
            		modelo.getId()+"", 
            		"2" 
            };
            queryBuilder.setTables(table);
    		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
    		// si esta borrado, salir
    		if (c.moveToFirst()) {
    			c.close();
    			return 0;
    		}
    		if (!c.isClosed()) {
    			c.close();
    		}

		}
		
		// This second check runs only after the deletion check found nothing, and it opens its own
		// cursor because the first one is already closed.
		if (modelo.getId() > 0) {
			
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String table = Cliente.nombre_tabla;
            String[] projection = { 
            		Cliente.campoModificacion
            };
            String selection = 
            		Cliente.campoId + " = ? ";
            String[] selectionArgs = { 
            		modelo.getId()+""
            };
            queryBuilder.setTables(table);
    		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
    		
    		// si queremos insertar una modificacion anterior, salir
    		if (c.moveToFirst()) {
	    	    do {
	    	    	Date d = Utils.stringToDate(c.getString(0));
	    	    	// Strictly newer stored dates win: a stored 12:00 blocks an incoming 11:30,
	    	    	// while equal dates let the write through.
	    	    	if (d.getTime() > modelo.getModificacion().getTime()){
	    	    		c.close();
	        			return 0;
	    	    	}
	    	    } while (c.moveToNext());
    		}
    		
    		if (!c.isClosed()) {
    			c.close();
    		}
		
		}
		
		// Reached by clients that passed both checks and by any client without a positive id,
		// which insert sends to the local table.
		return insert(db, modelo);
		
    }

	// -----------------------
	// UPDATE
	// -----------------------	
	
	public static long updateDatosReserva(SQLiteDatabase db, Cliente modelo) {

    	// Writes the same full set of columns as insert, so every column of the row is
    	// overwritten, not just a subset. It returns replace's row ID, or -1 on failure.
    	ContentValues values = new ContentValues();
    	
    	values.put(Cliente.campoId, modelo.getId());
    	values.put(Cliente.campoIdAux, modelo.getIdAux()==0?null:modelo.getIdAux()); 
		values.put(Cliente.campoModificacion, Utils.getDateTime(modelo.getModificacion()));

		values.put(Cliente.campoUsuarioId, modelo.getUsuario());
    	values.put(Cliente.campoAlta, Utils.getDateTime(modelo.getAlta()));
		values.put(Cliente.campoNombre, modelo.getNombre());
    	values.put(Cliente.campoApell1, modelo.getApellido1());
    	values.put(Cliente.campoApell2, modelo.getApellido2());
    	values.put(Cliente.campoNif, modelo.getNif());
    	values.put(Cliente.campoDireccion, modelo.getDireccion());
		values.put(Cliente.campoCP, modelo.getCp());
		values.put(Cliente.campoProvincia, modelo.getProvincia());
		values.put(Cliente.campoLocalidad, modelo.getLocalidad());
    	values.put(Cliente.campoPais, modelo.getPais());
    	values.put(Cliente.campoTelefono1, modelo.getTelefono1());
    	values.put(Cliente.campoTelefono2, modelo.getTelefono2());
    	values.put(Cliente.campoEmail, modelo.getEmail());
    	values.put(Cliente.campoNotas, modelo.getNotas());
    	
    	if (modelo.getId() > 0) {
    		// insert normal
    		return db.replace(Cliente.nombre_tabla, null, values);
    	} else {
    		// insert tabla local
    		return db.replace(Cliente.nombre_tabla_local, null, values);
    	}
    	
    }
	
	// -----------------------	
	// DELETE
	// -----------------------	
	
	public static int delete(SQLiteDatabase db, Cliente modelo) {
		
		String tabla = Cliente.nombre_tabla;
		String where = Cliente.campoId + " = ?";
		String[] args = {modelo.getId()+""};
		
		// An id of exactly 0 makes the delete match the auxiliary id in the local table.
		if (modelo.getId() == 0) {
			// elimino de tabla local
			tabla = Cliente.nombre_tabla_local;
			where = Cliente.campoIdAux + " = ?";
			args = new String[] {modelo.getIdAux() + ""};
		}

		return db.delete(tabla, where, args);
		
	}
	
	/**
	 * Deletes from the local table by auxiliary id even when the client also has a positive id,
	 * and returns the number of rows removed.
	 */
	public static int deleteLocal(SQLiteDatabase db, Cliente modelo) {
		
		String tabla = Cliente.nombre_tabla_local;
		String where = Cliente.campoIdAux + " = ?";
		String[] args = {modelo.getIdAux()+""};
		
		return db.delete(tabla, where, args);

    }

	// -----------------------	
	
}
