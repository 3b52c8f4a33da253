/*
 * Saves one link from a user to a Conocer entry, with its order and removal flag, using an
 * insert-or-replace so a row that conflicts on a unique key is overwritten.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.UsuarioConocer;

public class UsuarioConocerDB {

    /**
     * Returns true whatever replace returns.
     */
    public static boolean insert(SQLiteDatabase db, UsuarioConocer modelo) {
        ContentValues values = new ContentValues();

        values.put(UsuarioConocer.campoUsuarioId, modelo.getUsuario());
        values.put(UsuarioConocer.campoConocerId, modelo.getConocer());
        values.put(UsuarioConocer.campoOrden, modelo.getOrden());
        values.put(UsuarioConocer.campoBaja, modelo.isBaja());

        db.replace(UsuarioConocer.nombre_tabla, null, values);
        return true;
    }

}
