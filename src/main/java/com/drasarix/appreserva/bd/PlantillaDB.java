/*
 * Saves a Plantilla with its id, name, object type, subject, message and attachment through
 * replace, so a row with a clashing key is overwritten. true is returned whatever replace reports.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Plantilla;

public class PlantillaDB {
	public static boolean insert(SQLiteDatabase db, Plantilla modelo) {
		ContentValues values = new ContentValues();
		values.put(Plantilla.campoId, modelo.getId());
		values.put(Plantilla.campoNombre, modelo.getNombre());
		values.put(Plantilla.campoTipoObjeto, modelo.getTipoObjeto());
		values.put(Plantilla.campoAsunto, modelo.getAsunto());
		values.put(Plantilla.campoMensaje, modelo.getMensaje());
		values.put(Plantilla.campoAdjunto, modelo.getAdjunto());
		
		db.replace(Plantilla.nombre_tabla, null, values);
		return true;
	}
}
