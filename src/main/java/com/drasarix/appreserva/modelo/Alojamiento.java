/*
 * Models one lodging as read from JSON rows of app_alojamiento, with the table and column names
 * exposed as public static strings. The JSON constructor reads each column with getString in a
 * fixed order and converts it through Utils. The three-argument constructor builds a light copy
 * that carries only the lookup fields. The owner is taken from the session in UsuarioSingleton,
 * not from the row, so parsing has to happen after the session id is set.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alojamiento of the current user. Same key and external id columns as Grupo, plus the texts used
 * in mails (identificador, nombre for the client, owner data and address).
 */
public class Alojamiento {
    /**
     * Not final: the constructor reads these at call time, so reassigning one changes the key it
     * looks up.
     */
    public static String nombre_tabla = "app_alojamiento";
    public static String campoId = "n_id";
    public static String campoUsuarioId = "n_usuario_id";
    public static String campoIdentificador = "v_identificador";
    public static String campoNombre = "v_nombre";
    public static String campoNombreCliente = "v_nombre_cliente";
    public static String campoDatosPropietario = "v_datos_propietario";
    public static String campoDireccion = "v_direccion";
    public static String campoClaveAppReserva = "v_clave_appreserva";
    public static String campoClaveSolAppReserva = "v_clave_sol_appreserva";
    public static String campoIdDrasaRix = "v_id_rurales_data";
    public static String campoEmailDrasaRix = "v_email_rurales_data";
    public static String campoIdMiCasaRural = "v_id_mi_casa_rural";
    public static String campoEmailMiCasaRural = "v_email_mi_casa_rural";

    /**
     * Only ids above 0 count as real lodgings in SelectAlojamientoAdapter; entries with 0 or -1
     * are shown by name alone.
     */
    private int id;
    private int usuario;
    /**
     * Fields that a stopped parse never reaches, and those of a default-built object, stay ""
     * instead of null.
     */
    private String identificador = "";
    private String nombre = "";
    private String nombreCliente = "";
    private String datosPropietario = "";
    private String direccion = "";
    private String claveAppReserva = "";
    private String claveSolAppReserva = "";
    private String idDrasaRix = "";
    private String emailDrasaRix = "";
    private String idMiCasaRural = "";
    private String emailMiCasaRural = "";

    public Alojamiento() {}

    /**
     * Light copy kept in the alojamientos of a reserva: only id, identificador and nombre.
     */
    public Alojamiento(int id, String identificador, String nombre) {
        // usuario stays 0 and the other strings stay "", so this copy carries no client name,
        // owner data, address or keys.
        this.id = id;
        this.identificador = identificador;
        this.nombre = nombre;
    }

    /**
     * Every key is required, and the first missing one ends parsing silently, leaving the
     * remaining strings at "".
     */
    public Alojamiento(JSONObject jsonObject) {
        try {
            // getString throws JSONException for a missing key, and control jumps to the empty
            // catch. Because id is read first, a row without n_id yields id 0, usuario 0 and every
            // string "".
            id                 = Utils.stringToInt(jsonObject.getString(campoId));
            // usuario comes from UsuarioSingleton and campoUsuarioId is not read, as in Grupo.
            usuario            = UsuarioSingleton.getInstance().getId();
            // Fields are assigned one by one. For example, in a row without v_direccion,
            // identificador through datosPropietario are filled, while direccion and the six
            // fields after it stay "".
            identificador      = Utils.JSONString(jsonObject.getString(campoIdentificador));
            nombre             = Utils.JSONString(jsonObject.getString(campoNombre));
            nombreCliente      = Utils.JSONString(jsonObject.getString(campoNombreCliente));
            datosPropietario   = Utils.JSONString(jsonObject.getString(campoDatosPropietario));
            direccion          = Utils.JSONString(jsonObject.getString(campoDireccion));
            claveAppReserva    = Utils.JSONString(jsonObject.getString(campoClaveAppReserva));
            claveSolAppReserva = Utils.JSONString(jsonObject.getString(campoClaveSolAppReserva));
            idDrasaRix         = Utils.JSONString(jsonObject.getString(campoIdDrasaRix));
            emailDrasaRix      = Utils.JSONString(jsonObject.getString(campoEmailDrasaRix));
            idMiCasaRural      = Utils.JSONString(jsonObject.getString(campoIdMiCasaRural));
            emailMiCasaRural   = Utils.JSONString(jsonObject.getString(campoEmailMiCasaRural));
        } catch (JSONException e) {}
    }

    /**
     * No equals or hashCode: two objects for the same lodging are unequal, so list lookups such as
     * contains or indexOf match by reference unless callers compare getId().
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * After parsing, setUsuario is the only way to give an object an owner other than the session
     * id.
     */
    public int getUsuario() { return usuario; }
    public void setUsuario(int usuario) { this.usuario = usuario; }
    public String getIdentificador() { return identificador; }
    public void setIdentificador(String identificador) { this.identificador = identificador; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getNombreCliente() { return nombreCliente; }
    public void setNombreCliente(String nombreCliente) { this.nombreCliente = nombreCliente; }
    public String getDatosPropietario() { return datosPropietario; }
    public void setDatosPropietario(String datosPropietario) { this.datosPropietario = datosPropietario; }
    public String getDireccion() { return direccion; }
    public void setDireccion(String direccion) { this.direccion = direccion; }
    public String getClaveAppReserva() { return claveAppReserva; }
    public void setClaveAppReserva(String claveAppReserva) { this.claveAppReserva = claveAppReserva; }
    public String getClaveSolAppReserva() { return claveSolAppReserva; }
    public void setClaveSolAppReserva(String claveSolAppReserva) { this.claveSolAppReserva = claveSolAppReserva; }
    public String getIdDrasaRix() { return idDrasaRix; }
    public void setIdDrasaRix(String idDrasaRix) { this.idDrasaRix = idDrasaRix; }
    public String getEmailDrasaRix() { return emailDrasaRix; }
    public void setEmailDrasaRix(String emailDrasaRix) { this.emailDrasaRix = emailDrasaRix; }
    public String getIdMiCasaRural() { return idMiCasaRural; }
    public void setIdMiCasaRural(String idMiCasaRural) { this.idMiCasaRural = idMiCasaRural; }
    public String getEmailMiCasaRural() { return emailMiCasaRural; }
    public void setEmailMiCasaRural(String emailMiCasaRural) { this.emailMiCasaRural = emailMiCasaRural; }
}
