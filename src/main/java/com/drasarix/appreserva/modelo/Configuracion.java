/*
 * Holds one user's settings: a language, two addresses used for replies, and four on/off flags.
 * The flags arrive from JSON as integers and become booleans. The user id is never read from JSON;
 * the constructor takes it from UsuarioSingleton, so campoUsuarioId is not used here.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuracion {
    public static String nombre_tabla = "app_configuracion";
    /**
     * Declared with the other keys, but the JSON constructor below does not read this key.
     */
    public static String campoUsuarioId = "n_usuario_id";
    public static String campoIdioma = "v_idioma";
    public static String campoDiaSalidaMarcado = "n_dia_salida_marcado";
    public static String campoDiaSalidaMarcadoSinc  = "n_dia_salida_marcado_sinc";
    public static String campoPendienteSenalMarcado = "n_pendiente_senal_marcado";
    public static String campoPendienteSenalMarcadoSinc = "n_pendiente_senal_marcado_sinc";
    public static String campoEmailRespuesta = "v_email_respuesta";
    public static String campoEmailReply = "v_email_reply";

    private int usuario;
    private String idioma = "";
    /**
     * All four flags start false, and that is what a stopped parse leaves for any flag it did not
     * reach.
     */
    private boolean diaSalidaMarcado = false;
    private boolean diaSalidaMarcadoSinc = false;
    private boolean pendienteSenalMarcado = false;
    private boolean pendienteSenalMarcadoSinc = false;
    private String emailRespuesta = "";
    private String emailReply = "";

    /**
     * Leaves usuario 0, idioma and both addresses empty, and every flag false.
     */
    public Configuracion() {}
    public Configuracion(JSONObject jsonObject) {
        try {
            // This is assigned first and does not depend on the JSON, so it is set even when every
            // key below is missing.
            usuario     = UsuarioSingleton.getInstance().getId();
            idioma = Utils.JSONString(jsonObject.getString(campoIdioma));
            // Only a value that stringToInt turns into 1 gives true; 0, 2 or any other number
            // gives false. The same rule holds for the three flags after it.
            diaSalidaMarcado = (Utils.stringToInt(jsonObject.getString(campoDiaSalidaMarcado)) == 1);
            diaSalidaMarcadoSinc = (Utils.stringToInt(jsonObject.getString(campoDiaSalidaMarcadoSinc)) == 1);
            pendienteSenalMarcado = (Utils.stringToInt(jsonObject.getString(campoPendienteSenalMarcado)) == 1);
            pendienteSenalMarcadoSinc = (Utils.stringToInt(jsonObject.getString(campoPendienteSenalMarcadoSinc)) == 1);
            emailRespuesta = Utils.JSONString(jsonObject.getString(campoEmailRespuesta));
            // emailReply is read last, so a missing key earlier in the list leaves it empty.
            emailReply = Utils.JSONString(jsonObject.getString(campoEmailReply));
        } catch (JSONException e) {}
    }

    public int getUsuario() { return usuario; }
    public void setUsuario(int usuario) { this.usuario = usuario; }
    public String getIdioma() { return idioma; }
    public void setIdioma(String idioma) { this.idioma = idioma; }
    public boolean isDiaSalidaMarcado() { return diaSalidaMarcado; }
    public void setDiaSalidaMarcado(boolean diaSalidaMarcado) { this.diaSalidaMarcado = diaSalidaMarcado; }
    public boolean isDiaSalidaMarcadoSinc() { return diaSalidaMarcadoSinc; }
    public void setDiaSalidaMarcadoSinc(boolean diaSalidaMarcadoSinc) { this.diaSalidaMarcadoSinc = diaSalidaMarcadoSinc; }
    public boolean isPendienteSenalMarcado() { return pendienteSenalMarcado; }
    public void setPendienteSenalMarcado(boolean pendienteSenalMarcado) { this.pendienteSenalMarcado = pendienteSenalMarcado; }
    public boolean isPendienteSenalMarcadoSinc() { return pendienteSenalMarcadoSinc; }
    public void setPendienteSenalMarcadoSinc(boolean pendienteSenalMarcadoSinc) { this.pendienteSenalMarcadoSinc = pendienteSenalMarcadoSinc; }
    public String getEmailRespuesta() { return emailRespuesta; }
    public void setEmailRespuesta(String emailRespuesta) { this.emailRespuesta = emailRespuesta; }
    public String getEmailReply() { return emailReply; }
    public void setEmailReply(String emailReply) { this.emailReply = emailReply; }
}
