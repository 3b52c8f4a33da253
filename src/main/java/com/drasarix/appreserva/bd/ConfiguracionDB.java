/*
 * Saves a user's settings row, including language, reply addresses and four boolean flags, with a
 * single replace into the settings table.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Configuracion;

public class ConfiguracionDB {
	
	// -----------------------
	// INSERT
	// -----------------------	
	
	public static boolean insert(SQLiteDatabase db, Configuracion modelo) {

		ContentValues values = new ContentValues();
    	values.put(Configuracion.campoUsuarioId, modelo.getUsuario());
    	
		values.put(Configuracion.campoIdioma, modelo.getIdioma());
		
		// The flags are put as Booleans, which SQLite keeps as integers, so they read back as 1 or
		// 0.
		values.put(Configuracion.campoDiaSalidaMarcado, modelo.isDiaSalidaMarcado());
		values.put(Configuracion.campoDiaSalidaMarcadoSinc, modelo.isDiaSalidaMarcadoSinc());
		
		values.put(Configuracion.campoPendienteSenalMarcado, modelo.isPendienteSenalMarcado());
		values.put(Configuracion.campoPendienteSenalMarcadoSinc, modelo.isPendienteSenalMarcadoSinc());
		
		values.put(Configuracion.campoEmailRespuesta, modelo.getEmailRespuesta());
		values.put(Configuracion.campoEmailReply, modelo.getEmailReply());

		db.replace(Configuracion.nombre_tabla, null, values);
		
		// Always returns true; the result of replace is not checked.
		return true;
		
	}
	
	// -----------------------	
}
