/*
 * Exercises the payment-type settings screen, GestionTipoCobroActivity, reached from the main
 * screen through the settings list. Each test creates or edits a type through its dialog with
 * rellenar, then uses resultado to wait for the message shown after the change is synced. It then
 * compares the server's tipoCobro rows with the table rows on screen. Types 2 and 3 are refused
 * with errorTipoCobro6 until comprarCobrosOnline writes an active module 2 subscription.
 * Server-side changes, such as removing a row or changing the password, bring their own error
 * messages.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.settings.GestionTipoCobroActivity;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** Payment methods: add, edit, switch on and off, and what the stand-in refuses. */
public class TiposCobroTest extends AppTestBase {

    /** Settings, from the main screen's button, and the entry with this label. */
    static <T extends Activity> T ajuste(Store.Usuario u, int etiqueta, Class<T> clase) {
        // Opens a fresh main screen for u and delegates to the overload that works from a main
        // screen.
        return ajuste(abrir(u, true, ListaActivity.class), etiqueta, clase);
    }

    static <T extends Activity> T ajuste(MainActivity principal, int etiqueta, Class<T> clase) {
        principal.findViewById(R.id.btnAjustes).performClick();
        ConfiguracionActivity conf = siguiente(principal, ConfiguracionActivity.class);
        ListView opciones = (ListView) conf.findViewById(R.id.listaOpciones);
        // Clicks the settings entry whose text equals the label's string; the screen that entry
        // starts is the one returned.
        for (int i = 0; i < opciones.getAdapter().getCount(); i++) {
            if (conf.getString(etiqueta).equals(opciones.getAdapter().getItem(i))) {
                opciones.performItemClick(null, i, i);
            }
        }
        return siguiente(conf, clase);
    }

    /** Module 2 bought on the portal and paid for a year: only a test may do this. */
    static void comprarCobrosOnline(Store.Usuario u) throws Exception {
        // The subscription row ends one year from today at midnight and is active. That is what
        // lets the PayPal and card types through in paypalYTarjetaSoloConCobrosOnlineComprado.
        backend.store.usuarioModulo.guardar(u.id, new JSONObject().put("n_usuario_id", u.id).put("n_modulo_id", 2)
                .put("d_fin_suscripcion", LocalDate.now().plusYears(1) + " 00:00:00").put("n_activo", 1));
    }

    /**
     * Fills the payment-type dialog, the one open or a new one: tipo (1 transfer: beneficiario,
     * banco, iban; 2 PayPal: email; 3 card: FUC, clave) and accepts it.
     */
    static void rellenar(GestionTipoCobroActivity g, Dialog d, int tipo, String... datos) {
        ((Spinner) d.findViewById(R.id.tipoTipoCobro)).setSelection(tipo);
        // Idling the main looper lets the spinner deliver the selection before the fields for tipo
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Fields by type: 1 has three, 2 has one, and any other value has two. datos fills them in
        // order, so it must not be longer than that list; passing "" for the IBAN is how a test
        // leaves it empty.
        int[] campos = tipo == 1 ? new int[] { R.id.beneficiarioTipoCobro, R.id.bancoTipoCobro, R.id.ibanTipoCobro }
                : tipo == 2 ? new int[] { R.id.emailPaypalTipoCobro } : new int[] { R.id.codigoFUCTipoCobro, R.id.claveTipoCobro };
        for (int i = 0; i < datos.length; i++) {
            ((TextView) d.findViewById(campos[i])).setText(datos[i]);
        }
        // Accepting validates at once. A missing required field shows datosObligatorios straight
        // away and keeps the dialog open, so the same dialog can be filled again.
        d.findViewById(R.id.btnAceptar).performClick();
    }

    static Dialog nuevo(GestionTipoCobroActivity g) {
        g.findViewById(R.id.btnNuevoTipoCobro).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the change and its sync: the "done" message, or an error. */
    static String resultado(GestionTipoCobroActivity g) {
        // The alert showing before the wait is remembered, and the wait ends only on a different
        // one that is not a ProgressDialog. ProgressDialog is an AlertDialog, so the sync's
        // progress dialog would otherwise count. Call this right after the action and before its
        // result appears.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static View fila(GestionTipoCobroActivity g, int i) {
        // Row i sits at child 1 + 2i of the table, so row 0 is child 1 and row 1 is child 3. Child
        // 0 remains when no types are left, as the delete step checks with a count of 1.
        return ((TableLayout) g.findViewById(R.id.tablaTiposCobro)).getChildAt(1 + 2 * i);
    }

    static JSONObject enServidor(Store.Usuario u, int i) {
        // Server rows for u in the order tipoCobro.de returns them.
        return backend.store.tipoCobro.de(u.id).get(i);
    }

    @Test
    public void transferenciaNuevaEditadaYPausada() throws Exception {
        Store.Usuario u = cuenta(6);
        GestionTipoCobroActivity g = ajuste(u, R.string.configuracion_tipos_cobro, GestionTipoCobroActivity.class);

        Dialog nuevo = nuevo(g);
        rellenar(g, nuevo, 1, "Marta Puig", "Banco Rural", "");
        // The validation message appears with no server row written.
        assertEquals(g.getString(R.string.datosObligatorios), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(backend.store.tipoCobro.de(u.id).isEmpty());
        rellenar(g, nuevo, 1, "Marta Puig", "Banco Rural", "ES7620770024003102575766");
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        assertEquals("ES7620770024003102575766", enServidor(u, 0).getString("v_iban"));
        assertEquals(1, enServidor(u, 0).getInt("n_activo"));
        assertTrue(((TextView) fila(g, 0).findViewById(R.id.datosTipoCobro)).getText().toString().contains("Banco Rural"));

        fila(g, 0).findViewById(R.id.btnEditar).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Marta Puig", ((TextView) d.findViewById(R.id.beneficiarioTipoCobro)).getText().toString());
        ((Spinner) d.findViewById(R.id.tiempoMaximoTipoCobro)).setSelection(2);
        rellenar(g, d, 1, "Marta Puig", "Caja Nueva", "ES7620770024003102575766");
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        // Editing updates the existing row rather than adding a second one.
        assertEquals(1, backend.store.tipoCobro.de(u.id).size());
        assertEquals("Caja Nueva", enServidor(u, 0).getString("v_banco"));
        assertEquals(48, enServidor(u, 0).getInt("n_tiempo_maximo"));

        // Tapping the active image flips n_activo on the server and the row's text shows noactivo;
        // a second tap flips it back.
        fila(g, 0).findViewById(R.id.activoImgTipoCobro).performClick();
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        assertEquals(0, enServidor(u, 0).getInt("n_activo"));
        assertEquals(g.getString(R.string.noactivo), ((TextView) fila(g, 0).findViewById(R.id.activoTipoCobro)).getText().toString());
        fila(g, 0).findViewById(R.id.activoImgTipoCobro).performClick();
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        assertEquals(1, enServidor(u, 0).getInt("n_activo"));

        fila(g, 0).findViewById(R.id.btnEliminar).performClick();
        // Deleting needs the positive button of a confirmation alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        assertTrue(backend.store.tipoCobro.de(u.id).isEmpty());
        assertEquals(1, ((TableLayout) g.findViewById(R.id.tablaTiposCobro)).getChildCount());
    }

    @Test
    public void paypalYTarjetaSoloConCobrosOnlineComprado() throws Exception {
        Store.Usuario u = cuenta(6);
        GestionTipoCobroActivity g = ajuste(u, R.string.configuracion_tipos_cobro, GestionTipoCobroActivity.class);
        rellenar(g, nuevo(g), 2, "cobros@correo.example");
        assertEquals(g.getString(R.string.errorTipoCobro6), resultado(g));
        rellenar(g, nuevo(g), 3, "999008881", "clave1234");
        assertEquals(g.getString(R.string.errorTipoCobro6), resultado(g));
        assertTrue(backend.store.tipoCobro.de(u.id).isEmpty());

        comprarCobrosOnline(u);
        rellenar(g, nuevo(g), 2, "cobros@correo.example");
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));
        assertEquals(2, enServidor(u, 0).getInt("n_tipo"));
        assertEquals("Paypal", ((TextView) fila(g, 0).findViewById(R.id.tipoTipoCobro)).getText().toString());
    }

    @Test
    public void erroresDelServicio() throws Exception {
        Store.Usuario u = cuenta(6);
        GestionTipoCobroActivity g = ajuste(u, R.string.configuracion_tipos_cobro, GestionTipoCobroActivity.class);
        rellenar(g, nuevo(g), 1, "Marta Puig", "Banco Rural", "ES7620770024003102575766");
        // Waits for the first add to sync before the server row is tampered with.
        resultado(g);
        // Deleted on another device: the edit is refused.
        backend.store.tipoCobro.filas.remove(enServidor(u, 0));
        fila(g, 0).findViewById(R.id.btnEditar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        assertEquals(g.getString(R.string.errorTipoCobro4), resultado(g));
        // Password changed on another device.
        String clave = u.password;
        // With the account's password changed, the add is refused with errorTipoCobro3. The
        // finally block restores the password even if the assertion fails.
        u.password = "otra";
        try {
            rellenar(g, nuevo(g), 1, "Marta Puig", "Banco Rural", "ES7620770024003102575766");
            assertEquals(g.getString(R.string.errorTipoCobro3), resultado(g));
        } finally {
            u.password = clave;
        }
    }
}
