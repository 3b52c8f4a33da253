package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioModulo {
	
// Nombre de la tabla en BBDD
	
	public static String nombre_tabla = "app_usuario_modulo";
	
// Nombres de los campos en BBDD
	
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoModuloId = "n_modulo_id";
	public static String campoFinSuscripcion = "d_fin_suscripcion";
	public static String campoActivo = "n_activo";
	
// Campos	
	
	private int usuario;
	private int modulo;
	private Date finSuscripcion;	
	private boolean activo = false;
	
	
	/**
	 * The user id comes from the current session in UsuarioSingleton, not from the n_usuario_id
	 * key in the JSON. If a key is missing, getString throws and the fields after it keep their
	 * defaults (0, null, false).
	 */
	public UsuarioModulo (JSONObject obj) {
		try {
			this.usuario = UsuarioSingleton.getInstance().getId();
			this.modulo = Utils.stringToInt(obj.getString(campoModuloId));
			this.finSuscripcion = Utils.stringToDate(obj.getString(campoFinSuscripcion));
			// Only the value 1 counts as active. Any other number leaves the module inactive.
			this.activo = Utils.stringToInt(obj.getString(campoActivo)) == 1 ? true : false;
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
	 * @return the modulo
	 */
	public int getModulo() {
		return modulo;
	}


	/**
	 * @param modulo the modulo to set
	 */
	public void setModulo(int modulo) {
		this.modulo = modulo;
	}


	/**
	 * @return the finSuscripcion
	 */
	public Date getFinSuscripcion() {
		return finSuscripcion;
	}


	/**
	 * @param finSuscripcion the finSuscripcion to set
	 */
	public void setFinSuscripcion(Date finSuscripcion) {
		this.finSuscripcion = finSuscripcion;
	}


	/**
	 * @return the activo
	 */
	public boolean isActivo() {
		return activo;
	}


	/**
	 * @param activo the activo to set
	 */
	public void setActivo(boolean activo) {
		this.activo = activo;
	}

}
