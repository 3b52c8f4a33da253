/*
 * Keeps news items per user in the Novedad table. insertIfNotRead stores an incoming item unless
 * the same user already has it marked read, so a refresh does not reset the read flag.
 * marcarNovedadesComoLeidas sets the flag on all of the current user's active items.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.Novedad;
import com.drasarix.appreserva.utils.Utils;

public class NovedadDB {

	/**
	 * Returns true both when the existing read row is kept and when the incoming item is written.
	 */
	public static boolean insertIfNotRead(SQLiteDatabase db, Novedad modelo) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();	
		String tabla = Novedad.nombre_tabla;
		String[] projection = new String[] {
				Novedad.campoId,
				Novedad.campoLeida,
			};
		String selection = Novedad.campoUsuarioId + " = ? AND " +
				Novedad.campoId + " = ? AND " +
				Novedad.campoLeida + " = 1 ";
		String[] selectionArgs = {modelo.getUsuarioId()+"", modelo.getId()+""};

		queryBuilder.setTables(tabla);
		Cursor c = queryBuilder.query(db,
				projection, //Campos de salida
				selection, 
				selectionArgs,
				null, null, null
				);
		
		// A matching row means this item is already read locally, so it is left untouched and the
		// incoming copy is dropped.
		if (c.moveToFirst()) {
			if (!c.isClosed())
				c.close();
			return true;
		} else {
			if (!c.isClosed())
				c.close();
			return insert(db, modelo);
		}
		
	}

	/**
	 * replace overwrites any row with a clashing key, including its read flag. true is returned
	 * whatever replace reports.
	 */
	public static boolean insert(SQLiteDatabase db, Novedad modelo) {
		ContentValues values = new ContentValues();
		values.put(Novedad.campoId, modelo.getId());
		values.put(Novedad.campoUsuarioId, modelo.getUsuarioId());
		values.put(Novedad.campoTitulo, modelo.getTitulo());
		values.put(Novedad.campoTexto, modelo.getTexto());
		values.put(Novedad.campoFechaAlta, Utils.getDateTime(modelo.getFechaAlta()));
		values.put(Novedad.campoActiva, modelo.isActiva());
		values.put(Novedad.campoLeida, modelo.isLeida());

		db.replace(Novedad.nombre_tabla, null, values);
		return true;
	}
	
	/**
	 * The user id comes from UsuarioSingleton, so it must be set before this call. Returns the
	 * number of rows updated; inactive items keep their flag.
	 */
	public static int marcarNovedadesComoLeidas(SQLiteDatabase db) {
		String tabla = Novedad.nombre_tabla;
		ContentValues values = new ContentValues();
		String where = Novedad.campoUsuarioId + " = ? AND " + Novedad.campoActiva + " = 1 ";
		String[] args = {UsuarioSingleton.getInstance().getId()+""};
		
		values.put(Novedad.campoLeida, true);

		return db.update(tabla, values, where, args);
	}
}
