/*
 * Reads reservations (Reserva), booking requests (Solicitud) and groups (Grupo) of the user held
 * in UsuarioSingleton from the app's SQLite database and turns each row into a model object.
 * Reservations sit in two tables, one keyed by campoId and a local one keyed by campoIdAux, so
 * list, overlap and planning queries UNION both, and ponerAlojamientosReserva picks the matching
 * AlojamientoReserva table by whether the reservation's id is zero. Each get method builds a
 * projection and its crear...Cursor counterpart reads that projection back by column position, so
 * the two must change together. Lists are paged with an offset-and-count LIMIT, history pages
 * arrive as negative numbers, and the hayMas methods count rows under the same conditions to tell
 * the caller whether another page exists. The estado and alojamiento selected in UsuarioSingleton
 * narrow the reservation list and its counts.
 */
package com.drasarix.appreserva.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.AlojamientoReserva;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Estado;
import com.drasarix.appreserva.modelo.Grupo;
import com.drasarix.appreserva.modelo.GrupoAlojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.SolicitudAlojamiento;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields; each public query method opens a DBHelper on the given
 * Activity, reads through getReadableDatabase and closes the cursors it opens.
 */
public class ConcentradorConsultas {

	/**
	 * Returns one page of the user's reservations merged from the server and local tables. page
	 * counts from 0 for the current list, which holds reservations leaving today or later, soonest
	 * first; history pages are negative and list reservations that ended before today, latest
	 * first.
	 */
	public static List<Reserva> getReservasLista(Activity activity, int page, boolean esHist, int numPorPagina) {
		String comparador = ">=";
		String order = Reserva.campoEntrada + ", " + Reserva.campoSalida + ", " + Reserva.campoId;
		if (esHist) {
			comparador = "<";
			// History page numbers start at -1, so negating and subtracting one turns them into
			// zero-based offsets: -1 becomes 0 and -3 becomes 2.
			page = page*-1 - 1;
			order = Reserva.campoEntrada + " DESC, " + Reserva.campoSalida + " DESC, " + Reserva.campoId + " DESC";
		}
		
		// Calendar.MONTH is zero-based, hence the +1; the three values form today's date at
		// midnight for the SQL comparison.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Reserva.nombre_tabla;
		String table_local = Reserva.nombre_tabla_local;
		String[] projection = {Reserva.campoId,
				Reserva.campoIdAux,
				Reserva.campoEstadoId,
				Reserva.campoEntrada,
				Reserva.campoSalida,
				Reserva.campoNombreC1,
				Reserva.campoApell1C1,
				Reserva.campoComentarioC1,
				Reserva.campoObservaciones,
				Reserva.campoAdultos,
				Reserva.campoNinos
				};
		// The exit date is cut to its day and compared with today at midnight, so a reservation
		// leaving today still belongs to the current list (>=) and only those that left on an
		// earlier day fall into history (<). Reservations with estado 5 never appear. The user id
		// is bound as an argument while the date is written into the SQL text.
		String selection = Reserva.campoUsuarioId + " = ? "
				+ "AND " + Reserva.campoEstadoId + " <> 5 "
				+ "AND Datetime(strftime('%Y-%m-%d'," + Reserva.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		
		// Obtener el filtro de estado
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado() != null)
			selection += " AND " + Reserva.campoEstadoId + " = " + UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		
		// SQLite's "offset,count" LIMIT form: page 2 with 20 per page gives "40,20", rows 40 to 59
		// of the merged result.
		String limit = (page * numPorPagina) + "," + numPorPagina;
		
		// The same projection and selection are built once against each table; UNION needs both
		// halves to have the same columns in the same order.
		queryBuilder.setTables(table);
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		
		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		String[] queries = {uno, dos};
		// Order and limit apply to the combined result, so paging runs over server and local
		// reservations together rather than per table.
		String sq = queryBuilder.buildUnionQuery(queries, order, limit);
		
		// The selection's single placeholder appears in each half of the union, so the user id is
		// bound twice.
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", UsuarioSingleton.getInstance().getId() + ""};
		
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		
		List<Reserva> reservas = new ArrayList<Reserva>();
		// A null from crearReservaListaCursor, meaning no matching accommodation, is skipped, so a
		// page can hold fewer than numPorPagina reservations even when more exist.
		if (c.moveToFirst()) {
			do {
				Reserva r = crearReservaListaCursor(activity, c, db);
				if (r != null)
					reservas.add(r);

			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		
		return reservas;
	}


	/**
	 * Builds a list-row Reserva from the 11 columns selected by getReservasLista, read by position
	 * in that exact order, then attaches its accommodations. Returns null when
	 * ponerAlojamientosReserva finds none, which also happens when an accommodation is selected in
	 * UsuarioSingleton and this reservation is not linked to it.
	 */
	public static Reserva crearReservaListaCursor(Activity activity, Cursor c, SQLiteDatabase db) {
		int pos = 0;
		Reserva r = new Reserva();
		r.setId(c.getInt(pos++));

		r.setIdAux(c.getInt(pos++));
		
		Estado estado = new Estado();
		// The estado column is read three times at the same position and pos only advances on the
		// last read, so the Estado id, its display name from resources and the plain estado value
		// all come from one column.
		estado.setId(c.getInt(pos));
		estado.setNombre(c.getInt(pos), activity.getResources());
		r.setEstadoObj(estado);
		r.setEstado(c.getInt(pos++));
		
		r.setEntrada(Utils.stringToDate(c.getString(pos++)));
		r.setSalida(Utils.stringToDate(c.getString(pos++)));
		r.setNombreC1(c.getString(pos++));
		// For nullable columns pos is advanced on both branches: the setter is skipped on NULL
		// while every later index stays aligned with the projection.
		if (!c.isNull(pos))
			r.setApellido1C1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setComentarioC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setObservaciones(c.getString(pos++));
		else
			pos++;
		r.setAdultos(c.getInt(pos++));
		r.setNinos(c.getInt(pos++));
		
		
		// hoy is compared with entry and exit through Utils.compararSoloFecha; estaOcupada is only
		// ever set to true here, never to false.
		Date hoy = new Date();
		if (Utils.compararSoloFecha(hoy, r.getEntrada()) >= 0 && Utils.compararSoloFecha(hoy, r.getSalida()) <= 0)
			r.setEstaOcupada(true);
		
		// Passing true limits the accommodation list to the one selected in UsuarioSingleton, when
		// there is one.
		if (!ponerAlojamientosReserva(db, r, true))
			r = null;
		
		return r;
	}


	/**
	 * Tells whether more reservations exist beyond the pages already loaded by counting distinct
	 * reservations in the server and local tables under the same user, date, estado and
	 * accommodation conditions, and adding both counts. For the current list the sum is compared
	 * with lastPage * numPorPagina: lastPage 1 with 20 per page answers true only when more than
	 * 20 match.
	 */
	public static boolean hayMasReservas(Activity activity, boolean esHist, int firstPage, int lastPage, int numPorPagina) {
		String comparador = ">=";
		int page = lastPage;
		if (esHist) {
			comparador = "<";
			// In history the first page drives the count. firstPage -3 means pages -1 to -3, three
			// pages, are loaded.
			page = firstPage*-1;
		}
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		SQLiteDatabase db = new DBHelper(activity).getReadableDatabase();
		int num = 0;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// The inner join with AlojamientoReserva lets the accommodation filter apply, and counting
		// DISTINCT keeps a reservation linked to several accommodations from counting more than
		// once. A reservation with no link row is not counted, just as the list drops it.
		String table = Reserva.nombre_tabla + " r JOIN " + AlojamientoReserva.nombre_tabla + " ar ON ar." + AlojamientoReserva.campoReservaId + " = r." + Reserva.campoId;
		String[] projection = {"count( DISTINCT r." + Reserva.campoId + ")"};
		String selection = "r." + Reserva.campoUsuarioId + " = ? "
				+ "AND r." + Reserva.campoEstadoId + " <> 5 "
				+ "AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		
		// Filter ids are written into the SQL as literals, so the argument array keeps a single
		// entry for the user id.
		if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null)
			selection += " AND ar." + AlojamientoReserva.campoAlojamientoId + " = " + UsuarioSingleton.getInstance().getAlojamientoSeleccionado().getId();
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado() != null)
			selection += " AND r." + Reserva.campoEstadoId + " = " + UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};
		
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		if (c.moveToFirst())
			num += c.getInt(0);
		if (!c.isClosed())
			c.close();

		SQLiteQueryBuilder queryBuilderLocal = new SQLiteQueryBuilder();
		// Local reservations reach their accommodations through campoReservaIdAux against the
		// reservation's campoIdAux instead of the server id.
		String tableLocal = Reserva.nombre_tabla_local + " r JOIN " + AlojamientoReserva.nombre_tabla_local + " ar ON ar." + AlojamientoReserva.campoReservaIdAux + " = r." + Reserva.campoIdAux;
		String[] projectionLocal = {"count( DISTINCT " + Reserva.campoIdAux + ")"};
		String selectionLocal = "r." + Reserva.campoUsuarioId + " = ? "
				+ "AND r." + Reserva.campoEstadoId + " <> 5 "
				+ "AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		
		if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null)
			selectionLocal += " AND ar." + AlojamientoReserva.campoAlojamientoId + " = " + UsuarioSingleton.getInstance().getAlojamientoSeleccionado().getId();
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado() != null)
			selectionLocal += " AND r." + Reserva.campoEstadoId + " = " + UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		
		String[] selectionArgsLocal = {UsuarioSingleton.getInstance().getId() + ""};
		
		queryBuilderLocal.setTables(tableLocal);
		Cursor cLocal = queryBuilderLocal.query(db, projectionLocal, selectionLocal, selectionArgsLocal, null, null, null);
		if (cLocal.moveToFirst())
			num += cLocal.getInt(0);
		if (!cLocal.isClosed())
			cLocal.close();

		// History example: firstPage -3 with 20 per page gives 3 * 20 = 60, so the answer is true
		// only when both counts together exceed 60.
		return num > page * numPorPagina;
	}

	/**
	 * Same count as the overload above, but checked against a single page. A history page -n
	 * means n pages are loaded.
	 */
	public static boolean hayMasReservas(Activity activity, boolean esHist, int page, int numPorPagina) {
		// For the current list page is used as given, so page 1 with 20 per page answers true
		// above 20 matches. A history page is negated with no further shift: -2 becomes 2, giving
		// a bar of 40.
		String comparador = ">=";
		if (esHist) {
			comparador = "<";
			page = page*-1;
		}
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		int num = 0;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Reserva.nombre_tabla + " r JOIN " + AlojamientoReserva.nombre_tabla + " ar ON ar." + AlojamientoReserva.campoReservaId + " = r." + Reserva.campoId;
		String[] projection = {"count( DISTINCT " + Reserva.campoId + ")"};
		String selection = "r." + Reserva.campoUsuarioId + " = ? "
				+ "AND r." + Reserva.campoEstadoId + " <> 5 "
				+ "AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		
		if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null)
			selection += " AND ar." + AlojamientoReserva.campoAlojamientoId + " = " + UsuarioSingleton.getInstance().getAlojamientoSeleccionado().getId();
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado() != null)
			selection += " AND r." + Reserva.campoEstadoId + " = " + UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};
		
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		if (c.moveToFirst())
			num += c.getInt(0);
		if (!c.isClosed())
			c.close();

		SQLiteQueryBuilder queryBuilderLocal = new SQLiteQueryBuilder();
		String tableLocal = Reserva.nombre_tabla_local + " r JOIN " + AlojamientoReserva.nombre_tabla_local + " ar ON ar." + AlojamientoReserva.campoReservaIdAux + " = r." + Reserva.campoIdAux;
		String[] projectionLocal = {"count( DISTINCT " + Reserva.campoIdAux + ")"};
		String selectionLocal = "r." + Reserva.campoUsuarioId + " = ? "
				+ "AND r." + Reserva.campoEstadoId + " <> 5 "
				+ "AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		
		if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null)
			selectionLocal += " AND ar." + AlojamientoReserva.campoAlojamientoId + " = " + UsuarioSingleton.getInstance().getAlojamientoSeleccionado().getId();
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado() != null)
			selectionLocal += " AND r." + Reserva.campoEstadoId + " = " + UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		
		String[] selectionArgsLocal = {UsuarioSingleton.getInstance().getId() + ""};
		
		queryBuilderLocal.setTables(tableLocal);
		Cursor cLocal = queryBuilderLocal.query(db, projectionLocal, selectionLocal, selectionArgsLocal, null, null, null);
		if (cLocal.moveToFirst())
			num += cLocal.getInt(0);
		if (!cLocal.isClosed())
			cLocal.close();

		return num > page * numPorPagina;
	}




	/**
	 * Loads one reservation for the detail view. isAux switches both the table to the local one
	 * and the key column to campoIdAux, so reservaId must be the kind of id the flag names.
	 * Returns null when no row matches for this user, including when the reservation has estado 5.
	 */
	public static Reserva getReservaVer(Activity activity, int reservaId, boolean isAux) {
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Reserva.nombre_tabla;
		if (isAux)
			table = Reserva.nombre_tabla_local;
		
		String[] projection = {Reserva.campoId,
				Reserva.campoIdAux,
				Reserva.campoEstadoId,
				Reserva.campoEntrada,
				Reserva.campoSalida,
				Reserva.campoNombreC1,
				Reserva.campoApell1C1,
				Reserva.campoComentarioC1,
				Reserva.campoObservaciones,
				
				Reserva.campoAdultos,
				Reserva.campoNinos,
				Reserva.campoAlta,
				Reserva.campoModificacion,
				Reserva.campoSupletorias,
				Reserva.campoMascotas,
				Reserva.campoApell2C1,

				Reserva.campoTelefonoC1,
				Reserva.campoMovilC1,
				Reserva.campoEmailC1,
				Reserva.campoNifC1,
				Reserva.campoDireccionC1,
				Reserva.campoCPC1,
				Reserva.campoProvinciaC1,
				Reserva.campoLocalidadC1,
				Reserva.campoPaisC1,
				
				Reserva.campoImporte,
				Reserva.campoSenal,
				Reserva.campoFianza,
				Reserva.campoConocer
				};
		String selection = Reserva.campoUsuarioId + " = ? "
				+ "AND " + Reserva.campoEstadoId + " <> 5 "
				+ "AND " + Reserva.campoId + " = ? ";
		if (isAux)
			selection = Reserva.campoUsuarioId + " = ? "
						+ "AND " + Reserva.campoEstadoId + " <> 5 "
						+ "AND " + Reserva.campoIdAux + " = ? ";
		
		// Bound in the order the placeholders appear in either selection: user id first, then
		// reservaId.
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", reservaId + ""};
		
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		Reserva reserva = null;
		if (c.moveToFirst()) {
			reserva = crearReservaVerCursor(activity, c, db);
			c.close();
		}
		else {
			if (!c.isClosed())
				c.close();
		}
				
		return reserva;
	}
	
	/**
	 * Fills a full Reserva from the 29 columns of getReservaVer in projection order: the nine
	 * shared with the list row, then adultos, ninos, alta, modificacion, the optional supletorias,
	 * mascotas and apellido2, nine contact columns of the first client, and the four amount
	 * fields. A column added to that projection must be read here at the same position.
	 */
	public static Reserva crearReservaVerCursor(Activity activity, Cursor c, SQLiteDatabase db) {
		Reserva r = new Reserva();
		int pos = 0;
		r.setId(c.getInt(pos++));
		r.setIdAux(c.getInt(pos++));

		Estado estado = new Estado();
		estado.setId(c.getInt(pos));
		estado.setNombre(c.getInt(pos), activity.getResources());
		r.setEstadoObj(estado);
		r.setEstado(c.getInt(pos++));

		r.setEntrada(Utils.stringToDate(c.getString(pos++)));
		r.setSalida(Utils.stringToDate(c.getString(pos++)));
		r.setNombreC1(c.getString(pos++));

	
		if (!c.isNull(pos))
			r.setApellido1C1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setComentarioC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setObservaciones(c.getString(pos++));
		else
			pos++;
		r.setAdultos(c.getInt(pos++));
		r.setNinos(c.getInt(pos++));
		r.setAlta(Utils.stringToDate(c.getString(pos++)));
		r.setModificacion(Utils.stringToDate(c.getString(pos++)));
		
		if (!c.isNull(pos))
			r.setSupletorias(c.getInt(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setMascotas(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setApellido2C1(c.getString(pos++));
		else
			pos++;

		if (!c.isNull(pos))
			r.setTelefonoC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setMovilC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setEmailC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setNifC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setDireccionC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setCpC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setProvinciaC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setLocalidadC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setPaisC1(c.getString(pos++));
		else
			pos++;
		
		// Importe, senal, fianza and conocer are fetched as text and parsed by Utils rather than
		// read with getDouble or getInt.
		r.setImporte(Utils.stringToDouble(c.getString(pos++)));
		r.setSenal(Utils.stringToDouble(c.getString(pos++)));
		r.setFianza(Utils.stringToDouble(c.getString(pos++)));
		r.setConocer(Utils.stringToInt(c.getString(pos++)));
		
		Date hoy = new Date();
		if (Utils.compararSoloFecha(hoy, r.getEntrada()) >= 0 && Utils.compararSoloFecha(hoy, r.getSalida()) <= 0)
			r.setEstaOcupada(true);
		
		// The boolean result is ignored here, so a reservation with no linked accommodation is
		// still returned; false loads every linked accommodation regardless of the selection in
		// UsuarioSingleton.
		ponerAlojamientosReserva(db, r, false);
		
		return r;
	}


	/**
	 * Loads one reservation for editing together with its first client, which may live in the
	 * server or the local client table. Unlike getReservaVer, a missing row yields a new empty
	 * Reserva, never null.
	 */
	public static Reserva getReservaEdit(Activity activity, int reservaId, boolean isAux) {
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		// LEFT JOINs keep the reservation row when it has no client; both client tables are joined
		// whichever reservation table is read, matched on the server client id and the local
		// client id stored in the reservation.
		String table = Reserva.nombre_tabla + " r " +
				"LEFT JOIN " + Cliente.nombre_tabla + " c ON c." + Cliente.campoId + " = r." + Reserva.campoClienteIdC1 + " " +
				"LEFT JOIN " + Cliente.nombre_tabla_local + " cl ON cl." + Cliente.campoIdAux + " = r." + Reserva.campoClienteIdAuxC1;
		if (isAux)
			table = Reserva.nombre_tabla_local + " r " +
					"LEFT JOIN " + Cliente.nombre_tabla + " c ON c." + Cliente.campoId + " = r." + Reserva.campoClienteIdC1 + " " +
					"LEFT JOIN " + Cliente.nombre_tabla_local + " cl ON cl." + Cliente.campoIdAux + " = r." + Reserva.campoClienteIdAuxC1;
		
		// Layout crearReservaEditCursor depends on: positions 0 to 28 mirror getReservaVer, 29 is
		// the server client id, 30 to 43 its 14 client fields from c, 44 the local client id and
		// 45 to 58 its 14 fields from cl.
		String[] projection = {"r." + Reserva.campoId,
				"r." + Cliente.campoIdAux,
				"r." + Reserva.campoEstadoId,
				"r." + Reserva.campoEntrada,
				"r." + Reserva.campoSalida,
				"r." + Reserva.campoNombreC1,
				"r." + Reserva.campoApell1C1,
				"r." + Reserva.campoComentarioC1,
				"r." + Reserva.campoObservaciones,

				"r." + Reserva.campoAdultos,
				"r." + Reserva.campoNinos,
				"r." + Reserva.campoAlta,
				"r." + Reserva.campoModificacion,
				"r." + Reserva.campoSupletorias,
				"r." + Reserva.campoMascotas,
				"r." + Reserva.campoApell2C1,

				"r." + Reserva.campoTelefonoC1,
				"r." + Reserva.campoMovilC1,
				"r." + Reserva.campoEmailC1,
				"r." + Reserva.campoNifC1,
				"r." + Reserva.campoDireccionC1,
				"r." + Reserva.campoCPC1,
				"r." + Reserva.campoProvinciaC1,
				"r." + Reserva.campoLocalidadC1,
				"r." + Reserva.campoPaisC1,
				
				"r." + Reserva.campoImporte,
				"r." + Reserva.campoSenal,
				"r." + Reserva.campoFianza,
				"r." + Reserva.campoConocer,
				
				"r." + Reserva.campoClienteIdC1,
				"c." + Cliente.campoId,
				"c." + Cliente.campoNombre,
				"c." + Cliente.campoApell1,
				"c." + Cliente.campoApell2,
				"c." + Cliente.campoTelefono1,
				"c." + Cliente.campoTelefono2,
				"c." + Cliente.campoEmail,
				"c." + Cliente.campoNif,
				"c." + Cliente.campoDireccion,
				"c." + Cliente.campoCP,
				"c." + Cliente.campoProvincia,
				"c." + Cliente.campoLocalidad,
				"c." + Cliente.campoPais,
				"c." + Cliente.campoNotas,

				"r." + Reserva.campoClienteIdAuxC1,
				"cl." + Cliente.campoId,
				"cl." + Cliente.campoNombre,
				"cl." + Cliente.campoApell1,
				"cl." + Cliente.campoApell2,
				"cl." + Cliente.campoTelefono1,
				"cl." + Cliente.campoTelefono2,
				"cl." + Cliente.campoEmail,
				"cl." + Cliente.campoNif,
				"cl." + Cliente.campoDireccion,
				"cl." + Cliente.campoCP,
				"cl." + Cliente.campoProvincia,
				"cl." + Cliente.campoLocalidad,
				"cl." + Cliente.campoPais,
				"cl." + Cliente.campoNotas
				};
		// As in getReservaVer, isAux moves the key condition to campoIdAux while the user and
		// estado conditions stay the same.
		String selection = "r." + Reserva.campoUsuarioId + " = ? AND r." + Reserva.campoEstadoId + " <> 5 AND r." + Reserva.campoId + " = ? ";
		if (isAux)
			selection = "r." + Reserva.campoUsuarioId + " = ? AND r." + Reserva.campoEstadoId + " <> 5 AND r." + Reserva.campoIdAux + " = ? ";
		
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", reservaId + ""};
		
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		Reserva reserva;
		if (c.moveToFirst()) {
			reserva = crearReservaEditCursor(activity, c, db);
		}
		else
			reserva = new Reserva();
		
		if (!c.isClosed())
			c.close();
		
		return reserva;
	}
	
	

	/**
	 * Reads the 59-column row of getReservaEdit by position. Each client block is read only when
	 * its id column is positive, and the first block is skipped as a whole otherwise so the local
	 * client id still lands at position 44.
	 */
	public static Reserva crearReservaEditCursor(Activity activity, Cursor c, SQLiteDatabase db) {
		Reserva r = new Reserva();
		int pos = 0;
		
		r.setId(c.getInt(pos++));
		r.setIdAux(c.getInt(pos++));


		Estado estado = new Estado();
		estado.setId(c.getInt(pos));
		estado.setNombre(c.getInt(pos), activity.getResources());
		r.setEstadoObj(estado);
		r.setEstado(c.getInt(pos++));

		
		r.setEntrada(Utils.stringToDate(c.getString(pos++)));
		r.setSalida(Utils.stringToDate(c.getString(pos++)));
		r.setNombreC1(c.getString(pos++));

	
		if (!c.isNull(pos))
			r.setApellido1C1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setComentarioC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setObservaciones(c.getString(pos++));
		else
			pos++;
		r.setAdultos(c.getInt(pos++));
		r.setNinos(c.getInt(pos++));
		r.setAlta(Utils.stringToDate(c.getString(pos++)));
		r.setModificacion(Utils.stringToDate(c.getString(pos++)));
		
		r.setSupletorias(c.getInt(pos++));
		if (!c.isNull(pos))
			r.setMascotas(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setApellido2C1(c.getString(pos++));
		else
			pos++;

		if (!c.isNull(pos))
			r.setTelefonoC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setMovilC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setEmailC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setNifC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setDireccionC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setCpC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setProvinciaC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setLocalidadC1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			r.setPaisC1(c.getString(pos++));
		else
			pos++;
		
		r.setImporte(Utils.stringToDouble(c.getString(pos++)));
		r.setSenal(Utils.stringToDouble(c.getString(pos++)));
		r.setFianza(Utils.stringToDouble(c.getString(pos++)));
		r.setConocer(Utils.stringToInt(c.getString(pos++)));
		
		// A positive value at position 29 means a server client is linked and its 14 columns
		// follow.
		r.setClienteC1(c.getInt(pos++));
		if (r.getClienteC1() > 0) {
			Cliente cliente = new Cliente();
			
			cliente.setId(c.getInt(pos++));
			cliente.setNombre(c.getString(pos++));
			if (!c.isNull(pos))
				cliente.setApellido1(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setApellido2(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setTelefono1(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setTelefono2(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setEmail(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setNif(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setDireccion(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setCp(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setProvincia(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setLocalidad(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setPais(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setNotas(c.getString(pos++));
			else
				pos++;
			r.setClienteObj(cliente);
		}
		else
			pos += 14;  // Salta esos 14 campos si no se ha cargado un cliente
		
		// Cliente aux
		r.setClienteAuxC1(c.getInt(pos++));
		// The local client block comes last, so nothing needs skipping when it is absent. When
		// both client ids are positive, this setClienteObj call replaces the server client set
		// above, leaving the local one attached.
		if (r.getClienteAuxC1() > 0) {
			Cliente cliente = new Cliente();
			
			cliente.setIdAux(c.getInt(pos++));
			cliente.setNombre(c.getString(pos++));
			if (!c.isNull(pos))
				cliente.setApellido1(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setApellido2(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setTelefono1(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setTelefono2(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setEmail(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setNif(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setDireccion(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setCp(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setProvincia(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setLocalidad(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setPais(c.getString(pos++));
			else
				pos++;
			if (!c.isNull(pos))
				cliente.setNotas(c.getString(pos++));
			else
				pos++;
			r.setClienteObj(cliente);
		}

		
		
		// Accommodations are loaded unfiltered and the boolean result is ignored.
		ponerAlojamientosReserva(db, r, false);
		
		return r;
	}


	/**
	 * Finds the user's other reservations, in either table, that share an accommodation with
	 * reserva and whose dates overlap it, each with estado and accommodations filled in. reserva
	 * must carry entry and exit dates and its accommodation list; an empty list yields IN (),
	 * which SQLite treats as matching nothing.
	 */
	public static List<Reserva> obtenerReservasSimultaneas(Activity activity, Reserva reserva) {
		List<Reserva> reservas = new ArrayList<Reserva>();
		
		Calendar calEntrada = new GregorianCalendar();
		calEntrada.setTime(reserva.getEntrada());
		// Entry and exit are reduced to "yyyy-MM-dd 00:00:00" strings so the SQL compares whole
		// days, the same way stored dates are cut with strftime.
		String strEntrada = calEntrada.get(Calendar.YEAR) + "-" + Utils.padLeft(calEntrada.get(Calendar.MONTH) + 1, 2) + "-" + Utils.padLeft(calEntrada.get(Calendar.DAY_OF_MONTH), 2) + " 00:00:00";
		Calendar calSalida = new GregorianCalendar();
		calSalida.setTime(reserva.getSalida());
		String strSalida = calSalida.get(Calendar.YEAR) + "-" + Utils.padLeft(calSalida.get(Calendar.MONTH) + 1, 2) + "-" + Utils.padLeft(calSalida.get(Calendar.DAY_OF_MONTH), 2) + " 00:00:00";

		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		// Busqueda de otras reservas en los mismos alojamientos en un rango
		String inAloj = "";
		// Builds the comma-separated id list for the IN clause, for example ids 3 and 7 give "3,
		// 7"; ids go into the SQL as literals.
		for (int i = 0; i < reserva.getAlojamientosObj().size(); i++) {
			Alojamiento a = reserva.getAlojamientosObj().get(i);
			inAloj += a.getId();
			if (i < reserva.getAlojamientosObj().size() - 1)
				inAloj += ", ";
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Reserva.nombre_tabla + " r JOIN " + AlojamientoReserva.nombre_tabla + " ar ON ar." + AlojamientoReserva.campoReservaId + " = r." + Reserva.campoId;
		String table_local = Reserva.nombre_tabla_local + " r JOIN " + AlojamientoReserva.nombre_tabla_local + " ar ON ar." + AlojamientoReserva.campoReservaIdAux + " = r." + Reserva.campoIdAux;
		String[] projection = {"r." + Reserva.campoId,
				"r." + Reserva.campoIdAux,
				"r." + Reserva.campoEstadoId,
				"r." + Reserva.campoEntrada,
				"r." + Reserva.campoSalida,
				"r." + Reserva.campoNombreC1,
				"r." + Reserva.campoApell1C1
				};
		// Three overlap cases: the other stay starts in [entry, exit), ends in (entry, exit], or
		// covers the whole span. For a stay from day 10 to day 15, one from 15 to 18 does not
		// overlap, since 15 is not before 15, 18 is past 15 and it does not start by day 10; a
		// checkout and a check-in on the same day do not clash. One from 12 to 20 overlaps through
		// the first case.
		String selection = "r." + Reserva.campoUsuarioId + " = ? "
				+ " AND r." + Reserva.campoEstadoId + " <> 5 "
				+ " AND ar." + AlojamientoReserva.campoAlojamientoId + " IN (" + inAloj + ") "
				+ "AND ((Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') >= Datetime('" + strEntrada  + "') AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') < Datetime('" + strSalida  + "'))"
					+ " OR (Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') > Datetime('" + strEntrada  + "') AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') <= Datetime('" + strSalida  + "'))"
					+ " OR (Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') <= Datetime('" + strEntrada  + "') AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') >= Datetime('" + strSalida  + "')))";
		
		// Keeps reserva itself out of the results, by server id when it has one and otherwise by
		// local id; a new reservation with both ids zero excludes nothing. The same condition is
		// used against both tables.
		if (reserva.getId() > 0)
			selection += " AND r." + Reserva.campoId + " <> " + reserva.getId();
		else if (reserva.getIdAux() > 0)
			selection += " AND r." + Reserva.campoIdAux + " <> " + reserva.getIdAux();
		
		queryBuilder.setTables(table);

		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		queryBuilder.setTables(table_local);
		
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		String[] queries = {uno, dos};
		// buildUnionQuery joins the halves with UNION, which drops duplicate rows, so a
		// reservation sharing several accommodations with reserva appears once. No order or limit
		// is applied.
		String sq = queryBuilder.buildUnionQuery(queries, null, null);
		
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", UsuarioSingleton.getInstance().getId() + ""};

		
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);

		if (c.moveToFirst()) {
			do {
				Reserva r = new Reserva();
				
				// Columns are read by fixed index matching the seven-column projection; only
				// apellido1 is treated as nullable.
				r.setId(c.getInt(0));
				r.setIdAux(c.getInt(1));
				r.setEstado(c.getInt(2));
				Estado estado = new Estado();
				estado.setId(c.getInt(2));
				estado.setNombre(c.getInt(2), activity.getResources());
				r.setEstadoObj(estado);
				r.setEntrada(Utils.stringToDate(c.getString(3)));
				r.setSalida(Utils.stringToDate(c.getString(4)));
				r.setNombreC1(c.getString(5));
				if (!c.isNull(6))
					r.setApellido1C1(c.getString(6));

				
				// Loaded unfiltered so every accommodation of the overlapping reservation is
				// listed.
				ponerAlojamientosReserva(db, r, false);
				
				reservas.add(r);				
				
			} while (c.moveToNext());
		}
		
		if (!c.isClosed())
			c.close();
		
		return reservas;
	}


	/**
	 * Appends the accommodations linked to r, sorted case-insensitively by identificador then
	 * nombre, to r.getAlojamientosObj() without clearing it first, and returns true when at least
	 * one row was found. An id of 0 marks a local reservation, matched through the local link
	 * table by idAux; otherwise the server link table is matched by id. With filtrarAlojamiento
	 * set and an accommodation selected in UsuarioSingleton, only that one can be added.
	 */
	public static boolean ponerAlojamientosReserva(SQLiteDatabase db, Reserva r, boolean filtrarAlojamiento) {
		String tableAloj;
		String[] projectionAloj;
		String selectionAloj;
		String[] selectionArgsAloj;
		String orderAloj;
		Cursor cAloj;
		
		tableAloj = Alojamiento.nombre_tabla + " a JOIN " + AlojamientoReserva.nombre_tabla + " ar ON ar." + AlojamientoReserva.campoAlojamientoId + " = a." + Alojamiento.campoId;
		selectionAloj = AlojamientoReserva.campoReservaId + " = ? ";
		if (r.getId() == 0) {
			 tableAloj = Alojamiento.nombre_tabla + " a JOIN " + AlojamientoReserva.nombre_tabla_local + " ar ON ar." + AlojamientoReserva.campoAlojamientoId + " = a." + Alojamiento.campoId;
			 selectionAloj = AlojamientoReserva.campoReservaIdAux + " = ? ";
		}
		// Si el adapter esta filtrado por alojamiento, solo se añade al array de alojamientos el seleccionado (filtrado)
		if (filtrarAlojamiento && UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null)
			selectionAloj += " AND a." + Alojamiento.campoId + " = " + UsuarioSingleton.getInstance().getAlojamientoSeleccionado().getId();
		projectionAloj = new String[]{Alojamiento.campoId,
				Alojamiento.campoIdentificador,
				Alojamiento.campoNombre,
				Alojamiento.campoNombreCliente,
				Alojamiento.campoDatosPropietario,
				Alojamiento.campoDireccion
				};
		// Binds the id that fits the chosen link column: the server id when positive, else idAux.
		selectionArgsAloj = new String[]{(r.getId() > 0 ? r.getId() + "" : r.getIdAux() + "")};
		orderAloj = Alojamiento.campoIdentificador + " COLLATE NOCASE, " + Alojamiento.campoNombre + " COLLATE NOCASE";
		cAloj = db.query(tableAloj, projectionAloj, selectionAloj, selectionArgsAloj, null, null, orderAloj);
		boolean hayAlojs = true;
		if (cAloj.moveToFirst()) {
			do {
				Alojamiento aloj = new Alojamiento();
				aloj.setId(cAloj.getInt(0));
				aloj.setIdentificador(cAloj.getString(1));
				aloj.setNombre(cAloj.getString(2));
				aloj.setNombreCliente(cAloj.getString(3));
				// Datos propietario and direccion may be NULL and are then left unset.
				if (!cAloj.isNull(4))
					aloj.setDatosPropietario(cAloj.getString(4));
				if (!cAloj.isNull(5))
					aloj.setDireccion(cAloj.getString(5));

				r.getAlojamientosObj().add(aloj);
				
			} while (cAloj.moveToNext());
		}
		else
			hayAlojs = false;
		if (!cAloj.isClosed())
			cAloj.close();
		
		return hayAlojs;
	}


	/**
	 * Returns the user's reservations from both tables whose stay touches the window from the
	 * first day of month to the first day of the month numMeses later; month is 1-based. Each
	 * carries ids, estado, dates and accommodations only, with no Estado object or names.
	 */
	public static List<Reserva> getReservasPlanning(Activity activity, int month, int year, int numMeses) {
		List<Reserva> reservas = new ArrayList<Reserva>();
		
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		// Añadir numMeses meses
		int nextMonth = month + numMeses;
		int nextYear = year;
		// Rolls into the next year: month 11 with numMeses 3 gives 14, which becomes month 2 of
		// year + 1, so the window ends on the first of February.
		if (nextMonth > 12) {
			nextMonth -= 12;
			nextYear++;
		}

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Reserva.nombre_tabla + " r";
		String table_local = Reserva.nombre_tabla_local + " r ";
		String[] projection = {"r." + Reserva.campoId,
				"r." + Reserva.campoIdAux,
				"r." + Reserva.campoEstadoId,
				"r." + Reserva.campoEntrada,
				"r." + Reserva.campoSalida
				};
		// A reservation is included when it starts inside the window, ends inside it, or starts
		// before the window and ends on or after its end. Both bounds are first-of-month dates at
		// midnight, and the upper one is excluded.
		String selection = "r." + Reserva.campoUsuarioId + " = ? AND r." + Reserva.campoEstadoId + " <> 5 AND "
				+ "((Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') >= Datetime('" + year + "-" + Utils.padLeft(month, 2)  + "-01 00:00:00')"
					+ " AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') < Datetime('" + nextYear + "-" + Utils.padLeft(nextMonth, 2)  + "-01 00:00:00'))"
				+ " OR (Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') >= Datetime('" + year + "-" + Utils.padLeft(month, 2)  + "-01 00:00:00')"
					+ " AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') < Datetime('" + nextYear + "-" + Utils.padLeft(nextMonth, 2)  + "-01 00:00:00'))"
				+ " OR (Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') < Datetime('" + year + "-" + Utils.padLeft(month, 2)  + "-01 00:00:00')"
					+ " AND Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida + ") || ' 00:00:00') >= Datetime('" + nextYear + "-" + Utils.padLeft(nextMonth, 2)  + "-01 00:00:00')))";
		
		queryBuilder.setTables(table);

		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		String[] queries = {uno, dos};
		String sq = queryBuilder.buildUnionQuery(queries, null, null);
		
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", UsuarioSingleton.getInstance().getId() + ""};

		
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		if (c.moveToFirst()) {
			do {
				Reserva r = new Reserva();
				
				r.setId(c.getInt(0));
				r.setIdAux(c.getInt(1));
				r.setEstado(c.getInt(2));
				
				r.setEntrada(Utils.stringToDate(c.getString(3)));
				r.setSalida(Utils.stringToDate(c.getString(4)));
				
				ponerAlojamientosReserva(db, r, false);
				
				reservas.add(r);
				
			} while (c.moveToNext());
		}
		
		if (!c.isClosed())
			c.close();

		return reservas;
	}


	// **************************************************************************************************
	// **************************************************************************************************
	// SOLICITUD
	// **************************************************************************************************
	// **************************************************************************************************
	
	public static List<Solicitud> getSolicitudesLista(Activity activity, int page, boolean esHist, int numPorPagina) {
		// Returns one page of the user's booking requests from the single Solicitud table, each
		// with its accommodations. History negates the page with no shift, so page -1 becomes 1
		// and with 20 per page the limit is "20,20", ordered latest first.
		String comparador = ">=";
		// Current lists show estado 0, 1 and 2, so a discarded solicitud can still be recovered,
		// while history shows every estado.
		String estados = " " + Solicitud.campoEstado + " IN (0, 1, 2) AND ";
		String order = Solicitud.campoEntrada + ", " + Solicitud.campoSalida + ", " + Solicitud.campoId;
		if (esHist) {
			comparador = "<";
			estados = " ";
			page *= -1;
			order = Solicitud.campoEntrada + " DESC, " + Solicitud.campoSalida + " DESC, " + Solicitud.campoId + " DESC";
		}
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Solicitud.nombre_tabla;
		String[] projection = {Solicitud.campoId,
				Solicitud.campoEstado,
				Solicitud.campoEntrada,
				Solicitud.campoSalida,
				Solicitud.campoAdultos,
				Solicitud.campoNinos,
				Solicitud.campoNombre,
				Solicitud.campoApell1,
				Solicitud.campoComentario
				};
		// estados leads the selection; in history it is a single space, so the clause starts
		// directly at the user condition and no estado is excluded.
		String selection = estados + Solicitud.campoUsuarioId + " = ? "
				+ "AND Datetime(strftime('%Y-%m-%d'," + Solicitud.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};
		
		// Same "offset,count" form as for reservations: page 0 with 20 per page gives "0,20".
		String limit = (page * numPorPagina) + "," + numPorPagina;
		
		
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order, limit);
		
		List<Solicitud> solicitudes = new ArrayList<Solicitud>();
		if (c.moveToFirst()) {
			do {
				// For each row a second query loads the request's accommodations through
				// SolicitudAlojamiento, sorted by name ignoring case; each Alojamiento carries
				// only id, nombre and the current user id.
				Solicitud sol = crearSolicitudListaCursor(c);
				
				// Nueva query para obtener los alojamientos de esta solicitud
				SQLiteQueryBuilder queryBuilderAloj = new SQLiteQueryBuilder();
				String tableAloj = Alojamiento.nombre_tabla + " a JOIN " + SolicitudAlojamiento.nombre_tabla + " sa ON sa." + SolicitudAlojamiento.campoAlojamientoId + " = a." + Alojamiento.campoId;
				String[] projectionAloj = {"a." + Alojamiento.campoId,
						"a." + Alojamiento.campoNombre
						};
				String selectionAloj = "sa." + SolicitudAlojamiento.campoSolicitudId + " = ? ";
				String[] selectionArgsAloj = {sol.getId() + ""};
				String orderAloj = " a." + Alojamiento.campoNombre + " COLLATE NOCASE";

				queryBuilderAloj.setTables(tableAloj);
				Cursor cAloj = queryBuilderAloj.query(db, projectionAloj, selectionAloj, selectionArgsAloj, null, null, orderAloj);
				
				if (cAloj.moveToFirst()) {
					do {
						Alojamiento aloj = new Alojamiento();
						aloj.setId(cAloj.getInt(0));
						aloj.setNombre(cAloj.getString(1));
						aloj.setUsuario(UsuarioSingleton.getInstance().getId());
						
						sol.getAlojamientos().add(aloj);
					} while (cAloj.moveToNext());
				}
				if (!cAloj.isClosed())
					cAloj.close();
				
				solicitudes.add(sol);
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		
		
		return solicitudes;
	}

	/**
	 * Reads the nine list columns of getSolicitudesLista by position; nombre, apellido1 and
	 * comentario may be NULL and are then left unset, with pos still advanced.
	 */
	public static Solicitud crearSolicitudListaCursor(Cursor c) {
		Solicitud s = new Solicitud();
		int pos = 0;
		s.setId(c.getInt(pos++));
		s.setEstado(c.getInt(pos++));
		s.setEntrada(Utils.stringToDate(c.getString(pos++)));
		s.setSalida(Utils.stringToDate(c.getString(pos++)));
		s.setAdultos(c.getInt(pos++));
		s.setNinos(c.getInt(pos++));
		
		if (!c.isNull(pos))
			s.setNombre(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setApellido1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setComentario(c.getString(pos++));
		else
			pos++;

		return s;
	}

	
	/**
	 * Counts the user's requests under the same estado and date conditions as getSolicitudesLista
	 * and reports whether the count passes page * numPorPagina. Current lists use lastPage as
	 * given; history uses the negated firstPage, so firstPage -2 with 20 per page answers true
	 * above 40. No accommodation or estado selection from UsuarioSingleton applies here.
	 */
	public static boolean hayMasSolicitudes(Activity activity, boolean esHist, int firstPage, int lastPage, int numPorPagina) {
		String comparador = ">=";
		String estados = " " + Solicitud.campoEstado + " IN (0, 1, 2) AND ";
		int page = lastPage;
		if (esHist) {
			comparador = "<";
			estados = " ";
			page = firstPage * -1;
		}
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Solicitud.nombre_tabla;
		String[] projection = {"count(" + Solicitud.campoId + ")"
				};
		String selection = estados + Solicitud.campoUsuarioId + " = ? "
				+ "AND Datetime(strftime('%Y-%m-%d'," + Solicitud.campoSalida + ") || ' 00:00:00') " + comparador
				+ " Datetime('" + year + "-" + Utils.padLeft(month, 2) + "-" + Utils.padLeft(day, 2) + " 00:00:00')";
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};
		
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		int num = 0;
		if (c.moveToFirst())
			num = c.getInt(0);
		if (!c.isClosed())
			c.close();

		return num > page * numPorPagina;
	}


	/**
	 * Loads one request for the detail view by id alone, with no user or estado condition, then
	 * attaches its accommodations; returns null when no row has that id.
	 */
	public static Solicitud getSolicitudVer(Activity activity, int solicitudId) {
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Solicitud.nombre_tabla;
		String[] projection = {Solicitud.campoId,
				Solicitud.campoEstado,
				Solicitud.campoEntrada,
				Solicitud.campoSalida,
				Solicitud.campoAdultos,
				Solicitud.campoNinos,
				Solicitud.campoNombre,
				Solicitud.campoApell1,
				Solicitud.campoApell2,
				Solicitud.campoTelefono,
				Solicitud.campoEmail,
				Solicitud.campoComentario,
				Solicitud.campoTipo,
				Solicitud.campoUrl,
				Solicitud.campoAlta,
				Solicitud.campoModificacion
				};
		String selection = Solicitud.campoId + " = ? ";
		
		String[] selectionArgs = {solicitudId + ""};
		
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		
		Solicitud solicitud = null;
		if (c.moveToFirst()) {
			solicitud = crearSolicitudVerCursor(c);
			// The request cursor is closed before the accommodation query runs, since all its data
			// is already in solicitud.
			c.close();

			// Nueva query para obtener los alojamientos de esta solicitud
			SQLiteQueryBuilder queryBuilderAloj = new SQLiteQueryBuilder();
			String tableAloj = Alojamiento.nombre_tabla + " a JOIN " + SolicitudAlojamiento.nombre_tabla + " sa ON sa." + SolicitudAlojamiento.campoAlojamientoId + " = a." + Alojamiento.campoId;
			String[] projectionAloj = {"a." + Alojamiento.campoId,
					"a." + Alojamiento.campoNombre
					};
			String selectionAloj = "sa." + SolicitudAlojamiento.campoSolicitudId + " = ? ";
			String[] selectionArgsAloj = {solicitud.getId() + ""};
			String orderAloj = " a." + Alojamiento.campoNombre + " COLLATE NOCASE";

			queryBuilderAloj.setTables(tableAloj);
			Cursor cAloj = queryBuilderAloj.query(db, projectionAloj, selectionAloj, selectionArgsAloj, null, null, orderAloj);
			
			if (cAloj.moveToFirst()) {
				do {
					Alojamiento aloj = new Alojamiento();
					aloj.setId(cAloj.getInt(0));
					aloj.setNombre(cAloj.getString(1));
					aloj.setUsuario(UsuarioSingleton.getInstance().getId());
					
					solicitud.getAlojamientos().add(aloj);
				} while (cAloj.moveToNext());
			}
			if (!cAloj.isClosed())
				cAloj.close();
		}
		else {
			if (!c.isClosed())
				c.close();
		}
				
		return solicitud;
	}

	/**
	 * Reads the 16 columns of getSolicitudVer by position: six fixed fields first, eight nullable
	 * ones left unset on NULL, then alta and modificacion. The user comes from UsuarioSingleton,
	 * not from the row.
	 */
	public static Solicitud crearSolicitudVerCursor(Cursor c) {
		Solicitud s = new Solicitud();
		int pos = 0;
		s.setId(c.getInt(pos++));
		s.setEstado(c.getInt(pos++));
		s.setEntrada(Utils.stringToDate(c.getString(pos++)));
		s.setSalida(Utils.stringToDate(c.getString(pos++)));
		s.setAdultos(c.getInt(pos++));
		s.setNinos(c.getInt(pos++));
		
		if (!c.isNull(pos))
			s.setNombre(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setApellido1(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setApellido2(c.getString(pos++));
		else
			pos++;
		
		if (!c.isNull(pos))
			s.setTelefono(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setEmail(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setComentario(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setTipo(c.getString(pos++));
		else
			pos++;
		if (!c.isNull(pos))
			s.setUrl(c.getString(pos++));
		else
			pos++;
		
		s.setAlta(Utils.stringToDate(c.getString(pos++)));
		s.setModificacion(Utils.stringToDate(c.getString(pos++)));

		s.setUsuario(UsuarioSingleton.getInstance().getId());

		return s;
	}
	

	/**
	 * Returns the user's groups sorted by name ignoring case, with the optional columns 2 to 7 set
	 * only when not NULL, each filled with its accommodations by putAlojamientos.
	 */
	public static List<Grupo> getGrupos(Activity activity) {
		DBHelper dbh = new DBHelper(activity);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		String[] projection = new String[]{Grupo.campoId,
				Grupo.campoNombre,
				Grupo.campoClaveAppReserva,
				Grupo.campoClaveSolAppReserva,
				Grupo.campoIdDrasaRix,
				Grupo.campoEmailDrasaRix,
				Grupo.campoIdMiCasaRural,
				Grupo.campoEmailMiCasaRural
				};
		String selection = Grupo.campoUsuarioId + " = ? ";
		String[] selectionArgs = new String[]{UsuarioSingleton.getInstance().getId() + ""};
		String order = Grupo.campoNombre + " COLLATE NOCASE";
		List<Grupo> grupos = new ArrayList<Grupo>();
		Cursor c = db.query(Grupo.nombre_tabla, projection, selection, selectionArgs, null, null, order);
		if (c.moveToFirst()) {
			do {
				Grupo grupo = new Grupo();
				grupo.setId(c.getInt(0));
				grupo.setNombre(c.getString(1));
				grupo.setUsuario(UsuarioSingleton.getInstance().getId());
				if (!c.isNull(2))
					grupo.setClaveAppReserva(c.getString(2));
				if (!c.isNull(3))
					grupo.setClaveSolAppReserva(c.getString(3));
				if (!c.isNull(4))
					grupo.setIdDrasaRix(c.getString(4));
				if (!c.isNull(5))
					grupo.setEmailDrasaRix(c.getString(5));
				if (!c.isNull(6))
					grupo.setIdMiCasaRural(c.getString(6));
				if (!c.isNull(7))
					grupo.setEmailMiCasaRural(c.getString(7));
				
				putAlojamientos(db, grupo);
				
				grupos.add(grupo);
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		
		return grupos;
	}


	/**
	 * Adds to grupo the accommodations whose ids are linked to it in GrupoAlojamiento, taking the
	 * objects from UsuarioSingleton's accommodation list rather than building them from the
	 * database. The result follows that list's order, a linked id absent from the list is left
	 * out, and with an empty list the group gets no accommodations.
	 */
	private static void putAlojamientos(SQLiteDatabase db, Grupo grupo) {
		List<Alojamiento> alojamientos = UsuarioSingleton.getInstance().getAlojamientos();
		
		String[] projection = new String[]{GrupoAlojamiento.campoAlojamientoId};
		String selection = GrupoAlojamiento.campoGrupoId + " = ? ";
		String[] selectionArgs = new String[]{grupo.getId() + ""};
		
		Cursor c = db.query(GrupoAlojamiento.nombre_tabla, projection, selection, selectionArgs, null, null, null);
		
		List<Integer> ids = new ArrayList<Integer>();
		if (c.moveToFirst()) {
			do {
				ids.add(c.getInt(0));
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		
		for (int i = 0; i < alojamientos.size(); i++) {
			Alojamiento a = alojamientos.get(i);
			
			if (ids.contains(a.getId()))
				grupo.getAlojamientos().add(a);
		}
	}


	
	// **************************************************************************************************
	// **************************************************************************************************
	// FIN SOLICITUD
	// **************************************************************************************************
	// **************************************************************************************************





}
