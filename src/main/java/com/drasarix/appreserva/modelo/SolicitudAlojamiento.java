/*
 * Pairs a request id with an accommodation id, both read from one JSON row keyed by the static
 * column names of app_solicitud_alojamiento.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudAlojamiento{
	public static String nombre_tabla = "app_solicitud_alojamiento";		//Nombre en BD
	public static String campoSolicitudId = "n_solicitud_id";				//Identificador de la solicitud
	public static String campoAlojamientoId = "n_alojamiento_id";				//Id del alojamiento
	
	private int  solicitud;
	private int  alojamiento;
	
	
	/**
	 * Both keys are required. A missing n_solicitud_id leaves both ids at 0, while a missing
	 * n_alojamiento_id keeps the parsed request id; the exception is caught with no action.
	 */
	public SolicitudAlojamiento(JSONObject jsonObject) {
		try {
				this.solicitud = Utils.stringToInt(jsonObject.getString(campoSolicitudId));	
				this.alojamiento = Utils.stringToInt(jsonObject.getString(campoAlojamientoId));

		} catch (JSONException e) {	}
			}
	public int getSolicitud() {
		return solicitud;
	}
	
	public void setSolicitud(int solicitud) {
		this.solicitud = solicitud;
	}
	
	public int getAlojamiento() {
		return alojamiento;
	}
	
	public void setAlojamiento(int alojamiento) {
		this.alojamiento = alojamiento;
	}
	
	
	
}
