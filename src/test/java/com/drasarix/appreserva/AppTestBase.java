package com.drasarix.appreserva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.drasarix.appreserva.bd.UsuarioDB;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.utils.Utils;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Backend;
import stub.Store;

/**
 * Runs the app under Robolectric against the back-end stand-in from stubs/, started once on
 * 127.0.0.1 and pointed at by the appreserva.servidor setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static Backend backend;
    private static int cuentas;

    @BeforeClass
    public static void arrancarBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
            System.setProperty("appreserva.servidor", backend.url);
        }
    }

    @Before
    public void sesionNueva() {
        UsuarioSingleton.remove();
    }

    /**
     * An account on the stand-in, password "clave", with these modules switched on and one lodging
     * (identifier CASA, named "Casa Rural").
     */
    protected static Store.Usuario cuenta(int... modulos) throws Exception {
        Store.Usuario u = backend.store.crearUsuario("usuario" + (++cuentas) + "@correo.example", Utils.md5("clave"), "es");
        for (int m : modulos) {
            backend.store.usuarioModulo.guardar(u.id, new JSONObject().put("n_usuario_id", u.id).put("n_modulo_id", m)
                    .put("d_fin_suscripcion", "").put("n_activo", 1));
        }
        backend.store.nuevoAlojamiento(u.id, "CASA", "Casa Rural", "Casa Rural", "", "");
        return u;
    }

    /** The device as a login leaves it: the user stored active and the layout chosen. */
    protected static void sesion(Store.Usuario u, boolean movil) {
        Usuario usuario = new Usuario();
        usuario.setId(u.id);
        usuario.setEmail(u.email);
        usuario.setPassword(u.password);
        UsuarioDB.insert(new DBHelper(Robolectric.setupActivity(Activity.class)).getWritableDatabase(), usuario);
        UsuarioSingleton.getInstance().setVersionMovil(movil);
    }

    /**
     * The device as a login leaves it, then the launcher: it restores the session, syncs with the
     * stand-in and opens pantalla.
     */
    protected static <T extends Activity> T abrir(Store.Usuario u, boolean movil, Class<T> pantalla) {
        sesion(u, movil);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return siguiente(splash, pantalla);
    }

    /** Runs the main looper until cond holds, while the app's background threads work. */
    protected static void esperar(BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the clock to pass into the next second: the sync sends the rows changed after its
     * last run, to the second, as a user's edit always is.
     */
    protected static void otroSegundo() {
        long segundo = System.currentTimeMillis() / 1000;
        esperar(() -> System.currentTimeMillis() / 1000 > segundo);
    }

    /** Waits for activity to start another one, and starts that one. */
    protected static <T extends Activity> T siguiente(Activity activity, Class<T> clase) {
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(clase.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}
