/*
 * Records deletions in the Delete table and applies a recorded deletion to the table its type
 * selects. A Delete row carries a type code, one or two object ids and a date. delete maps types
 * 2, 3 and 4 to single-id deletes and type 5 to a two-id AlojamientoReserva delete. Any other code
 * falls back to Reserva. vaciar clears every recorded deletion.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.AlojamientoReserva;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Delete;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.TipoCobro;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

public class DeleteDB {

	/**
	 * Uses replace, so a row that clashes with an existing key overwrites it. The result of
	 * replace is discarded and true is returned in every case.
	 */
	public static boolean insert(SQLiteDatabase db, Delete modelo) {
		ContentValues values = new ContentValues();

		values.put(Delete.campoUsuarioId, modelo.getUsuario());
		values.put(Delete.campoObjetoId, modelo.getObjeto());
		values.put(Delete.campoObjeto2Id, modelo.getObjeto2());
		values.put(Delete.campoTipo, modelo.getTipo());
		values.put(Delete.campoFecha, Utils.getDateTime(modelo.getFecha()));

		db.replace(Delete.nombre_tabla, null, values);
		return true;
	}
	
	/**
	 * Returns the number of rows removed, or 0 when a type-5 delete is skipped because the link
	 * was modified after the deletion date.
	 */
	public static int delete(SQLiteDatabase db, Delete modelo) {
		String tabla = Reserva.nombre_tabla;
		String where = Reserva.campoId + " = ?";
		String[] args = {modelo.getObjeto()+""};
		
		switch (modelo.getTipo()) {
		case 2: //Cliente
			tabla = Cliente.nombre_tabla;
			where = Cliente.campoId + " = ?";
			break;
		case 3: //Alojamiento
			tabla = Alojamiento.nombre_tabla;
			where = Alojamiento.campoId + " = ?";
			break;
		case 4: //Tipo de cobro
			tabla = TipoCobro.nombre_tabla;
			where = TipoCobro.campoId + " = ?";
			break;
		case 5: //Alojamiento de una reserva
			
			// Type 5 matches the link by accommodation id (objeto) and reservation id (objeto2),
			// and first checks each matching row's modification date.
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();	
			tabla = AlojamientoReserva.nombre_tabla;
			String[] projection = new String[] {
					AlojamientoReserva.campoModificacion
				};
			String selection = AlojamientoReserva.campoAlojamientoId + " = ? AND " +
					AlojamientoReserva.campoReservaId + " = ? ";
			String[] selectionArgs = {modelo.getObjeto()+"", modelo.getObjeto2()+""};

			queryBuilder.setTables(tabla);
			Cursor c = queryBuilder.query(db,
					projection, //Campos de salida
					selection, 
					selectionArgs,
					null, null, null
					);
			
			// Any matching row modified later than the deletion blocks it. Example: a deletion
			// dated 10:00 and a row modified at 10:05 return 0 and remove nothing. A row modified
			// at exactly 10:00 does not block the delete.
			if (c.moveToFirst()) {
				do {
					Date mod = Utils.stringToDate(c.getString(0));
					if (modelo.getFecha().getTime() < mod.getTime()) {
						if (!c.isClosed())
							c.close();
						return 0;
					}
					
				} while(c.moveToNext());
			}
			
			if (!c.isClosed())
				c.close();
			
			tabla = AlojamientoReserva.nombre_tabla;
			where = AlojamientoReserva.campoAlojamientoId + " = ? AND " +
					AlojamientoReserva.campoReservaId + " = ? ";
			args = new String[] {modelo.getObjeto()+"", modelo.getObjeto2()+""};
			break;
		}

		return db.delete(tabla, where, args);
	}

	/**
	 * A null where clause makes delete remove every row of the table.
	 */
	public static void vaciar(SQLiteDatabase db) {
		String tabla = Delete.nombre_tabla;
		String where = null;
		String[] args = {};
		db.delete(tabla, where, args);
	}
}
