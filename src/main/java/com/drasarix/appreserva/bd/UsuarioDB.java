/*
 * Maintains the local user table: insert adds a user, and each other method changes one column of
 * the row whose id matches. Every method returns true without checking whether a row was written
 * or matched.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

public class UsuarioDB {

    public static boolean insert(SQLiteDatabase db, Usuario modelo) {
        ContentValues values = new ContentValues();

        values.put(Usuario.campoId, modelo.getId());
        values.put(Usuario.campoEmail, modelo.getEmail());
        values.put(Usuario.campoPassword, modelo.getPassword());
        // The registration time comes from TimeUtils.getDateSinc, not from the model, and a new or
        // replaced user always starts active.
        values.put(Usuario.campoAlta, Utils.getDateTime(TimeUtils.getDateSinc()));
        values.put(Usuario.campoActivo, 1);

        db.replace(Usuario.nombre_tabla, null, values);
        return true;
    }

    /**
     * If no row has this id the update changes nothing and the method still returns true.
     */
    public static boolean activarUsuario(SQLiteDatabase db, int usuario) {
        ContentValues values = new ContentValues();

        values.put(Usuario.campoActivo, 1);

        String where = Usuario.campoId + " = ?";
        String[] whereArgs = {usuario + ""};
        db.update(Usuario.nombre_tabla, values, where, whereArgs);

        return true;
    }

    public static boolean desactivarUsuario(SQLiteDatabase db, int usuario) {
        ContentValues values = new ContentValues();

        values.put(Usuario.campoActivo, 0);

        String where = Usuario.campoId + " = ?";
        String[] whereArgs = {usuario + ""};
        db.update(Usuario.nombre_tabla, values, where, whereArgs);

        return true;
    }

    /**
     * Stores the password string exactly as passed in; any encoding is up to the caller.
     */
    public static boolean cambiarContrasena(SQLiteDatabase db, int usuario, String password) {
        ContentValues values = new ContentValues();

        values.put(Usuario.campoPassword, password);

        String where = Usuario.campoId + " = ?";
        String[] whereArgs = {usuario + ""};
        db.update(Usuario.nombre_tabla, values, where, whereArgs);

        return true;
    }

}
