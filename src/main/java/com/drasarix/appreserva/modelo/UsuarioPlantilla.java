package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioPlantilla {

// Nombre de la tabla en BBDD
	
	public static String nombre_tabla = "app_usuario_plantilla";
	
// Nombres de los campos en BBDD
	
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoPlantillaId = "n_plantilla_id";
	public static String campoBaja = "n_baja";
	
// Campos	
	
	private int usuario;
	private int plantilla;	
	private boolean baja = false;
	
	
	/**
	 * The user id is taken from the session singleton, and the JSON n_usuario_id is ignored. A
	 * missing key stops parsing, so the later fields keep their defaults (0, false).
	 */
	public UsuarioPlantilla (JSONObject obj) {
		try {
			this.usuario = UsuarioSingleton.getInstance().getId();
			this.plantilla = Utils.stringToInt(obj.getString(campoPlantillaId));
			// Only 1 marks the template as dropped. Every other value means it is still in use.
			this.baja = Utils.stringToInt(obj.getString(campoBaja)) == 1;
		} catch (JSONException e) {
		}
	}


	/**
	 * @return the usuario
	 */
	public int getUsuario() {
		return usuario;
	}


	/**
	 * @param usuario the usuario to set
	 */
	public void setUsuario(int usuario) {
		this.usuario = usuario;
	}


	/**
	 * @return the plantilla
	 */
	public int getPlantilla() {
		return plantilla;
	}


	/**
	 * @param plantilla the plantilla to set
	 */
	public void setPlantilla(int plantilla) {
		this.plantilla = plantilla;
	}


	/**
	 * @return the baja
	 */
	public boolean isBaja() {
		return baja;
	}


	/**
	 * @param baja the baja to set
	 */
	public void setBaja(boolean baja) {
		this.baja = baja;
	}


}
