/*
 * Stores an id and text pair in its table through replace, and returns true without looking at the
 * row ID that replace gives back.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Conocer;

public class ConocerDB {
	
	// -----------------------
	// INSERT
	// -----------------------	
	
	public static boolean insert(SQLiteDatabase db, Conocer modelo) {

		ContentValues values = new ContentValues();
    	values.put(Conocer.campoId, modelo.getId());
    	values.put(Conocer.campoTexto, modelo.getTexto());

		db.replace(Conocer.nombre_tabla, null, values);
		
		return true;
		
	}
	
	// -----------------------	
}
