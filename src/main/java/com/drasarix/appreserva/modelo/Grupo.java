/*
 * Holds one group: a name, two keys, an id and an email for each of two external listings, and a
 * list of Alojamiento objects. The JSON constructor fills only the scalar fields and takes the
 * user from UsuarioSingleton. The list is managed only through its getter and setter.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Grupo {
    public static String nombre_tabla = "app_grupo";
    public static String campoId = "n_id";
    public static String campoUsuarioId = "n_usuario_id";
    public static String campoNombre = "v_nombre";
    public static String campoClaveAppReserva = "v_clave_appreserva";
    public static String campoClaveSolAppReserva = "v_clave_sol_appreserva";
    /**
     * The constants and fields called DrasaRix read the v_id_rurales_data and v_email_rurales_data
     * keys, so the key string, not the field name, decides what is read.
     */
    public static String campoIdDrasaRix = "v_id_rurales_data";
    public static String campoEmailDrasaRix = "v_email_rurales_data";
    public static String campoIdMiCasaRural = "v_id_mi_casa_rural";
    public static String campoEmailMiCasaRural = "v_email_mi_casa_rural";


    private int id;
    private int usuario;
    private String nombre = "";
    private String claveAppReserva = "";
    private String claveSolAppReserva = "";
    private String idDrasaRix = "";
    private String emailDrasaRix = "";
    private String idMiCasaRural = "";
    private String emailMiCasaRural = "";
    /**
     * Starts empty and is never filled by the JSON constructor. The getter returns this same list,
     * so callers can add to it directly, and the setter stores the reference it is given.
     */
    List<Alojamiento> alojamientos = new ArrayList<Alojamiento>();

    public Grupo() {}

    /**
     * Keys are read in order, and the first missing key leaves every later string field empty.
     */
    public Grupo(JSONObject jsonObject) {
        try {
            id              = Utils.stringToInt(jsonObject.getString(campoId));
            // Taken from the logged-in user; n_usuario_id in the JSON is not read.
            usuario         = UsuarioSingleton.getInstance().getId();
            nombre          = Utils.JSONString(jsonObject.getString(campoNombre));
            claveAppReserva = Utils.JSONString(jsonObject.getString(campoClaveAppReserva));
            claveSolAppReserva = Utils.JSONString(jsonObject.getString(campoClaveSolAppReserva));
            idDrasaRix   = Utils.JSONString(jsonObject.getString(campoIdDrasaRix));
            emailDrasaRix = Utils.JSONString(jsonObject.getString(campoEmailDrasaRix));
            idMiCasaRural   = Utils.JSONString(jsonObject.getString(campoIdMiCasaRural));
            emailMiCasaRural   = Utils.JSONString(jsonObject.getString(campoEmailMiCasaRural));
        } catch (JSONException e) {}
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public int getUsuario() { return usuario; }
    public void setUsuario(int usuario) { this.usuario = usuario; }
    public String getClaveAppReserva() { return claveAppReserva; }
    public void setClaveAppReserva(String claveAppReserva) { this.claveAppReserva = claveAppReserva; }
    public String getClaveSolAppReserva() { return claveSolAppReserva; }
    public void setClaveSolAppReserva(String claveSolAppReserva) { this.claveSolAppReserva = claveSolAppReserva; }
    public String getIdDrasaRix() { return idDrasaRix; }
    public void setIdDrasaRix(String idDrasaRix) { this.idDrasaRix = idDrasaRix; }
    public String getIdMiCasaRural() { return idMiCasaRural; }
    public void setIdMiCasaRural(String idMiCasaRural) { this.idMiCasaRural = idMiCasaRural; }
    public String getEmailDrasaRix() { return emailDrasaRix; }
    public void setEmailDrasaRix(String emailDrasaRix) { this.emailDrasaRix = emailDrasaRix; }
    public String getEmailMiCasaRural() { return emailMiCasaRural; }
    public void setEmailMiCasaRural(String emailMiCasaRural) { this.emailMiCasaRural = emailMiCasaRural; }
    public List<Alojamiento> getAlojamientos() { return alojamientos; }
    public void setAlojamientos(List<Alojamiento> alojamientos) { this.alojamientos = alojamientos; }

    /**
     * Returns only the name, so wherever a group is turned into text it shows as its nombre, or as
     * an empty string before one is set.
     */
    public String toString(){
        return  this.getNombre();
    }
}
