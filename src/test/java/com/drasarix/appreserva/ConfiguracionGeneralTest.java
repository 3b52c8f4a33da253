/*
 * Drives the general settings screen through its real path: the account is opened on a start
 * screen, then the settings screen, then its general option. Each change is checked in two places:
 * the configuration row kept by the backend's store and the copy held by UsuarioSingleton. Actions
 * that reach the server are followed by tras(), whose result is compared with the message the app
 * shows. Checks refused before any request only read mensaje(). The conf field keeps the settings
 * screen between steps so a test can return to it with volver.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.settings.ConfiguracionGeneralActivity;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stub.Store;

public class ConfiguracionGeneralTest extends AjustesBase {

    /**
     * The settings screen the current test went through, kept so it can be shown again after the
     * general screen closes.
     */
    private ConfiguracionActivity conf;

    /**
     * Opens the account on the given start screen, then settings, then the general option, in that
     * order because each screen is started from the one before.
     */
    private ConfiguracionGeneralActivity general(Store.Usuario u, Class<? extends MainActivity> inicio) {
        conf = ajustes(abrir(u, true, inicio));
        return opcion(conf, R.string.configuracion_general, ConfiguracionGeneralActivity.class);
    }

    @Test
    public void idiomaCambiaEnElServidorYLasPantallasVuelvenEnEl() throws Exception {
        Store.Usuario u = cuenta(1);
        // Opened by hand rather than through general(), because the sync at the end needs this
        // list screen's menu.
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        conf = ajustes(lista);
        ConfiguracionGeneralActivity gen = opcion(conf, R.string.configuracion_general, ConfiguracionGeneralActivity.class);
        // Without the communications and calendar modules their settings are not offered.
        assertEquals(View.GONE, gen.findViewById(R.id.panelCorreoAlternativo).getVisibility());
        assertEquals(View.GONE, gen.findViewById(R.id.panelAjustesCalendario).getVisibility());

        // One click both saves v_idioma and redraws the screen, so the English password label must
        // appear somewhere under panelPrincipal while the same screen is still open.
        gen.findViewById(R.id.panelIdiomaEN).performClick();
        tras();
        assertEquals("en", backend.store.configuracion.buscar(u.id).getString("v_idioma"));
        assertTrue(((CheckBox) gen.findViewById(R.id.chkEN)).isChecked());
        assertTrue(muestra(gen.findViewById(R.id.panelPrincipal), texto("en", R.string.l2_cambiar_contrasena)));

        volver(gen, conf);
        ListView opciones = (ListView) conf.findViewById(R.id.listaOpciones);
        // Position 2 of the options list is the clients entry; reading it in English shows the
        // settings screen also reloaded its labels when shown again.
        assertEquals(texto("en", R.string.configuracion_clientes), opciones.getAdapter().getItem(2));

        // The next sync brings the language back from the server.
        shadowOf(lista).clickMenuItem(R.id.menu_sinc);
        // The sync result replaces the singleton's settings, so "en" here can only have come back
        // from the server.
        siguiente(lista, ListaActivity.class);
        assertEquals("en", UsuarioSingleton.getInstance().getIdioma());
    }

    @Test
    public void direccionDeRespuestaYNombreDelRemitente() throws Exception {
        // Unlike cuenta(1) in the first test, this account gets a second argument, and the
        // reply-address panel hidden there is used here.
        Store.Usuario u = cuenta(1, 5);
        ConfiguracionGeneralActivity gen = general(u, ListaActivity.class);
        JSONObject enServidor = backend.store.configuracion.buscar(u.id);

        ((EditText) gen.findViewById(R.id.nombreEmail)).setText("Casa Rural Pepa");
        // The handler is called directly with a null view, as a button's onClick would call it,
        // since only its effect matters.
        gen.cambiarNombreEmail(null);
        assertEquals(gen.getString(R.string.cambioRealizado), tras());
        assertEquals("Casa Rural Pepa", enServidor.getString("v_email_reply"));

        ((EditText) gen.findViewById(R.id.correoAltenativo)).setText("no es un correo");
        gen.cambiarDireccionAlternativa(null);
        // An address that does not parse is refused with no request, so the server row has no
        // v_email_respuesta and optString falls back to "".
        assertEquals(gen.getString(R.string.emailNoValido), mensaje());
        assertEquals("", enServidor.optString("v_email_respuesta"));

        ((EditText) gen.findViewById(R.id.correoAltenativo)).setText("reservas@casa.example");
        gen.cambiarDireccionAlternativa(null);
        tras();
        assertEquals("reservas@casa.example", enServidor.getString("v_email_respuesta"));
        assertEquals("reservas@casa.example", UsuarioSingleton.getInstance().getEmailRespuesta());
        // Saving one setting keeps the others.
        assertEquals("Casa Rural Pepa", UsuarioSingleton.getInstance().getEmailReply());
    }

    @Test
    public void ajustesDelCalendarioYConfirmacionDeLosDeExportar() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        ConfiguracionGeneralActivity gen = general(u, CalendarioActivity.class);
        JSONObject enServidor = backend.store.configuracion.buscar(u.id);

        ((Spinner) gen.findViewById(R.id.marcarDiaSalida)).setSelection(0);
        assertEquals(gen.getString(R.string.cambioRealizado), tras());
        assertEquals(1, enServidor.getInt("n_dia_salida_marcado"));
        assertTrue(UsuarioSingleton.getInstance().isDiaSalidaMarcado());

        Spinner exportar = (Spinner) gen.findViewById(R.id.marcarPendienteSinc);
        exportar.setSelection(0);
        // This spinner asks before saving: esperar polls until the confirmation dialog shows its
        // message.
        esperar(() -> gen.getString(R.string.mensajeCambioAjusteCalendario).equals(mensaje()));
        // Cancelling puts the spinner back on position 1 and sends nothing, so the key is still
        // absent and optInt gives 0.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, exportar.getSelectedItemPosition());
        assertEquals(0, enServidor.optInt("n_pendiente_senal_marcado_sinc"));

        exportar.setSelection(0);
        esperar(() -> gen.getString(R.string.mensajeCambioAjusteCalendario).equals(mensaje()));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        tras();
        assertEquals(1, enServidor.getInt("n_pendiente_senal_marcado_sinc"));
        assertTrue(UsuarioSingleton.getInstance().isPendienteSenalMarcadoSinc());
        // The first setting kept its value, and the calendar is told to redraw.
        assertTrue(UsuarioSingleton.getInstance().isDiaSalidaMarcado());
        gen.finish();
        // finish() stores the result intent, and getResultIntent reads it back without any other
        // screen receiving it.
        assertTrue(shadowOf(gen).getResultIntent().hasExtra("actualizar"));
    }

    @Test
    public void comoNosConocieronSubirBajarQuitarYAnadir() throws Exception {
        Store.Usuario u = cuenta(1);
        ConfiguracionGeneralActivity gen = general(u, ListaActivity.class);
        // A new account starts with five entries, and the moves below are traced on them as a, b,
        // c, d, e.
        List<String> inicial = conocer(gen);
        assertEquals(5, inicial.size());

        // Moving row 1 up swaps it with row 0: a, b, c, d, e becomes b, a, c, d, e.
        fila(gen, 1).findViewById(R.id.subirConocer).performClick();
        tras();
        assertEquals(List.of(inicial.get(1), inicial.get(0), inicial.get(2), inicial.get(3), inicial.get(4)), conocer(gen));

        // Moving row 2 down swaps it with row 3: b, a, c, d, e becomes b, a, d, c, e.
        fila(gen, 2).findViewById(R.id.bajarConocer).performClick();
        tras();
        assertEquals(List.of(inicial.get(1), inicial.get(0), inicial.get(3), inicial.get(2), inicial.get(4)), conocer(gen));

        // Removing row 0 drops b, leaving a, d, c, e.
        fila(gen, 0).findViewById(R.id.eliminarConocer).performClick();
        tras();
        assertEquals(List.of(inicial.get(0), inicial.get(3), inicial.get(2), inicial.get(4)), conocer(gen));

        // An existing one: the spinner offers those not on the list, first the one just removed.
        gen.anadirConocer(null);
        // With nothing chosen in the spinner, adding is refused; position 1 holds b, the entry
        // just removed, so position 0 is not an entry.
        assertEquals(gen.getString(R.string.datosObligatorios), mensaje());
        Spinner existentes = (Spinner) gen.findViewById(R.id.spinnerAnadirConocer);
        assertEquals(inicial.get(1), existentes.getItemAtPosition(1));
        existentes.setSelection(1);
        gen.anadirConocer(null);
        tras();
        // An entry added back goes to the end of the list, not to its old place.
        assertEquals(List.of(inicial.get(0), inicial.get(3), inicial.get(2), inicial.get(4), inicial.get(1)), conocer(gen));

        gen.nuevoConocer(null);
        // An empty new name is refused the same way before any request is made.
        assertEquals(gen.getString(R.string.datosObligatorios), mensaje());
        ((TextView) gen.findViewById(R.id.textoNuevoConocer)).setText("Feria de turismo");
        gen.nuevoConocer(null);
        tras();
        List<String> fin = conocer(gen);
        assertEquals(6, fin.size());
        assertEquals("Feria de turismo", fin.get(5));
    }

    @Test
    public void contrasenaObligatoriaRepetidaYActualCorrecta() throws Exception {
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        conf = ajustes(lista);
        ConfiguracionGeneralActivity gen = opcion(conf, R.string.configuracion_general, ConfiguracionGeneralActivity.class);

        // Each call fills the three fields and submits: an empty repeat is refused first, then two
        // new passwords that differ.
        claves(gen, "clave", "nueva", "");
        assertEquals(gen.getString(R.string.datosObligatorios), mensaje());
        claves(gen, "clave", "nueva", "otra");
        assertEquals(gen.getString(R.string.passwordsDiferentes), mensaje());
        claves(gen, "mala", "nueva", "nueva");
        // A wrong current password is refused too, and the stored hash is still md5 of the old
        // one.
        assertEquals(gen.getString(R.string.passwordActualErronea), mensaje());
        assertEquals(Utils.md5("clave"), u.password);

        claves(gen, "clave", "nueva", "nueva");
        assertEquals(gen.getString(R.string.cambioRealizado), tras());
        assertEquals(Utils.md5("nueva"), u.password);
        // A change that succeeds clears the current-password field.
        assertEquals("", ((EditText) gen.findViewById(R.id.passwordActual)).getText().toString());

        // The app goes on with the new password: the next sync is accepted.
        shadowOf(lista).clickMenuItem(R.id.menu_sinc);
        siguiente(lista, ListaActivity.class);
        // The sync only succeeds with the new hash, which the singleton now holds.
        assertEquals(Utils.md5("nueva"), UsuarioSingleton.getInstance().getPwd());
    }

    @Test
    public void sesionRechazadaPorElServidor() throws Exception {
        Store.Usuario u = cuenta(1);
        ConfiguracionGeneralActivity gen = general(u, ListaActivity.class);
        // Changing the hash in the backend makes the app's saved credential wrong, so the next
        // request is refused with errorConf3 and the language stays "es".
        u.password = Utils.md5("cambiada en otro dispositivo");
        gen.findViewById(R.id.panelIdiomaCAT).performClick();
        assertEquals(gen.getString(R.string.errorConf3), tras());
        assertEquals("es", UsuarioSingleton.getInstance().getIdioma());

        // A server that answers with an error page instead of JSON has made no change.
        String servidor = System.getProperty("appreserva.servidor");
        // The base address is read from this system property; it is restored in finally so a
        // failed assertion cannot leave later tests pointing at the wrong path.
        System.setProperty("appreserva.servidor", servidor + "/caido");
        try {
            gen.findViewById(R.id.panelIdiomaEN).performClick();
            assertEquals(gen.getString(R.string.errorConf1), tras());
        } finally {
            System.setProperty("appreserva.servidor", servidor);
        }
        assertEquals("es", UsuarioSingleton.getInstance().getIdioma());
    }

    /**
     * Fills the three password fields and submits them as the button would.
     */
    private static void claves(ConfiguracionGeneralActivity gen, String actual, String nueva, String nueva2) {
        ((EditText) gen.findViewById(R.id.passwordActual)).setText(actual);
        ((EditText) gen.findViewById(R.id.passwordNueva)).setText(nueva);
        ((EditText) gen.findViewById(R.id.passwordNueva2)).setText(nueva2);
        gen.cambiarContrasena(null);
    }

    /** Row i of the "how did you find us" table (after the header, rows alternate with lines). */
    private static View fila(ConfiguracionGeneralActivity gen, int i) {
        // With the header at child 0 and a line after each row, row i is child 1 + 2i; row 2 is
        // child 5.
        return ((TableLayout) gen.findViewById(R.id.tablaConocer)).getChildAt(1 + 2 * i);
    }

    private static List<String> conocer(ConfiguracionGeneralActivity gen) {
        List<String> textos = new ArrayList<String>();
        TableLayout tabla = (TableLayout) gen.findViewById(R.id.tablaConocer);
        // Starts at 1 and steps by 2 to read only the rows, the same layout fila relies on.
        for (int i = 1; i < tabla.getChildCount(); i += 2) {
            textos.add(((TextView) tabla.getChildAt(i).findViewById(R.id.nombreConocer)).getText().toString());
        }
        return textos;
    }

    /** Whether some text view under v shows texto. */
    private static boolean muestra(View v, String texto) {
        // Checks the view itself first and then recurses depth-first into its children; for a view
        // that is not a ViewGroup, the loop test fails at once and it returns false.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (muestra(((ViewGroup) v).getChildAt(i), texto)) {
                return true;
            }
        }
        return false;
    }
}
