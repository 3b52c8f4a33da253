/*
 * Records one deletion as two object ids, a type code, a date and the user id, and converts it to
 * and from JSON. The constructor takes the user from UsuarioSingleton while toJSON writes whatever
 * usuario holds. A parsed object written back out therefore carries the current user's id, not the
 * one in the input.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Delete {
    public static String nombre_tabla = "app_delete";
    public static String campoUsuarioId = "n_usuario_id";
    public static String campoObjetoId = "n_objeto_id";
    public static String campoObjeto2Id = "n_objeto2_id";
    public static String campoTipo = "n_tipo";
    public static String campoFecha = "d_fecha";

    private int usuario;
    private int objeto;
    private int objeto2;
    private int tipo;
    private Date fecha;

    /**
     * With no arguments the date is the current sync time and every id is 0.
     */
    public Delete() { fecha = TimeUtils.getDateSinc(); }
    public Delete(JSONObject jsonObject) {
        // The date is set before parsing so that a missing key still leaves a timestamp; a parsed
        // d_fecha replaces it.
        fecha = TimeUtils.getDateSinc();
        try {
            // The n_usuario_id key is not read; the singleton's id is always used.
            usuario = UsuarioSingleton.getInstance().getId();
            objeto = Utils.stringToInt(jsonObject.getString(campoObjetoId));
            objeto2 = Utils.stringToInt(jsonObject.getString(campoObjeto2Id));
            tipo = Utils.stringToInt(jsonObject.getString(campoTipo));
            fecha = Utils.stringToDate(jsonObject.getString(campoFecha));
        } catch (JSONException e) {}
    }
    /**
     * All five keys are always written, with 0 for ids that were never set; a failed put returns
     * null.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(campoUsuarioId, usuario);
            jsonObject.put(campoObjetoId, objeto);
            jsonObject.put(campoObjeto2Id, objeto2);
            jsonObject.put(campoTipo, tipo);
            jsonObject.put(campoFecha, Utils.dateToStringTime(fecha));
        } catch (JSONException e) { jsonObject = null; }
        return jsonObject;
    }
    public int getUsuario() { return usuario; }
    public void setUsuario(int usuario) { this.usuario = usuario; }
    public int getObjeto() { return objeto; }
    public void setObjeto(int objeto) { this.objeto = objeto; }
    public int getObjeto2() { return objeto2; }
    public void setObjeto2(int objeto2) { this.objeto2 = objeto2; }
    public int getTipo() { return tipo; }
    public void setTipo(int tipo) { this.tipo = tipo;  }
    public Date getFecha() { return fecha;  }
    public void setFecha(Date fecha) { this.fecha = fecha; }
}
