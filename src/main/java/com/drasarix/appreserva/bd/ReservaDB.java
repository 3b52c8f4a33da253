/*
 * Stores and removes reservations in two tables. Reservations with a positive server id go to the
 * server table, keyed by id. App-only reservations, with id 0, go to the local table, keyed by
 * idAux. insertAPP and deleteApp wrap the reservation write and its AlojamientoReserva links in
 * one transaction. insertIfNot checks synced data for pending deletions and newer local edits
 * before it delegates to insert.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.AlojamientoReserva;
import com.drasarix.appreserva.modelo.Delete;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReservaDB {
	
	/**
	 * Returns the row id from replace, or -1 if it fails. An idAux of 0 is stored as NULL rather
	 * than 0.
	 */
	public static long insert(SQLiteDatabase db, Reserva modelo) {
		ContentValues values = new ContentValues();
		values.put(Reserva.campoId, modelo.getId());
		values.put(Reserva.campoIdAux, modelo.getIdAux()==0 ? null : modelo.getIdAux());
		values.put(Reserva.campoUsuarioId, modelo.getUsuario());
		values.put(Reserva.campoAlta, Utils.getDateTime(modelo.getAlta()));
		values.put(Reserva.campoModificacion, Utils.getDateTime(modelo.getModificacion()));
		values.put(Reserva.campoEstadoId, modelo.getEstado());
		
		values.put(Reserva.campoEntrada, Utils.getDateTime(modelo.getEntrada()));
		values.put(Reserva.campoSalida, Utils.getDateTime(modelo.getSalida()));
		values.put(Reserva.campoAdultos, modelo.getAdultos());
		values.put(Reserva.campoNinos, modelo.getNinos());
		values.put(Reserva.campoSupletorias, modelo.getSupletorias());
		values.put(Reserva.campoMascotas, modelo.getMascotas());
		
		values.put(Reserva.campoClienteIdC1, modelo.getClienteC1());
		values.put(Reserva.campoClienteIdAuxC1, modelo.getClienteAuxC1());
		values.put(Reserva.campoNombreC1, modelo.getNombreC1());
		values.put(Reserva.campoApell1C1, modelo.getApellido1C1());
		values.put(Reserva.campoApell2C1, modelo.getApellido2C1());
		values.put(Reserva.campoTelefonoC1, modelo.getTelefonoC1());
		values.put(Reserva.campoMovilC1, modelo.getMovilC1());
		values.put(Reserva.campoEmailC1, modelo.getEmailC1());
		values.put(Reserva.campoNifC1, modelo.getNifC1());
		values.put(Reserva.campoDireccionC1, modelo.getDireccionC1());
		values.put(Reserva.campoCPC1, modelo.getCpC1());
		values.put(Reserva.campoProvinciaC1, modelo.getProvinciaC1());
		values.put(Reserva.campoLocalidadC1, modelo.getLocalidadC1());
		values.put(Reserva.campoPaisC1, modelo.getPaisC1());
		values.put(Reserva.campoComentarioC1, modelo.getComentarioC1());
		
		values.put(Reserva.campoObservaciones, modelo.getObservaciones());
		
		values.put(Reserva.campoImporte, modelo.getImporte());
		values.put(Reserva.campoSenal, modelo.getSenal());
		values.put(Reserva.campoFianza, modelo.getFianza());
		
		values.put(Reserva.campoConocer, modelo.getConocer());
		
		if (modelo.getId()>0) { //Es una reserva en el servidor
			return db.replace(Reserva.nombre_tabla, null, values);
		} else { //Es una reserva solo en App
			return db.replace(Reserva.nombre_tabla_local, null, values);
		}
	}
	
	/**
	 * Returns the row id of the saved reservation, or 0 if any step throws. Without
	 * setTransactionSuccessful, the endTransaction call in the finally block rolls back every
	 * write made here, including the reservation row.
	 */
	public static long insertAPP(SQLiteDatabase db, Reserva modelo) {
		long result;
		
		try {
			db.beginTransaction();

			result = ReservaDB.insert(db, modelo);

			if (modelo.getId()>0) {//Es una reserva en el servidor
				//Alojamientos de las reservas en el servidor
				List<AlojamientoReserva> alojResAnt = AlojamientoReservaDB.buscarReserva(db, (int)result);
				List<AlojamientoReserva> alojResNuevos = new ArrayList<AlojamientoReserva>();
				List<AlojamientoReserva> alojResEliminar = new ArrayList<AlojamientoReserva>();
				
				// Reconciles links against the model. Example: stored ids {1,2} and model ids
				// {2,3} add a link for 3 and remove the one for 1, leaving the link for 2 alone.
				boolean esta;
				for (Alojamiento a : modelo.getAlojamientosObj()) {
					esta = false;
					for (AlojamientoReserva ar : alojResAnt) {
						if (a.getId() == ar.getAlojamiento())
							esta = true;
					}
					if (!esta) { //Insertar alojamiento en servidor
						AlojamientoReserva ar = new AlojamientoReserva();
						ar.setAlojamiento(a.getId());
						ar.setReserva((int)result);
						alojResNuevos.add(ar);
					}
				}
				
				for (AlojamientoReserva ar : alojResAnt) {
					esta = false;
					for (Alojamiento a : modelo.getAlojamientosObj()) {
						if (a.getId() == ar.getAlojamiento())
							esta = true;
					}
					if (!esta) { //Eliminar alojamiento en servidor
						alojResEliminar.add(ar);
					}
				}
				
				for (AlojamientoReserva ar : alojResNuevos) {
					AlojamientoReservaDB.insert(db, ar);
				}
				for (AlojamientoReserva ar : alojResEliminar) {
					AlojamientoReservaDB.delete(db, ar);
				}
			} else { //Estamos guardando una reserva exclusiva en la APP
				//Borramos los AlojamientoReserva por si ha cambiado la lista de alojamientos
				AlojamientoReservaDB.deleteReservaLocal(db, (int)result);
				
				//Insertamos la lista de alojamientos
				for (Alojamiento a : modelo.getAlojamientosObj()) {
					// Local links use reservaAux, set from the local row id. The old links were
					// removed just above, so the new list fully replaces them.
					AlojamientoReserva ar = new AlojamientoReserva();
					ar.setAlojamiento(a.getId());
					ar.setReservaAux((int)result);
					AlojamientoReservaDB.insert(db, ar);
				}
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = 0;
		} finally {
			if(db!=null && db.inTransaction())
				db.endTransaction();
		}
		return result;
	}
	
	/**
	 * Returns 0 without writing when a server reservation has a pending type-1 Delete entry, or
	 * when its stored copy has a later modification date. Otherwise it returns insert's result.
	 * Reservations with id 0 or below skip both checks.
	 */
	public static long insertIfNot(SQLiteDatabase db, Reserva modelo) {
		
		if (modelo.getId()>0) {
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();	
			String tabla = Delete.nombre_tabla;
			String[] projection = new String[] {
					Delete.campoObjetoId
				};
			String selection = Delete.campoObjetoId + " = ? AND " +
					Delete.campoTipo + " = ?";
			String[] selectionArgs = {modelo.getId()+"", "1"};
	
			queryBuilder.setTables(tabla);
			Cursor c = queryBuilder.query(db,
					projection, //Campos de salida
					selection, 
					selectionArgs,
					null, null, null
					);
			
			if (c.moveToFirst()) {
				if (!c.isClosed())
					c.close();
				return 0;
			}
			
			if (!c.isClosed())
				c.close();
		}
		
		if (modelo.getId()>0) {
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();	
			String tabla = Reserva.nombre_tabla;
			String[] projection = new String[] {
					Reserva.campoModificacion
				};
			String selection = Reserva.campoId + " = ? ";
			String[] selectionArgs = {modelo.getId()+""};
	
			queryBuilder.setTables(tabla);
			Cursor c = queryBuilder.query(db,
					projection, //Campos de salida
					selection, 
					selectionArgs,
					null, null, null
					);
			
			if (c.moveToFirst()) {
				do {
					Date d = Utils.stringToDate(c.getString(0));
					// Example: a stored modification at 12:00 and an incoming one at 11:00 keep
					// the local row. Equal times let the incoming copy overwrite it.
					if (d.getTime() > modelo.getModificacion().getTime()) {
						//Ya hay una modificacion posterior localmente
						if (!c.isClosed())
							c.close();
						return 0;
					}
				} while(c.moveToNext());
			}
			
			if (!c.isClosed())
				c.close();
		}
		
		return insert(db, modelo);
	}
	
	/**
	 * Sets the auxiliary client id. An id of exactly 0 sends the update to the local table,
	 * matched by idAux. Returns the number of rows changed.
	 */
	public static int updateCliente(SQLiteDatabase db, Reserva modelo, int cliente) {
		String tabla = Reserva.nombre_tabla;
		ContentValues values = new ContentValues();
		String where = Reserva.campoId + " = ?";
		String[] args = {modelo.getId()+""};
		
		values.put(Reserva.campoClienteIdAuxC1, cliente);
		
		if (modelo.getId() == 0) {
			tabla = Reserva.nombre_tabla_local;
			where = Reserva.campoIdAux + " = ?";
			args = new String[] {modelo.getIdAux()+""};
		}
		
		return db.update(tabla, values, where, args);
	}
	
	/**
	 * Clears both client id fields, choosing the table the same way as updateCliente, and returns
	 * the number of rows changed.
	 */
	public static int quitarCliente(SQLiteDatabase db, Reserva modelo) {
		String tabla = Reserva.nombre_tabla;
		ContentValues values = new ContentValues();
		String where = Reserva.campoId + " = ?";
		String[] args = {modelo.getId()+""};
		
		values.put(Reserva.campoClienteIdC1, (String)null);
		values.put(Reserva.campoClienteIdAuxC1, (String)null);
		
		if (modelo.getId() == 0) {
			tabla = Reserva.nombre_tabla_local;
			where = Reserva.campoIdAux + " = ?";
			args = new String[] {modelo.getIdAux()+""};
		}

		return db.update(tabla, values, where, args);
	}
	
	/**
	 * Only an id of 0 selects the local table, matched by idAux. Returns the number of rows
	 * removed.
	 */
	public static int delete(SQLiteDatabase db, Reserva modelo) {
		String tabla = Reserva.nombre_tabla;
		String where = Reserva.campoId + " = ?";
		String[] args = {modelo.getId()+""};
		
		//Esta en el servidor?
		if (modelo.getId() == 0) {
			tabla = Reserva.nombre_tabla_local;
			where = Reserva.campoIdAux + " = ?";
			args = new String[] {modelo.getIdAux()+""};
		}

		return db.delete(tabla, where, args);
	}
	
	/**
	 * Always targets the local table by idAux, whatever the reservation's id.
	 */
	public static int deleteLocal(SQLiteDatabase db, Reserva modelo) {
		String tabla = Reserva.nombre_tabla_local;
		String where = Reserva.campoIdAux + " = ?";
		String[] args = {modelo.getIdAux()+""};

		return db.delete(tabla, where, args);
	}
	
	/**
	 * Removes the reservation and its links together. Returns the count from delete, or 0 when an
	 * exception rolls the transaction back. Links are matched by id when it is positive and by
	 * idAux otherwise.
	 */
	public static int deleteApp(SQLiteDatabase db, Reserva modelo) {
		int result;
		
		try {
			db.beginTransaction();

			result = ReservaDB.delete(db, modelo);
			
			//Esta en el servidor?
			if (modelo.getId() > 0) {
				AlojamientoReservaDB.deleteReserva(db, modelo.getId()); 
			} else {
				AlojamientoReservaDB.deleteReservaLocal(db, modelo.getIdAux()); 
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = 0;
		} finally {
			if(db!=null && db.inTransaction())
				db.endTransaction();
		}
		return result;
	}	
}
