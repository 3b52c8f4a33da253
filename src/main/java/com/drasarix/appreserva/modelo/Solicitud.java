/*
 * Holds one booking request received from the server and writes it back as JSON. The JSON
 * constructor and toJSON use the same campo strings as keys, so a field missing from one side is
 * missing from both. Counts and ids arrive as text and are parsed through Utils. Dates go through
 * Utils in both directions. The alojamientos list is never touched by either conversion, so it has
 * to be filled separately.
 */
package com.drasarix.appreserva.modelo;

import android.util.Log;

import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking request received from the server. estado: 0 discarded, 1 unread, 2 read, 3 turned into
 * a reserva. Its alojamientos come from app_solicitud_alojamiento and are neither read from nor
 * written to the JSON.
 */
public class Solicitud {
	/**
	 * nombre_tabla names the request table, and the campo strings below are the keys that the
	 * constructor reads and toJSON writes.
	 */
	public static String nombre_tabla = "app_solicitud";

	public static String campoId = "n_id";
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoAlta = "d_alta";
	public static String campoModificacion = "d_modificacion";
	public static String campoEstado = "n_estado";
	public static String campoEntrada = "d_entrada";
	public static String campoSalida = "d_salida";
	public static String campoAdultos = "n_adultos";
	public static String campoNinos = "n_ninos";
	public static String campoNombre = "v_nombre";
	public static String campoApell1 = "v_apell_1";
	public static String campoApell2 = "v_apell_2";
	public static String campoTelefono = "v_telefono";
	public static String campoEmail = "v_email";
	public static String campoComentario = "v_comentario";
	public static String campoTipo = "v_tipo";
	public static String campoUrl = "v_url";

	private int id;
	private int usuario;
	/**
	 * Both timestamps default to TimeUtils.getDateSinc() at construction, so a request built with
	 * the empty constructor already carries them.
	 */
	private Date alta = TimeUtils.getDateSinc();
	private Date modificacion = TimeUtils.getDateSinc();
	/**
	 * A new request starts unread (1), and a JSON object that stops parsing before n_estado keeps
	 * this value.
	 */
	private int estado = 1;
	/**
	 * entrada and salida have no default and stay null until they are parsed or set.
	 */
	private Date entrada;
	private Date salida;
	private int adultos;
	private int ninos;
	private String nombre = "";
	private String apellido1 = "";
	private String apellido2 = "";
	private String telefono = "";
	private String email = "";
	private String comentario = "";
	private String tipo = "";
	private String url = "";
	/**
	 * The list starts empty rather than null, so callers can iterate it without a null check.
	 */
	private List<Alojamiento> alojamientos = new ArrayList<Alojamiento>();

	public Solicitud() {}

	/**
	 * Every key is required. A missing one is logged and stops parsing, so every later field
	 * keeps its default value.
	 */
	public Solicitud(JSONObject jsonObject) {
		// The keys are read in declaration order, which decides what a partial object keeps. For
		// example, an object without n_estado still sets id, usuario, alta and modificacion, while
		// estado stays 1, entrada and salida stay null and every text field stays "".
		try {
			// getString also accepts numeric values, because org.json turns them into text. So the
			// numbers that toJSON writes can be read back here.
			this.id = Utils.stringToInt(jsonObject.getString(Solicitud.campoId));
			this.usuario = Utils.stringToInt(jsonObject.getString(Solicitud.campoUsuarioId));
			this.alta = Utils.stringToDate(jsonObject.getString(Solicitud.campoAlta));
			this.modificacion = Utils.stringToDate(jsonObject.getString(Solicitud.campoModificacion));
			this.estado = Utils.stringToInt(jsonObject.getString(Solicitud.campoEstado));
			this.entrada = Utils.stringToDate(jsonObject.getString(Solicitud.campoEntrada));
			this.salida = Utils.stringToDate(jsonObject.getString(Solicitud.campoSalida));
			this.adultos = Utils.stringToInt(jsonObject.getString(Solicitud.campoAdultos));
			this.ninos = Utils.stringToInt(jsonObject.getString(Solicitud.campoNinos));
			this.nombre = Utils.JSONString(jsonObject.getString(Solicitud.campoNombre));
			this.apellido1 = Utils.JSONString(jsonObject.getString(Solicitud.campoApell1));
			this.apellido2 = Utils.JSONString(jsonObject.getString(Solicitud.campoApell2));
			this.telefono = Utils.JSONString(jsonObject.getString(Solicitud.campoTelefono));
			this.email = Utils.JSONString(jsonObject.getString(Solicitud.campoEmail));
			this.comentario = Utils.JSONString(jsonObject.getString(Solicitud.campoComentario));
			this.tipo = Utils.JSONString(jsonObject.getString(Solicitud.campoTipo));
			this.url = Utils.JSONString(jsonObject.getString(Solicitud.campoUrl));
		} catch (JSONException e) {
			// The exception only ends up in the log, and the caller still gets a partly filled
			// object with no sign of the failure.
			Log.e("error",e.getMessage());
		}
	}

	/**
	 * Writes every scalar field, dates with Utils.dateToStringTime. Returns null if any put fails.
	 */
	public JSONObject toJSON(){
		// The object starts as null so that any failed put yields null instead of a half-filled
		// object.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			// ids and counts are written as JSON numbers, while the text fields and the converted
			// dates are written as strings.
			jsonObject.put(Solicitud.campoId, this.id);
			jsonObject.put(Solicitud.campoUsuarioId, this.usuario);
			jsonObject.put(Solicitud.campoAlta, Utils.dateToStringTime(this.alta));
			jsonObject.put(Solicitud.campoModificacion, Utils.dateToStringTime(this.modificacion));
			jsonObject.put(Solicitud.campoEstado, this.estado);
			jsonObject.put(Solicitud.campoEntrada, Utils.dateToStringTime(this.entrada));
			jsonObject.put(Solicitud.campoSalida, Utils.dateToStringTime(this.salida));
			jsonObject.put(Solicitud.campoAdultos, this.adultos);
			jsonObject.put(Solicitud.campoNinos, this.ninos);
			jsonObject.put(Solicitud.campoNombre, this.nombre);
			jsonObject.put(Solicitud.campoApell1, this.apellido1);
			jsonObject.put(Solicitud.campoApell2, this.apellido2);
			jsonObject.put(Solicitud.campoTelefono, this.telefono);
			jsonObject.put(Solicitud.campoEmail, this.email);
			jsonObject.put(Solicitud.campoComentario, this.comentario);
			jsonObject.put(Solicitud.campoTipo, this.tipo);
			jsonObject.put(Solicitud.campoUrl, this.url);
		} catch (JSONException e) {
			// A partly built object is dropped, so callers must check for null before using the
			// result.
			jsonObject = null;
		}
		return jsonObject;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getUsuario() { return usuario; }
	public void setUsuario(int usuario) { this.usuario = usuario; }
	public Date getAlta() { return alta; }
	public void setAlta(Date alta) { this.alta = alta; }
	public Date getModificacion() { return modificacion; }
	public void setModificacion(Date modificacion) { this.modificacion = modificacion; }
	public int getEstado() { return estado; }
	public void setEstado(int estado) { this.estado = estado; }
	public Date getEntrada() { return entrada; }
	public void setEntrada(Date entrada) { this.entrada = entrada; }
	public Date getSalida() { return salida; }
	public void setSalida(Date salida) { this.salida = salida; }
	public int getAdultos() { return adultos; }
	public void setAdultos(int adultos) { this.adultos = adultos; }
	public int getNinos() { return ninos; }
	public void setNinos(int ninos) { this.ninos = ninos; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }
	public String getApellido1() { return apellido1; }
	public void setApellido1(String apellido1) { this.apellido1 = apellido1; }
	public String getApellido2() { return apellido2; }
	public void setApellido2(String apellido2) { this.apellido2 = apellido2; }
	public String getTelefono() { return telefono; }
	public void setTelefono(String telefono) { this.telefono = telefono; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getComentario() { return comentario; }
	public void setComentario(String comentario) { this.comentario = comentario; }
	public String getTipo() { return tipo; }
	public void setTipo(String tipo) { this.tipo = tipo; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	/**
	 * Returns the list itself, not a copy, so changes made through it change this request. There
	 * is no setter.
	 */
	public List<Alojamiento> getAlojamientos() { return alojamientos; }
}
