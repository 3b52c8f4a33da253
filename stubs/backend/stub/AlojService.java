/*
 * Stand-in for the app's back-end, written here (not the maker's server): alojService.php
 * {usuarioId, password, accion, id, ...} (AlojamientoTask's codCambio actions). Creates, edits and
 * deletes the user's lodgings, and links them to the outside portals (DrasaRix: id, user and the
 * calendar / request keys it hands out; MiCasaRural: id and user). A new or edited lodging's optional
 * "alojamientos" (ids of other lodgings of the user) are kept as its group: a grupo row with the
 * lodging's id and name and one grupo_alojamiento row per id, replaced on each edit and dropped when
 * the list is empty or the lodging is deleted. Results reach the app on its next sync (alojamiento,
 * grupo, grupo_alojamiento, delete tipo 3 and 5).
 * Errors (the app's errorAloj texts): 1 unknown accion or no name, 3 bad usuarioId/password, 4 not
 * one of the user's lodgings (or a grouped id is not another of them), 5 another lodging of the user has that identifier, 7 identifier empty
 * or longer than 4, 9 portal id, user or password missing, 11 the lodging is not linked to that portal.
 */
package stub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class AlojService implements Backend.Servicio {

    private final Store store;

    AlojService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) throws Exception {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 3);
        }
        String accion = p.optString("accion");
        JSONObject a = store.alojamiento.buscar(p.optInt("id"));
        if (accion.equals("nuevoAlojamiento")) {
            a = Store.fila(Store.obj("n_id", store.alojamiento.nuevoId(), "n_usuario_id", u.id), Store.ALOJAMIENTO);
        } else if (a == null || a.optInt("_u") != u.id) {
            return Store.obj("error", 4);
        }
        switch (accion) {
        case "nuevoAlojamiento":
        case "editarAlojamiento":
            String identificador = p.optString("identificador").trim();
            if (identificador.isEmpty() || identificador.length() > 4) {
                return Store.obj("error", 7);
            }
            if (p.optString("nombre").trim().isEmpty()) {
                return Store.obj("error", 1);
            }
            JSONArray agrupados = p.optJSONArray("alojamientos");
            for (int i = 0; agrupados != null && i < agrupados.length(); i++) {
                JSONObject otro = store.alojamiento.buscar(agrupados.optInt(i));
                if (otro == null || otro == a || otro.optInt("_u") != u.id) {
                    return Store.obj("error", 4);
                }
            }
            for (JSONObject otro : store.alojamiento.de(u.id)) {
                if (otro != a && otro.optString("v_identificador").equalsIgnoreCase(identificador)) {
                    return Store.obj("error", 5);
                }
            }
            a.put("v_identificador", identificador);
            a.put("v_nombre", p.optString("nombre").trim());
            a.put("v_nombre_cliente", p.optString("nombreCliente"));
            a.put("v_datos_propietario", p.optString("datosPropietario"));
            a.put("v_direccion", p.optString("direccion"));
            agrupar(u.id, a.getInt("n_id"), a.getString("v_nombre"), agrupados);
            break;
        case "eliminarAlojamiento":
            String ahora = Store.ahora();
            store.alojamiento.quitar(a);
            agrupar(u.id, a.getInt("n_id"), null, null);
            store.tombstone(u.id, 3, a.getInt("n_id"), 0, ahora);
            for (JSONObject l : new ArrayList<JSONObject>(store.alojamientoReserva.filas)) {
                if (l.optInt("n_alojamiento_id") == a.getInt("n_id")) {
                    store.quitarEnlace(u.id, l, ahora);
                }
            }
            return new JSONObject();
        case "asociarAlojamientoDrasaRix":
        case "cambiarDatosAlojamientoDrasaRix":
            if (p.optString("idDrasaRix").isEmpty() || p.optString("usuarioDrasaRix").isEmpty()
                    || p.optString("passwordDrasaRix").isEmpty()) {
                return Store.obj("error", 9);
            }
            if (accion.startsWith("cambiar") && a.optString("v_id_rurales_data").isEmpty()) {
                return Store.obj("error", 11);
            }
            a.put("v_id_rurales_data", p.optString("idDrasaRix"));
            a.put("v_email_rurales_data", p.optString("usuarioDrasaRix"));
            a.put("_passwordDrasaRix", p.optString("passwordDrasaRix"));
            if (accion.startsWith("asociar")) {
                a.put("v_clave_appreserva", p.optBoolean("sincCalendario") ? Store.nuevaClave() : "");
                a.put("v_clave_sol_appreserva", p.optBoolean("sincSolicitud") ? Store.nuevaClave() : "");
            }
            break;
        case "sincCalendarioAlojamientoDrasaRix":
        case "sincSolicitudAlojamientoDrasaRix":
            if (a.optString("v_id_rurales_data").isEmpty()) {
                return Store.obj("error", 11);
            }
            boolean calendario = accion.contains("Calendario");
            boolean flag = p.optBoolean(calendario ? "sincCalendario" : "sincSolicitud");
            a.put(calendario ? "v_clave_appreserva" : "v_clave_sol_appreserva", flag ? Store.nuevaClave() : "");
            break;
        case "desasociarAlojamientoDrasaRix":
            if (a.optString("v_id_rurales_data").isEmpty()) {
                return Store.obj("error", 11);
            }
            for (String c : new String[] { "v_id_rurales_data", "v_email_rurales_data", "v_clave_appreserva",
                    "v_clave_sol_appreserva", "_passwordDrasaRix" }) {
                a.put(c, "");
            }
            break;
        case "asociarAlojamientoMiCasaRural":
            if (p.optString("idMiCasaRural").isEmpty() || p.optString("usuarioMiCasaRural").isEmpty()
                    || p.optString("passwordMiCasaRural").isEmpty()) {
                return Store.obj("error", 9);
            }
            a.put("v_id_mi_casa_rural", p.optString("idMiCasaRural"));
            a.put("v_email_mi_casa_rural", p.optString("usuarioMiCasaRural"));
            a.put("_passwordMiCasaRural", p.optString("passwordMiCasaRural"));
            break;
        case "desasociarAlojamientoMiCasaRural":
            if (a.optString("v_id_mi_casa_rural").isEmpty()) {
                return Store.obj("error", 11);
            }
            a.put("v_id_mi_casa_rural", "");
            a.put("v_email_mi_casa_rural", "");
            a.put("_passwordMiCasaRural", "");
            break;
        default:
            return Store.obj("error", 1);
        }
        store.alojamiento.guardar(u.id, a);
        return new JSONObject();
    }

    /** Replaces the lodging's group with one of the given lodgings, or drops it when there are none. */
    private void agrupar(int u, int id, String nombre, JSONArray agrupados) throws Exception {
        store.grupo.quitar(store.grupo.buscar(id));
        for (JSONObject ga : new ArrayList<JSONObject>(store.grupoAlojamiento.filas)) {
            if (ga.optInt("n_grupo_id") == id) {
                store.grupoAlojamiento.quitar(ga);
            }
        }
        if (agrupados == null || agrupados.length() == 0) {
            return;
        }
        store.grupo.guardar(u, Store.fila(Store.obj("n_id", id, "n_usuario_id", u, "v_nombre", nombre), Store.GRUPO));
        for (int i = 0; i < agrupados.length(); i++) {
            store.grupoAlojamiento.guardar(u, Store.obj("n_grupo_id", id, "n_alojamiento_id", agrupados.getInt(i)));
        }
    }

}
