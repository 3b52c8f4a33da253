package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "How did you hear about us" option. orden has no column here: it comes from
 * app_usuario_conocer through a join and is never read from the JSON.
 */
public class Conocer {
	public static String nombre_tabla = "app_conocer";
	public static String campoId = "n_id";
	public static String campoTexto = "v_texto";

	private int id;
	private String texto = "";
	private int orden;

	public Conocer() {}

	/**
	 * A missing key stops parsing silently and leaves the defaults in place.
	 */
	public Conocer(JSONObject jsonObject) {
		try {
			this.id = Utils.stringToInt(jsonObject.getString(Conocer.campoId));
			this.texto = Utils.JSONString(jsonObject.getString(Conocer.campoTexto));
		} catch (JSONException e) { }
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getTexto() { return texto; }
	public void setTexto(String texto) { this.texto = texto; }
	public int getOrden() { return orden; }
	public void setOrden(int orden) { this.orden = orden; }
}
