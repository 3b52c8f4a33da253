/*
 * Stand-in for the app's back-end, written here (not the maker's server): loginService.php.
 * loginAPP logs in (email + md5 password) or, with passwordRepetir and idioma, creates the account;
 * the reply {"id","email","password"} echoes the md5 the app sent. guardarModulos and
 * crearAlojamiento do the first setup (ConfiguracionNuevoTask).
 * Errors (codes as the app's errorLogin texts read them): loginAPP 4 wrong password or unknown
 * email, 6 email or password missing, 7 email already registered, 8 email not valid, 9 passwords
 * differ; guardarModulos/crearAlojamiento 4 bad usuarioId/password, 6 no nombre, 1 unknown accion
 * or a module that cannot be chosen here (only 1, 7, 5, 6, 4; module 2 is bought, not chosen).
 */
package stub;

import org.json.JSONObject;

class LoginService implements Backend.Servicio {

    private final Store store;

    LoginService(Store store) {
        this.store = store;
    }

    public JSONObject atender(JSONObject p) {
        String accion = p.optString("accion");
        if (accion.equals("loginAPP")) {
            return login(p);
        }
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", 4);
        }
        if (accion.equals("guardarModulos")) {
            String[] modulos = p.optString("modulos").split("-");
            for (String m : modulos) {
                if (!m.matches("[17564]")) {
                    return Store.obj("error", 1);
                }
            }
            for (String m : modulos) {
                store.usuarioModulo.guardar(u.id, Store.obj("n_usuario_id", u.id, "n_modulo_id", Integer.parseInt(m),
                        "d_fin_suscripcion", "", "n_activo", 1));
            }
            return new JSONObject();
        }
        if (accion.equals("crearAlojamiento")) {
            String nombre = p.optString("nombre").trim();
            if (nombre.isEmpty()) {
                return Store.obj("error", 6);
            }
            String id = nombre.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
            id = id.isEmpty() ? "A" : id.substring(0, Math.min(4, id.length()));
            store.nuevoAlojamiento(u.id, id, nombre, nombre, "", "");
            return new JSONObject();
        }
        return Store.obj("error", 1);
    }

    private JSONObject login(JSONObject p) {
        String email = p.optString("email").trim();
        String password = p.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            return Store.obj("error", 6);
        }
        Store.Usuario u = store.buscarUsuario(email);
        if (p.has("passwordRepetir")) {
            if (!password.equals(p.optString("passwordRepetir"))) {
                return Store.obj("error", 9);
            }
            if (u != null) {
                return Store.obj("error", 7);
            }
            if (!email.contains("@")) {
                return Store.obj("error", 8);
            }
            String idioma = p.optString("idioma");
            u = store.crearUsuario(email, password, idioma.isEmpty() ? "es" : idioma);
        } else if (u == null || !u.password.equals(password)) {
            return Store.obj("error", 4);
        }
        return Store.obj("id", u.id, "email", u.email, "password", u.password);
    }
}
