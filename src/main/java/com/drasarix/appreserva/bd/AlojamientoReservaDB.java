/*
 * Stores and removes links between an accommodation and a booking. A link with a positive booking
 * id lives in the main table, while one known only by its auxiliary booking id goes to a separate
 * local table; insert and delete pick the table by that rule. insertIfNot adds a guard that drops
 * a write older than what is already stored. buscarReserva reads back the accommodation ids linked
 * to one booking.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.AlojamientoReserva;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlojamientoReservaDB {

	// -----------------------
	// INSERT
	// -----------------------	
	
	public static long insert(SQLiteDatabase db, AlojamientoReserva modelo) {
		
		ContentValues values = new ContentValues();
		values.put(AlojamientoReserva.campoAlojamientoId, modelo.getAlojamiento());
		values.put(AlojamientoReserva.campoReservaId, modelo.getReserva());
		values.put(AlojamientoReserva.campoReservaIdAux, modelo.getReservaAux());
		// The modification date is stored as text through Utils.getDateTime, and insertIfNot reads
		// it back with Utils.stringToDate to compare.
		values.put(AlojamientoReserva.campoModificacion, Utils.getDateTime(modelo.getModificacion()));
		
		// A positive booking id sends the row to the main table. Otherwise a positive auxiliary id
		// sends it to the local table. With neither, nothing is written and 0 is returned.
		if (modelo.getReserva() > 0) {
			return db.replace(AlojamientoReserva.nombre_tabla, null, values);
		} else if (modelo.getReservaAux() > 0) {
			return db.replace(AlojamientoReserva.nombre_tabla_local, null, values);
		} else {
			return 0;
		}

	}

	public static long insertIfNot(SQLiteDatabase db, AlojamientoReserva modelo) {

		// Only links with a positive booking id are checked; others go straight to insert, which
		// routes them to the local table or skips them.
		if (modelo.getReserva() > 0) {
			
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String table = AlojamientoReserva.nombre_tabla;
            String[] projection = { 
            		AlojamientoReserva.campoModificacion 
            };
            String selection = 
            		AlojamientoReserva.campoAlojamientoId + " = ? AND " +
            		AlojamientoReserva.campoReservaId + " = ? ";
            String[] selectionArgs = { 
            		modelo.getAlojamiento() + "", 
            		modelo.getReserva() + "" 
            };
            queryBuilder.setTables(table);
    		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);

    		// si queremos insertar una modificacion anterior, salir
    		if (c.moveToFirst()) {
	    	    do {
	    	    	Date mod = Utils.stringToDate(c.getString(0));
	    	    	// A stored date strictly newer than the incoming one aborts the write with 0.
	    	    	// A stored 10:00 against an incoming 09:00 is skipped, while an equal 10:00
	    	    	// still overwrites.
	    	    	if (mod.getTime() > modelo.getModificacion().getTime()){
	    	    		c.close();
	        			return 0;
	    	    	}
	    	    } while (c.moveToNext());
    		}
    		
    		if (!c.isClosed()) {
    			c.close();
    		}
		
		}
		
		return insert(db, modelo);
		
    }
	
	// -----------------------	
	// DELETE
	// -----------------------	
	
	public static int delete(SQLiteDatabase db, AlojamientoReserva modelo) {

		String tabla = AlojamientoReserva.nombre_tabla;
		String where = AlojamientoReserva.campoAlojamientoId + " = ? AND " + AlojamientoReserva.campoReservaId + " = ? ";
		String[] args = {modelo.getAlojamiento()+"", modelo.getReserva()+""};

		// A booking id of 0 switches the delete to the local table, matched on accommodation and
		// auxiliary booking id.
		if (modelo.getReserva() == 0) {
			tabla = AlojamientoReserva.nombre_tabla_local;
			where = AlojamientoReserva.campoAlojamientoId + " = ? AND " + AlojamientoReserva.campoReservaIdAux + " = ? ";
			args = new String[] {modelo.getAlojamiento()+"", modelo.getReservaAux()+""};
		}

		return db.delete(tabla, where, args);

	}
	
	public static int deleteLocal(SQLiteDatabase db, AlojamientoReserva modelo) {
		
		String tabla = AlojamientoReserva.nombre_tabla_local;
		String where = AlojamientoReserva.campoAlojamientoId + " = ? AND " + AlojamientoReserva.campoReservaIdAux + " = ? ";
		String[] args = {modelo.getAlojamiento()+"", modelo.getReservaAux()+""};
		
		return db.delete(tabla, where, args);

    }
	
	/**
	 * Removes every link of the booking at once, whatever the accommodation, and returns how many
	 * rows were deleted.
	 */
	public static int deleteReserva(SQLiteDatabase db, int reservaId) {

		String tabla = AlojamientoReserva.nombre_tabla;
		String where = AlojamientoReserva.campoReservaId + " = ? ";
		String[] args = {reservaId+""};

		return db.delete(tabla, where, args);

	}
	
	/**
	 * Same as deleteReserva but on the local table, keyed on the auxiliary booking id.
	 */
	public static int deleteReservaLocal(SQLiteDatabase db, int reservaIdAux) {
		
		String tabla = AlojamientoReserva.nombre_tabla_local;
		String where = AlojamientoReserva.campoReservaIdAux + " = ? ";
		String[] args = {reservaIdAux+""};
		
		return db.delete(tabla, where, args);

    }
	
	// -----------------------	
	// SELECT
	// -----------------------	
	
	public static List<AlojamientoReserva> buscarReserva(SQLiteDatabase db, int reservaId) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = AlojamientoReserva.nombre_tabla;
		String[] projection = { 
				AlojamientoReserva.campoAlojamientoId
		};
		String selection = 
				AlojamientoReserva.campoReservaId + " = ? ";
		String[] selectionArgs = { 
				reservaId+""
		};
		queryBuilder.setTables(table);
		
		List<AlojamientoReserva> alojRes = new ArrayList<AlojamientoReserva>();
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
		    do {
		    	AlojamientoReserva ar = new AlojamientoReserva();
		    	ar.setAlojamiento(c.getInt(0));
		    	// Only the accommodation id is read from the cursor; the booking id comes from the
		    	// argument and the other fields are left unset.
		    	ar.setReserva(reservaId);
		    	alojRes.add(ar);
	         } while (c.moveToNext());
		}
		
		if (!c.isClosed()) {
			c.close();
		}
		
		// An empty list, not null, comes back when no link matches.
		return alojRes;
		
	}

	// -----------------------	
}
