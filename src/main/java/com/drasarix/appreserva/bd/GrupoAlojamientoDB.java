/*
 * Writes group–accommodation links with replace, returning the row id or -1 on failure as
 * SQLiteDatabase.replace does, and empties the link table with a raw DELETE statement.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.GrupoAlojamiento;

public class GrupoAlojamientoDB {
	public static long insert(SQLiteDatabase db, GrupoAlojamiento modelo) {
		ContentValues values = new ContentValues();
		values.put(GrupoAlojamiento.campoGrupoId, modelo.getGrupoId());
		values.put(GrupoAlojamiento.campoAlojamientoId, modelo.getAlojamientoId());

		return db.replace(GrupoAlojamiento.nombre_tabla, null, values);
	}
	
	public static void vaciar(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + GrupoAlojamiento.nombre_tabla);
	}
}
