/*
 * Pairs a numeric state id with a display name that can come from the app's string resources.
 */
package com.drasarix.appreserva.modelo;

import android.content.res.Resources;

import com.drasarix.appreserva.R;

public class Estado {
    public static String nombre_tabla = "app_estado";
    public static String campoId = "n_id";
    public static String campoNombre = "v_nombre";

    private int id;
    private String nombre = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getNombre() { return nombre; }
    /**
     * Ids 1 to 5 choose a localized name, so 3 gives the estadoSenalCobrada text. Any other id
     * leaves nombre as it was, and this method never changes id.
     */
    public void setNombre(int idEst, Resources res) {
        switch (idEst) {
            case 1: nombre = res.getString(R.string.estadoEnEspera); break;
            case 2: nombre = res.getString(R.string.estadoPendienteSenal); break;
            case 3: nombre = res.getString(R.string.estadoSenalCobrada); break;
            case 4: nombre = res.getString(R.string.estadoCobrado); break;
            case 5: nombre = res.getString(R.string.estadoAnulado); break;
        }
    }
    public void setNombre(String  nombre) { this.nombre = nombre; }
}
