package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail template. tipoObjeto: 0 reserva, 1 solicitud, 2 both. adjunto is the file name of an
 * attachment kept on the server, or empty.
 */
public class Plantilla {
	public static String nombre_tabla = "app_plantilla";
	public static String campoId = "n_id";
	public static String campoNombre = "v_nombre";
	public static String campoTipoObjeto = "n_tipo_objeto";
	public static String campoAsunto = "v_asunto";
	public static String campoMensaje = "v_mensaje";
	public static String campoAdjunto = "v_adjunto";

	private int id;
	private String nombre = "";
	private int tipoObjeto = 0;
	private String asunto = "";
	private String mensaje = "";
	private String adjunto = "";

	public Plantilla() {}

	/**
	 * A missing key stops parsing silently and leaves the defaults in place.
	 */
	public Plantilla(JSONObject jsonObject) {
		try {
			id         = Utils.stringToInt(jsonObject.getString(campoId));
			nombre     = Utils.JSONString(jsonObject.getString(campoNombre));
			tipoObjeto = Utils.stringToInt(jsonObject.getString(campoTipoObjeto));
			asunto     = Utils.JSONString(jsonObject.getString(campoAsunto));
			mensaje    = Utils.JSONString(jsonObject.getString(campoMensaje));
			adjunto    = Utils.JSONString(jsonObject.getString(campoAdjunto));
		} catch (JSONException e) { }
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }
	public int getTipoObjeto() { return tipoObjeto; }
	public void setTipoObjeto(int tipoObjeto) { this.tipoObjeto = tipoObjeto; }
	public String getAsunto() { return asunto; }
	public void setAsunto(String asunto) { this.asunto = asunto; }
	public String getMensaje() { return mensaje; }
	public void setMensaje(String mensaje) { this.mensaje = mensaje; }
	public String getAdjunto() { return adjunto; }
	public void setAdjunto(String adjunto) { this.adjunto = adjunto; }

	/**
	 * A Plantilla displays as its name, as the template spinner shows it.
	 */
	public String toString() {
		return this.getNombre();
	}
}
