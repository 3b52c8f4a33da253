/*
 * Maps one row of the app_version table to and from org.json objects. The JSON constructor reads
 * the version string and parses activo through Utils.stringToInt, and toJSON writes the same two
 * keys back.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
	
	public static String nombre_tabla = "app_version";
	
	public static String campoVersion = "v_version";
	public static String campoActivo = "n_activo";
	
	private String version;
	private int activo;
	
		
	public Version(){
	}
	
	/**
	 * Keys are read in order, so if activo is missing or any read throws, version keeps its value
	 * and activo stays 0; the exception is swallowed.
	 */
	public Version(JSONObject obj){
		try {
			this.version = obj.getString(campoVersion);
			this.activo = Utils.stringToInt(obj.getString(campoActivo));
		} catch (JSONException e) {
		}		
	}
	
	/**
	 * Returns null rather than a partly filled object when a put throws.
	 */
	public JSONObject toJSON(){
		
		JSONObject obj = null;
		
		try {
			obj = new JSONObject();
			
			obj.put(campoVersion, this.version);
			obj.put(campoActivo, this.activo);
			
		} catch (JSONException e) {
			obj = null;
		}
		
		return obj;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * @return the activo
	 */
	public int getActivo() {
		return activo;
	}

	/**
	 * @param activo the activo to set
	 */
	public void setActivo(int activo) {
		this.activo = activo;
	}


}
