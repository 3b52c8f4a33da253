/*
 * Saves a link from a user to a template, with its removal flag, via an insert-or-replace that
 * overwrites a row conflicting on a unique key.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.UsuarioPlantilla;

public class UsuarioPlantillaDB {

    /**
     * Returns true whatever replace returns.
     */
    public static boolean insert(SQLiteDatabase db, UsuarioPlantilla modelo) {
        ContentValues values = new ContentValues();

        values.put(UsuarioPlantilla.campoUsuarioId, modelo.getUsuario());
        values.put(UsuarioPlantilla.campoPlantillaId, modelo.getPlantilla());
        values.put(UsuarioPlantilla.campoBaja, modelo.isBaja());


        db.replace(UsuarioPlantilla.nombre_tabla, null, values);
        return true;
    }


}
