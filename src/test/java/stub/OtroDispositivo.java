package stub;

import org.json.JSONObject;

/** Test data: rows on the stand-in as the user's other device would have left them after its sync. */
public class OtroDispositivo {

    public static JSONObject cliente(Store s, int usuario, String nombre, String email) {
        return s.cliente.guardar(usuario, Store.fila(Store.obj("n_id", s.cliente.nuevoId(), "n_usuario_id", usuario,
                "d_alta", Store.ahora(), "d_modificacion", Store.ahora(), "v_nombre", nombre, "v_email", email),
                Store.CLIENTE));
    }

    /** A booking of one lodging for the client, estado 1, between these "yyyy-MM-dd HH:mm:ss" dates. */
    public static JSONObject reserva(Store s, int usuario, int alojamiento, JSONObject cliente, String entrada, String salida) {
        JSONObject r = s.reserva.guardar(usuario, Store.fila(Store.obj("n_id", s.reserva.nuevoId(), "n_usuario_id", usuario,
                "d_alta", Store.ahora(), "d_modificacion", Store.ahora(), "n_estado_id", 1, "d_entrada", entrada,
                "d_salida", salida, "n_adultos", 2, "n_cliente_id_c1", cliente.optInt("n_id"),
                "v_nombre_c1", cliente.optString("v_nombre"), "v_email_c1", cliente.optString("v_email")), Store.RESERVA));
        s.guardarEnlace(usuario, alojamiento, r.optInt("n_id"), Store.ahora());
        return r;
    }

    /**
     * The account with id 3, the one the app offers its admin screen to: made now (with the
     * accounts before it) if the store has not got that far, given module 1 and a lodging if it
     * has none.
     */
    public static Store.Usuario usuario3(Store s) {
        synchronized (s) {
            return usuario3Sin(s);
        }
    }

    private static Store.Usuario usuario3Sin(Store s) {
        while (s.ultimoUsuario < 3) {
            s.crearUsuario("cuenta" + (s.ultimoUsuario + 1) + "@admin.example", "clave", "es");
        }
        if (s.usuarioModulo.de(3).isEmpty()) {
            s.usuarioModulo.guardar(3, Store.obj("n_usuario_id", 3, "n_modulo_id", 1, "d_fin_suscripcion", "", "n_activo", 1));
        }
        if (s.alojamiento.de(3).isEmpty()) {
            s.nuevoAlojamiento(3, "CASA", "Casa Rural", "Casa Rural", "", "");
        }
        return s.usuarios.get(3);
    }
}
