/*
 * Stand-in for the app's back-end, written here (not the maker's server): sincService.php.
 * 1. Handshake {usuarioId, password, fecha, version, so}: hands out a clave that remembers the user
 *    and the device's last sync date ("fecha"); the reply carries store.version (2.0.0, the app's
 *    own, unless set otherwise).
 * 2. Data call {clave, inicial | clientes, reservas, alojamientosReservas, solicitudes, deletes}
 *    (also with reejecutar): stores the uploads for the user, gives new rows server ids and echoes
 *    them with their n_id_aux in this same reply, keeps tombstones for deletions, then answers every
 *    table from what it holds: everything on a first sync, else what changed since fecha (with a
 *    day's margin for clock differences; the app's inserts compare dates or replace), plus the
 *    small state tables in full. It never asks for a resend ("reenviado").
 * 3. finalizado closes the clave.
 * Errors: 3 bad usuarioId/password, 4 unknown or closed clave.
 */
package stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SincService implements Backend.Servicio {

    /** What a clave stands for. */
    static class Sesion {
        int usuario;
        /** Changes at or after this are sent; null = send everything. */
        String desde;
        boolean entera;
    }

    private final Store store;
    private final Map<String, Sesion> sesiones = new HashMap<String, Sesion>();

    SincService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) throws Exception {
        if (!p.has("clave")) {
            Store.Usuario u = store.usuario(p);
            if (u == null) {
                return Store.obj("error", 3);
            }
            Sesion s = new Sesion();
            s.usuario = u.id;
            try {
                s.desde = LocalDateTime.parse(p.optString("fecha"), Store.FORMATO).minusDays(1).format(Store.FORMATO);
            } catch (RuntimeException e) {
                s.desde = null;
            }
            s.entera = s.desde == null;
            String clave = Store.nuevaClave();
            sesiones.put(clave, s);
            return Store.obj("clave", clave, "version", Store.obj("v_version", store.version, "n_activo", 1));
        }
        Sesion s = sesiones.get(p.optString("clave"));
        if (s == null) {
            return Store.obj("error", 4);
        }
        if (p.has("finalizado")) {
            sesiones.remove(p.optString("clave"));
            return new JSONObject();
        }
        s.entera |= p.has("inicial");
        Map<Store.Tabla, List<JSONObject>> ecos = new HashMap<Store.Tabla, List<JSONObject>>();
        subir(s.usuario, p, ecos);
        return descargar(s, ecos);
    }

    private void subir(int u, JSONObject p, Map<Store.Tabla, List<JSONObject>> ecos) throws Exception {
        String ahora = Store.ahora();
        Map<Integer, Integer> clientesAux = new HashMap<Integer, Integer>();
        Map<Integer, Integer> reservasAux = new HashMap<Integer, Integer>();
        for (JSONObject c : lista(p, "clientes")) {
            JSONObject f = Store.fila(c, Store.CLIENTE);
            f.put("n_usuario_id", u);
            guardar(store.cliente, u, f, clientesAux, ecos);
        }
        for (JSONObject r : lista(p, "reservas")) {
            JSONObject f = Store.fila(r, Store.RESERVA);
            f.put("n_usuario_id", u);
            Integer cliente = clientesAux.get(f.getInt("n_cliente_id_aux_c1"));
            if (f.getInt("n_cliente_id_c1") == 0 && cliente != null) {
                f.put("n_cliente_id_c1", cliente);
            }
            if (f.getInt("n_cliente_id_c1") > 0) {
                f.put("n_cliente_id_aux_c1", 0);
            }
            int id = guardar(store.reserva, u, f, reservasAux, ecos);
            // Legacy upload (SincTask200): one lodging per reservation.
            if (id > 0 && propia(store.alojamiento, r.optInt("n_alojamiento_id"), u)) {
                store.guardarEnlace(u, r.optInt("n_alojamiento_id"), id, f.getString("d_modificacion"));
            }
        }
        for (JSONObject l : lista(p, "alojamientosReservas")) {
            int a = l.optInt("n_alojamiento_id");
            int aux = l.optInt("n_reserva_id_aux");
            int r = l.optInt("n_reserva_id");
            if (r == 0 && reservasAux.containsKey(aux)) {
                r = reservasAux.get(aux);
            }
            if (propia(store.alojamiento, a, u) && propia(store.reserva, r, u)) {
                store.guardarEnlace(u, a, r, l.optString("d_modificacion", ahora));
                if (l.optInt("n_reserva_id") == 0) {
                    eco(ecos, store.alojamientoReserva, Store.publica(store.alojamientoReserva.buscar(a, r))
                            .put("n_reserva_id_aux", aux));
                }
            }
        }
        for (JSONObject sol : lista(p, "solicitudes")) {
            JSONObject f = store.solicitud.buscar(sol.optInt("n_id"));
            if (f != null && f.optInt("_u") == u) {
                f.put("n_estado", sol.optInt("n_estado"));
                f.put("d_modificacion", sol.optString("d_modificacion", ahora));
                store.solicitud.guardar(u, f);
            }
        }
        for (JSONObject d : lista(p, "deletes")) {
            int objeto = d.optInt("n_objeto_id");
            String fecha = d.optString("d_fecha", ahora);
            switch (d.optInt("n_tipo")) {
            case 1:
                if (propia(store.reserva, objeto, u)) {
                    store.reserva.quitar(store.reserva.buscar(objeto));
                    store.tombstone(u, 1, objeto, 0, fecha);
                    for (JSONObject l : new ArrayList<JSONObject>(store.alojamientoReserva.filas)) {
                        if (l.optInt("n_reserva_id") == objeto) {
                            store.quitarEnlace(u, l, fecha);
                        }
                    }
                }
                break;
            case 2:
                if (propia(store.cliente, objeto, u)) {
                    store.cliente.quitar(store.cliente.buscar(objeto));
                    store.tombstone(u, 2, objeto, 0, fecha);
                    for (JSONObject r : store.reserva.de(u)) {
                        if (r.optInt("n_cliente_id_c1") == objeto) {
                            store.reserva.guardar(u, r.put("n_cliente_id_c1", 0));
                        }
                    }
                }
                break;
            case 5:
                JSONObject l = store.alojamientoReserva.buscar(objeto, d.optInt("n_objeto2_id"));
                if (l != null && l.optInt("_u") == u) {
                    store.quitarEnlace(u, l, fecha);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Stores an uploaded cliente or reserva: an existing one (n_id > 0) only if the user owns it; a
     * new one gets a server id (the same one again when a lost reply makes the device resend it)
     * and is echoed with its n_id_aux. Returns the server id, 0 if nothing was stored.
     */
    private int guardar(Store.Tabla t, int u, JSONObject f, Map<Integer, Integer> aux,
            Map<Store.Tabla, List<JSONObject>> ecos) throws Exception {
        int id = f.getInt("n_id");
        int idAux = f.getInt("n_id_aux");
        f.put("n_id_aux", 0);
        if (id > 0) {
            if (!propia(t, id, u)) {
                return 0;
            }
            t.guardar(u, f.put("_aux", t.buscar(id).optInt("_aux")));
            return id;
        }
        for (JSONObject otra : t.de(u)) {
            if (idAux > 0 && otra.optInt("_aux") == idAux && otra.optString("d_alta").equals(f.getString("d_alta"))) {
                id = otra.getInt("n_id");
            }
        }
        f.put("n_id", id > 0 ? id : t.nuevoId());
        t.guardar(u, f.put("_aux", idAux));
        aux.put(idAux, f.getInt("n_id"));
        eco(ecos, t, Store.publica(f).put("n_id_aux", idAux));
        return f.getInt("n_id");
    }

    private JSONObject descargar(Sesion s, Map<Store.Tabla, List<JSONObject>> ecos) throws Exception {
        int u = s.usuario;
        String desde = s.entera ? null : s.desde;
        JSONObject r = new JSONObject();
        JSONArray modulos = new JSONArray();
        for (JSONObject m : store.usuarioModulo.de(u)) {
            JSONObject f = Store.publica(m);
            if (f.optInt("n_modulo_id") == 2 && Store.caducado(f)) {
                f.put("n_activo", 0);
            }
            modulos.put(f);
        }
        r.put("usuario_modulo", modulos);
        // State tables, always in full.
        r.put("conocer", tabla(store.conocer, u, null, ecos));
        r.put("usuario_conocer", tabla(store.usuarioConocer, u, null, ecos));
        r.put("plantilla", tabla(store.plantilla, u, null, ecos));
        r.put("usuario_plantilla", tabla(store.usuarioPlantilla, u, null, ecos));
        r.put("grupo", tabla(store.grupo, u, null, ecos));
        r.put("grupo_alojamiento", tabla(store.grupoAlojamiento, u, null, ecos));
        r.put("tipo_cobro", tabla(store.tipoCobro, u, null, ecos));
        r.put("configuracion", tabla(store.configuracion, u, null, ecos));
        // Changes since the device's last sync.
        r.put("delete", tabla(store.delete, u, desde, ecos));
        r.put("alojamiento", tabla(store.alojamiento, u, desde, ecos));
        r.put("cliente", tabla(store.cliente, u, desde, ecos));
        r.put("reserva", tabla(store.reserva, u, desde, ecos));
        r.put("alojamiento_reserva", tabla(store.alojamientoReserva, u, desde, ecos));
        r.put("solicitud", tabla(store.solicitud, u, desde, ecos));
        r.put("solicitud_alojamiento", tabla(store.solicitudAlojamiento, u, desde, ecos));
        r.put("correo", tabla(store.correo, u, desde, ecos));
        r.put("cobro", tabla(store.cobro, u, desde, ecos));
        r.put("novedad", tabla(store.novedad, u, desde, ecos));
        return r;
    }

    /** The user's rows of t changed since desde, with this request's echoes in place of their rows. */
    private static JSONArray tabla(Store.Tabla t, int u, String desde, Map<Store.Tabla, List<JSONObject>> ecos) {
        Map<String, JSONObject> filas = new LinkedHashMap<String, JSONObject>();
        for (JSONObject f : t.de(u, desde)) {
            filas.put(clave(t, f), Store.publica(f));
        }
        if (ecos.containsKey(t)) {
            for (JSONObject f : ecos.get(t)) {
                filas.put(clave(t, f), f);
            }
        }
        return new JSONArray(filas.values());
    }

    private static String clave(Store.Tabla t, JSONObject f) {
        StringBuilder sb = new StringBuilder();
        for (String c : t.clave) {
            sb.append(f.opt(c)).append('/');
        }
        return sb.toString();
    }

    private static void eco(Map<Store.Tabla, List<JSONObject>> ecos, Store.Tabla t, JSONObject f) {
        if (!ecos.containsKey(t)) {
            ecos.put(t, new ArrayList<JSONObject>());
        }
        ecos.get(t).add(f);
    }

    private static boolean propia(Store.Tabla t, int id, int u) {
        JSONObject f = id > 0 ? t.buscar(id) : null;
        return f != null && f.optInt("_u") == u;
    }

    private static List<JSONObject> lista(JSONObject p, String clave) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = p.optJSONArray(clave);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }
}
