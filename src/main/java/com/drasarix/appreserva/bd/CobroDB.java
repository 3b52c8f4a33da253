/*
 * Saves a Cobro record with all of its fields, including key, amount, state and two dates, into
 * its table in one replace call.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Cobro;
import com.drasarix.appreserva.utils.Utils;

public class CobroDB {
	
	// -----------------------
	// INSERT
	// -----------------------	
	
	public static boolean insert(SQLiteDatabase db, Cobro modelo) {

		ContentValues values = new ContentValues();
    	values.put(Cobro.campoId, modelo.getId());
    	values.put(Cobro.campoKey, modelo.getKey());
    	values.put(Cobro.campoReservaId, modelo.getReserva());
    	values.put(Cobro.campoCorreoId, modelo.getCorreo());

    	values.put(Cobro.campoEmail, modelo.getEmail());
		values.put(Cobro.campoAsunto, modelo.getAsunto());

		values.put(Cobro.campoMensaje, modelo.getMensaje());
		values.put(Cobro.campoConcepto, modelo.getConcepto());

		values.put(Cobro.campoImporte, modelo.getImporte());
    	values.put(Cobro.campoEstado, modelo.getEstado());
    	values.put(Cobro.campoTipoCobro, modelo.getTipoCobro());
		
		// Both dates pass through Utils.getDateTime to become text, the same conversion the other
		// tables use for their dates.
		values.put(Cobro.campoFechaAlta, Utils.getDateTime(modelo.getFechaAlta()));
		values.put(Cobro.campoFechaPago, Utils.getDateTime(modelo.getFechaPago()));

		db.replace(Cobro.nombre_tabla, null, values);
		
		// The row ID or -1 from replace is not passed on, so callers always see true.
		return true;
		
	}
	
	// -----------------------	
}
