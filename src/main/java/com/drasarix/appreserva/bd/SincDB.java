/*
 * Writes a sync record with user, key, state, initial flag and formatted date through replace,
 * returning the new row id or -1 on failure.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Sinc;
import com.drasarix.appreserva.utils.Utils;

public class SincDB {

	public static long insert(SQLiteDatabase db, Sinc modelo) {
		ContentValues values = new ContentValues();
		values.put(Sinc.campoUsuarioId, modelo.getUsuario());
		values.put(Sinc.campoClave, modelo.getClave());
		values.put(Sinc.campoEstado, modelo.getEstado());
		values.put(Sinc.campoInicial, modelo.getInicial());
		values.put(Sinc.campoFecha, Utils.getDateTime(modelo.getFecha()));

		return db.replace(Sinc.nombre_tabla, null, values);
	}
}
