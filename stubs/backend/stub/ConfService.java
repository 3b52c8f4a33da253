/*
 * Stand-in for the app's back-end, written here (not the maker's server): confService.php
 * {usuarioId, password, accion, valor}. Changes the stored configuracion row, the password, or the
 * user's "how did you hear of us" list (conocer / usuario_conocer); the app gets them on its next sync.
 * Errors (the app's errorConf texts): 3 bad usuarioId/password, 4 unknown accion, 5 a valor that does
 * not fit the accion, 7 an empty new password, 8 a source already on the list, 9 a source not on it.
 */
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

class ConfService implements Backend.Servicio {

    private final Store store;

    ConfService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) throws Exception {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 3);
        }
        String accion = p.optString("accion");
        String valor = p.optString("valor");
        JSONObject conf = store.configuracion.buscar(u.id);
        switch (accion) {
        case "idioma":
            if (!valor.matches("es|en|cat")) {
                return Store.obj("error", 5);
            }
            conf.put("v_idioma", valor);
            break;
        case "correoAlternativo":
            conf.put("v_email_respuesta", valor);
            break;
        case "nombreEmail":
            conf.put("v_email_reply", valor);
            break;
        case "diaSalidaMarcado":
        case "diaSalidaMarcadoSinc":
        case "pendienteSenalMarcado":
        case "pendienteSenalMarcadoSinc":
            String columna = "n_" + accion.replaceAll("([A-Z])", "_$1").toLowerCase();
            conf.put(columna, p.optBoolean("valor") ? 1 : 0);
            break;
        case "cambiarPwd":
            if (valor.isEmpty()) {
                return Store.obj("error", 7);
            }
            u.password = valor;
            return new JSONObject();
        case "anadirNuevoConocer":
            if (valor.trim().isEmpty()) {
                return Store.obj("error", 5);
            }
            JSONObject nuevo = Store.obj("n_id", store.conocer.nuevoId(), "n_usuario_id", u.id, "v_texto", valor.trim());
            store.conocer.guardar(u.id, nuevo);
            return conocer(u.id, "anadirConocer", nuevo.getInt("n_id"));
        case "subirConocer":
        case "bajarConocer":
        case "eliminarConocer":
        case "anadirConocer":
            return conocer(u.id, accion, p.optInt("valor"));
        default:
            return Store.obj("error", 4);
        }
        store.configuracion.guardar(u.id, conf);
        return new JSONObject();
    }

    /** Moves, removes or adds one entry of the user's list (which starts as the default ids 1-5). */
    private JSONObject conocer(int u, String accion, int id) throws Exception {
        if (store.usuarioConocer.de(u).isEmpty()) {
            for (int i = 1; i <= 5; i++) {
                store.usuarioConocer.guardar(u, Store.obj("n_usuario_id", u, "n_conocer_id", i, "n_orden", i, "n_baja", 0));
            }
        }
        List<JSONObject> lista = new ArrayList<JSONObject>();
        for (JSONObject f : store.usuarioConocer.de(u)) {
            if (f.optInt("n_baja") == 0) {
                lista.add(f);
            }
        }
        Collections.sort(lista, Comparator.comparingInt(f -> f.optInt("n_orden")));
        int i = 0;
        while (i < lista.size() && lista.get(i).optInt("n_conocer_id") != id) {
            i++;
        }
        if (accion.equals("anadirConocer")) {
            JSONObject c = store.conocer.buscar(id);
            if (i < lista.size()) {
                return Store.obj("error", 8);
            }
            if (!(id >= 1 && id <= 10 || c != null && c.optInt("_u") == u)) {
                return Store.obj("error", 9);
            }
            JSONObject f = store.usuarioConocer.buscar(u, id);
            lista.add(f != null ? f.put("n_baja", 0) : Store.obj("n_usuario_id", u, "n_conocer_id", id, "n_baja", 0));
        } else if (i == lista.size()) {
            return Store.obj("error", 9);
        } else if (accion.equals("eliminarConocer")) {
            store.usuarioConocer.guardar(u, lista.remove(i).put("n_baja", 1));
        } else if (accion.equals("subirConocer") && i > 0) {
            Collections.swap(lista, i, i - 1);
        } else if (accion.equals("bajarConocer") && i < lista.size() - 1) {
            Collections.swap(lista, i, i + 1);
        }
        for (int k = 0; k < lista.size(); k++) {
            store.usuarioConocer.guardar(u, lista.get(k).put("n_orden", k + 1));
        }
        return new JSONObject();
    }
}
