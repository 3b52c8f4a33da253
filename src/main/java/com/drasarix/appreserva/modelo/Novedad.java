package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News item for the user. titulo and texto are HTML. Only active, unread items are shown.
 */
public class Novedad {
	public static String nombre_tabla = "app_novedad";
	public static String campoId = "n_id";
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoTitulo = "v_titulo";
	public static String campoTexto = "v_texto";
	public static String campoFechaAlta = "d_alta";
	public static String campoActiva = "n_activa";
	public static String campoLeida = "n_leida";

	private int id;
	private int usuarioId;
	private String titulo = "";
	private String texto = "";
	private Date fechaAlta;
	private boolean activa = false;
	private boolean leida = false;

	public Novedad() {}

	/**
	 * usuarioId comes from UsuarioSingleton and campoUsuarioId is not read. activa and leida are
	 * true only for the value 1. A missing key stops parsing silently and leaves the defaults.
	 */
	public Novedad(JSONObject jsonObject) {
		try {
			this.usuarioId = UsuarioSingleton.getInstance().getId();
			this.id = Utils.stringToInt(jsonObject.getString(Novedad.campoId));
			this.titulo = Utils.JSONString(jsonObject.getString(Novedad.campoTitulo));
			this.texto = Utils.JSONString(jsonObject.getString(Novedad.campoTexto));
			this.fechaAlta = Utils.stringToDate(jsonObject.getString(Novedad.campoFechaAlta));
			this.activa = Utils.stringToInt(jsonObject.getString(Novedad.campoActiva)) == 1;
			this.leida = Utils.stringToInt(jsonObject.getString(Novedad.campoLeida)) == 1;
		} catch (JSONException e) { }
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getUsuarioId() { return usuarioId; }
	public String getTitulo() { return titulo; }
	public void setTitulo(String titulo) { this.titulo = titulo; }
	public String getTexto() { return texto; }
	public void setTexto(String texto) { this.texto = texto; }
	public Date getFechaAlta() { return fechaAlta; }
	public boolean isActiva() { return activa; }
	public boolean isLeida() { return leida; }
}
