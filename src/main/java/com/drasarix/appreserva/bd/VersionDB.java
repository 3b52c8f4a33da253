/*
 * Keeps a table of version strings with an active flag: insert adds or replaces one,
 * invalidarVersion clears the flag of rows matching a version, and vaciar empties the table.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.modelo.Version;

public class VersionDB {

    public static boolean insert(SQLiteDatabase db, Version modelo) {
        ContentValues values = new ContentValues();

        values.put(Version.campoVersion, modelo.getVersion());
        values.put(Version.campoActivo, modelo.getActivo());

        db.replace(Version.nombre_tabla, null, values);
        return true;
    }

    public static void invalidarVersion(SQLiteDatabase db, String version) {
        ContentValues values = new ContentValues();

        values.put(Version.campoActivo, 0);

        // Matches the version text exactly; a version with no row updates nothing.
        String clause = Version.campoVersion + "= ?";
        String[] args = {version};
        db.update(Version.nombre_tabla, values, clause, args);
    }

    public static void vaciar(SQLiteDatabase db) {
        // A null where clause makes delete remove every row.
        db.delete(Version.nombre_tabla, null, new String[0]);
    }
}
