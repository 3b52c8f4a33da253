/*
 * Holds one link between an alojamiento id and a reserva id, along with an auxiliary reserva id
 * and a modification timestamp. The JSON constructor and toJSON both use the static key names, so
 * the same keys are used for reading and writing. Every path through the constructors starts
 * modificacion at TimeUtils.getDateSinc(), and a parsed date then replaces it.
 */
package com.drasarix.appreserva.modelo;

import android.util.Log;

import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AlojamientoReserva {
    /**
     * The key constants below are shared by the constructor and toJSON, so renaming one changes
     * both the key read and the key written.
     */
    public static String nombre_tabla = "app_alojamiento_reserva";
    public static String nombre_tabla_local = "app_alojamiento_reserva_local";
    public static String campoAlojamientoId = "n_alojamiento_id";
    public static String campoReservaId = "n_reserva_id";
    public static String campoReservaIdAux = "n_reserva_id_aux";
    public static String campoModificacion = "d_modificacion";
    private int alojamiento;
    private int reserva;
    private int reservaAux;
    private Date modificacion;

    public AlojamientoReserva() { modificacion = TimeUtils.getDateSinc(); }
    public AlojamientoReserva(JSONObject objJSON) {
        // This is set before parsing, so if any key is missing the object still has a timestamp
        // instead of null.
        modificacion = TimeUtils.getDateSinc();
        try {
            alojamiento = Utils.stringToInt(objJSON.getString(campoAlojamientoId));
            reserva = Utils.stringToInt(objJSON.getString(campoReservaId));
            // The aux id is optional; when the key is absent reservaAux stays 0 and the rest of
            // the parse carries on.
            if (objJSON.has(campoReservaIdAux)) reservaAux = Utils.stringToInt(objJSON.getString(campoReservaIdAux));
            modificacion = Utils.stringToDate(objJSON.getString(campoModificacion));
        } catch (JSONException e) {
            // A missing required key stops the parse here, and fields after it keep their
            // defaults.
            Log.e("error", e.getMessage());
        }
    }
    /**
     * reservaAux is always written, even when it is 0, so the output has all four keys whatever
     * the input had; a failed put returns null instead of a half-built object.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            jsonObject.put(campoAlojamientoId, alojamiento);
            jsonObject.put(campoReservaId, reserva);
            jsonObject.put(campoReservaIdAux, reservaAux);
            jsonObject.put(campoModificacion, Utils.dateToStringTime(modificacion));
        }
        catch (JSONException e) { jsonObject = null; }
        return jsonObject;
    }
    public int getAlojamiento() { return alojamiento; }
    public void setAlojamiento(int alojamiento) { this.alojamiento = alojamiento; }
    public int getReserva() { return reserva; }
    public void setReserva(int reserva) { this.reserva = reserva; }
    public int getReservaAux() { return reservaAux; }
    public void setReservaAux(int reservaAux) {this.reservaAux = reservaAux; }
    public Date getModificacion() { return modificacion; }
    public void setModificacion(Date modificacion) { this.modificacion = modificacion; }
    @Override
    public String toString() {
        // For example, alojamiento 3, reserva 7 and no aux gives "a:3 r:7 ra:0".
        return "a:" + this.getAlojamiento() + " r:" + this.getReserva() + " ra:" + this.getReservaAux();
    }
}
