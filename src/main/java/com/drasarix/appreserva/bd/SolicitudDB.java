/*
 * Writes reservation-request rows into the local SQLite table. insert maps each Solicitud field to
 * a column, turning the four dates into text with Utils.getDateTime, and stores them with an
 * insert-or-replace. insertIfNot first reads the stored modification time and state for the same
 * id and only then hands over to insert, so merges of incoming data should go through it.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

public class SolicitudDB {


    /**
     * Returns the row id from SQLiteDatabase.replace, or -1 if the write failed; a stored row that
     * conflicts on a unique key is deleted and rewritten with these values.
     */
    public static long insert(SQLiteDatabase db, Solicitud modelo) {
        ContentValues values = new ContentValues();
        values.put(Solicitud.campoId, modelo.getId());
        values.put(Solicitud.campoUsuarioId, modelo.getUsuario());
        values.put(Solicitud.campoAlta, Utils.getDateTime(modelo.getAlta()));
        values.put(Solicitud.campoModificacion, Utils.getDateTime(modelo.getModificacion()));
        values.put(Solicitud.campoEntrada, Utils.getDateTime(modelo.getEntrada()));
        values.put(Solicitud.campoSalida, Utils.getDateTime(modelo.getSalida()));
        values.put(Solicitud.campoEstado, modelo.getEstado());
        values.put(Solicitud.campoAdultos, modelo.getAdultos());
        values.put(Solicitud.campoNinos, modelo.getNinos());
        values.put(Solicitud.campoNombre, modelo.getNombre());
        values.put(Solicitud.campoApell1, modelo.getApellido1());
        values.put(Solicitud.campoApell2, modelo.getApellido2());
        values.put(Solicitud.campoTelefono, modelo.getTelefono());
        values.put(Solicitud.campoEmail, modelo.getEmail());
        values.put(Solicitud.campoComentario, modelo.getComentario());
        values.put(Solicitud.campoTipo, modelo.getTipo());
        values.put(Solicitud.campoUrl, modelo.getUrl());

        return db.replace(Solicitud.nombre_tabla, null, values);
    }





    // Skips the write if the stored row has state 3, or if it is newer than the given one
    public static long insertIfNot(SQLiteDatabase db, Solicitud modelo) {
        // Returns 0 when it skips the write, otherwise insert's result. When the incoming request
        // has state 3 the date test is not made, so it replaces any stored row whose state is not
        // 3. Example: stored state 1 modified at 10:05 and incoming state 2 modified at 10:00
        // gives 0; an incoming state 3 with the same times is written.
        SQLiteQueryBuilder queryBuilder=new SQLiteQueryBuilder();
        String tabla=Solicitud.nombre_tabla;
        String[] columns=new String[]{Solicitud.campoModificacion,Solicitud.campoEstado};
        String where=Solicitud.campoId + " = ? ";
        String[] whereArgs={modelo.getId()+""};
        queryBuilder.setTables(tabla);
        Cursor c=queryBuilder.query(db,columns,where,whereArgs,null,null,null);
        if (c.moveToFirst()){
            do {
                if(c.getInt(1)==3) {
                    c.close();
                    return 0;
                }else if (modelo.getEstado()!=3){
                    Date d=Utils.stringToDate(c.getString(0));
                    if (d.getTime()>modelo.getModificacion().getTime()){
                        c.close();
                        return 0;
                    }
                }
            }while(c.moveToNext());
        }
        // Early returns close the cursor themselves; this closes it on the path that goes on to
        // the write.
        if (!c.isClosed()){
            c.close();
        }

        return insert(db, modelo);
    }


}
