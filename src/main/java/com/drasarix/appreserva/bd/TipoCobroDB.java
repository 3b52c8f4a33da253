/*
 * Stores payment-method rows for a user and switches them off. insert writes every TipoCobro field
 * with an insert-or-replace. desactivarTiposCobroOnline clears the active flag of the signed-in
 * user's methods, and UsuarioModuloDB calls it when it turns off that user's module 2.
 */
package com.drasarix.appreserva.bd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.TipoCobro;

public class TipoCobroDB {

    /**
     * Returns true whatever replace returns.
     */
    public static boolean insert(SQLiteDatabase db, TipoCobro modelo) {
        ContentValues values = new ContentValues();

        values.put(TipoCobro.campoId, modelo.getId());
        values.put(TipoCobro.campoUsuarioId, modelo.getUsuario());
        values.put(TipoCobro.campoTipo, modelo.getTipo());
        values.put(TipoCobro.campoIban, modelo.getIban());
        values.put(TipoCobro.campoBanco, modelo.getBanco());
        values.put(TipoCobro.campoBeneficiario, modelo.getBeneficiario());
        values.put(TipoCobro.campoTiempoMaximo, modelo.getTiempoMaximo());
        values.put(TipoCobro.campoPaypalCustomer, modelo.getPaypalCustomer());
        values.put(TipoCobro.campoBancoSermepa, modelo.getBancoSermepa());
        values.put(TipoCobro.campoCodigoFUC, modelo.getCodigoFUC());
        values.put(TipoCobro.campoClave, modelo.getClave());
        values.put(TipoCobro.campoCurrency, modelo.getCurrency());
        values.put(TipoCobro.campoActivo, modelo.isActivo());

        db.replace(TipoCobro.nombre_tabla, null, values);
        return true;
    }

    public static boolean desactivarTiposCobroOnline(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put(TipoCobro.campoActivo, 0);

        // Matches only rows of the user held by UsuarioSingleton whose type is not 1, so type 1
        // methods keep their flag; both values are bound as string arguments.
        String where = TipoCobro.campoUsuarioId + " = ? AND " + TipoCobro.campoTipo + " <> ?";
        String[] whereArgs = {UsuarioSingleton.getInstance().getId() + "", "1"};

        db.update(TipoCobro.nombre_tabla, values, where, whereArgs);

        return true;
    }

}
