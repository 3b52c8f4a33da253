/*
 * Stand-in for the app's back-end, written here (not the maker's server): tipoCobroService.php
 * {usuarioId, password, accion, id, ...}: saves (id 0 = new), deletes (tombstone tipo 4) or
 * switches on/off the user's payment types; the app gets them on its next sync. PayPal (n_tipo 2)
 * and card (n_tipo 3) need "Cobros online" (module 2) bought and in force; it is sold only on the
 * maker's portal, so without it they are refused.
 * Errors (the app's errorTipoCobro texts; 2 is the app's own, no connection): 1 unknown accion,
 * 3 bad usuarioId/password, 4 not one of the user's payment types, 5 unknown tipo, 6 PayPal/card
 * without module 2, 7 transfer without IBAN, 8 PayPal without its email, 9 card without FUC/clave.
 */
package stub;

import org.json.JSONObject;

class TipoCobroService implements Backend.Servicio {

    private final Store store;

    TipoCobroService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) throws Exception {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 3);
        }
        String accion = p.optString("accion");
        int id = p.optInt("id");
        JSONObject t = store.tipoCobro.buscar(id);
        if ((id > 0 || !accion.equals("guardarTipoCobro")) && (t == null || t.optInt("_u") != u.id)) {
            return Store.obj("error", 4);
        }
        boolean online = store.moduloActivo(u.id, 2);
        switch (accion) {
        case "guardarTipoCobro":
            int tipo = p.optInt("tipo");
            if (tipo < 1 || tipo > 3) {
                return Store.obj("error", 5);
            }
            if (tipo == 1 && p.optString("iban").isEmpty() || tipo == 2 && p.optString("emailPaypal").isEmpty()
                    || tipo == 3 && (p.optString("codigoFUC").isEmpty() || p.optString("clave").isEmpty())) {
                return Store.obj("error", 6 + tipo);
            }
            if (tipo != 1 && !online) {
                return Store.obj("error", 6);
            }
            store.tipoCobro.guardar(u.id, Store.fila(Store.obj("n_id", id > 0 ? id : store.tipoCobro.nuevoId(),
                    "n_usuario_id", u.id, "n_tipo", tipo, "v_iban", p.optString("iban"), "v_banco", p.optString("banco"),
                    "v_beneficiario", p.optString("beneficiario"), "n_tiempo_maximo", p.optInt("tiempoMaximo"),
                    "v_paypal_customer", p.optString("emailPaypal"), "n_banco_sermepa", p.optInt("bancoSermepa"),
                    "v_codigoFUC", p.optString("codigoFUC"), "v_clave", p.optString("clave"),
                    "v_currency", p.optString("moneda", "EUR"), "n_activo", t != null ? t.optInt("n_activo") : 1),
                    Store.TIPO_COBRO));
            return new JSONObject();
        case "eliminarTipoCobro":
            store.tipoCobro.quitar(t);
            store.tombstone(u.id, 4, id, 0, Store.ahora());
            return new JSONObject();
        case "activarTipoCobro":
            if (p.optBoolean("flag") && t.optInt("n_tipo") != 1 && !online) {
                return Store.obj("error", 6);
            }
            store.tipoCobro.guardar(u.id, t.put("n_activo", p.optBoolean("flag") ? 1 : 0));
            return new JSONObject();
        default:
            return Store.obj("error", 1);
        }
    }
}
