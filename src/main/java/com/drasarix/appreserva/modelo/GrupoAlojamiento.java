/*
 * Pairs a group id with an accommodation id, both read from one JSON row whose keys are the static
 * column names of app_grupo_alojamiento.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GrupoAlojamiento{
	public static String nombre_tabla = "app_grupo_alojamiento";			//Nombre en BD
	public static String campoGrupoId = "n_grupo_id";						//id de grupo
	public static String campoAlojamientoId = "n_alojamiento_id";					//id de alojamiento
	private int  grupoId;
	private int  alojamientoId;
	
	
	/**
	 * Both keys are required. If n_grupo_id is missing, the JSONException is caught with no action
	 * and both ids stay 0; if only n_alojamiento_id is missing, grupoId keeps its parsed value.
	 */
	public GrupoAlojamiento(JSONObject jsonObject) {
		try {
				this.grupoId = Utils.stringToInt(jsonObject.getString(campoGrupoId));	
				this.alojamientoId = Utils.stringToInt(jsonObject.getString(campoAlojamientoId));

		} catch (JSONException e) {	}
			}
	public int getGrupoId() {
		return grupoId;
	}
	
	public void setGrupoId(int grupoId) {
		this.grupoId = grupoId;
	}
	
	public int getAlojamientoId() {
		return alojamientoId;
	}
	
	public void setAlojamientoId(int alojamientoId) {
		this.alojamientoId = alojamientoId;
	}
	
	
	
}
