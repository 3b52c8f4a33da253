/*
 * Writes accommodation rows into the local SQLite database. insert copies every model field into a
 * ContentValues map and stores it with replace. insertIfNot first looks for the record's id in the
 * Delete table, and calls insert only when no entry is found there, so a logged record is not
 * written back. Records whose id is 0 or less skip that lookup and go straight to insert.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Delete;

public class AlojamientoDB {

	// -----------------------
	// INSERT
	// -----------------------	
	
	public static long insert(SQLiteDatabase db, Alojamiento modelo) {

		ContentValues values = new ContentValues();
    	values.put(Alojamiento.campoId, modelo.getId());
    	values.put(Alojamiento.campoUsuarioId, modelo.getUsuario());
    	values.put(Alojamiento.campoIdentificador, modelo.getIdentificador());
    	values.put(Alojamiento.campoNombre, modelo.getNombre());
    	values.put(Alojamiento.campoNombreCliente, modelo.getNombreCliente());
    	values.put(Alojamiento.campoDatosPropietario, modelo.getDatosPropietario());
    	values.put(Alojamiento.campoDireccion, modelo.getDireccion());
    	values.put(Alojamiento.campoClaveAppReserva, modelo.getClaveAppReserva());
    	values.put(Alojamiento.campoClaveSolAppReserva, modelo.getClaveSolAppReserva());
    	values.put(Alojamiento.campoIdDrasaRix, modelo.getIdDrasaRix());
    	values.put(Alojamiento.campoEmailDrasaRix, modelo.getEmailDrasaRix());
    	values.put(Alojamiento.campoIdMiCasaRural, modelo.getIdMiCasaRural());
    	values.put(Alojamiento.campoEmailMiCasaRural, modelo.getEmailMiCasaRural());

		// replace runs an insert-or-replace: a row that clashes with an existing one on the
		// table's unique constraints overwrites it. The result is the new row ID, or -1 if the
		// write failed.
		return db.replace(Alojamiento.nombre_tabla, null, values);
		
	}
	
	public static long insertIfNot(SQLiteDatabase db, Alojamiento modelo) {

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
            // Matches Delete entries for this id whose type column holds 3, with both bound as
            // strings; for example, id 15 gives the arguments "15" and "3".
            String[] selectionArgs = { 
            		modelo.getId()+"", 
            		"3" 
            };
            queryBuilder.setTables(table);
    		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
    		// si esta borrado, salir
    		if (c.moveToFirst()) {
    			// The cursor is closed before the early return of 0, and that 0 tells the caller
    			// nothing was written.
    			c.close();
    			return 0;
    		}
    		if (!c.isClosed()) {
    			c.close();
    		}

		}
		
		return insert(db, modelo);
		
    }
	
	// -----------------------	
}
