/*
 * Holds one booking: its dates, guest counts, the main client's contact data and the amounts. The
 * static column names double as JSON keys. A booking is either built blank with defaults for a new
 * entry or parsed from a JSON row, and toJSON writes the same keys back, adding one extra key only
 * when alojamientoOld is set. The linked Estado, Cliente and Alojamiento objects live only in
 * memory and are never serialized. validar checks the current state and expects alojamientosObj to
 * have been filled by the caller beforehand.
 */
package com.drasarix.appreserva.modelo;

import android.content.res.Resources;
import android.util.Log;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Reserva{
	/**
	 * Two table names are kept. Nothing in this class reads either of them, so callers choose
	 * which one applies.
	 */
	public static String nombre_tabla = "app_reserva";				//Nombre en BD de la tabla
	public static String nombre_tabla_local = "app_reserva_local";

	public static String campoId = "n_id";							//Identificador
	/**
	 * Unlike campoId, this key is read only when the JSON has it, but toJSON always writes it, 0
	 * included.
	 */
	public static String campoIdAux = "n_id_aux";
	public static String campoUsuarioId = "n_usuario_id";			//Usuario propietario del registro
	public static String campoAlta = "d_alta";						//Fecha alta
	public static String campoModificacion = "d_modificacion";		//Fecha modificacion
	public static String campoEstadoId = "n_estado_id";				//Estado
	public static String campoEntrada = "d_entrada";				//Fecha de entrada
	public static String campoSalida = "d_salida";					//Fecha de salida
	public static String campoAdultos = "n_adultos";				//Numero de adultos
	public static String campoNinos = "n_ninos";					//Numero de niños
	public static String campoSupletorias = "n_supletorias";		//Numero de camas supletorias
	public static String campoMascotas = "v_mascotas";				//Nombre de la mascota
	public static String campoClienteIdC1 = "n_cliente_id_c1";		//Cliente principal
	/**
	 * Optional on input like campoIdAux and always written on output.
	 */
	public static String campoClienteIdAuxC1 = "n_cliente_id_aux_c1";
	public static String campoNombreC1 = "v_nombre_c1";				//Nombre del cliente
	public static String campoApell1C1 = "v_apell_1_c1";			//1º Apellido del cliente
	public static String campoApell2C1 = "v_apell_2_c1"; 			//2º apellido del cliente
	public static String campoTelefonoC1 = "v_telefono_c1";			//Telefono fijo del cliente
	public static String campoMovilC1 = "v_movil_c1";				//Telefono movil del cliente
	public static String campoEmailC1 = "v_email_c1";				//Email del cliente
	public static String campoNifC1 = "v_nif_c1";					//NIF del cliente
	public static String campoDireccionC1 = "v_direccion_c1";		//Direccion del cliente
	public static String campoCPC1 = "v_cp_c1";						//Código postal del cliente
	public static String campoProvinciaC1 = "v_provincia_c1";		//Provincia del cliente
	public static String campoLocalidadC1 = "v_localidad_c1";		//Localidad del cliente
	public static String campoPaisC1 = "v_pais_c1";					//Pais del cliente
	public static String campoComentarioC1 = "v_comentario_c1";		//Comentario del cliente
	public static String campoObservaciones = "v_observaciones";	//Observaciones de la reserva
	public static String campoImporte = "n_total";					//Importe total de la reserva
	public static String campoSenal = "n_senal";					//Total de la señal de la reserva
	public static String campoFianza = "n_fianza";					//Fianza
	/**
	 * Uses the same key string, n_conocer_id, as UsuarioConocer.campoConocerId.
	 */
	public static String campoConocer = "n_conocer_id";
	
	private int id;
	private int idAux;
	private int usuario;
	/**
	 * No constructor sets estadoObj or clienteObj, and toJSON skips them, so they stay null until
	 * a caller uses the setters.
	 */
	private Estado estadoObj;
	private Cliente clienteObj;
	/**
	 * Both stamps are taken from TimeUtils.getDateSinc() when the object is created. The JSON
	 * constructor then overwrites them with the parsed values.
	 */
	private Date alta = TimeUtils.getDateSinc();
	private Date modificacion = TimeUtils.getDateSinc();
	/**
	 * Starting state for a blank booking; the JSON constructor replaces it with n_estado_id.
	 */
	private int estado = 1;
	/**
	 * Only the no-arg constructor gives these a value up front. In the JSON constructor they stay
	 * null if parsing stops on an earlier key.
	 */
	private Date entrada;
	private Date salida;
	/**
	 * A blank booking starts with two adults. Children, extra beds and the amounts start at 0.
	 */
	private int adultos = 2;
	private int ninos;
	private int supletorias;
	/**
	 * Text fields start empty rather than null. A new booking therefore serializes empty strings,
	 * and the StringUtils.isEmpty checks in validar see an empty value.
	 */
	private String mascotas = "";
	private int clienteC1;
	private int clienteAuxC1;
	private String nombreC1 = "";
	private String apellido1C1 = "";
	private String apellido2C1 = "";
	private String telefonoC1 = "";
	private String movilC1 = "";
	private String emailC1 = "";
	private String nifC1 = "";
	private String direccionC1 = "";
	private String cpC1 = "";
	private String provinciaC1 = "";
	private String localidadC1 = "";
	private String paisC1 = "";
	private String comentarioC1 = "";
	private String observaciones = "";
	private double importe;
	private double senal;
	private double fianza;
	private int conocer;
	/**
	 * Starts as an empty list so that validar can call size() on a new booking. The setter stores
	 * the caller's list reference and the getter returns that same list, so edits made through
	 * either one change this booking.
	 */
	private List<Alojamiento> alojamientosObj = new ArrayList<>();

	/**
	 * Variable para saber si la reserva tiene conflictos con otras reservas
	 */
	private boolean estaOcupada = false;

	/**
	 * Alojamiento origen. Util para cuando se cambia un alojamiento de una reserva
	 */
	private int alojamientoOld = 0;
	
	/**
	 * Builds a blank booking for the current local day. entrada is today at 00:01:00.000 and
	 * salida is the same time one day later; for example, creating it on day D at 15:42 gives D
	 * 00:01 to D+1 00:01.
	 */
	public Reserva() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		entrada = cal.getTime();
		// Adding to DAY_OF_MONTH rolls over into the next month or year, so creating the booking
		// on the last day of a month still gives a valid next day.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		salida = cal.getTime();
		// The owner is whatever id the user singleton holds at construction time. A later login
		// change does not update it.
		usuario = UsuarioSingleton.getInstance().getId();
	}

	/**
	 * Each value is read with getString and converted by the Utils helpers. Every key is required
	 * except n_id_aux and n_cliente_id_aux_c1, which are first checked with has(). The first
	 * missing required key throws a JSONException, which is logged. Fields after that key keep
	 * their defaults (empty strings, estado 1, adultos 2), while entrada and salida stay null.
	 * Here usuario comes from the JSON, not from the singleton.
	 */
	public Reserva(JSONObject jsonObject) {
		try {
			this.id = Utils.stringToInt(jsonObject.getString(Reserva.campoId));
			if(jsonObject.has(Reserva.campoIdAux)) this.idAux = Utils.stringToInt(jsonObject.getString(Reserva.campoIdAux));
			this.usuario = Utils.stringToInt(jsonObject.getString(Reserva.campoUsuarioId));
			this.alta = Utils.stringToDate(jsonObject.getString(Reserva.campoAlta));
			this.modificacion = Utils.stringToDate(jsonObject.getString(Reserva.campoModificacion));
			this.estado = Utils.stringToInt(jsonObject.getString(Reserva.campoEstadoId));
			this.entrada = Utils.stringToDate(jsonObject.getString(Reserva.campoEntrada));
			this.salida = Utils.stringToDate(jsonObject.getString(Reserva.campoSalida));
			this.adultos = Utils.stringToInt(jsonObject.getString(Reserva.campoAdultos));
			this.ninos = Utils.stringToInt(jsonObject.getString(Reserva.campoNinos));
			this.supletorias = Utils.stringToInt(jsonObject.getString(Reserva.campoSupletorias));
			// Text values go through Utils.JSONString, while ids and counts go through stringToInt
			// and the amounts through stringToDouble.
			this.mascotas = Utils.JSONString(jsonObject.getString(Reserva.campoMascotas));
			this.clienteC1 = Utils.stringToInt(jsonObject.getString(Reserva.campoClienteIdC1));
			if(jsonObject.has(Reserva.campoClienteIdAuxC1)) this.clienteAuxC1 = Utils.stringToInt(jsonObject.getString(Reserva.campoClienteIdAuxC1));
			this.nombreC1 = Utils.JSONString(jsonObject.getString(Reserva.campoNombreC1));
			this.apellido1C1 = Utils.JSONString(jsonObject.getString(Reserva.campoApell1C1));
			this.apellido2C1 = Utils.JSONString(jsonObject.getString(Reserva.campoApell2C1));
			this.telefonoC1 = Utils.JSONString(jsonObject.getString(Reserva.campoTelefonoC1));
			this.movilC1 = Utils.JSONString(jsonObject.getString(Reserva.campoMovilC1));
			this.emailC1 = Utils.JSONString(jsonObject.getString(Reserva.campoEmailC1));
			this.nifC1 = Utils.JSONString(jsonObject.getString(Reserva.campoNifC1));
			this.direccionC1 = Utils.JSONString(jsonObject.getString(Reserva.campoDireccionC1));
			this.cpC1 = Utils.JSONString(jsonObject.getString(Reserva.campoCPC1));
			this.provinciaC1 = Utils.JSONString(jsonObject.getString(Reserva.campoProvinciaC1));
			this.localidadC1 = Utils.JSONString(jsonObject.getString(Reserva.campoLocalidadC1));
			this.paisC1 = Utils.JSONString(jsonObject.getString(Reserva.campoPaisC1));
			this.comentarioC1 = Utils.JSONString(jsonObject.getString(Reserva.campoComentarioC1));
			this.observaciones = Utils.JSONString(jsonObject.getString(Reserva.campoObservaciones));
			this.importe = Utils.stringToDouble(jsonObject.getString(Reserva.campoImporte));
			this.senal = Utils.stringToDouble(jsonObject.getString(Reserva.campoSenal));
			this.fianza = Utils.stringToDouble(jsonObject.getString(Reserva.campoFianza));
			this.conocer = Utils.stringToInt(jsonObject.getString(Reserva.campoConocer));

		} catch (JSONException e) {
			Log.e("error",e.getMessage());
		}
	}
	
	/**
	 * Writes every scalar field under the same keys the JSON constructor reads. Dates are
	 * formatted with Utils.dateToStringTime, and ints and doubles are put as JSON numbers. If any
	 * put throws, the method returns null rather than a partly filled object.
	 */
	public JSONObject toJSON(){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(Reserva.campoId, this.id);
			jsonObject.put(Reserva.campoIdAux, this.idAux);
			jsonObject.put(Reserva.campoUsuarioId, this.usuario);
			jsonObject.put(Reserva.campoAlta, Utils.dateToStringTime(this.alta));
			jsonObject.put(Reserva.campoModificacion, Utils.dateToStringTime(this.modificacion));
			jsonObject.put(Reserva.campoEstadoId, this.estado);
			jsonObject.put(Reserva.campoEntrada, Utils.dateToStringTime(this.entrada));
			jsonObject.put(Reserva.campoSalida, Utils.dateToStringTime(this.salida));
			jsonObject.put(Reserva.campoAdultos, this.adultos);
			jsonObject.put(Reserva.campoNinos, this.ninos);
			jsonObject.put(Reserva.campoSupletorias, this.supletorias);
			jsonObject.put(Reserva.campoMascotas, this.mascotas);
			jsonObject.put(Reserva.campoClienteIdC1, this.clienteC1);
			jsonObject.put(Reserva.campoClienteIdAuxC1, this.clienteAuxC1);
			jsonObject.put(Reserva.campoNombreC1, this.nombreC1);
			jsonObject.put(Reserva.campoApell1C1, this.apellido1C1);
			jsonObject.put(Reserva.campoApell2C1, this.apellido2C1);
			jsonObject.put(Reserva.campoTelefonoC1, this.telefonoC1);
			jsonObject.put(Reserva.campoMovilC1, this.movilC1);
			jsonObject.put(Reserva.campoEmailC1, this.emailC1);
			jsonObject.put(Reserva.campoNifC1, this.nifC1);
			jsonObject.put(Reserva.campoDireccionC1, this.direccionC1);
			jsonObject.put(Reserva.campoCPC1, this.cpC1);
			jsonObject.put(Reserva.campoProvinciaC1, this.provinciaC1);
			jsonObject.put(Reserva.campoLocalidadC1, this.localidadC1);
			jsonObject.put(Reserva.campoPaisC1, this.paisC1);
			jsonObject.put(Reserva.campoComentarioC1, this.comentarioC1);
			jsonObject.put(Reserva.campoObservaciones, this.observaciones);
			jsonObject.put(Reserva.campoImporte, this.importe);
			jsonObject.put(Reserva.campoSenal, this.senal);
			jsonObject.put(Reserva.campoFianza, this.fianza);
			jsonObject.put(Reserva.campoConocer, this.conocer);
			// n_alojamiento_id is added only when alojamientoOld is positive. With the default 0,
			// or with a negative value, the key is left out entirely.
			if(this.alojamientoOld > 0) jsonObject.put("n_alojamiento_id", this.alojamientoOld);
		} catch (JSONException e) {
			jsonObject = null;
		}
		return jsonObject;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUsuario() {
		return usuario;
	}

	public void setUsuario(int usuario) {
		this.usuario = usuario;
	}

	public Date getAlta() {
		return alta;
	}

	public void setAlta(Date alta) {
		this.alta = alta;
	}

	public Date getModificacion() {
		return modificacion;
	}

	public void setModificacion(Date modificacion) {
		this.modificacion = modificacion;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public Date getEntrada() {
		return entrada;
	}

	public void setEntrada(Date entrada) {
		this.entrada = entrada;
	}

	public Date getSalida() {
		return salida;
	}

	public void setSalida(Date salida) {
		this.salida = salida;
	}

	public int getAdultos() {
		return adultos;
	}

	public void setAdultos(int adultos) {
		this.adultos = adultos;
	}

	public int getNinos() {
		return ninos;
	}

	public void setNinos(int ninos) {
		this.ninos = ninos;
	}

	public int getSupletorias() {
		return supletorias;
	}

	public void setSupletorias(int supletorias) {
		this.supletorias = supletorias;
	}

	public String getMascotas() {
		return mascotas;
	}

	public void setMascotas(String mascotas) {
		this.mascotas = mascotas;
	}

	public int getClienteC1() {
		return clienteC1;
	}

	public void setClienteC1(int clienteC1) {
		this.clienteC1 = clienteC1;
	}

	public int getClienteAuxC1() {
		return clienteAuxC1;
	}

	public void setClienteAuxC1(int clienteAuxC1) {
		this.clienteAuxC1 = clienteAuxC1;
	}

	public String getNombreC1() {
		return nombreC1;
	}

	public void setNombreC1(String nombreC1) {
		this.nombreC1 = nombreC1;
	}

	public String getApellido1C1() {
		return apellido1C1;
	}

	public void setApellido1C1(String apellido1C1) {
		this.apellido1C1 = apellido1C1;
	}

	public String getApellido2C1() {
		return apellido2C1;
	}

	public void setApellido2C1(String apellido2C1) {
		this.apellido2C1 = apellido2C1;
	}

	public String getTelefonoC1() {
		return telefonoC1;
	}

	public void setTelefonoC1(String telefonoC1) {
		this.telefonoC1 = telefonoC1;
	}

	public String getMovilC1() {
		return movilC1;
	}

	public void setMovilC1(String movilC1) {
		this.movilC1 = movilC1;
	}

	public String getEmailC1() {
		return emailC1;
	}

	public void setEmailC1(String emailC1) {
		this.emailC1 = emailC1;
	}

	public String getNifC1() {
		return nifC1;
	}

	public void setNifC1(String nifC1) {
		this.nifC1 = nifC1;
	}

	public String getDireccionC1() {
		return direccionC1;
	}

	public void setDireccionC1(String direccionC1) {
		this.direccionC1 = direccionC1;
	}

	public String getCpC1() {
		return cpC1;
	}

	public void setCpC1(String cpC1) {
		this.cpC1 = cpC1;
	}

	public String getProvinciaC1() {
		return provinciaC1;
	}

	public void setProvinciaC1(String provinciaC1) {
		this.provinciaC1 = provinciaC1;
	}

	public String getLocalidadC1() {
		return localidadC1;
	}

	public void setLocalidadC1(String localidadC1) {
		this.localidadC1 = localidadC1;
	}

	public String getPaisC1() {
		return paisC1;
	}

	public void setPaisC1(String paisC1) {
		this.paisC1 = paisC1;
	}

	public String getComentarioC1() {
		return comentarioC1;
	}

	public void setComentarioC1(String comentarioC1) {
		this.comentarioC1 = comentarioC1;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public double getImporte() {
		return importe;
	}

	public void setImporte(double importe) {
		this.importe = importe;
	}

	public double getSenal() {
		return senal;
	}

	public void setSenal(double senal) {
		this.senal = senal;
	}

	public double getFianza() {
		return fianza;
	}

	public void setFianza(double fianza) {
		this.fianza = fianza;
	}

	public int getConocer() {
		return conocer;
	}

	public void setConocer(int conocer) {
		this.conocer = conocer;
	}

	public int getIdAux() {
		return idAux;
	}

	public void setIdAux(int idAux) {
		this.idAux = idAux;
	}

	public Estado getEstadoObj() {
		return estadoObj;
	}

	/**
	 * Returns the live list itself, not a copy, so callers adding accommodations here change what
	 * validar sees.
	 */
	public List<Alojamiento> getAlojamientosObj() {
		return alojamientosObj;
	}

	public void setAlojamientosObj(List<Alojamiento> alojamientosObj) {
		this.alojamientosObj = alojamientosObj;
	}

	public void setEstadoObj(Estado estadoObj) {
		this.estadoObj = estadoObj;
	}

	public Cliente getClienteObj() {
		return clienteObj;
	}

	public void setClienteObj(Cliente clienteObj) {
		this.clienteObj = clienteObj;
	}

	public boolean isEstaOcupada() {
		return estaOcupada;
	}

	public void setEstaOcupada(boolean estaOcupada) {
		this.estaOcupada = estaOcupada;
	}

	public int getAlojamientoOld() {
		return alojamientoOld;
	}

	public void setAlojamientoOld(int alojamientoOld) {
		this.alojamientoOld = alojamientoOld;
	}

	/**
	 * Runs every check rather than stopping at the first failure, and adds messages from the given
	 * Resources in this order: no accommodation, a malformed non-empty email, a stay shorter than
	 * one day, a salida too far in the past, and an empty main client name. An empty list means
	 * the booking passed.
	 */
	public List<String> validar(Resources resources){
		List<String> errores = new ArrayList<>();

		if(this.alojamientosObj.size() == 0)
			errores.add(resources.getString(R.string.errorNoAlojamiento));
		// An empty email is accepted; only a non-empty one has to pass Utils.isValidEmail.
		if(!StringUtils.isEmpty(this.emailC1) && !Utils.isValidEmail(this.emailC1))
			errores.add(resources.getString(R.string.errorEmailNoValido));
		// entrada and salida must be at least one day apart, as counted by TimeUtils.diasEntre. A
		// result of 0 or less adds the error.
		if(TimeUtils.diasEntre(this.entrada,this.salida) < 1)
			errores.add(resources.getString(R.string.errorSalidaAnterior));
		// The reference point is the device clock through new Date(), not the synced date used for
		// alta. By the same count as the previous check, a salida up to 30 days back is accepted
		// and anything further back adds the error.
		if(TimeUtils.diasEntre(new Date(),this.salida) < -30)
			errores.add(resources.getString(R.string.errorEntradaNoValida));
		if(StringUtils.isEmpty(this.nombreC1))
			errores.add(resources.getString(R.string.errorNombreC1Vacio));
		return  errores;
	}
}
