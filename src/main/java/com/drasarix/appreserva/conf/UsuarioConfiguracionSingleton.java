/*
 * Loads the signed-in user's data from the local SQLite database into the shared UsuarioSingleton,
 * which is the only place this state is kept. recargar(int, ...) finds the user row, stores its id
 * and password, then calls recargar(dbh, db). That method resets every per-user flag and list to
 * defaults, reads the configuration row and the module rows, and then calls recargarAlojamientos,
 * recargarSolicitudesNoLeidas (only when the solicitudes module is on), recargarNovedadesNoLeidas
 * and recargarVersion, in that order. Each method accepts a null database and falls back to
 * dbh.getReadableDatabase().
 */
package com.drasarix.appreserva.conf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.bd.UsuarioModuloDB;
import com.drasarix.appreserva.bd.VersionDB;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Configuracion;
import com.drasarix.appreserva.modelo.Estado;
import com.drasarix.appreserva.modelo.Novedad;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.modelo.UsuarioModulo;
import com.drasarix.appreserva.modelo.Version;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UsuarioConfiguracionSingleton {
	private static UsuarioConfiguracionSingleton instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UsuarioConfiguracionSingleton getInstance() { 
		if (instance == null) {
			instance = new UsuarioConfiguracionSingleton();
		}
		return(instance);
	}
	
	private UsuarioConfiguracionSingleton() {}
	
	/** Recarga diferentes datos del usuario a partir del id de usuario
	 * @param usuarioID
	 * @param dbh
	 */
	public void recargar(int usuarioID, DBHelper dbh, SQLiteDatabase db) {
		// A null db lets callers pass only the helper; a readable database is opened from it.
		if (db == null) {
			db = dbh.getReadableDatabase();
		}
		String[] projection = {Usuario.campoId, Usuario.campoPassword};
		String selection = Usuario.campoId + " = ?";
		String selectionArgs[] = {(usuarioID+"")};
		Cursor c = db.query(Usuario.nombre_tabla, projection, selection, selectionArgs, null, null, null);
		// When no user row matches, the singleton is left untouched and nothing is reloaded.
		if (c.moveToFirst()) {
			UsuarioSingleton.getInstance().setId(c.getInt(0));
			UsuarioSingleton.getInstance().setPwd(c.getString(1));
			
			// Recargamos los datos del usuario con el id (dentro del singleton)
			recargar(dbh, db);
		}
		// The cursor is closed whether or not a row was found.
		if (!c.isClosed()) {
			c.close();
		}
	}
	
	/**
	 * Recargamos los datos del usuario (contenido en usuarioSingleton)
	 * @param dbh
	 * @param db 
	 */
	public void recargar(DBHelper dbh, SQLiteDatabase db) {
		if (db == null) {
			db = dbh.getReadableDatabase();
		}
		// Runs only for a positive id; with an id of 0 or below, nothing is reset and the previous
		// user's data stays in the singleton.
		if (UsuarioSingleton.getInstance().getId() > 0) {
			// Defaults are written before any query, so a user with no configuration row ends up
			// with "es", all flags false and null emails rather than values left from an earlier
			// load.
			UsuarioSingleton.getInstance().setIdioma("es");
			UsuarioSingleton.getInstance().setDiaSalidaMarcado(false);
			UsuarioSingleton.getInstance().setDiaSalidaMarcadoSinc(false);
			UsuarioSingleton.getInstance().setPendienteSenalMarcado(false);
			UsuarioSingleton.getInstance().setPendienteSenalMarcadoSinc(false);  
			UsuarioSingleton.getInstance().setEmailRespuesta(null);
			UsuarioSingleton.getInstance().setEmailReply(null);
			UsuarioSingleton.getInstance().setHayQueActualizarVersion(false);
			
			// Comprobación de modulos
			UsuarioSingleton.getInstance().setHayModulos(false);
			UsuarioSingleton.getInstance().setModCalendario(false);
			UsuarioSingleton.getInstance().setModComunicaciones(false);
			UsuarioSingleton.getInstance().setModCobrosBasico(false);
			UsuarioSingleton.getInstance().setModCobrosOnline(false);
			// Starts as true; only a module row with id 2 sets it to false.
			UsuarioSingleton.getInstance().setModCobrosOnlineNoCreado(true);
			UsuarioSingleton.getInstance().setModCobrosOnlineCaducado(false);
			UsuarioSingleton.getInstance().setModSolicitudes(false);
			
			// Limpiamos los alojamientos
			UsuarioSingleton.getInstance().getAlojamientos().clear();
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
			UsuarioSingleton.getInstance().getEstados().clear();
			UsuarioSingleton.getInstance().setEstadoSeleccionado(null);
			UsuarioSingleton.getInstance().getSolicitudesNoLeidas().clear();
			
			// Configuración del usuario
			String[] projection = {Configuracion.campoIdioma, Configuracion.campoDiaSalidaMarcado, Configuracion.campoDiaSalidaMarcadoSinc, Configuracion.campoPendienteSenalMarcado, Configuracion.campoPendienteSenalMarcadoSinc, Configuracion.campoEmailRespuesta, Configuracion.campoEmailReply};
			String selection = Configuracion.campoUsuarioId + " = ? ";
			String selectionArgs[] = {UsuarioSingleton.getInstance().getId()+""};
			Cursor c = db.query(Configuracion.nombre_tabla, projection, selection, selectionArgs, null, null, null);
			// Only the first configuration row is read. Integer columns 1 to 4 count as true only
			// when they equal 1.
			if (c.moveToFirst()) {
				UsuarioSingleton.getInstance().setIdioma(c.getString(0));
				UsuarioSingleton.getInstance().setDiaSalidaMarcado(c.getInt(1) == 1);
				UsuarioSingleton.getInstance().setDiaSalidaMarcadoSinc(c.getInt(2) == 1);
				UsuarioSingleton.getInstance().setPendienteSenalMarcado(c.getInt(3) == 1);
				UsuarioSingleton.getInstance().setPendienteSenalMarcadoSinc(c.getInt(4) == 1);
				// A null email column keeps the null value set above.
				if (!c.isNull(5)) {
					UsuarioSingleton.getInstance().setEmailRespuesta(c.getString(5));
				}
				if (!c.isNull(6)) {
					UsuarioSingleton.getInstance().setEmailReply(c.getString(6));
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
			
			// Miramos que módulos tiene activados el usuario
			String[] projection2 = {UsuarioModulo.campoModuloId, UsuarioModulo.campoFinSuscripcion, UsuarioModulo.campoActivo};
			String selection2 = UsuarioModulo.campoUsuarioId + " = ? ";
			String selectionArgs2[] = {UsuarioSingleton.getInstance().getId()+""};
			c = db.query(UsuarioModulo.nombre_tabla, projection2, selection2, selectionArgs2, null, null, null);
			// Every module row sets hayModulos, and the module id in column 0 picks which flag to
			// set from column 2. Ids other than 7, 5, 6, 2 and 4 change only hayModulos. If the
			// same id appears twice, the later row wins.
			if (c.moveToFirst()) {
				do {
					UsuarioSingleton.getInstance().setHayModulos(true);
					switch (c.getInt(0)) {
					case 7:
						UsuarioSingleton.getInstance().setModCalendario(c.getInt(2) == 1);
						break;
					case 5:
						UsuarioSingleton.getInstance().setModComunicaciones(c.getInt(2) == 1);
						break;
					case 6:
						UsuarioSingleton.getInstance().setModCobrosBasico(c.getInt(2) == 1);
						break;
					case 2:
						UsuarioSingleton.getInstance().setModCobrosOnlineNoCreado(false);
						
						// Comprobamos si el modulo se encuentra activo o no
						Date fin = Utils.stringToDate(c.getString(1));
						// A date that Utils.stringToDate cannot give (null) counts as expired.
						// Otherwise a comparison result of zero or more against
						// TimeUtils.getDateSinc() counts as still valid.
						if (fin != null && Utils.compararSoloFecha(fin, TimeUtils.getDateSinc()) >= 0) {
							// No ha caducado, comprobamos si está activo
							UsuarioSingleton.getInstance().setModCobrosOnline(c.getInt(2) == 1);
						} else {
							// Ha caducado
							UsuarioSingleton.getInstance().setModCobrosOnlineCaducado(true);
							
							// An expired module that is still marked active in column 2 is
							// deactivated through the same db handle the loop is reading.
							if (c.getInt(2) == 1) {
								// Hay que desactivar el módulo
								UsuarioModuloDB.desactivarCobrosOnline(db);
							}
							UsuarioSingleton.getInstance().setModCobrosOnline(false);
						}
						break;
					case 4:
						UsuarioSingleton.getInstance().setModSolicitudes(c.getInt(2) == 1);
						break;
					}
				} while(c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
			
			// Cargamos la lista de alojamientos
			recargarAlojamientos(dbh, db);
			// Recargamos el numero de solicitudes nuevas
			if (UsuarioSingleton.getInstance().isModSolicitudes()) {
				recargarSolicitudesNoLeidas(dbh, db);
			}
			// Recargamos el numero de novedades nuevos
			recargarNovedadesNoLeidas(dbh, db);
			
			// Recargamos la version
			recargarVersion(dbh, db, null);
		}
	}
	
	/**
	 * Recargamos la lista de alojamientos en base al usuario que esta en el singleton
	 * 
	 * @param dbh
	 * @param db, si no se manda semandara a crear uno
	 */
	public void recargarAlojamientos(DBHelper dbh, SQLiteDatabase db) {
		// The list is cleared even when there is no valid user, leaving it empty.
		UsuarioSingleton.getInstance().getAlojamientos().clear();
		Alojamiento aloj;
		int usuarioId = UsuarioSingleton.getInstance().getId();
		if (usuarioId > 0) {
			if (db == null) {
				db = dbh.getReadableDatabase();
			}
			String[] projection = {Alojamiento.campoId, Alojamiento.campoIdentificador, Alojamiento.campoNombre, 
					Alojamiento.campoNombreCliente, Alojamiento.campoDatosPropietario,
					Alojamiento.campoDireccion, Alojamiento.campoClaveAppReserva, 
					Alojamiento.campoClaveSolAppReserva, Alojamiento.campoIdDrasaRix, 
					Alojamiento.campoEmailDrasaRix, Alojamiento.campoIdMiCasaRural, 
					Alojamiento.campoEmailMiCasaRural};
			String selection = Alojamiento.campoUsuarioId + " = ? ";
			String selectionArgs[] = {UsuarioSingleton.getInstance().getId()+""};
			// Sorted by identifier, then by name, both ignoring case.
			String order = Alojamiento.campoIdentificador + " COLLATE NOCASE, " + 
							Alojamiento.campoNombre + " COLLATE NOCASE";
			Cursor c = db.query(Alojamiento.nombre_tabla, projection, selection, selectionArgs, null, null, order);
			if (c.moveToFirst()) {
				do {
					aloj = new Alojamiento();
					aloj.setId(c.getInt(0));
					aloj.setIdentificador(c.getString(1));
					aloj.setNombre(c.getString(2));
					aloj.setNombreCliente(c.getString(3));
					// Columns 4 to 11 are set only when not null, so the Alojamiento keeps its own
					// default for a missing value. Columns 1 to 3 are read unconditionally.
					if (!c.isNull(4)) {
						aloj.setDatosPropietario(c.getString(4));
					}
					if (!c.isNull(5)) {
						aloj.setDireccion(c.getString(5));
					}
					// The owner is taken from the singleton's id, not from the row.
					aloj.setUsuario(usuarioId);
					if (!c.isNull(6)) {
						aloj.setClaveAppReserva(c.getString(6));
					}
					if (!c.isNull(7)) {
						aloj.setClaveSolAppReserva(c.getString(7));
					}
					if (!c.isNull(8)) {
						aloj.setIdDrasaRix(c.getString(8));
					}
					if (!c.isNull(9)) {
						aloj.setEmailDrasaRix(c.getString(9));
					}
					if (!c.isNull(10)) {
						aloj.setIdMiCasaRural(c.getString(10));
					}
					if (!c.isNull(11)) {
						aloj.setEmailMiCasaRural(c.getString(11));
					}
											
					UsuarioSingleton.getInstance().getAlojamientos().add(aloj);
				} while(c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		}		
	}
	
	/**
	 * Recargamos la lista de solicitudNoLeidas en base al usuario que esta en el singleton
	 * 
	 * @param dbh
	 * @param db, si no se manda se creara uno
	 */
	public void recargarSolicitudesNoLeidas(DBHelper dbh, SQLiteDatabase db) {
		// The size before loading is kept to work out how many solicitudes are new.
		int numSolicitudesOld = UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size();
		
		// Today's date comes from the device's default-locale calendar. Calendar.MONTH is
		// zero-based, hence the +1.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH)+1;
		int year = cal.get(Calendar.YEAR);
		
		if (db == null) {
			db = dbh.getReadableDatabase();
		}
		// The query keeps the user's solicitudes with estado 1 whose salida, cut to midnight,
		// falls on or after today's midnight. SQLite compares the two Datetime strings.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Solicitud.nombre_tabla;
		String[] projection = {Solicitud.campoId};
		// Filtramos por fecha: solicitudes con salida a partir de hoy
		// Datetime() crea fecha y hora de la salida
		String selection = Solicitud.campoUsuarioId + " = ? " +
							 "AND " + Solicitud.campoEstado + " = 1 AND " +
							 "Datetime(strftime('%Y-%m-%d'," + Solicitud.campoSalida + ") || ' 00:00:00') >= " +
							 "Datetime('" + year + "-" +  Utils.padLeft(month, 2) + "-" +  Utils.padLeft(day, 2) + " 00:00:00')";
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+""};
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query( db, projection, selection, selectionArgs, null, null, null );
		// Ids are appended without clearing the list first. recargar clears it beforehand, so a
		// caller that wants a fresh count must clear it too.
		if (c.moveToFirst()) {
			do {
				UsuarioSingleton.getInstance().getSolicitudesNoLeidas().add(c.getInt(0));
			} while(c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		// The notification count is set only when the list grew, to the number added; going from 2
		// to 5 gives 3. Otherwise the earlier value is left as it was.
		if (	UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size() > 0 &&
				numSolicitudesOld < UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size()) {
			UsuarioSingleton.getInstance().setMostrarNotificacionSolicitudesNuevas(	UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size() - 
																					numSolicitudesOld);
		}
	}	
	
	/**
	 * Recargamos el numero de novedades no leidos en base al usuario que esta en el singleton
	 * 
	 * @param dbh
	 * @param db, si no se manda se creara uno
	 */
	public void recargarNovedadesNoLeidas(DBHelper dbh, SQLiteDatabase db) {
		if (db == null) {
			db = dbh.getReadableDatabase();
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Novedad.nombre_tabla;
		String[] projection = {Novedad.campoId};
		String selection = Novedad.campoUsuarioId + " = ? AND " + Novedad.campoActiva + " = 1 AND " + Novedad.campoLeida + " = 0 ";
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+""};
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query( db, projection, selection, selectionArgs, null, null, null );
		// The number of matching rows is stored directly, so it is 0 when there are no unread
		// active novedades.
		UsuarioSingleton.getInstance().setMostrarNotificacionNovedades(c.getCount());
		if (!c.isClosed()) {
			c.close();
		}
	}
	
	/** Revisamos si hay que hay une versión nueva de la app
	 * @param dbh
	 * @param db, si no se manda se creara una
	 * @param lastversion
	 */
	public void recargarVersion(DBHelper dbh, SQLiteDatabase db, Version lastversion) {
		if (db == null) {
			db = dbh.getReadableDatabase();
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Version.nombre_tabla;
		String[] projection = {Version.campoVersion, Version.campoActivo};
		// An empty selection returns every row, but only the first row is examined.
		String selection = "";
		String[] selectionArgs = {};
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query( db, projection, selection, selectionArgs, null, null, null );
		if (c.moveToFirst()) {
			// An inactive stored version requires an update whatever lastversion holds.
			if (c.getInt(1) == 0) {
				// La versión no está activa
				UsuarioSingleton.getInstance().setHayQueActualizarVersion(true);
			} else if (lastversion != null) {
				// A lastversion that differs from the stored string requires an update. A writable
				// database is then opened to invalidate the stored version. If the table is empty,
				// the flag is left unchanged; recargar has already set it to false.
				if (!lastversion.getVersion().equals(c.getString(0))) {
					UsuarioSingleton.getInstance().setHayQueActualizarVersion(true);
					// Invalidamos la versión guardada
					db = dbh.getWritableDatabase();
					VersionDB.invalidarVersion(db, c.getString(0));
				} else {
					UsuarioSingleton.getInstance().setHayQueActualizarVersion(false);
				}
			} else {
				UsuarioSingleton.getInstance().setHayQueActualizarVersion(false);
			}
		}
		if (!c.isClosed()) {
			c.close();
		}
	}
	
	
	/**
	 * Recargamos la lista de estados
	 * 
	 * @param estados Lista de estados
	 */
	public void recargarEstados(String[] estados) {
		// Ids follow array position starting at 1; three names give ids 1, 2 and 3. A null array
		// throws at estados.length after the list has been cleared.
		UsuarioSingleton.getInstance().getEstados().clear();
		for(int i=0; i < estados.length;i++) {
			Estado e = new Estado();
		    e.setId(i+1);
		    e.setNombre(estados[i]);
		    UsuarioSingleton.getInstance().getEstados().add(e);
		}
	}
}
