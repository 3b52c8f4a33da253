/*
 * Tests the payment requests a booking mail can carry, and the payments list. The first test saves
 * a bank-account payment type and checks that the mail text takes the amount, bank, account and
 * deadline while the payment panel stays hidden. The second saves an email payment type, checks
 * the concept and amount rules, sends the mail with a payment link, then records the guest's
 * payment on the back-end and follows it through a sync to the payments screen. Most steps are
 * shared helpers from CorreoTest and TiposCobroTest.
 */
package com.drasarix.appreserva;

import static com.drasarix.appreserva.CorreoTest.aviso;
import static com.drasarix.appreserva.CorreoTest.enviar;
import static com.drasarix.appreserva.CorreoTest.escribir;
import static com.drasarix.appreserva.CorreoTest.plantilla;
import static com.drasarix.appreserva.CorreoTest.poner;
import static com.drasarix.appreserva.CorreoTest.pulsar;
import static com.drasarix.appreserva.CorreoTest.texto;
import static com.drasarix.appreserva.TiposCobroTest.ajuste;
import static com.drasarix.appreserva.TiposCobroTest.nuevo;
import static com.drasarix.appreserva.TiposCobroTest.rellenar;
import static com.drasarix.appreserva.TiposCobroTest.resultado;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.VerReservaActivity;
import com.drasarix.appreserva.settings.GestionCobrosActivity;
import com.drasarix.appreserva.settings.GestionTipoCobroActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Store;

/** Payment requests in a mail, and the payments screen. */
public class CobrosTest extends AppTestBase {

    @Test
    public void conCobrosBasicoElCorreoDaLaCuentaBancaria() throws Exception {
        // Modules 5 and 6 without comprarCobrosOnline, unlike the next test; here the mail shows
        // no payment panel.
        Store.Usuario u = cuenta(5, 6);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        GestionTipoCobroActivity g = ajuste(lista, R.string.configuracion_tipos_cobro, GestionTipoCobroActivity.class);
        Dialog d = nuevo(g);
        ((Spinner) d.findViewById(R.id.tiempoMaximoTipoCobro)).setSelection(2);
        // Type 1 takes holder, bank and account; the email type in the next test takes a single
        // address.
        rellenar(g, d, 1, "Marta Puig", "Banco Rural", "ES7620770024003102575766");
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));

        VerReservaActivity ver = CorreoTest.verReserva(lista, "reservaIdAux", CorreoTest.reservaLocal(lista, u));
        MailActivity mail = escribir(ver, MailActivity.class);
        plantilla(mail, 1);
        pulsar(mail, R.id.btnSiguiente1);
        String mensaje = texto(mail, R.id.mensaje);
        // The amount 90 and the euro sign come from the booking that reservaLocal stores.
        assertTrue(mensaje, mensaje.contains(mail.getString(R.string.cadenaPago, "90", "\u20AC")));
        assertTrue(mensaje, mensaje.contains("Banco Rural") && mensaje.contains("ES7620770024003102575766"));
        assertTrue(mensaje, mensaje.contains(mail.getString(R.string.tiempoMaximoPago, 48)));
        assertEquals(View.GONE, mail.findViewById(R.id.panelCobro).getVisibility());
    }

    @Test
    public void enlaceDePagoYPagoDelHuesped() throws Exception {
        Store.Usuario u = cuenta(5, 6);
        TiposCobroTest.comprarCobrosOnline(u);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        // Stored before the payment type is saved, so that the sync run by the save uploads it and
        // the back-end gives it the n_id read below.
        CorreoTest.reservaLocal(lista, u);
        GestionTipoCobroActivity g = ajuste(lista, R.string.configuracion_tipos_cobro, GestionTipoCobroActivity.class);
        rellenar(g, nuevo(g), 2, "cobros@correo.example");
        assertEquals(g.getString(R.string.cambioRealizado), resultado(g));

        // The sync after that change took the booking up too.
        int id = backend.store.reserva.de(u.id).get(0).getInt("n_id");
        // Opened by the back-end id under reservaId, where the first test passes reservaLocal's
        // result under reservaIdAux.
        VerReservaActivity ver = CorreoTest.verReserva(lista, "reservaId", id);
        MailActivity mail = escribir(ver, MailActivity.class);
        plantilla(mail, 1);
        pulsar(mail, R.id.btnSiguiente1);
        assertEquals(View.VISIBLE, mail.findViewById(R.id.panelCobro).getVisibility());
        assertTrue(((CheckBox) mail.findViewById(R.id.chkEnviarPago)).isChecked());
        assertEquals("90", texto(mail, R.id.importePago));
        poner(mail, R.id.conceptoPago, "");
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnSiguiente2);
        assertEquals(mail.getString(R.string.requireConceptoPago), aviso(antes));
        poner(mail, R.id.conceptoPago, "Señal");
        // Zero is refused just like an empty concept, and the mail stays on step 2.
        poner(mail, R.id.importePago, "0");
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnSiguiente2);
        assertEquals(mail.getString(R.string.requireImportePago), aviso(antes));
        assertEquals(View.VISIBLE, mail.findViewById(R.id.paso2).getVisibility());
        // A comma decimal is accepted and reaches the back-end as 90.5, as the cobro row checked
        // below shows.
        poner(mail, R.id.importePago, "90,5");
        pulsar(mail, R.id.btnSiguiente2);

        // Both payments modules paused meanwhile on another device: the stand-in refuses the link.
        JSONObject basico = backend.store.usuarioModulo.buscar(u.id, 6).put("n_activo", 0);
        // put returns the same object held in the store, so these references are later used to
        // switch both modules back to 1 before the send is retried.
        JSONObject online = backend.store.usuarioModulo.buscar(u.id, 2).put("n_activo", 0);
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnEnviar);
        assertEquals(mail.getString(R.string.errorEmail2), aviso(antes));
        basico.put("n_activo", 1);
        online.put("n_activo", 1);
        // Only now, with both modules active again, can the send succeed where the one above gave
        // errorEmail2.
        enviar(mail, ver);

        JSONObject cobro = backend.store.cobro.de(u.id).get(0);
        assertEquals(90.5, cobro.getDouble("n_importe"), 0);
        assertEquals("Señal", cobro.getString("v_concepto"));
        String key = cobro.getString("v_key");
        JSONObject correo = backend.store.correo.de(u.id).get(0);
        assertEquals(cobro.getInt("n_id"), correo.getInt("n_cobro_id"));
        // The mail body carries the payment-page link built with this cobro's v_key, tying the
        // mail, the payment and the link together.
        assertTrue(correo.getString("v_mensaje").contains(backend.url + "/pago.php?key=" + key));
        assertEquals(View.VISIBLE, ver.findViewById(R.id.datosCobro).getVisibility());
        // The booking screen shows the amount in dot notation, 90.5.
        assertTrue(texto(ver, R.id.datosCobro).startsWith("90.5"));

        // The guest pays by PayPal; the next sync brings it.
        backend.store.registrarPago(key, 2, 2);
        // The payment recorded above changes only the back-end; the device sees it after this menu
        // sync, which starts a new ListaActivity.
        shadowOf(lista).clickMenuItem(R.id.menu_sinc);
        ListaActivity otra = siguiente(lista, ListaActivity.class);
        GestionCobrosActivity cobros = ajuste(otra, R.string.configuracion_gestion_cobros, GestionCobrosActivity.class);
        TableLayout tabla = (TableLayout) cobros.findViewById(R.id.tablaCobros);
        assertEquals(3, tabla.getChildCount());
        String fila = texto(cobros, R.id.cobroTxt);
        assertTrue(fila, fila.contains("Marta Puig") && fila.contains("CASA.- Casa Rural") && fila.contains("Señal"));
        // The state and the method are joined by a newline and upper-cased to match the estadoTxt
        // cell.
        assertEquals((cobros.getString(R.string.pagado) + "\n" + cobros.getString(R.string.paypal)).toUpperCase(),
                texto(cobros, R.id.estadoTxt));
        Spinner estado = (Spinner) cobros.findViewById(R.id.spinnerEstadoCobro);
        estado.setSelection(1);
        // Idling runs the spinner's selection callback, which is posted to the main looper;
        // without it the table would not be filtered yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cobros.getString(R.string.noHayCobros), texto(cobros, R.id.cobroTxt));
        // Position 1 of the filter hides the paid payment, while position 3 shows it again.
        estado.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texto(cobros, R.id.cobroTxt).contains("Marta Puig"));
    }
}
