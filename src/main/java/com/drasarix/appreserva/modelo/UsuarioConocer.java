/*
 * Holds one option from the current user's ordered list in app_usuario_conocer, identified by
 * n_conocer_id, with a sort position and an inactive flag. Only a JSON constructor exists, and the
 * owner always comes from the user singleton rather than from the row.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioConocer{
	public static String nombre_tabla = "app_usuario_conocer";			//Nombre del objeto en BD
	public static String campoUsuarioId = "n_usuario_id";				//Usuario propietario del registro
	public static String campoConocerId = "n_conocer_id";				//Identificador
	public static String campoOrden = "n_orden";						//Orden para las opciones
	public static String campoBaja = "n_baja";							//Flag para indicar si la linea se establece como inactiva
	
	private int  usuario;
	private int  conocer;
	/**
	 * Defaults apply when parsing stops early: the item is placed first and counts as active.
	 */
	private int  orden = 1;
	private boolean baja = false;
	
	/**
	 * usuario is assigned first and cannot throw a JSONException, so it is filled even when the
	 * row is incomplete. A missing key ends parsing with no action, and the remaining fields keep
	 * orden 1 and baja false.
	 */
	public UsuarioConocer(JSONObject jsonObject) {
		try {
				this.usuario = UsuarioSingleton.getInstance().getId();
				this.conocer = Utils.stringToInt(jsonObject.getString(UsuarioConocer.campoConocerId));
				this.orden = Utils.stringToInt(jsonObject.getString(UsuarioConocer.campoOrden));
				// baja becomes true only when n_baja converts to exactly 1. A value of 0, 2 or any
				// other number leaves the option active.
				this.baja = Utils.stringToInt(jsonObject.getString(UsuarioConocer.campoBaja)) == 1;
		} catch (JSONException e) {	}
			}
	public int getUsuario() {
		return usuario;
	}
	
	public void setUsuario(int usuario) {
		this.usuario = usuario;
	}
	
	public int getConocer() {
		return conocer;
	}
	
	public void setConocer(int conocer) {
		this.conocer = conocer;
	}
	
	public int getOrden() {
		return orden;
	}
	
	public void setOrden(int orden) {
		this.orden = orden;
	}
	
	public boolean isBaja() {
		return baja;
	}
	
	public void setBaja(boolean baja) {
		this.baja = baja;
	}
	
	
}
