/*
 * Links a request to an accommodation by replace into the SolicitudAlojamiento table. The result
 * of replace is discarded and true is always returned.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.SolicitudAlojamiento;

public class SolicitudAlojamientoDB {
	public static boolean insert(SQLiteDatabase db, SolicitudAlojamiento modelo) {
		ContentValues values = new ContentValues();
		values.put(SolicitudAlojamiento.campoSolicitudId, modelo.getSolicitud());
		values.put(SolicitudAlojamiento.campoAlojamientoId, modelo.getAlojamiento());
		
		db.replace(SolicitudAlojamiento.nombre_tabla, null, values);
		return true;
	}
}
