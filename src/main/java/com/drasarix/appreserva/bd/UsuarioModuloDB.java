/*
 * Records which modules a user has, with a subscription end date and an active flag, and can
 * switch off online payments for the signed-in user. desactivarCobrosOnline clears the flag on
 * that user's module 2 row and then on the user's payment methods through TipoCobroDB.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.UsuarioModulo;
import com.drasarix.appreserva.utils.Utils;

public class UsuarioModuloDB {

    public static boolean insert(SQLiteDatabase db, UsuarioModulo modelo) {
        ContentValues values = new ContentValues();

        values.put(UsuarioModulo.campoUsuarioId, modelo.getUsuario());
        values.put(UsuarioModulo.campoModuloId, modelo.getModulo());
        // The end date is stored as text formatted by Utils.getDateTime.
        values.put(UsuarioModulo.campoFinSuscripcion, Utils.getDateTime(modelo.getFinSuscripcion()));
        values.put(UsuarioModulo.campoActivo, modelo.isActivo());

        db.replace(UsuarioModulo.nombre_tabla, null, values);
        return true;
    }


    public static boolean desactivarCobrosOnline(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put(UsuarioModulo.campoActivo, 0);

        String where = UsuarioModulo.campoUsuarioId + " = ? AND " + UsuarioModulo.campoModuloId + " = ?";
        String[] whereArgs = {UsuarioSingleton.getInstance().getId() + "", "2"};

        db.update(UsuarioModulo.nombre_tabla, values, where, whereArgs);

        // The two updates are separate statements, and this method opens no transaction around
        // them.
        TipoCobroDB.desactivarTiposCobroOnline(db);

        return true;
    }
}
