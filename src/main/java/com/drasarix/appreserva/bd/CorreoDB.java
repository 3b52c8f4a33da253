/*
 * Records an email entry as one row written by replace. The row holds its recipients, subject,
 * body, template and two attachments, plus links to an object and a Cobro.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Correo;
import com.drasarix.appreserva.utils.Utils;

public class CorreoDB {
	
	// -----------------------
	// INSERT
	// -----------------------	
	
	public static boolean insert(SQLiteDatabase db, Correo modelo) {

		ContentValues values = new ContentValues();
    	values.put(Correo.campoId, modelo.getId());
		values.put(Correo.campoUsuarioId, modelo.getUsuario());
    	// The linked object is kept as an id together with a type value, and the two columns are
    	// stored side by side.
    	values.put(Correo.campoObjetoId, modelo.getObjeto());
    	values.put(Correo.campoTipoObjeto, modelo.getTipoObjeto());
    	values.put(Correo.campoPara, modelo.getPara());
		values.put(Correo.campoParaCC, modelo.getParaCC());
		values.put(Correo.campoParaBCC, modelo.getParaBCC());
    	values.put(Correo.campoAsunto, modelo.getAsunto());
    	values.put(Correo.campoMensaje, modelo.getMensaje());
    	// The date field is converted to text by Utils.getDateTime before storage.
    	values.put(Correo.campoFecha, Utils.getDateTime(modelo.getFecha()));
    	values.put(Correo.campoTipo, modelo.getTipo());
    	values.put(Correo.campoPlantilla, modelo.getPlantilla());
    	values.put(Correo.campoAdjunto1, modelo.getAdjunto1());
    	values.put(Correo.campoAdjunto2, modelo.getAdjunto2());
		values.put(Correo.campoCobroId, modelo.getCobro());

		db.replace(Correo.nombre_tabla, null, values);
		
		// True comes back whatever replace reports.
		return true;
		
	}
	
	// -----------------------	
}
