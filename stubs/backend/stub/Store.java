/*
 * Stand-in for the app's back-end, written here (not the maker's server): the in-memory store
 * behind the stand-in services. Rows are kept as JSONObjects with the column names the app reads;
 * keys starting with "_" are the stand-in's own bookkeeping (owner "_u", change time "_t", the
 * device aux id "_aux") and are never sent.
 */
package stub;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final String[] CLIENTE = { "n_id", "n_id_aux", "n_usuario_id", "d_alta", "d_modificacion", "v_nombre",
            "v_apellido1", "v_apellido2", "v_nif", "v_direccion", "v_cp", "v_provincia", "v_localidad", "v_pais",
            "v_telefono1", "v_telefono2", "v_email", "v_notas" };
    static final String[] RESERVA = { "n_id", "n_id_aux", "n_usuario_id", "d_alta", "d_modificacion", "n_estado_id",
            "d_entrada", "d_salida", "n_adultos", "n_ninos", "n_supletorias", "v_mascotas", "n_cliente_id_c1",
            "n_cliente_id_aux_c1", "v_nombre_c1", "v_apell_1_c1", "v_apell_2_c1", "v_telefono_c1", "v_movil_c1",
            "v_email_c1", "v_nif_c1", "v_direccion_c1", "v_cp_c1", "v_provincia_c1", "v_localidad_c1", "v_pais_c1",
            "v_comentario_c1", "v_observaciones", "n_total", "n_senal", "n_fianza", "n_conocer_id" };
    static final String[] ALOJAMIENTO_RESERVA = { "n_alojamiento_id", "n_reserva_id", "n_reserva_id_aux", "d_modificacion" };
    static final String[] SOLICITUD = { "n_id", "n_usuario_id", "d_alta", "d_modificacion", "n_estado", "d_entrada",
            "d_salida", "n_adultos", "n_ninos", "v_nombre", "v_apell_1", "v_apell_2", "v_telefono", "v_email",
            "v_comentario", "v_tipo", "v_url" };
    static final String[] ALOJAMIENTO = { "n_id", "n_usuario_id", "v_identificador", "v_nombre", "v_nombre_cliente",
            "v_datos_propietario", "v_direccion", "v_clave_appreserva", "v_clave_sol_appreserva", "v_id_rurales_data",
            "v_email_rurales_data", "v_id_mi_casa_rural", "v_email_mi_casa_rural" };
    static final String[] GRUPO = { "n_id", "n_usuario_id", "v_nombre", "v_clave_appreserva", "v_clave_sol_appreserva",
            "v_id_rurales_data", "v_email_rurales_data", "v_id_mi_casa_rural", "v_email_mi_casa_rural" };
    static final String[] CORREO = { "n_id", "n_usuario_id", "n_objeto_id", "n_tipo_objeto", "v_para", "v_para_cc",
            "v_para_bcc", "v_asunto", "v_mensaje", "d_fecha", "n_tipo", "v_plantilla", "v_adjunto1", "v_adjunto2",
            "n_cobro_id" };
    static final String[] TIPO_COBRO = { "n_id", "n_usuario_id", "n_tipo", "v_iban", "v_banco", "v_beneficiario",
            "n_tiempo_maximo", "v_paypal_customer", "n_banco_sermepa", "v_codigoFUC", "v_clave", "v_currency", "n_activo" };
    static final String[] COBRO = { "n_id", "v_key", "n_reserva_id", "n_correo_id", "v_email", "v_asunto", "v_mensaje",
            "v_concepto", "n_importe", "n_estado", "n_tipo_cobro", "d_fecha_alta", "d_fecha_pago" };
    static final String[] NOVEDAD = { "n_id", "n_usuario_id", "v_titulo", "v_texto", "d_alta", "n_activa", "n_leida" };
    static final String[] PLANTILLA = { "n_id", "n_usuario_id", "v_nombre", "n_tipo_objeto", "v_asunto", "v_mensaje", "v_adjunto" };
    static final String[] CONFIGURACION = { "n_usuario_id", "v_idioma", "n_dia_salida_marcado",
            "n_dia_salida_marcado_sinc", "n_pendiente_senal_marcado", "n_pendiente_senal_marcado_sinc",
            "v_email_respuesta", "v_email_reply" };

    /** An account: id, email, md5 password (as the app sends it). */
    public static class Usuario {
        public final int id;
        public final String email;
        public String password;

        Usuario(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    /** One table: rows keyed by the columns in clave, each row owned by a user ("_u"). */
    public static class Tabla {
        final String[] clave;
        public final List<JSONObject> filas = new ArrayList<JSONObject>();
        int ultimoId;

        Tabla(int ultimoId, String... clave) {
            this.ultimoId = ultimoId;
            this.clave = clave;
        }

        synchronized int nuevoId() {
            return ++ultimoId;
        }

        /** The row whose key columns hold these values, or null. */
        public synchronized JSONObject buscar(Object... valores) {
            for (JSONObject f : filas) {
                boolean igual = true;
                for (int i = 0; i < clave.length; i++) {
                    igual &= String.valueOf(f.opt(clave[i])).equals(String.valueOf(valores[i]));
                }
                if (igual) {
                    return f;
                }
            }
            return null;
        }

        /** Stores fila for usuario, replacing the row with the same key, and stamps its change time. */
        public synchronized JSONObject guardar(int usuario, JSONObject fila) {
            Object[] valores = new Object[clave.length];
            for (int i = 0; i < clave.length; i++) {
                valores[i] = fila.opt(clave[i]);
            }
            quitar(buscar(valores));
            poner(fila, "_u", usuario);
            poner(fila, "_t", ahora());
            filas.add(fila);
            if (clave.length == 1 && fila.optInt(clave[0]) > ultimoId) {
                ultimoId = fila.optInt(clave[0]);
            }
            return fila;
        }

        public synchronized boolean quitar(JSONObject fila) {
            return fila != null && filas.remove(fila);
        }

        /** The rows of usuario changed at or after desde (all of them when desde is null). */
        public synchronized List<JSONObject> de(int usuario, String desde) {
            List<JSONObject> lista = new ArrayList<JSONObject>();
            for (JSONObject f : filas) {
                if (f.optInt("_u") == usuario && (desde == null || f.optString("_t").compareTo(desde) >= 0)) {
                    lista.add(f);
                }
            }
            return lista;
        }

        public List<JSONObject> de(int usuario) {
            return de(usuario, null);
        }
    }

    public final Map<Integer, Usuario> usuarios = new HashMap<Integer, Usuario>();
    /** The app version the sync handshake answers: the app's own, unless a test sets a newer one. */
    public String version = "2.0.0";
    public final Tabla usuarioModulo = new Tabla(0, "n_usuario_id", "n_modulo_id");
    public final Tabla configuracion = new Tabla(0, "n_usuario_id");
    public final Tabla conocer = new Tabla(10, "n_id");
    public final Tabla usuarioConocer = new Tabla(0, "n_usuario_id", "n_conocer_id");
    public final Tabla plantilla = new Tabla(5, "n_id");
    public final Tabla usuarioPlantilla = new Tabla(0, "n_usuario_id", "n_plantilla_id");
    public final Tabla alojamiento = new Tabla(0, "n_id");
    public final Tabla grupo = new Tabla(0, "n_id");
    public final Tabla grupoAlojamiento = new Tabla(0, "n_grupo_id", "n_alojamiento_id");
    public final Tabla cliente = new Tabla(0, "n_id");
    public final Tabla reserva = new Tabla(0, "n_id");
    public final Tabla alojamientoReserva = new Tabla(0, "n_alojamiento_id", "n_reserva_id");
    public final Tabla solicitud = new Tabla(0, "n_id");
    public final Tabla solicitudAlojamiento = new Tabla(0, "n_solicitud_id", "n_alojamiento_id");
    public final Tabla correo = new Tabla(0, "n_id");
    public final Tabla tipoCobro = new Tabla(0, "n_id");
    public final Tabla cobro = new Tabla(0, "n_id");
    public final Tabla novedad = new Tabla(0, "n_id");
    /** Tombstones: deletions the devices still have to apply (delete tipo 1-5). */
    public final Tabla delete = new Tabla(0, "n_usuario_id", "n_objeto_id", "n_objeto2_id", "n_tipo");
    /** Files under /adjuntos/, by name. */
    public final Map<String, byte[]> adjuntos = new HashMap<String, byte[]>();
    /**
     * The outside portals' calendars, by the lodging's id on the portal (v_id_rurales_data or
     * v_id_mi_casa_rural): bookings with reserva columns, imported by sincCalendarios.php.
     */
    public final Map<String, List<JSONObject>> calendariosPortal = new HashMap<String, List<JSONObject>>();

    int ultimoUsuario;

    // ----- rows that come from outside the app (web forms, news, guests' payments) -----

    /** A booking request from a web form for the user's lodgings; unread (n_estado 1). */
    public synchronized JSONObject nuevaSolicitud(int usuarioId, JSONObject datos, int... alojamientos) {
        JSONObject s = fila(datos, SOLICITUD);
        poner(s, "n_id", solicitud.nuevoId());
        poner(s, "n_usuario_id", usuarioId);
        poner(s, "n_estado", datos.has("n_estado") ? datos.optInt("n_estado") : 1);
        poner(s, "d_alta", ahora());
        poner(s, "d_modificacion", ahora());
        solicitud.guardar(usuarioId, s);
        for (int a : alojamientos) {
            solicitudAlojamiento.guardar(usuarioId, obj("n_solicitud_id", s.optInt("n_id"), "n_alojamiento_id", a));
        }
        return s;
    }

    /**
     * A booking made outside this device (another device of the user, the web) for these lodgings;
     * datos holds reserva columns (dates as "yyyy-MM-dd HH:mm:ss"), estado 1 when not given.
     */
    public synchronized JSONObject nuevaReserva(int usuarioId, JSONObject datos, int... alojamientos) {
        JSONObject r = fila(datos, RESERVA);
        poner(r, "n_id", reserva.nuevoId());
        poner(r, "n_id_aux", 0);
        poner(r, "n_usuario_id", usuarioId);
        poner(r, "n_estado_id", Math.max(1, r.optInt("n_estado_id")));
        poner(r, "d_alta", ahora());
        poner(r, "d_modificacion", ahora());
        reserva.guardar(usuarioId, r);
        for (int a : alojamientos) {
            guardarEnlace(usuarioId, a, r.optInt("n_id"), ahora());
        }
        return r;
    }

    /** A news item for the user, active and unread. */
    public synchronized JSONObject nuevaNovedad(int usuarioId, String titulo, String texto) {
        JSONObject n = fila(obj("n_id", novedad.nuevoId(), "n_usuario_id", usuarioId, "v_titulo", titulo,
                "v_texto", texto, "d_alta", ahora(), "n_activa", 1, "n_leida", 0), NOVEDAD);
        return novedad.guardar(usuarioId, n);
    }

    /** A guest's payment of the cobro with this key: its new n_estado and the n_tipo_cobro used. */
    public synchronized JSONObject registrarPago(String key, int estado, int tipoCobroUsado) {
        for (JSONObject c : new ArrayList<JSONObject>(cobro.filas)) {
            if (c.optString("v_key").equals(key)) {
                poner(c, "n_estado", estado);
                poner(c, "n_tipo_cobro", tipoCobroUsado);
                poner(c, "d_fecha_pago", ahora());
                return cobro.guardar(c.optInt("_u"), c);
            }
        }
        return null;
    }

    // ----- used by the services -----

    /** A new account (as loginAPP's sign-up makes it), with its configuracion row and no modules. */
    public synchronized Usuario crearUsuario(String email, String password, String idioma) {
        Usuario u = new Usuario(++ultimoUsuario, email, password);
        usuarios.put(u.id, u);
        configuracion.guardar(u.id, fila(obj("n_usuario_id", u.id, "v_idioma", idioma), CONFIGURACION));
        return u;
    }

    synchronized Usuario buscarUsuario(String email) {
        for (Usuario u : usuarios.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The user named by usuarioId when password matches, else null. */
    synchronized Usuario usuario(JSONObject pedido) {
        Usuario u = usuarios.get(pedido.optInt("usuarioId"));
        return u != null && u.password.equals(pedido.optString("password")) ? u : null;
    }

    /** Whether module m is on for the user; module 2 also needs its paid-until date not passed. */
    synchronized boolean moduloActivo(int usuarioId, int m) {
        JSONObject fila = usuarioModulo.buscar(usuarioId, m);
        return fila != null && fila.optInt("n_activo") == 1 && (m != 2 || !caducado(fila));
    }

    static boolean caducado(JSONObject modulo) {
        String fin = modulo.optString("d_fin_suscripcion");
        return fin.length() < 10 || fin.substring(0, 10).compareTo(ahora().substring(0, 10)) < 0;
    }

    /** Records a deletion for the user's devices. */
    void tombstone(int usuarioId, int tipo, int objeto, int objeto2, String fecha) {
        delete.guardar(usuarioId, obj("n_usuario_id", usuarioId, "n_objeto_id", objeto, "n_objeto2_id", objeto2,
                "n_tipo", tipo, "d_fecha", fecha));
    }

    /** Removes a reservation-lodging link and records it as a tipo 5 deletion. */
    void quitarEnlace(int usuarioId, JSONObject enlace, String fecha) {
        alojamientoReserva.quitar(enlace);
        tombstone(usuarioId, 5, enlace.optInt("n_alojamiento_id"), enlace.optInt("n_reserva_id"), fecha);
    }

    /** Stores a link and drops a pending tipo 5 deletion of it. */
    void guardarEnlace(int usuarioId, int alojamientoId, int reservaId, String modificacion) {
        alojamientoReserva.guardar(usuarioId, obj("n_alojamiento_id", alojamientoId, "n_reserva_id", reservaId,
                "n_reserva_id_aux", 0, "d_modificacion", modificacion));
        delete.quitar(delete.buscar(usuarioId, alojamientoId, reservaId, 5));
    }

    /** A new lodging of the user. */
    public synchronized JSONObject nuevoAlojamiento(int usuarioId, String identificador, String nombre, String nombreCliente,
            String datosPropietario, String direccion) {
        return alojamiento.guardar(usuarioId, fila(obj("n_id", alojamiento.nuevoId(), "n_usuario_id", usuarioId,
                "v_identificador", identificador, "v_nombre", nombre, "v_nombre_cliente", nombreCliente,
                "v_datos_propietario", datosPropietario, "v_direccion", direccion), ALOJAMIENTO));
    }

    /** Imports the bookings of a portal calendar not imported yet as reservations of the lodging. */
    synchronized void importar(int usuarioId, int alojamientoId, List<JSONObject> calendario) {
        for (JSONObject externa : calendario) {
            if (externa.has("_importada")) {
                continue;
            }
            poner(externa, "_importada", nuevaReserva(usuarioId, externa, alojamientoId).optInt("n_id"));
        }
    }

    // ----- helpers -----

    /** Now as a Europe/Madrid wall-clock "yyyy-MM-dd HH:mm:ss", like the app's sync dates. */
    public static String ahora() {
        return LocalDateTime.now(ZoneId.of("Europe/Madrid")).format(FORMATO);
    }

    static String nuevaClave() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A row with exactly the columns given, taken from datos: amounts as doubles, other n_ columns
     * as ints, the rest as strings ("" when missing), so that every key the app reads is there.
     */
    static JSONObject fila(JSONObject datos, String[] columnas) {
        JSONObject f = new JSONObject();
        for (String c : columnas) {
            Object v = datos.opt(c);
            if (c.startsWith("n_")) {
                double d = datos.optDouble(c, 0);
                poner(f, c, c.equals("n_total") || c.equals("n_senal") || c.equals("n_fianza")
                        || c.equals("n_importe") ? (Object) d : (Object) (int) d);
            } else {
                poner(f, c, v == null || v == JSONObject.NULL ? "" : String.valueOf(v));
            }
        }
        return f;
    }

    /** A copy of the row without the stand-in's own "_" keys. */
    static JSONObject publica(JSONObject fila) {
        JSONObject f = new JSONObject();
        for (Iterator<String> it = fila.keys(); it.hasNext();) {
            String k = it.next();
            if (!k.startsWith("_")) {
                poner(f, k, fila.opt(k));
            }
        }
        return f;
    }

    static JSONObject obj(Object... pares) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pares.length; i += 2) {
            poner(o, (String) pares[i], pares[i + 1]);
        }
        return o;
    }

    static void poner(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
