/*
 * Builds the Android views for the reservation and booking-request screens: read-only header,
 * payment, contact, notes, dates and email panels, plus edit forms that are pre-filled from a
 * Reserva or Solicitud. Each public method inflates its own layout with no parent and fills it
 * from the model. The caller attaches the returned view to a hierarchy. Payment, referral-source
 * and email data come from local SQLite tables through DBHelper. UsuarioSingleton supplies the
 * shared state that several methods read: the user's id, their list of accommodations and whether
 * the device runs the phone or tablet layout. In the edit views, listeners change the passed
 * Reserva directly (its accommodation list) or recompute a displayed value (the pending amount),
 * so the caller must keep that same Reserva object to read the result.
 */
package com.drasarix.appreserva.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.MyCalendar;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Cobro;
import com.drasarix.appreserva.modelo.Conocer;
import com.drasarix.appreserva.modelo.Correo;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.TipoCobro;
import com.drasarix.appreserva.utils.FileUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no fields; every method is static, so the only state shared between calls is the
 * UsuarioSingleton instance and the database.
 */
public class CreateViews {

	/**
	 * Builds the compact (phone) reservation header: accommodation identifiers, check-in and
	 * check-out with optional times, state, client name, nights and total guests. conAviso turns
	 * on the occupied highlight and the notes icon. A non-null day greys out the identifier cell
	 * when that day is the check-out date. The reservation must have at least one accommodation,
	 * because element 0 is read without a check.
	 */
	public static View crearHeaderReserva(MainActivity activity, Reserva reserva, boolean conAviso, Date day) { 
		String[] dias = activity.getResources().getStringArray(R.array.dias_semana);
		String[] meses = activity.getResources().getStringArray(R.array.meses);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_header, null, false);
		// Saved reservations are tagged with their numeric id; unsaved ones (id not positive) are
		// tagged with "#" plus the auxiliary id, so the two tag kinds stay distinct.
		if (reserva.getId() > 0)
			reservaView.setTag(""+reserva.getId());
		else
			reservaView.setTag("#"+reserva.getIdAux());
		
		// The width of the identifier column is based on the first accommodation's identifier
		// length, so all identifiers are assumed to be about as long as that one.
		int len = reserva.getAlojamientosObj().get(0).getIdentificador().length();
		String idsAlos = "";
		// A user with a single accommodation gets a blank identifier cell, because there is
		// nothing to tell apart.
		if (UsuarioSingleton.getInstance().getAlojamientos().size() != 1) {
			for (int i=0; i < reserva.getAlojamientosObj().size(); i++) {
				// From the third accommodation on, show dots instead of the remaining identifiers
				if (i ==2 && i < reserva.getAlojamientosObj().size()-1) {
					String s = "";
					for (int j=0; j < len; j++) {
						s += ".";
					}	
					idsAlos += s;
					break;
				}
				idsAlos += reserva.getAlojamientosObj().get(i).getIdentificador();
				if (i < reserva.getAlojamientosObj().size()-1)
					idsAlos += "\n";
			}			
		} else {
			idsAlos = " ";
		}

		TextView iden = (TextView) reservaView.findViewById(R.id.identificadorHeader);
		LayoutParams params = iden.getLayoutParams();
		// Column width in pixels is identifier length times a per-layout factor: 22 on the phone
		// layout, 35 otherwise. A three-character identifier on a phone therefore gives 66 px.
		int mul = 22;
		if (! UsuarioSingleton.getInstance().getVersionMovil())
			mul = 35;
		params.width = (len * mul);
		params.height = LayoutParams.MATCH_PARENT;
		iden.setLayoutParams(params);		
		
		iden.setText(idsAlos);

		if (day != null)
			if (Utils.compararSoloFecha(day, reserva.getSalida()) == 0)
				iden.setBackgroundResource(R.drawable.reserva_identificador_header_disabled);
		
		// Calendar numbers days Sunday=1 to Saturday=7. Subtracting one and mapping 0 to 7 gives
		// Monday=1 to Sunday=7, so dias is indexed Monday-first: Monday reads dias[0] and Sunday
		// reads dias[6]. Every day name must have at least three characters for the substring.
		Calendar calEntrada = new GregorianCalendar();
		calEntrada.setTime(reserva.getEntrada());
		int currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;		
		TextView nwd = (TextView) reservaView.findViewById(R.id.nombreDiaEntradaHeader);
		nwd.setText(dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", ");
		
		// The month index is zero-based, matching a twelve-entry meses array; the day of month is
		// zero-padded to two digits.
		String entTxt = Utils.padLeft(calEntrada.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calEntrada.get(Calendar.MONTH)];
		int hora = calEntrada.get(Calendar.HOUR_OF_DAY);
		int minuto = calEntrada.get(Calendar.MINUTE);
		// 00:01 means no time was given
		if (hora != 0 || minuto != 1) {
			entTxt += " (" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2) + ")";
		}

		TextView nombreCliente = (TextView)reservaView.findViewById(R.id.nombreHeader);
		
		TextView fentrada = (TextView) reservaView.findViewById(R.id.diaEntradaHeader);
		fentrada.setText(entTxt);
		// The occupied highlight is applied only in the notice variant, and only when the
		// reservation reports that it is occupied.
		if (conAviso) {
			if (reserva.isEstaOcupada()) {
				reservaView.findViewById(R.id.panelHoy).setBackgroundColor(activity.getResources().getColor(R.color.amarillo_ocupada));
			}
		}
		
		TextView status = (TextView)reservaView.findViewById(R.id.estadoHeader);
		status.setText(reserva.getEstadoObj().getNombre());		
		// State codes 1 to 5 get red, yellow, green, grey and blue. Any other code keeps the
		// layout's default text colour.
		switch (reserva.getEstado()) {
			case 1:
				status.setTextColor(activity.getResources().getColor(R.color.estado_rojo));
			break;
			case 2:
				status.setTextColor(activity.getResources().getColor(R.color.estado_amarillo));
			break;
			case 3:
				status.setTextColor(activity.getResources().getColor(R.color.estado_verde));
			break;
			case 4:
				status.setTextColor(activity.getResources().getColor(R.color.estado_gris));
			break;
			case 5:
				status.setTextColor(activity.getResources().getColor(R.color.estado_azul));
			break;
		}
		
		nombreCliente.setText(reserva.getNombreC1() + " " + reserva.getApellido1C1());
		// The full name is set first and then read back to upper-case it, so the label always
		// shows the name in capitals.
		nombreCliente.setText(nombreCliente.getText().toString().toUpperCase());
		
		// The parentheses make conAviso gate both conditions: the notes icon appears only in the
		// notice variant, and only if either the client comment or the observations text is
		// non-empty.
		if ((conAviso) && (reserva.getComentarioC1() != null && reserva.getComentarioC1().length() > 0 || reserva.getObservaciones() != null && reserva.getObservaciones().length() > 0)) {
			ImageView iNotas = (ImageView)reservaView.findViewById(R.id.notasHeader);
			iNotas.setVisibility(View.VISIBLE);
		}
		
		Calendar calSalida = new GregorianCalendar();
		calSalida.setTime(reserva.getSalida());
		currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;		
		nwd = (TextView) reservaView.findViewById(R.id.nombreDiaSalidaHeader);
		nwd.setText(dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", ");
		
		String salTxt = Utils.padLeft(calSalida.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calSalida.get(Calendar.MONTH)];
		hora = calSalida.get(Calendar.HOUR_OF_DAY);
		minuto = calSalida.get(Calendar.MINUTE);
		if (hora != 0 || minuto != 1) {
			salTxt += " (" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2) + ")";
		}		
		TextView fsalida = (TextView) reservaView.findViewById(R.id.diaSalidaHeader);
		fsalida.setText(salTxt);
		
		// Nights come from TimeUtils.diasEntre on the raw entry and exit dates; total occupants
		// shown is adults plus children.
		int noches = TimeUtils.diasEntre(reserva.getEntrada(), reserva.getSalida());
		TextView nnoches = (TextView) reservaView.findViewById(R.id.nochesHeader);
		nnoches.setText(""+noches);
		
		TextView btnOcupantes = (TextView) reservaView.findViewById(R.id.ocupantesHeader);
		btnOcupantes.setText((reserva.getAdultos() + reserva.getNinos()) + "");
				
		return reservaView;
	}
	
	/**
	 * Builds the wider tablet reservation header. It lists every accommodation by full name
	 * instead of truncating identifiers, puts an arrow between the two dates, and shows adults,
	 * children and extra beds separately. It uses the same tag scheme, weekday mapping, 00:01
	 * no-time rule and state colours as the phone header.
	 */
	public static View crearHeaderReservaTablet(MainActivity activity, Reserva reserva, boolean conAviso) { 
		String[] dias = activity.getResources().getStringArray(R.array.dias_semana);
		String[] meses = activity.getResources().getStringArray(R.array.meses);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_header_tablet, null, false);
		if (reserva.getId() > 0)
			reservaView.setTag(""+reserva.getId());
		else
			reservaView.setTag("#"+reserva.getIdAux());
		
		String nombreAlojs = "";
		// Each accommodation goes on its own line. The "identifier.- name" prefix is added only
		// when the user has more than one accommodation; a single-accommodation user sees the bare
		// name.
		for (int i=0; i < reserva.getAlojamientosObj().size(); i++) { 
			Alojamiento a = reserva.getAlojamientosObj().get(i);
			
			if (UsuarioSingleton.getInstance().getAlojamientos().size() == 1)
				nombreAlojs += a.getNombre();
			else
				nombreAlojs += a.getIdentificador() + ".- " + a.getNombre();
			
			if (i < reserva.getAlojamientosObj().size() - 1)
				nombreAlojs += "\n";
		}
		TextView iden = (TextView) reservaView.findViewById(R.id.identificadorHeader);
		iden.setText(nombreAlojs);
		
		Calendar calEntrada = new GregorianCalendar();
		calEntrada.setTime(reserva.getEntrada());
		int currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;		
		TextView nwd = (TextView) reservaView.findViewById(R.id.nombreDiaEntradaHeader);
		nwd.setText(dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", ");
		
		String entTxt = Utils.padLeft(calEntrada.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calEntrada.get(Calendar.MONTH)];
		int hora = calEntrada.get(Calendar.HOUR_OF_DAY);
		int minuto = calEntrada.get(Calendar.MINUTE);
		if (hora != 0 || minuto != 1) {
			entTxt += " (" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2) + ")";
		}
		
		TextView fentrada = (TextView) reservaView.findViewById(R.id.diaEntradaHeader);
		fentrada.setText(entTxt);
		
		TextView tflecha = (TextView) reservaView.findViewById(R.id.flechaDiasHeader);
		// The right-arrow entity is rendered through Html.fromHtml so the arrow glyph appears
		// between the check-in and check-out texts.
		tflecha.setText(Html.fromHtml("&rarr;"));

		Calendar calSalida = new GregorianCalendar();
		calSalida.setTime(reserva.getSalida());
		currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;		
		nwd = (TextView) reservaView.findViewById(R.id.nombreDiaSalidaHeader);
		nwd.setText(dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", ");
		
		String salTxt = Utils.padLeft(calSalida.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calSalida.get(Calendar.MONTH)];
		hora = calSalida.get(Calendar.HOUR_OF_DAY);
		minuto = calSalida.get(Calendar.MINUTE);
		if (hora != 0 || minuto != 1) {
			salTxt += " (" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2) + ")";
		}		
		TextView fsalida = (TextView) reservaView.findViewById(R.id.diaSalidaHeader);
		fsalida.setText(salTxt);
		
		int noches = TimeUtils.diasEntre(reserva.getEntrada(), reserva.getSalida());
		TextView nnoches = (TextView) reservaView.findViewById(R.id.nochesHeader);
		nnoches.setText(noches + "");
		
		TextView btnOcupantes = (TextView) reservaView.findViewById(R.id.adultosHeader);
		btnOcupantes.setText((reserva.getAdultos()) + "");
		
		btnOcupantes = (TextView) reservaView.findViewById(R.id.ninosHeader);
		btnOcupantes.setText(reserva.getNinos() + "");
		
		btnOcupantes = (TextView) reservaView.findViewById(R.id.supletoriasHeader);
		btnOcupantes.setText(reserva.getSupletorias() + "");
		
		TextView status = (TextView)reservaView.findViewById(R.id.estadoHeader);
		status.setText(reserva.getEstadoObj().getNombre());
		
		switch (reserva.getEstado()) {
			case 1:
				status.setTextColor(activity.getResources().getColor(R.color.estado_rojo));
			break;
			case 2:
				status.setTextColor(activity.getResources().getColor(R.color.estado_amarillo));
			break;
			case 3:
				status.setTextColor(activity.getResources().getColor(R.color.estado_verde));
			break;
			case 4:
				status.setTextColor(activity.getResources().getColor(R.color.estado_gris));
			break;
			case 5:
				status.setTextColor(activity.getResources().getColor(R.color.estado_azul));
			break;
		}
		
		// As in the phone header, the occupied highlight depends on both the notice flag and the
		// occupied state; the tablet header shows no notes icon.
		if ((conAviso)) {
			if (reserva.isEstaOcupada()) {
				reservaView.findViewById(R.id.panelHoy).setBackgroundColor(activity.getResources().getColor(R.color.amarillo_ocupada));
			}
		}
				
		return reservaView;
	}

	/**
	 * Builds the payment summary: total amount, deposit, security bond and pending amount. For
	 * saved reservations it also shows the stored payment record. Pending is total minus deposit
	 * and ignores the bond; for example an amount of 500 with a deposit of 150 shows 350 pending.
	 */
	public static View crearCobroReserva(MainActivity activity, Reserva reserva) { 
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_cobro, null, false);
		
		TextView tImporte = (TextView) reservaView.findViewById(R.id.importeCobro);
		tImporte.setText(Utils.doubleToString(reserva.getImporte()));
		TextView tSenal = (TextView) reservaView.findViewById(R.id.senalCobro);
		tSenal.setText(Utils.doubleToString(reserva.getSenal()));
		TextView tFianza = (TextView) reservaView.findViewById(R.id.fianzaCobro);
		tFianza.setText(Utils.doubleToString(reserva.getFianza()));
		double d = reserva.getImporte() - reserva.getSenal();
		TextView tPtes = (TextView) reservaView.findViewById(R.id.pendienteCobro);
		tPtes.setText(Utils.doubleToString(d));
		
		// Only reservations with a positive id can have a payment row in the database, so unsaved
		// ones show just the amounts.
		if (reserva.getId() > 0) {
			Cobro cobro = getCobro(activity, reserva.getId());
			if (cobro != null) {
				TextView datosCobro = (TextView) reservaView.findViewById(R.id.datosCobro);
				// Payment states handled here: 0 shows amount and an optional deadline, 1 adds the
				// transfer label before the deadline, and 2 shows the amount with decimals, the
				// method and the payment date. Other states leave the panel hidden.
				switch (cobro.getEstado()) {
					case 0:
						datosCobro.setVisibility(View.VISIBLE);
						String cobroTxt = Utils.doubleToString(cobro.getImporte()) + "<br/>";
						if (cobro.getTipoCobroObj() != null) {
							// Deadline: clears the hour-of-half-day, minute, second and
							// millisecond of the creation date, then adds the payment type's
							// maximum time in hours. Example: created 10 March at 09:30 with a
							// maximum of 48 gives 12 March 00:00.
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(cobro.getFechaAlta());
							calendar.set(Calendar.HOUR, 0); 
							calendar.set(Calendar.MINUTE, 0); 
							calendar.set(Calendar.SECOND, 0); 
							calendar.set(Calendar.MILLISECOND, 0); 
							calendar.add(Calendar.HOUR, cobro.getTipoCobroObj().getTiempoMaximo());
							cobroTxt += activity.getResources().getString(R.string.hasta) + " "+ Utils.dateToString(calendar.getTime());
						}
						datosCobro.setText(Html.fromHtml(cobroTxt));
					break;
					case 1:
						datosCobro.setVisibility(View.VISIBLE);
						cobroTxt = Utils.doubleToString(cobro.getImporte()) + "<br/>" + activity.getResources().getString(R.string.transferencia) + "<br/>";
						if (cobro.getTipoCobroObj() != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(cobro.getFechaAlta());
							calendar.set(Calendar.HOUR, 0); 
							calendar.set(Calendar.MINUTE, 0); 
							calendar.set(Calendar.SECOND, 0); 
							calendar.set(Calendar.MILLISECOND, 0); 
							calendar.add(Calendar.HOUR, cobro.getTipoCobroObj().getTiempoMaximo());
							cobroTxt += activity.getResources().getString(R.string.hasta) +" "+ Utils.dateToString(calendar.getTime());
						}
						datosCobro.setText(Html.fromHtml(cobroTxt));
					break;
					case 2:
						datosCobro.setVisibility(View.VISIBLE);
						cobroTxt = Utils.doubleToStringWithDecimals(cobro.getImporte()) + "<br/>";
						// Method codes 1, 2 and 3 print transfer, PayPal and VISA; any other code
						// adds no method line before the payment date.
						switch (cobro.getTipoCobro()) {
							case 1:
								cobroTxt += activity.getResources().getString(R.string.transferencia)+"<br/>";
							break;
							case 2:
								cobroTxt += "Paypal<br/>";
							break;
							case 3:
								cobroTxt += "VISA<br/>";
							break;
						}
						cobroTxt += Utils.dateToString(cobro.getFechaPago());
						datosCobro.setText(Html.fromHtml(cobroTxt));
					break;
				}
				
				// The payment text is coloured by the reservation's state, not by the payment's
				// own state, using the same five colours as the headers.
				switch (reserva.getEstado()) {
				case 1:
					datosCobro.setTextColor(activity.getResources().getColor(R.color.estado_rojo));
				break;
				case 2:
					datosCobro.setTextColor(activity.getResources().getColor(R.color.estado_amarillo));
				break;
				case 3:
					datosCobro.setTextColor(activity.getResources().getColor(R.color.estado_verde));
				break;
				case 4:
					datosCobro.setTextColor(activity.getResources().getColor(R.color.estado_gris));
				break;
				case 5:
					datosCobro.setTextColor(activity.getResources().getColor(R.color.estado_azul));
				break;
				}					
			}
		}		
		
		return reservaView;
	}

	/**
	 * Loads the payment row for a reservation id, or returns null when there is none. Only the
	 * first matching row is read, and columns are fetched by position in the projection order
	 * (amount, state, type, creation date, payment date). Nullable amount and dates are left unset
	 * when the column is NULL.
	 */
	private static Cobro getCobro(Activity act, int reservaId) {
		DBHelper dbh = new DBHelper(act);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Cobro.nombre_tabla;
		String[] projection = {Cobro.campoImporte, Cobro.campoEstado, Cobro.campoTipoCobro, Cobro.campoFechaAlta, Cobro.campoFechaPago};						
		String selection = Cobro.campoReservaId + " = ? ";
		String[] selectionArgs = {reservaId+""};
		queryBuilder.setTables(table);	
		
		Cobro cobroObj = null;
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			Cobro cobro = new Cobro();
			if (! c.isNull(0))
				cobro.setImporte(c.getDouble(0));
			cobro.setEstado(c.getInt(1));
			cobro.setTipoCobro(c.getInt(2));
			if (! c.isNull(3))
				cobro.setFechaAlta(Utils.stringToDate(c.getString(3)));
			if (! c.isNull(4))
				cobro.setFechaPago(Utils.stringToDate(c.getString(4)));
			cobroObj = cobro;
			c.close();
			
			// Pending transfer: take the longest maximum time among the user's active transfer payment types
			if (cobroObj.getEstado() == 1) {
				queryBuilder = new SQLiteQueryBuilder();
				table = TipoCobro.nombre_tabla;
				projection = new String[]{TipoCobro.campoTiempoMaximo};						
				selection = TipoCobro.campoUsuarioId + " = ? " +
							" AND " + TipoCobro.campoActivo + " = 1 " +
							" AND " + TipoCobro.campoTipo + " = 1 " +
							" AND " + TipoCobro.campoTiempoMaximo + " > 0 ";
				selectionArgs = new String[]{UsuarioSingleton.getInstance().getId()+""};
				String order =  TipoCobro.campoTiempoMaximo + " DESC";
				queryBuilder.setTables(table);
				c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
				if (c.moveToFirst()) {
					TipoCobro tc = new TipoCobro();
					tc.setTiempoMaximo(c.getInt(0));
					cobroObj.setTipoCobroObj(tc);
				}					
				c.close();
			}
		} else {
			if (!c.isClosed())
				c.close();			
		}
		return cobroObj;
	}
	
	/**
	 * Builds the read-only contact card for the reservation's main client. Each optional panel
	 * (phones, email, tax id, address, notes) is made visible only when its data is non-empty, so
	 * the layout is expected to keep these panels hidden by default.
	 */
	public static View crearContactoReserva(final MainActivity activity, Reserva reserva) { 
		final Activity act = activity;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_contacto, null, false);
		
		// Surnames are appended only when non-empty, which avoids trailing spaces when one or both
		// are missing.
		String nom = reserva.getNombreC1();
		if (reserva.getApellido1C1() != null && reserva.getApellido1C1().length() > 0)
			nom += " " + reserva.getApellido1C1();
		if (reserva.getApellido2C1() != null && reserva.getApellido2C1().length() > 0)
			nom += " " + reserva.getApellido2C1();
		TextView tNombre = (TextView) reservaView.findViewById(R.id.personaContacto);
		tNombre.setText(nom);
		
		if (reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0 ||
			reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0) {
			LinearLayout panelTelefonos = (LinearLayout) reservaView.findViewById(R.id.panelTelefonosContacto);
			panelTelefonos.setVisibility(View.VISIBLE);
			if (reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0) {
				
				TextView ttv = (TextView) reservaView.findViewById(R.id.telefonoContacto);
				ttv.setVisibility(View.VISIBLE);			
				// The phone number is formatted for display, but the dial listener uses the raw
				// stored string.
				ttv.setText(PhoneNumberUtils.formatNumber(reserva.getTelefonoC1())+"");
				final String tel = reserva.getTelefonoC1();
				ttv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						String uri = "tel:" + tel;
						// ACTION_DIAL opens the dialer with the number pre-filled and places no
						// call. The resolveActivity check skips the launch on devices with no
						// dialer instead of letting startActivity fail.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
						if (intent.resolveActivity(act.getPackageManager()) != null) {
							act.startActivity(intent);
						}
					}
				});
			}

			if (reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0) {
				
				TextView ttv = (TextView) reservaView.findViewById(R.id.movilContacto);
				ttv.setVisibility(View.VISIBLE);			
				ttv.setText(PhoneNumberUtils.formatNumber(reserva.getMovilC1())+"");
				final String tel = reserva.getMovilC1();
				ttv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						String uri = "tel:" + tel;
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
						if (intent.resolveActivity(act.getPackageManager()) != null) {
						    act.startActivity(intent);
						}
					}
				});
			}
		}
		
		if (reserva.getEmailC1() != null && reserva.getEmailC1().length() > 0) {
			LinearLayout panelEmail = (LinearLayout) reservaView.findViewById(R.id.panelEmailContacto);
			panelEmail.setVisibility(View.VISIBLE);
			TextView tMail = (TextView) reservaView.findViewById(R.id.emailContacto);
			tMail.setText(reserva.getEmailC1());
		}	

		if (! StringUtils.isEmpty(reserva.getNifC1())) {
			LinearLayout panelNif = (LinearLayout) reservaView.findViewById(R.id.panelNifContacto);
			panelNif.setVisibility(View.VISIBLE);
			TextView tTxt = (TextView) reservaView.findViewById(R.id.nifContacto);
			tTxt.setText(reserva.getNifC1());
		}		
		
		// The address panel is shown if any of the five address parts is present. Parts are joined
		// with single spaces, and a separator is added only when text already exists.
		if (! StringUtils.isEmpty(reserva.getDireccionC1()) || ! StringUtils.isEmpty(reserva.getCpC1()) || ! StringUtils.isEmpty(reserva.getProvinciaC1()) || ! StringUtils.isEmpty(reserva.getLocalidadC1()) || ! StringUtils.isEmpty(reserva.getPaisC1())) {
			LinearLayout panelDireccion = (LinearLayout) reservaView.findViewById(R.id.panelDireccionContacto);
			panelDireccion.setVisibility(View.VISIBLE);
			
			String txtDireccion = "";
			if (! StringUtils.isEmpty(reserva.getDireccionC1()))
				txtDireccion += reserva.getDireccionC1();
			
			if (! StringUtils.isEmpty(reserva.getCpC1())) {
				if (! StringUtils.isEmpty(txtDireccion))
					txtDireccion += " ";
				txtDireccion += reserva.getCpC1();
			}
			
			// When a town is present, the province follows it in parentheses; otherwise the
			// province stands alone. Example: "Main St 1", "12345", town "Town", province
			// "Region", country "Country" gives "Main St 1 12345 Town (Region) Country". Without
			// the town it gives "Main St 1 12345 Region Country".
			if (! StringUtils.isEmpty(reserva.getLocalidadC1())) {
				if (! StringUtils.isEmpty(txtDireccion))
					txtDireccion += " ";
				txtDireccion += reserva.getLocalidadC1();
				if (! StringUtils.isEmpty(reserva.getProvinciaC1()))
					txtDireccion += " (" + reserva.getProvinciaC1() + ")";					
			} else {
				if (! StringUtils.isEmpty(reserva.getProvinciaC1())) {
					if (! StringUtils.isEmpty(txtDireccion))
						txtDireccion += " ";
					txtDireccion += reserva.getProvinciaC1();
				}				
			}
			
			if (! StringUtils.isEmpty(reserva.getPaisC1())) {
				if (! StringUtils.isEmpty(txtDireccion))
					txtDireccion += " ";
				txtDireccion += reserva.getPaisC1();
			}
			
			TextView tTxt = (TextView) reservaView.findViewById(R.id.direccionContacto);
			tTxt.setText(txtDireccion);
		}		
		if (reserva.getComentarioC1() != null && reserva.getComentarioC1().length() > 0) {
			LinearLayout panelNotas = (LinearLayout) reservaView.findViewById(R.id.panelNotasContacto);
			panelNotas.setVisibility(View.VISIBLE);
			TextView tNotas = (TextView) reservaView.findViewById(R.id.notasContacto);
			tNotas.setText(reserva.getComentarioC1());
		}		
		
		return reservaView;
	}

	/**
	 * Shows the observations and pets texts. The outer panel appears if either is non-empty, and
	 * each inner panel appears only for its own text.
	 */
	public static View crearObservacionesReserva(MainActivity activity, Reserva reserva) { 
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_observaciones, null, false);
		
		if ((reserva.getObservaciones() != null && reserva.getObservaciones().length() > 0) || 
				(reserva.getMascotas() != null && reserva.getMascotas().length() > 0)) {
			LinearLayout panelObservaciones = (LinearLayout) reservaView.findViewById(R.id.panelObservaciones);
			panelObservaciones.setVisibility(View.VISIBLE);
			
			if (reserva.getObservaciones() != null && reserva.getObservaciones().length() > 0) {
				LinearLayout panelObservacionesObservaciones = (LinearLayout) reservaView.findViewById(R.id.panelObservacionesObservaciones);
				panelObservacionesObservaciones.setVisibility(View.VISIBLE);				
				TextView texto = (TextView) reservaView.findViewById(R.id.observacionesObservaciones);
				texto.setText(reserva.getObservaciones());
			}

			if (reserva.getMascotas() != null && reserva.getMascotas().length() > 0) {
				LinearLayout panelMascotasObservaciones = (LinearLayout) reservaView.findViewById(R.id.panelMascotasObservaciones);
				panelMascotasObservaciones.setVisibility(View.VISIBLE);				
				TextView texto = (TextView) reservaView.findViewById(R.id.mascotasObservaciones);
				texto.setText(reserva.getMascotas());
			}
			
		}
		
		return reservaView;
	}	
	
	/**
	 * Shows how the client found the business. It looks up the referral text only for a positive
	 * code and shows the panel only when a matching row exists.
	 */
	public static View crearComoNosConocieronReserva(MainActivity activity, Reserva reserva) { 
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_conocieron, null, false);
		if (reserva.getConocer() > 0) {
			Conocer conocer = getConocer(activity, reserva.getConocer());
			if (conocer != null) {
				LinearLayout panelConocieron = (LinearLayout) reservaView.findViewById(R.id.panelConocieron);
				panelConocieron.setVisibility(View.VISIBLE);
				
				TextView datosConocer = (TextView) reservaView.findViewById(R.id.comoNosConocieron);
				datosConocer.setText(conocer.getTexto());
			}
		}
		return reservaView;
	}	
	
	/**
	 * Shows the creation and last-modification dates on one line, separated by a run of spaces.
	 */
	public static View crearFechasReserva(MainActivity activity, Reserva reserva) {  
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.reserva_fechas, null, false);
		
		TextView fechas = (TextView) reservaView.findViewById(R.id.fechasFechas);
		fechas.setText(activity.getString(R.string.alta) + ": " + Utils.dateToString(reserva.getAlta()) + "      " + activity.getString(R.string.modificado) + ": " + Utils.dateToString(reserva.getModificacion()));
		
		
		return reservaView;
	}	
	
	/**
	 * Reservation emails are stored with object type 0, so this passes the reservation id with
	 * type 0.
	 */
	public static View crearComunicacionesReserva(MainActivity activity, Reserva reserva, ScrollView scroll, View viewTop, boolean botones) {
		return crearComunicaciones(activity, reserva.getId(), 0, scroll, viewTop, botones);
	}
	
	/**
	 * Request emails use object type 1 with the request's id, so both kinds share one email table.
	 */
	public static View crearComunicacionesSolicitud(MainActivity activity, Solicitud solicitud, ScrollView scroll, View viewTop, boolean botones) {
		return crearComunicaciones(activity, solicitud.getId(), 1, scroll, viewTop, botones);
	}
	
	/**
	 * Builds the email history table for one object. Each email adds two table rows: a summary row
	 * (date, template name, eye icon) and a hidden detail row (recipients, subject, HTML body,
	 * attachments). Clicking the summary fades the detail in or out. When opening, the scroll view
	 * is scrolled so the summary sits just below viewTop. botones=false hides the action buttons
	 * panel.
	 */
	public static View crearComunicaciones(final MainActivity activity, int objetoId, int tipoObjeto, final ScrollView scroll, final View viewTop, boolean botones) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.comunicaciones, null, false);
		if (! botones)
			reservaView.findViewById(R.id.panelBotonesComunicaciones).setVisibility(View.GONE);
		
		TableLayout table = (TableLayout) reservaView.findViewById(R.id.tabla_comunicaciones);
		activity.ponerAnimacion(table);
		
		List<Correo> correos = getCorreos(activity, objetoId, tipoObjeto);
		// With no emails, a single centred row spans all three columns and shows the "no emails"
		// text.
		if (correos.size() == 0) {
			TableRow tr = (TableRow) inflater.inflate(R.layout.table_row, null, false);
			
			TextView tv = new TextView(activity);
			tv.setText(activity.getResources().getString(R.string.sinCorreos));
			TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.span = 3;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(params);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tr.addView(tv);					

			table.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));			
		} else {
			for (int i=0; i < correos.size(); i++) {
				final Correo correo = correos.get(i); 
				
				// The detail row starts GONE, and only the summary row's click listener below
				// changes it.
				final TableRow trMensaje = (TableRow) inflater.inflate(R.layout.table_row, null, false);
				trMensaje.setVisibility(View.GONE);
				LinearLayout linearMensaje = (LinearLayout) inflater.inflate(R.layout.correo_mensaje, null, false);
				
				TextView tv = (TextView)linearMensaje.findViewById(R.id.para);
				tv.setText(": " + correo.getPara());

				if (! StringUtils.isEmpty(correo.getParaCC())) {
					View panelCC = linearMensaje.findViewById(R.id.panelCC);
					panelCC.setVisibility(View.VISIBLE);
					
					tv = (TextView)linearMensaje.findViewById(R.id.paraCC);
					tv.setText(": " + correo.getParaCC());
				}
				if (! StringUtils.isEmpty(correo.getParaBCC())) {
					View panelBCC = linearMensaje.findViewById(R.id.panelBCC);
					panelBCC.setVisibility(View.VISIBLE);

					tv = (TextView)linearMensaje.findViewById(R.id.paraBCC);
					tv.setText(": " + correo.getParaBCC());
				}

				
				tv = (TextView)linearMensaje.findViewById(R.id.asunto);
				tv.setText(": " + correo.getAsunto());
				tv = (TextView)linearMensaje.findViewById(R.id.mensaje);
				// The message body is rendered as HTML; subject and recipients are plain text
				// prefixed with ": " to follow their labels.
				tv.setText(Html.fromHtml(correo.getMensaje()));
				
				// The attachments panel appears if either attachment exists; each link inside it
				// is then shown on its own.
				if (! StringUtils.isEmpty(correo.getAdjunto1()) || ! StringUtils.isEmpty(correo.getAdjunto2())) {
					View v = linearMensaje.findViewById(R.id.panelAdjuntos);
					v.setVisibility(View.VISIBLE);				
				}
				
				if (! StringUtils.isEmpty(correo.getAdjunto1())) {
					TextView adj1 = (TextView) linearMensaje.findViewById(R.id.adjunto1);
					adj1.setVisibility(View.VISIBLE);
					adj1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Opens the attachment from a fixed server address plus the
							// URI-encoded file name; the raw file name is passed for the remaining
							// arguments.
							FileUtils.openExternalFile(activity, "https://www.bookingapp.example/adjuntos/"+ Uri.encode(correo.getAdjunto1()), correo.getAdjunto1(), correo.getAdjunto1(), correo.getAdjunto1());
						}
					});
				}

				if (! StringUtils.isEmpty(correo.getAdjunto2())) {
					TextView adj2 = (TextView) linearMensaje.findViewById(R.id.adjunto2);
					adj2.setVisibility(View.VISIBLE);
					adj2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FileUtils.openExternalFile(activity, "https://www.bookingapp.example/adjuntos/"+ Uri.encode(correo.getAdjunto2()), correo.getAdjunto2(), correo.getAdjunto2(), correo.getAdjunto2());
						}
					});
				}
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.span = 3;
				linearMensaje.setLayoutParams(params);
				trMensaje.setBackgroundResource(R.drawable.row_mensaje);
				trMensaje.addView(linearMensaje);
				
				
				final TableRow tr = (TableRow) inflater.inflate(R.layout.table_row, null, false);
				
				tv = new TextView(activity);
				tv.setText(Utils.dateToString(correo.getFecha()));
				TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params1.gravity = Gravity.CENTER_HORIZONTAL;
				tv.setLayoutParams(params1);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tr.addView(tv);						
				tv = new TextView(activity);
				tv.setText(correo.getPlantilla());				
				TableRow.LayoutParams params2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params2.gravity = Gravity.CENTER_HORIZONTAL;
				tv.setLayoutParams(params2);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tr.addView(tv);
				
				final ImageView iv;
				iv = new ImageView(activity);
				iv.setImageResource(R.drawable.eye);
				
				// The icon size is 28 by 28 raw pixels. Gravity is set on params3 after
				// setLayoutParams, but the view holds this same object, so the centring still
				// applies.
				TableRow.LayoutParams params3 = new TableRow.LayoutParams(28, 28);
				iv.setLayoutParams(params3);
				params3.gravity = Gravity.CENTER_HORIZONTAL;
				tr.addView(iv);
				
		        // Each email gets its own animation instances, so the listener attached to fade_in
		        // affects only this email's rows.
		        final Animation fade_out = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);		        
		        final Animation fade_in = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		        
				tr.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The visibility of the detail row is the toggle state. Closing restores
						// the eye icon and the normal row border; opening shows the close icon and
						// the selected-row background.
						if (trMensaje.getVisibility() == View.VISIBLE) {
							trMensaje.startAnimation(fade_out);
							trMensaje.setVisibility(View.GONE);
							
							iv.setImageResource(R.drawable.eye);
							tr.setBackgroundResource(R.drawable.table_border_row);
						} else {
							
							// The scroll waits until fade-in ends, so that it runs only after the
							// detail row is visible.
							fade_in.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// Scroll so the opened message row is visible
									int h = viewTop.getBottom() + tr.getTop();
									h +=18;
						        	scroll.smoothScrollTo(0, h);									
								}
							});
					        
							trMensaje.startAnimation(fade_in);
							trMensaje.setVisibility(View.VISIBLE);
							iv.setImageResource(R.drawable.close);
							tr.setBackgroundResource(R.drawable.row_select);
						}
					}
				});
				
				// The summary row is added before its detail row so the expanded message appears
				// directly beneath it; emails keep the newest-first order of getCorreos.
				table.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				table.addView(trMensaje, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
		return reservaView;
	}	
	
	/**
	 * Looks up a single referral-source row by id and returns null when it is absent. The cursor
	 * is closed on both paths.
	 */
	private static Conocer getConocer(Activity act, int conocerId) {
		Conocer conocer = null;
		
		DBHelper dbh = new DBHelper(act);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Conocer.nombre_tabla;
		String[] projection = {Conocer.campoId, Conocer.campoTexto};						
		String selection = Conocer.campoId + " = ?";
		String[] selectionArgs = {conocerId+""};
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			conocer = crearConocerCursor(c);
			c.close();
		} else {
			if (!c.isClosed())
				c.close();
		}
		return conocer;
	}
	
	/**
	 * Builds a Conocer from cursor columns 0 (id) and 1 (text); the text is left unset when NULL.
	 */
	private static Conocer crearConocerCursor(Cursor c) {
		Conocer conocer = new Conocer();		
		conocer.setId(c.getInt(0));
		
		if (! c.isNull(1))
			conocer.setTexto(c.getString(1));
		return conocer;
	}		
	
	/**
	 * Loads every email of the current user for the given object id and type, newest first by the
	 * date column. It returns an empty list, never null, when there are none, which is what the
	 * empty-table branch of crearComunicaciones checks.
	 */
	private static List<Correo> getCorreos(Activity act, int objetoId, int tipoObjeto) {
		String order = Correo.campoFecha + " DESC";
		
		DBHelper dbh = new DBHelper(act);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Correo.nombre_tabla;
		String[] projection = {Correo.campoId, Correo.campoPara, Correo.campoParaCC, Correo.campoParaBCC, Correo.campoAsunto, Correo.campoMensaje, Correo.campoFecha, Correo.campoTipo, Correo.campoPlantilla, Correo.campoAdjunto1, Correo.campoAdjunto2};						
		String selection = Correo.campoUsuarioId + " = ? " +
							"AND " + Correo.campoObjetoId + " = ? " +
							"AND " + Correo.campoTipoObjeto + " = ? ";
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + "", objetoId+"", tipoObjeto+""};
		queryBuilder.setTables(table);	
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
		List<Correo> correos = new ArrayList<Correo>();
		if (c.moveToFirst()) {
			do {
				correos.add(crearCorreoCursor(c));
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		
		return correos;
	}
	
	/**
	 * Maps one cursor row to a Correo using the projection order of getCorreos. Recipient,
	 * subject, body and attachment columns are null-checked; date, type and template are read
	 * directly.
	 */
	private static Correo crearCorreoCursor(Cursor c) {
		Correo correo = new Correo();		
		correo.setId(c.getInt(0));
		
		if (! c.isNull(1))
			correo.setPara(c.getString(1));
		if (! c.isNull(2))
			correo.setParaCC(c.getString(2));
		if (! c.isNull(3))
			correo.setParaBCC(c.getString(3));
		if (! c.isNull(4))
			correo.setAsunto(c.getString(4));
		if (! c.isNull(5))
			correo.setMensaje(c.getString(5));
		
		correo.setFecha(Utils.stringToDate(c.getString(6)));
		correo.setTipo(c.getInt(7));
		
		correo.setPlantilla(c.getString(8));
		
		if (! c.isNull(9))
			correo.setAdjunto1(c.getString(9));
		if (! c.isNull(10))
			correo.setAdjunto2(c.getString(10));
		
		return correo;
	}	

	
	/**
	 * Builds the accommodation picker for a reservation being edited. It changes
	 * reserva.getAlojamientosObj() directly as rows are added or removed. For a user with several
	 * accommodations, the spinner list is: the "add" prompt (id 0) first, then the unselected
	 * accommodations in the user's order, then "add all" (id -1) last. The selected accommodations
	 * appear as removable rows in panelSeleccionados.
	 */
	public static View crearSelectAlojamiento(final MainActivity activity, final Reserva reserva) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView;
		reservaView = inflater.inflate(R.layout.spinner_alojamiento_reserva, null);

		final ViewGroup panelSeleccionados = (ViewGroup) reservaView.findViewById(R.id.panelSelectedAlojamientos);
		final Spinner spinnerAlojamiento = (Spinner) reservaView.findViewById(R.id.spinnerAlojamiento);

		

		final List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
		// A user with only one accommodation gets one fixed row with no remove button and no
		// spinner. If the reservation has no accommodation yet, that one is assigned to it.
		if (alojs.size() == 1) {
			Alojamiento aloj = alojs.get(0);
			View filaEditAloj = inflater.inflate(R.layout.fila_edit_alojamiento_reserva, null);
			
			TextView txt = (TextView) filaEditAloj.findViewById(R.id.nombreAloj);
			txt.setText(aloj.getNombre());
			
			final View img = filaEditAloj.findViewById(R.id.quitarAloj);
			img.setVisibility(View.GONE);

			if (reserva.getAlojamientosObj().isEmpty())
				reserva.getAlojamientosObj().add(new Alojamiento(aloj.getId(), aloj.getIdentificador(), aloj.getNombre()));
			panelSeleccionados.addView(filaEditAloj);

			spinnerAlojamiento.setVisibility(View.GONE);
		} else {
			final List<Alojamiento> alojsSelectables = new ArrayList<Alojamiento>();

			// First entry: "add accommodation" prompt
			Alojamiento alojAnadir = new Alojamiento();
			alojAnadir.setId(0);
			alojAnadir.setNombre(activity.getResources().getString(R.string.anadir_alojamiento));
			alojsSelectables.add(alojAnadir);
			
			
			// The adapter wraps alojsSelectables itself, so the list is changed in place and
			// followed by notifyDataSetChanged. Setting the adapter again returns the spinner to
			// the prompt at position 0.
			final ArrayAdapter<Alojamiento> adapter = new SelectAlojamientoAdapter(activity, R.layout.item_spinner_alojamiento, alojsSelectables);			
			adapter.setDropDownViewResource(R.layout.item_spinner_alojamiento);
			
	
			for (int i=0; i < alojs.size(); i++) {
				final Alojamiento aloj = alojs.get(i);
				
				boolean estaSeleccionado = false;
				// Accommodations are matched by id. Those already on the reservation become rows;
				// the rest go into the spinner in the user's order.
				for (Alojamiento a : reserva.getAlojamientosObj()) {
					if (a.getId() == aloj.getId()) {
						estaSeleccionado = true;
						break;
					}
				}
				
				if (estaSeleccionado) {
					final View filaEditAloj = inflater.inflate(R.layout.fila_edit_alojamiento_reserva, null);
					
					TextView txt = (TextView) filaEditAloj.findViewById(R.id.nombreAloj);
					txt.setText(Html.fromHtml("<b>" + aloj.getIdentificador() + "</b>.- " + aloj.getNombre()));
					
					View img = filaEditAloj.findViewById(R.id.quitarAloj);
					img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Removing a row takes the accommodation off the reservation and puts
							// it back into the spinner at its original relative position.
							for (int i=0; i < reserva.getAlojamientosObj().size(); i++) {
								Alojamiento a = reserva.getAlojamientosObj().get(i);
								if (a.getId() == aloj.getId()) {
									reserva.getAlojamientosObj().remove(i);
									panelSeleccionados.removeView(filaEditAloj);
									
									int posElem = 0;
									int j;
									for (j=0; j < alojs.size(); j++) {
										if (a.getId() == alojs.get(j).getId()) {
											posElem = j;
											break;
										}
									}
									
									// Put the accommodation back in the spinner keeping the original order
									int posSiguiente = 1;
									boolean salir = false;
									for (int k=1; k < alojsSelectables.size()-1 && ! salir; k++) {
										for (j=0; j < alojs.size(); j++) {
											if (alojsSelectables.get(k).getId() == alojs.get(j).getId()) {
												if (j >= posElem) {
													salir = true;
													break;
												}
												posSiguiente = k+1;
											} 
										}
									}
									// If the insertion point is at or past the "add all" entry,
									// the accommodation goes just before it so that entry stays
									// last.
									if (posSiguiente >= alojsSelectables.size()-1)
										alojsSelectables.add(alojsSelectables.size()-1, aloj);
									else
										alojsSelectables.add(posSiguiente, aloj);
									adapter.notifyDataSetChanged();
									spinnerAlojamiento.setAdapter(adapter);
									spinnerAlojamiento.setVisibility(View.VISIBLE);

									break;
								}
							}							
						}
					});					

					
					
					panelSeleccionados.addView(filaEditAloj);
				} else {
					alojsSelectables.add(aloj);
				}
			}
			
			// Last entry: "add all accommodations"
			Alojamiento alojAnadirAll = new Alojamiento();
			alojAnadirAll.setId(-1);
			alojAnadirAll.setNombre(activity.getResources().getString(R.string.anadir_all_alojamiento));
			alojsSelectables.add(alojAnadirAll);
			
			// A size of 2 means only the prompt and "add all" remain, so there is nothing to pick
			// and the spinner is hidden.
			if (alojsSelectables.size() == 2) {
				spinnerAlojamiento.setVisibility(View.GONE);
			} 			
			
			adapter.notifyDataSetChanged();
			spinnerAlojamiento.setAdapter(adapter);
	
			AdapterView.OnItemSelectedListener itemSpinnerSelected =new AdapterView.OnItemSelectedListener() {
		
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// Position 0 is the prompt. Re-setting the adapter returns the selection to
					// it, so it must be ignored to avoid adding anything.
					if (position > 0) {
						Alojamiento aloj = (Alojamiento) adapterView.getItemAtPosition(position);
						
						// A real accommodation (positive id) is added as a removable row and
						// copied into the reservation. Its spinner entry is then removed at the
						// selected position, and the spinner is hidden once only the two fixed
						// entries remain.
						if (aloj.getId() > 0) {
							
							final View filaEditAloj = addAlojSelected(reserva, inflater, panelSeleccionados, spinnerAlojamiento, alojs, alojsSelectables, adapter, aloj);
							
							reserva.getAlojamientosObj().add(new Alojamiento(aloj.getId(), aloj.getIdentificador(), aloj.getNombre()));
							panelSeleccionados.addView(filaEditAloj);
							
							alojsSelectables.remove(position);
							
							adapter.notifyDataSetChanged();
							spinnerAlojamiento.setAdapter(adapter);
							if (alojsSelectables.size() == 2) {
								spinnerAlojamiento.setVisibility(View.GONE);
							}			
								
						} else {
							// The "add all" entry (id -1) adds every accommodation between the two
							// fixed entries. All rows are created first, while positions are still
							// stable. Then index 1 is removed count-2 times, which empties the
							// middle and leaves only the prompt and "add all".
							int count = adapterView.getCount();
							for (int cItems=1; cItems < count-1; cItems++) {
								aloj = (Alojamiento) adapterView.getItemAtPosition(cItems);

								final View filaEditAloj = addAlojSelected(reserva, inflater, panelSeleccionados, spinnerAlojamiento, alojs, alojsSelectables, adapter, aloj);
								
								reserva.getAlojamientosObj().add(new Alojamiento(aloj.getId(), aloj.getIdentificador(), aloj.getNombre()));
								panelSeleccionados.addView(filaEditAloj);
							}

							for (int cItems=1; cItems < count-1; cItems++) {
								alojsSelectables.remove(1);
							}
							
							adapter.notifyDataSetChanged();
							spinnerAlojamiento.setAdapter(adapter);

							spinnerAlojamiento.setVisibility(View.GONE);
						}
					}
				}
			
				// Creates a removable row for an accommodation chosen from the spinner. Its remove
				// listener applies the same reinsertion rule as the rows created at startup,
				// except that the scan runs over every entry after the prompt.
				private View addAlojSelected(final Reserva reserva, LayoutInflater inflater, final ViewGroup panelSeleccionados, final Spinner spinnerAlojamiento, final List<Alojamiento> alojs, final List<Alojamiento> alojsSelectables, final ArrayAdapter<Alojamiento> adapter, final Alojamiento aloj) {
					final View filaEditAloj = inflater.inflate(R.layout.fila_edit_alojamiento_reserva, null);
					
					TextView txt = (TextView) filaEditAloj.findViewById(R.id.nombreAloj);
					txt.setText(Html.fromHtml("<b>" + aloj.getIdentificador() + "</b>.- " + aloj.getNombre()));
					
					View img = filaEditAloj.findViewById(R.id.quitarAloj);
					img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							for (int i=0; i < reserva.getAlojamientosObj().size(); i++) {
								Alojamiento a = reserva.getAlojamientosObj().get(i);
								if (a.getId() == aloj.getId()) {
									reserva.getAlojamientosObj().remove(i);
									panelSeleccionados.removeView(filaEditAloj);
									
									int posElem = 0;
									int j;
									for (j=0; j < alojs.size(); j++) {
										if (a.getId() == alojs.get(j).getId()) {
											posElem = j;
											break;
										}
									}
									
									int posSiguiente = 1;
									boolean salir = false;
									// The scan here also visits the trailing "add all" entry. Its
									// id is -1, so it only moves the insertion point if one of the
									// user's accommodations has that id.
									for (int k=1; k < alojsSelectables.size() && ! salir; k++) {
										for (j=0; j < alojs.size(); j++) {
											if (alojsSelectables.get(k).getId() == alojs.get(j).getId()) {
												if (j >= posElem) {
													salir = true;
													break;
												}
												posSiguiente = k+1;
											} 
										}
									}
									if (posSiguiente >= alojsSelectables.size())
										alojsSelectables.add(aloj);
									else
										alojsSelectables.add(posSiguiente, aloj);
									
									adapter.notifyDataSetChanged();
									spinnerAlojamiento.setAdapter(adapter);
									spinnerAlojamiento.setVisibility(View.VISIBLE);

									break;
								}
							}
						}
					});					
					return filaEditAloj;
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			};
	
			spinnerAlojamiento.setOnItemSelectedListener(itemSpinnerSelected);
		}
		return reservaView;
	}

	/**
	 * Builds the date editor. It shows the check-in and check-out buttons, a month grid starting
	 * at the check-in month, and the number of nights. The phone layout is inflated first and
	 * replaced by the tablet layout when the user is not in phone mode, so only one of the two is
	 * returned.
	 */
	public static View crearSelectFechas(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_fechas, null);
		if (! UsuarioSingleton.getInstance().getVersionMovil()) {
			reservaView = inflater.inflate(R.layout.edit_fechas_tablet, null);
		}
		
		
		final Calendar calEntrada = new GregorianCalendar();
		calEntrada.setTime(reserva.getEntrada());
		
		// Button texts put a bold label over the date, and add an HH:MM line unless the time is
		// the 00:01 no-time value.
		String txtEntrada = "<b>Llegada</b><br/>" + Utils.dateToString(reserva.getEntrada());
		int hora = calEntrada.get(Calendar.HOUR_OF_DAY);
		int minuto = calEntrada.get(Calendar.MINUTE);
		if (hora != 0 || minuto != 1)
			txtEntrada += "<br/>" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2);
		
		final Button btnEntrada = (Button) reservaView.findViewById(R.id.btnEntrada);
		btnEntrada.setText(Html.fromHtml(txtEntrada));
		
		

		final Calendar calSalida = new GregorianCalendar();
		calSalida.setTime(reserva.getSalida());

		String txtSalida = "<b>Salida</b><br/>" + Utils.dateToString(reserva.getSalida());
		hora = calSalida.get(Calendar.HOUR_OF_DAY);
		minuto = calSalida.get(Calendar.MINUTE);
		if (hora != 0 || minuto != 1)
			txtSalida += "<br/>" + Utils.padLeft(hora,2) + ":" + Utils.padLeft(minuto,2);
		final Button btnSalida = (Button) reservaView.findViewById(R.id.btnSalida);
		btnSalida.setText(Html.fromHtml(txtSalida));
		

		GridView gridview = (GridView) reservaView.findViewById(R.id.grid_calendario);
		
		TextView mnv1 = (TextView) reservaView.findViewById(R.id.text_month);

		// MyCalendar gets the grid, the month label and the reservation; the new instance is not
		// stored here.
		new MyCalendar(activity, gridview, mnv1, null, calEntrada.get(Calendar.MONTH), calEntrada.get(Calendar.YEAR), reserva);
		
		// Nights are computed from the two Calendar objects built above from the reservation's
		// entry and exit dates.
		String nochesTxt = "<b>" + activity.getResources().getString(R.string.noches) + ": " + TimeUtils.diasEntre(calEntrada, calSalida);
		TextView noches = (TextView) reservaView.findViewById(R.id.noches);		
		noches.setText(Html.fromHtml(nochesTxt));
		
		return reservaView;
	}
	
	/**
	 * Pre-fills the occupancy form with adults, children, extra beds and the pets text; numbers
	 * are shown as their decimal strings.
	 */
	public static View crearEditarOcupacion(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_ocupacion, null, false);
		
		EditText adultos = (EditText) reservaView.findViewById(R.id.ocupacion_adultos);
		adultos.setText(reserva.getAdultos()+"");
		EditText ninos = (EditText) reservaView.findViewById(R.id.ocupacion_ninos);
		ninos.setText(reserva.getNinos()+"");
		EditText supletorias = (EditText) reservaView.findViewById(R.id.ocupacion_supletorias);
		supletorias.setText(reserva.getSupletorias()+"");
		EditText mascotas = (EditText) reservaView.findViewById(R.id.ocupacion_mascotas);
		mascotas.setText(reserva.getMascotas());
		
		return reservaView;
	}
	
	/**
	 * Pre-fills the payment form with amount, deposit, bond and pending amount, and keeps pending
	 * equal to amount minus deposit while either field is edited. The bond is not part of that
	 * calculation.
	 */
	public static View crearEditarCobro(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_cobro, null, false);
	
		final EditText importe = (EditText) reservaView.findViewById(R.id.cobro_importe);
		importe.setText(Utils.doubleToString(reserva.getImporte()));
		final EditText senal = (EditText) reservaView.findViewById(R.id.cobro_senal);
		senal.setText(Utils.doubleToString(reserva.getSenal()));
		double d = reserva.getImporte() - reserva.getSenal();
		final TextView pendiente = (TextView) reservaView.findViewById(R.id.cobro_pendiente);
		pendiente.setText(Utils.doubleToString(d));
		EditText fianza = (EditText) reservaView.findViewById(R.id.cobro_fianza);
		fianza.setText(Utils.doubleToString(reserva.getFianza()));
		
		// Both watchers recompute from the current text of both fields, so editing either one
		// refreshes pending. Example: amount "500" and deposit "150" show 350; clearing the
		// deposit shows whatever Utils.stringToDouble makes of the empty text subtracted from 500.
		importe.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				double d = Utils.stringToDouble(importe.getText().toString()) - Utils.stringToDouble(senal.getText().toString());
				pendiente.setText(Utils.doubleToString(d));
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		senal.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double d = Utils.stringToDouble(importe.getText().toString()) - Utils.stringToDouble(senal.getText().toString());
				pendiente.setText(Utils.doubleToString(d));
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});		
		
		return reservaView;
	}	
	
	public static View crearEditarObservaciones(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_observaciones, null, false);
	
		EditText observaciones = (EditText) reservaView.findViewById(R.id.observaciones_observaciones);
		observaciones.setText(reserva.getObservaciones());
		
		return reservaView;
	}	
	
	/**
	 * Pre-fills the client contact form from the reservation's main-client fields.
	 */
	public static View crearEditarContacto(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_contacto, null, false);
	
		EditText nombre = (EditText) reservaView.findViewById(R.id.contacto_nombre);
		nombre.setText(reserva.getNombreC1());
		EditText ap1 = (EditText) reservaView.findViewById(R.id.contacto_apellido1);
		ap1.setText(reserva.getApellido1C1());
		
		// When the reservation is linked to a stored client (either client id positive), first
		// name and first surname become non-focusable and greyed, and the remove-client control is
		// shown. Otherwise the search-client control is shown instead.
		if (reserva.getClienteC1() > 0 || reserva.getClienteAuxC1() > 0) {
			reservaView.findViewById(R.id.contacto_quitarCliente).setVisibility(View.VISIBLE);
			
			nombre.setFocusable(false);
			nombre.setBackgroundColor(activity.getResources().getColor(R.color.disabled));
			
			ap1.setFocusable(false);
			ap1.setBackgroundColor(activity.getResources().getColor(R.color.disabled));
		} else {
			reservaView.findViewById(R.id.contacto_buscarCliente).setVisibility(View.VISIBLE);
		}
		

		
		EditText ap2 = (EditText) reservaView.findViewById(R.id.contacto_apellido2);
		ap2.setText(reserva.getApellido2C1());
		EditText t1 = (EditText) reservaView.findViewById(R.id.contacto_telefono1);
		t1.setText(reserva.getTelefonoC1());
		EditText t2 = (EditText) reservaView.findViewById(R.id.contacto_telefono2);
		t2.setText(reserva.getMovilC1());
		EditText email = (EditText) reservaView.findViewById(R.id.contacto_email);
		email.setText(reserva.getEmailC1());
		EditText nif = (EditText) reservaView.findViewById(R.id.contacto_nif);
		nif.setText(reserva.getNifC1());
		EditText direccion = (EditText) reservaView.findViewById(R.id.contacto_direccion);
		direccion.setText(reserva.getDireccionC1());		
		EditText cp = (EditText) reservaView.findViewById(R.id.contacto_cp);
		cp.setText(reserva.getCpC1());
		EditText provincia = (EditText) reservaView.findViewById(R.id.contacto_provincia);
		provincia.setText(reserva.getProvinciaC1());
		EditText localidad = (EditText) reservaView.findViewById(R.id.contacto_localidad);
		localidad.setText(reserva.getLocalidadC1());
		EditText pais = (EditText) reservaView.findViewById(R.id.contacto_pais);
		pais.setText(reserva.getPaisC1());
		EditText notas = (EditText) reservaView.findViewById(R.id.contacto_notas);
		notas.setText(reserva.getComentarioC1());		
		
		return reservaView;
	}	
		
	
	/**
	 * Fills the referral-source spinner with the prompt at position 0 and each option i at
	 * position i+1, and preselects the reservation's current source.
	 */
	public static View crearEditarConocieron(final MainActivity activity, final Reserva reserva, List<Conocer> conocer) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_conocieron, null, false);
	
		Spinner spinner = (Spinner) reservaView.findViewById(R.id.conocieron_spinner);
		List<String> lista = new ArrayList<String>();			
		lista.add(activity.getResources().getString(R.string.seleccionar));
		int index = 0;
		for (int i=0; i < conocer.size(); i++) {
			lista.add(conocer.get(i).getTexto());
			// index holds the list position of the matching source. If the reservation has a code
			// but no option matches, index stays 0 and the first real option is preselected.
			if (reserva.getConocer() > 0){
				if (reserva.getConocer() == conocer.get(i).getId()) {
					index = i;
				}
			}
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, lista);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		if (reserva.getConocer() > 0)
			spinner.setSelection(index+1);
		
		return reservaView;
	}
	
	/**
	 * Checks the radio button for the reservation's state: 1 waiting, 2 deposit pending, 3 deposit
	 * collected, 4 paid, 5 cancelled. Any other code leaves every button unchecked.
	 */
	public static View crearEditarEstado(final MainActivity activity, final Reserva reserva) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.edit_estado, null, false);
	
		switch (reserva.getEstado()) {
			case 1:
				((RadioButton)reservaView.findViewById(R.id.estadoEnEspera)).setChecked(true);
			break;
			case 2:
				((RadioButton)reservaView.findViewById(R.id.estadoPendienteSenal)).setChecked(true);
			break;
			case 3:
				((RadioButton)reservaView.findViewById(R.id.estadoSenalCobrada)).setChecked(true);
			break;
			case 4:
				((RadioButton)reservaView.findViewById(R.id.estadoCobrado)).setChecked(true);
			break;
			case 5:
				((RadioButton)reservaView.findViewById(R.id.estadoAnulado)).setChecked(true);
			break;
		}		
		
		return reservaView;
	}	
		
	
	/**
	 * Builds the header of a booking request: name, read state, date range with weekday names,
	 * nights, adults, children and requested accommodations. conAviso selects the list variant,
	 * which has a shorter name and a notes icon, instead of the detail variant, which has the full
	 * name and a title.
	 */
	public static View crearHeaderSolicitud(MainActivity activity, Solicitud solicitud, boolean conAviso) { 
		String[] dias = activity.getResources().getStringArray(R.array.dias_semana);
		String[] meses = activity.getResources().getStringArray(R.array.meses);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View solicitudView = inflater.inflate(R.layout.solicitud_header, null, false);
		solicitudView.setTag(""+solicitud.getId());
		
		String nom = solicitud.getNombre(); 
		if (solicitud.getApellido1() != null && solicitud.getApellido1().length() > 0)
			nom += " " + solicitud.getApellido1();
		
		// The second surname is added only in the detail variant (conAviso false).
		if (! conAviso)
			if (solicitud.getApellido2() != null && solicitud.getApellido2().length() > 0)
				nom += " " + solicitud.getApellido2();
		
		TextView nombreCliente = (TextView)solicitudView.findViewById(R.id.nombreHeader);
		nombreCliente.setText(nom.toUpperCase());
		
		Resources res = activity.getResources();
		TextView state = (TextView)solicitudView.findViewById(R.id.estadoHeader);
		// Request states 0 to 3 map to discarded (red), unread (yellow), read (green) and
		// converted to reservation (grey). Any other code leaves the state label unchanged.
		switch (solicitud.getEstado()) {
			case 0:
				state.setTextColor(activity.getResources().getColor(R.color.estado_rojo));
				state.setText(res.getString(R.string.descartada));
			break;
			case 1:
				state.setTextColor(activity.getResources().getColor(R.color.estado_amarillo));
				state.setText(res.getString(R.string.noLeida));
			break;
			case 2:
				state.setTextColor(activity.getResources().getColor(R.color.estado_verde));
				state.setText(res.getString(R.string.leida));
			break;
			case 3:
				state.setTextColor(activity.getResources().getColor(R.color.estado_gris));
				state.setText(res.getString(R.string.creadaReserva));
			break;
		}		
		
		Calendar calEntrada = new GregorianCalendar();
		calEntrada.setTime(solicitud.getEntrada());
		int currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;
		
		// Builds one HTML line "DAY, dd Month - DAY, dd Month" with bold weekday prefixes, using
		// the same Monday-first weekday mapping as the reservation headers. Times are not shown.
		String fechas = "<b>" + dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", </b>";
		fechas += Utils.padLeft(calEntrada.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calEntrada.get(Calendar.MONTH)];
		fechas += " - ";
		
		Calendar calSalida = new GregorianCalendar();
		calSalida.setTime(solicitud.getSalida());
		currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK);
		currentWeekDay --;
		if (currentWeekDay == 0)
			currentWeekDay = 7;
		
		fechas = fechas + "<b>" + dias[currentWeekDay - 1].substring(0, 3).toUpperCase() + ", </b>";
		fechas += Utils.padLeft(calSalida.get(Calendar.DAY_OF_MONTH), 2) + " " + meses[calSalida.get(Calendar.MONTH)];

		TextView fs = (TextView) solicitudView.findViewById(R.id.fechasHeader);
		fs.setText(Html.fromHtml(fechas));		
		
		int noches = TimeUtils.diasEntre(solicitud.getEntrada(), solicitud.getSalida());
		TextView nnoches = (TextView) solicitudView.findViewById(R.id.nochesHeader);
		nnoches.setText("" + noches);
		
		TextView btnNumAdultos = (TextView)solicitudView.findViewById(R.id.adultosHeader);
		btnNumAdultos.setText(""+solicitud.getAdultos());
		TextView btnNumNinos = (TextView)solicitudView.findViewById(R.id.ninosHeader);
		btnNumNinos.setText(""+solicitud.getNinos());
		
		if (conAviso) {
			if (solicitud.getComentario() != null && solicitud.getComentario().length() > 0) {
				View iNotas = solicitudView.findViewById(R.id.notasHeader);
				iNotas.setVisibility(View.VISIBLE);
			}
		} else {
			View btnTitulo = solicitudView.findViewById(R.id.tituloHeader);
			btnTitulo.setVisibility(View.VISIBLE);
		}
		
		// The accommodations panel appears only when the request names any, with names joined by
		// ", ".
		if (solicitud.getAlojamientos().size() > 0) {
			View alojamientosPanel = solicitudView.findViewById(R.id.alojamientosPanelHeader);
			alojamientosPanel.setVisibility(View.VISIBLE);
		
			String alojs = "";
			for (int i=0; i < solicitud.getAlojamientos().size(); i++) {
				alojs += solicitud.getAlojamientos().get(i).getNombre();
				if (i < solicitud.getAlojamientos().size()-1)
					alojs += ", ";
			}
			
			TextView tAlojs = (TextView)solicitudView.findViewById(R.id.alojamientosHeader);
			tAlojs.setText(alojs);
		}		
		
		return solicitudView;
	}
	
	/**
	 * Shows the request's optional extra data: comment, phone, email and the source it was sent
	 * from. Each panel appears only when its value is non-empty.
	 */
	public static View crearOtrosDatosSolicitud(MainActivity activity, Solicitud solicitud) {
		final Activity act = activity;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reservaView = inflater.inflate(R.layout.solicitud_otros_datos, null, false);
		
		if (solicitud.getComentario() != null && solicitud.getComentario().length() > 0) {
			LinearLayout panelComentario = (LinearLayout) reservaView.findViewById(R.id.panelComentario);
			panelComentario.setVisibility(View.VISIBLE);
			
			TextView tTxt = (TextView) reservaView.findViewById(R.id.comentario);
			tTxt.setText(solicitud.getComentario());
		}
		
		if (solicitud.getTelefono() != null && solicitud.getTelefono().length() > 0) {
			LinearLayout panelTelefono = (LinearLayout) reservaView.findViewById(R.id.panelTelefono);
			panelTelefono.setVisibility(View.VISIBLE);
			
			TextView ttv = (TextView) reservaView.findViewById(R.id.telefono);
			ttv.setText(PhoneNumberUtils.formatNumber(solicitud.getTelefono())+"");

			final String tel = solicitud.getTelefono();
			// Tapping the phone uses ACTION_CALL, which places the call directly instead of
			// opening the dialer and needs the CALL_PHONE permission.
			ttv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + tel));
					act.startActivity(callIntent);
				}
			});
		}
		
		if (solicitud.getEmail() != null && solicitud.getEmail().length() > 0) {
			LinearLayout panelEmail = (LinearLayout) reservaView.findViewById(R.id.panelEmail);
			panelEmail.setVisibility(View.VISIBLE);
			TextView tMail = (TextView) reservaView.findViewById(R.id.email);
			tMail.setText(solicitud.getEmail());
		}
		
		if (solicitud.getUrl() != null && solicitud.getUrl().length() > 0) {
			LinearLayout panelSource = (LinearLayout) reservaView.findViewById(R.id.panelSource);
			panelSource.setVisibility(View.VISIBLE);
			
			TextView tUrl = (TextView) reservaView.findViewById(R.id.source);
			tUrl.setText(activity.getResources().getString(R.string.enviadaDesde) + " " + solicitud.getUrl());
		}
		
		return reservaView;
	}	
	
	/**
	 * Shows the request action buttons only while the departure date is today or later. Unread or
	 * read requests (1, 2) get convert-to-reservation and discard. Discarded ones (0) get recover.
	 * Converted requests (3) get no buttons.
	 */
	public static View crearAccionesSolicitud(MainActivity activity, Solicitud solicitud) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View solicitudView = inflater.inflate(R.layout.solicitud_acciones, null, false);

		Date hoy = new Date();
		if (Utils.compararSoloFecha(solicitud.getSalida(), hoy) >= 0) {
			if (solicitud.getEstado() == 1 || solicitud.getEstado() == 2) {
				solicitudView.findViewById(R.id.botonPasarAReserva).setVisibility(View.VISIBLE);
				solicitudView.findViewById(R.id.botonDescartar).setVisibility(View.VISIBLE);
			} else if (solicitud.getEstado() == 0)
				solicitudView.findViewById(R.id.botonRecuperar).setVisibility(View.VISIBLE);
		}
		
		return solicitudView;
	}	
	
	/**
	 * Reuses the reservation dates layout to show the request's creation and modification dates.
	 */
	public static View crearFechasSolicitud(MainActivity activity, Solicitud solicitud) {  
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View solicitudView = inflater.inflate(R.layout.reserva_fechas, null, false);
		
		TextView fechas = (TextView) solicitudView.findViewById(R.id.fechasFechas);
		fechas.setText(activity.getString(R.string.alta) + ": " + Utils.dateToString(solicitud.getAlta()) + "      " + activity.getString(R.string.modificado) + ": " + Utils.dateToString(solicitud.getModificacion()));
		
		return solicitudView;
	}	
}
