package com.drasarix.appreserva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.drasarix.appreserva.conf.UsuarioSingleton;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stub.Backend;

/**
 * Runs the app under Robolectric against the back-end stand-in from stubs/, started once on
 * 127.0.0.1 and pointed at by the appreserva.servidor setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static Backend backend;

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
