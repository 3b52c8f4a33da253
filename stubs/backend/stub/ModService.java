/*
 * Stand-in for the app's back-end, written here (not the maker's server): modService.php
 * {usuarioId, password, modulo, flag}: switches a module on (flag true) or pauses it. Modules 7, 5,
 * 6 and 4 switch freely. Module 2 ("Cobros online") is bought only on the maker's portal, which this
 * stand-in does not rebuild: it sells nothing, so module 2 can only be paused, or switched on again
 * when its row is already in the store (put there by test code) and not expired.
 * Errors (the app's errorMod texts): 3 bad usuarioId/password, 4 a module that cannot be switched,
 * 5 module 2 not bought, 6 module 2 expired.
 */
package stub;

import org.json.JSONObject;

class ModService implements Backend.Servicio {

    private final Store store;

    ModService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 3);
        }
        int modulo = p.optInt("modulo");
        boolean flag = p.optBoolean("flag");
        JSONObject fila = store.usuarioModulo.buscar(u.id, modulo);
        if (modulo == 2) {
            if (fila == null) {
                return Store.obj("error", 5);
            }
            if (flag && Store.caducado(fila)) {
                return Store.obj("error", 6);
            }
        } else if (modulo != 7 && modulo != 5 && modulo != 6 && modulo != 4) {
            return Store.obj("error", 4);
        } else if (fila == null) {
            fila = Store.obj("n_usuario_id", u.id, "n_modulo_id", modulo, "d_fin_suscripcion", "");
        }
        Store.poner(fila, "n_activo", flag ? 1 : 0);
        store.usuarioModulo.guardar(u.id, fila);
        return new JSONObject();
    }
}
