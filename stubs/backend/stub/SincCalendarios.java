/*
 * Stand-in for the app's back-end, written here (not the maker's server): sincCalendarios.php
 * {usuarioId, password}. The outside booking portals cannot be had; their calendars are kept in
 * store.calendariosPortal by the lodging's id on the portal (put there by tests or runs). For each
 * of the user's lodgings with DrasaRix calendar sync on (v_clave_appreserva) or a MiCasaRural id, the
 * bookings not imported yet become reservations of that lodging; the app gets them on its next sync.
 * Errors: 1 bad usuarioId/password, 2 a portal that could not give the lodging's calendar (none kept
 * under its id there; the others are still imported), 3 no lodging linked to a portal.
 */
package stub;

import java.util.List;

import org.json.JSONObject;

class SincCalendarios implements Backend.Servicio {

    private final Store store;

    SincCalendarios(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 1);
        }
        boolean enlazado = false;
        boolean desconocido = false;
        for (JSONObject a : store.alojamiento.de(u.id)) {
            for (String portal : new String[] { a.optString("v_clave_appreserva").isEmpty() ? "" : a.optString("v_id_rurales_data"),
                    a.optString("v_id_mi_casa_rural") }) {
                if (portal.isEmpty()) {
                    continue;
                }
                enlazado = true;
                List<JSONObject> calendario = store.calendariosPortal.get(portal);
                if (calendario == null) {
                    desconocido = true;
                } else {
                    store.importar(u.id, a.optInt("n_id"), calendario);
                }
            }
        }
        return !enlazado ? Store.obj("error", 3) : desconocido ? Store.obj("error", 2) : new JSONObject();
    }
}
