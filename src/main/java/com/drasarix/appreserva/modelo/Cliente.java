/*
 * Models a client: it parses one from JSON, writes one back with toJSON, copies one for editing
 * with clonar, and compares two either for sorting or for detecting edits. The JSON constructor
 * and toJSON use the same campo keys, and neither reads nor writes reservas, which exist only in
 * memory. The campo constants are public and static, so the same names serve both directions.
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
 * Client stored under nombre_tabla, or under nombre_tabla_local while it has no server id. The
 * campo constants are the keys read by the JSON constructor and written by toJSON.
 */
public class Cliente implements Comparable<Cliente> {
	public static String nombre_tabla = "app_cliente";
	public static String nombre_tabla_local = "app_cliente_local";

	public static String campoId = "n_id";
	/**
	 * Optional in the JSON constructor, yet toJSON always writes it, as 0 when it was never set.
	 */
	public static String campoIdAux = "n_id_aux";
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoAlta = "d_alta";
	public static String campoModificacion = "d_modificacion";
	public static String campoNombre = "v_nombre";
	public static String campoApell1 = "v_apellido1";
	public static String campoApell2 = "v_apellido2";
	public static String campoNif = "v_nif";
	public static String campoDireccion = "v_direccion";
	public static String campoCP = "v_cp";
	public static String campoProvincia = "v_provincia";
	public static String campoLocalidad = "v_localidad";
	public static String campoPais = "v_pais";
	public static String campoTelefono1 = "v_telefono1";
	public static String campoTelefono2 = "v_telefono2";
	public static String campoEmail = "v_email";
	public static String campoNotas = "v_notas";

	/**
	 * id and idAux are 0 for a client built with the no-argument constructor.
	 */
	private int id;
	private int idAux;
	private int usuario;
	/**
	 * Both timestamps are taken from TimeUtils.getDateSinc() when the object is created, as in
	 * Reserva, so a new or edited client is stored with the time of the change.
	 */
	private Date alta = TimeUtils.getDateSinc();
	private Date modificacion = TimeUtils.getDateSinc();
	/**
	 * hayDatosReservaCambiados and compareTo call equals and compareTo on these fields, so they
	 * must stay non-null; the "" defaults keep that true for a new client.
	 */
	private String nombre = "";
	private String apellido1 = "";
	private String apellido2 = "";
	private String nif = "";
	private String direccion = "";
	private String cp = "";
	private String provincia = "";
	private String localidad = "";
	private String pais = "";
	private String telefono1 = "";
	private String telefono2 = "";
	private String email = "";
	private String notas = "";
	/**
	 * Held only in memory: neither the JSON constructor nor toJSON touches it.
	 */
	private List<Reserva> reservas = new ArrayList<Reserva>();

	public Cliente() {}

	/**
	 * Only idAux is optional, as in Reserva. Any other missing key stops parsing, and every later
	 * field keeps its default value.
	 */
	public Cliente(JSONObject jsonObject) {
		try {
			// Read first, so a row without n_id leaves every field at its default, with both dates
			// at the creation time.
			this.id = Utils.stringToInt(jsonObject.getString(Cliente.campoId));
			// has() guards the one optional key, so a row without n_id_aux keeps idAux at 0 and
			// parsing goes on.
			if(jsonObject.has(Cliente.campoIdAux)) this.idAux = Utils.stringToInt(jsonObject.getString(Cliente.campoIdAux));
			this.usuario = Utils.stringToInt(jsonObject.getString(Cliente.campoUsuarioId));
			// If a required key is missing from here on, alta and modificacion keep the time the
			// object was built, not the row's dates.
			this.alta = Utils.stringToDate(jsonObject.getString(Cliente.campoAlta));
			this.modificacion = Utils.stringToDate(jsonObject.getString(Cliente.campoModificacion));
			this.nombre = Utils.JSONString(jsonObject.getString(Cliente.campoNombre));
			this.apellido1 = Utils.JSONString(jsonObject.getString(Cliente.campoApell1));
			this.apellido2 = Utils.JSONString(jsonObject.getString(Cliente.campoApell2));
			this.nif = Utils.JSONString(jsonObject.getString(Cliente.campoNif));
			this.direccion = Utils.JSONString(jsonObject.getString(Cliente.campoDireccion));
			this.cp = Utils.JSONString(jsonObject.getString(Cliente.campoCP));
			this.provincia = Utils.JSONString(jsonObject.getString(Cliente.campoProvincia));
			this.localidad = Utils.JSONString(jsonObject.getString(Cliente.campoLocalidad));
			this.pais = Utils.JSONString(jsonObject.getString(Cliente.campoPais));
			this.telefono1 = Utils.JSONString(jsonObject.getString(Cliente.campoTelefono1));
			this.telefono2 = Utils.JSONString(jsonObject.getString(Cliente.campoTelefono2));
			this.email = Utils.JSONString(jsonObject.getString(Cliente.campoEmail));
			this.notas = Utils.JSONString(jsonObject.getString(Cliente.campoNotas));
		} catch (JSONException e) {
			// The error is logged and swallowed; the caller gets a partly filled object and no
			// sign that parsing stopped.
			Log.e("error",e.getMessage());
		}
	}

	/**
	 * Writes every scalar field, dates with Utils.dateToStringTime. reservas are not written.
	 * Returns null if any put fails.
	 */
	public JSONObject toJSON(){
		// Starts null so that the catch branch can hand null back to the caller.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(Cliente.campoId, this.id);
			// Written even when 0, although the JSON constructor treats it as optional.
			jsonObject.put(Cliente.campoIdAux, this.idAux);
			jsonObject.put(Cliente.campoUsuarioId, this.usuario);
			jsonObject.put(Cliente.campoAlta, Utils.dateToStringTime(this.alta));
			jsonObject.put(Cliente.campoModificacion, Utils.dateToStringTime(this.modificacion));
			jsonObject.put(Cliente.campoNombre, this.nombre);
			jsonObject.put(Cliente.campoApell1, this.apellido1);
			jsonObject.put(Cliente.campoApell2, this.apellido2);
			jsonObject.put(Cliente.campoNif, this.nif);
			jsonObject.put(Cliente.campoDireccion, this.direccion);
			jsonObject.put(Cliente.campoCP, this.cp);
			jsonObject.put(Cliente.campoProvincia, this.provincia);
			jsonObject.put(Cliente.campoLocalidad, this.localidad);
			jsonObject.put(Cliente.campoPais, this.pais);
			jsonObject.put(Cliente.campoTelefono1, this.telefono1);
			jsonObject.put(Cliente.campoTelefono2, this.telefono2);
			jsonObject.put(Cliente.campoEmail, this.email);
			jsonObject.put(Cliente.campoNotas, this.notas);
		} catch (JSONException e) {
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * Copy for editing: same ids, alta, data and reservas. modificacion is not copied and keeps
	 * the time the copy was made, so the saved edit is picked up by the next sync.
	 */
	public Cliente clonar() {
		Cliente c = new Cliente();
		c.id = id;
		c.idAux = idAux;
		c.usuario = usuario;
		// Date is mutable and the same object is shared, so changing it in place on the copy also
		// changes the original's alta.
		c.alta = alta;
		c.nombre = nombre;
		c.apellido1 = apellido1;
		c.apellido2 = apellido2;
		c.nif = nif;
		c.direccion = direccion;
		c.cp = cp;
		c.provincia = provincia;
		c.localidad = localidad;
		c.pais = pais;
		c.telefono1 = telefono1;
		c.telefono2 = telefono2;
		c.email = email;
		c.notas = notas;
		// A new list holding the same Reserva objects: adding or removing on the copy leaves the
		// original's list alone, but edits to a Reserva show through both.
		c.reservas = new ArrayList<Reserva>(reservas);
		return c;
	}

	/**
	 * True when any field the reservation form carries for its client differs in otro.
	 */
	public boolean hayDatosReservaCambiados(Cliente otro) {
		// Uses equals, so case counts: "Ana" and "ana" differ here, although compareTo ranks them
		// equal. A null field in otro counts as a change, because equals(null) is false; a null
		// field in this object throws. id, idAux, usuario, the dates and reservas are not
		// compared.
		return !nombre.equals(otro.getNombre()) || !apellido1.equals(otro.getApellido1()) ||
				!apellido2.equals(otro.getApellido2()) || !telefono1.equals(otro.getTelefono1()) ||
				!telefono2.equals(otro.getTelefono2()) || !email.equals(otro.getEmail()) ||
				!nif.equals(otro.getNif()) || !direccion.equals(otro.getDireccion()) ||
				!cp.equals(otro.getCp()) || !provincia.equals(otro.getProvincia()) ||
				!localidad.equals(otro.getLocalidad()) || !pais.equals(otro.getPais()) ||
				!notas.equals(otro.getNotas());
	}

	/**
	 * Same order as the client queries: nombre and apellido1 ignoring case, then apellido2.
	 */
	@Override
	public int compareTo(Cliente otro) {
		// Returns the first non-zero result. For example, "ana" against "Ana" gives 0, so
		// apellido1 decides.
		int r = nombre.compareToIgnoreCase(otro.getNombre());
		if (r == 0) r = apellido1.compareToIgnoreCase(otro.getApellido1());
		// Only apellido2 is compared with case: "Zapata" sorts before "alonso", because upper-case
		// letters have lower char values.
		if (r == 0) r = apellido2.compareTo(otro.getApellido2());
		return r;
	}

	/**
	 * There are no equals or hashCode overrides, so compareTo can return 0 for clients that equals
	 * treats as different. Sorted sets or maps keep only one of two clients with the same three
	 * names.
	 */
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getIdAux() { return idAux; }
	public void setIdAux(int idAux) { this.idAux = idAux; }
	public int getUsuario() { return usuario; }
	public void setUsuario(int usuario) { this.usuario = usuario; }
	public Date getAlta() { return alta; }
	public void setAlta(Date alta) { this.alta = alta; }
	public Date getModificacion() { return modificacion; }
	/**
	 * The only way to stamp a later time; otherwise the field keeps the time the object was built
	 * or the value parsed from JSON.
	 */
	public void setModificacion(Date modificacion) { this.modificacion = modificacion; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }
	public String getApellido1() { return apellido1; }
	public void setApellido1(String apellido1) { this.apellido1 = apellido1; }
	public String getApellido2() { return apellido2; }
	public void setApellido2(String apellido2) { this.apellido2 = apellido2; }
	public String getNif() { return nif; }
	public void setNif(String nif) { this.nif = nif; }
	public String getDireccion() { return direccion; }
	public void setDireccion(String direccion) { this.direccion = direccion; }
	public String getCp() { return cp; }
	public void setCp(String cp) { this.cp = cp; }
	public String getProvincia() { return provincia; }
	public void setProvincia(String provincia) { this.provincia = provincia; }
	public String getLocalidad() { return localidad; }
	public void setLocalidad(String localidad) { this.localidad = localidad; }
	public String getPais() { return pais; }
	public void setPais(String pais) { this.pais = pais; }
	public String getTelefono1() { return telefono1; }
	public void setTelefono1(String telefono1) { this.telefono1 = telefono1; }
	public String getTelefono2() { return telefono2; }
	public void setTelefono2(String telefono2) { this.telefono2 = telefono2; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getNotas() { return notas; }
	public void setNotas(String notas) { this.notas = notas; }
	public List<Reserva> getReservas() { return reservas; }
	/**
	 * Stores the given list itself, so later changes made by the caller show through getReservas.
	 */
	public void setReservas(List<Reserva> reservas) { this.reservas = reservas; }
}
