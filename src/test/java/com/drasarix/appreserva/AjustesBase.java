package com.drasarix.appreserva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import com.drasarix.appreserva.settings.ConfiguracionActivity;

import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Ways through the settings screens, as a user takes them. */
public abstract class AjustesBase extends AppTestBase {

    /** The settings button of a main screen. */
    protected static ConfiguracionActivity ajustes(Activity principal) {
        principal.findViewById(R.id.btnAjustes).performClick();
        return siguiente(principal, ConfiguracionActivity.class);
    }

    /** Taps the settings entry with this label and builds the screen it opens. */
    protected static <T extends Activity> T opcion(ConfiguracionActivity conf, int etiqueta, Class<T> pantalla) {
        ListView lista = (ListView) conf.findViewById(R.id.listaOpciones);
        shadowOf(lista).performItemClick(posicion(conf, etiqueta));
        return siguiente(conf, pantalla);
    }

    /** The row of the settings list with this label, -1 when it is not offered. */
    protected static int posicion(ConfiguracionActivity conf, int etiqueta) {
        ListView lista = (ListView) conf.findViewById(R.id.listaOpciones);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i).equals(conf.getString(etiqueta))) {
                return i;
            }
        }
        return -1;
    }

    /** Closes hijo and hands its result to padre, which started it for a result. */
    protected static void volver(Activity hijo, Activity padre) {
        hijo.finish();
        shadowOf(padre).receiveResult(new Intent(padre, hijo.getClass()), shadowOf(hijo).getResultCode(),
                shadowOf(hijo).getResultIntent());
    }

    /** Waits until the progress dialog the last action showed is gone, and returns what is shown then. */
    protected static String tras() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pd = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            pd = d instanceof ProgressDialog ? d : pd;
        }
        Dialog progreso = pd;
        esperar(() -> !progreso.isShowing());
        return mensaje();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert on top. */
    protected static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert on top. */
    protected static String mensaje() {
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        return ad == null ? null : String.valueOf(shadowOf(ad).getMessage());
    }

    /** A text of the app's resources in this language ("es", "ca", "en"). */
    protected static String texto(String idioma, int id) {
        Configuration c = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        c.setLocale(new Locale(idioma));
        return RuntimeEnvironment.getApplication().createConfigurationContext(c).getString(id);
    }
}
