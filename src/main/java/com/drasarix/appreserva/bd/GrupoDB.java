/*
 * Stores a Grupo with all its id, name, key and account fields, replacing any row that conflicts
 * on a unique key. It returns the row id from replace, or -1 on error. vaciar removes every row of
 * the table with a raw DELETE statement.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Grupo;

public class GrupoDB {
	public static long insert(SQLiteDatabase db, Grupo modelo) {
		ContentValues values = new ContentValues();
		values.put(Grupo.campoId, modelo.getId());
		values.put(Grupo.campoUsuarioId, modelo.getUsuario());
		values.put(Grupo.campoNombre, modelo.getNombre());
		values.put(Grupo.campoClaveAppReserva, modelo.getClaveAppReserva());
		values.put(Grupo.campoClaveSolAppReserva, modelo.getClaveSolAppReserva());
		values.put(Grupo.campoIdDrasaRix, modelo.getIdDrasaRix());
		values.put(Grupo.campoEmailDrasaRix, modelo.getEmailDrasaRix());
		values.put(Grupo.campoIdMiCasaRural, modelo.getIdMiCasaRural());
		values.put(Grupo.campoEmailMiCasaRural, modelo.getEmailMiCasaRural());

		return db.replace(Grupo.nombre_tabla, null, values);
	}
	
	public static void vaciar(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + Grupo.nombre_tabla);
	}
}
