/*
 * Drives the booking-request screens end to end against the backend store. Each test creates
 * requests on the server with solicitud, opens the main bookings screen, follows its requests
 * button into ListaSolicitudesActivity, and opens a row into VerSolicitudActivity. It then checks
 * both the screens and the server's n_estado: 2 once a request is read, 3 once it becomes a
 * booking, and 0 once it is discarded. Robolectric does not carry results between activities, so
 * the tests hand each finished screen's result to its parent with receiveResult to see the parent
 * refresh. The badge drawable and the notification with VerSolicitudActivity.ID_NOTIFICATION
 * follow the unread requests kept in UsuarioSingleton.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.solicitudes.ListaSolicitudesActivity;
import com.drasarix.appreserva.solicitudes.VerSolicitudActivity;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** Booking requests: the list, reading one, turning it into a booking, discarding and recovering. */
public class SolicitudesTest extends AppTestBase {

    /** A request from a web form for the account's lodging, entering in dias days for 3 nights. */
    static JSONObject solicitud(Store.Usuario u, int dias, String nombre, String telefono) throws Exception {
        // Entry is today plus dias at midnight and departure three days later, so dias = 10 covers
        // days 10 to 13. A negative dias puts the request in the past, which
        // listaPaginadaYAntiguas uses for its old requests.
        String entrada = LocalDate.now().plusDays(dias) + " 00:00:00";
        String salida = LocalDate.now().plusDays(dias + 3) + " 00:00:00";
        return backend.store.nuevaSolicitud(u.id, new JSONObject().put("d_entrada", entrada).put("d_salida", salida)
                .put("n_adultos", 2).put("n_ninos", 1).put("v_nombre", nombre).put("v_apell_1", "Puig")
                .put("v_telefono", telefono).put("v_email", nombre.toLowerCase() + "@correo.example")
                .put("v_comentario", "Llegamos tarde").put("v_url", "https://casa.example"),
                backend.store.alojamiento.de(u.id).get(0).optInt("n_id"));
    }

    static ListaSolicitudesActivity lista(Store.Usuario u) {
        // Opens a fresh main screen for u and presses its requests button; the list screen it
        // started is returned.
        ListaActivity principal = abrir(u, true, ListaActivity.class);
        principal.findViewById(R.id.btnSolicitudes).performClick();
        return siguiente(principal, ListaSolicitudesActivity.class);
    }

    static VerSolicitudActivity ver(ListaSolicitudesActivity lista, int id) {
        otroSegundo();
        View panel = lista.findViewById(R.id.panel_lista);
        // Rows of the list carry the request id as a string tag, so "" + id finds the row to
        // click. The detail screen that row starts is returned.
        panel.findViewWithTag("" + id).performClick();
        return siguiente(lista, VerSolicitudActivity.class);
    }

    /** The unread-count picture on the main screen's requests button. */
    static int badge(Activity principal) {
        // Index 1 of getCompoundDrawables is the top drawable. Robolectric's shadow reports the
        // resource it was loaded from, which is compared with R.drawable.solicitudes1 while a
        // request is unread and R.drawable.solicitudes once none is.
        Drawable d = ((TextView) principal.findViewById(R.id.btnSolicitudes)).getCompoundDrawables()[1];
        return shadowOf(d).getCreatedFromResId();
    }

    static int estadoEnServidor(int id) {
        // Reads the state from the server row rather than from the phone's database; optInt gives
        // 0 if the field is absent.
        return backend.store.solicitud.buscar(id).optInt("n_estado");
    }

    @Test
    public void leerUnaSolicitudLaMarcaLeidaYLlamaAlTelefono() throws Exception {
        Store.Usuario u = cuenta(4);
        int id = solicitud(u, 10, "Ana", "612345678").getInt("n_id");
        // The request exists before the main screen opens, so its first sync already counts it
        // unread and shows solicitudes1.
        ListaActivity principal = abrir(u, true, ListaActivity.class);
        assertEquals(R.drawable.solicitudes1, badge(principal));
        principal.findViewById(R.id.btnSolicitudes).performClick();
        ListaSolicitudesActivity lista = siguiente(principal, ListaSolicitudesActivity.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(VerSolicitudActivity.ID_NOTIFICATION));
        assertEquals(1, UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size());

        VerSolicitudActivity ver = ver(lista, id);
        // Marking the request read happens on the server asynchronously, so the test waits for
        // state 2 before checking that the unread list is empty and the notification is cancelled.
        esperar(() -> estadoEnServidor(id) == 2);
        assertEquals(0, UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size());
        assertNull(shadowOf(nm).getNotification(VerSolicitudActivity.ID_NOTIFICATION));
        // The main screen only redraws its badge when it receives the list's result. Passing
        // RESULT_OK back switches it to the plain drawable.
        shadowOf(principal).receiveResult(lista.getIntent(), Activity.RESULT_OK, new Intent());
        assertEquals(R.drawable.solicitudes, badge(principal));

        // Tapping the phone field starts ACTION_CALL with a tel: URI built from the request's
        // telefono.
        ver.findViewById(R.id.telefono).performClick();
        Intent llamada = shadowOf(ver).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:612345678", llamada.getDataString());
    }

    @Test
    public void pasarAReservaConUnAlojamiento() throws Exception {
        Store.Usuario u = cuenta(4);
        int id = solicitud(u, 10, "Ana", "612345678").getInt("n_id");
        ListaActivity principal = abrir(u, true, ListaActivity.class);
        principal.findViewById(R.id.btnSolicitudes).performClick();
        ListaSolicitudesActivity lista = siguiente(principal, ListaSolicitudesActivity.class);
        VerSolicitudActivity ver = ver(lista, id);
        esperar(() -> estadoEnServidor(id) == 2);
        otroSegundo();
        // With a single lodging the button converts at once, with no lodging dialog.
        ver.findViewById(R.id.botonPasarAReserva).performClick();
        esperar(ver::isFinishing);
        // After conversion the request holds state 3 on the server, and exactly one booking
        // exists, with n_estado_id 1.
        assertEquals(3, estadoEnServidor(id));
        List<JSONObject> reservas = backend.store.reserva.de(u.id);
        assertEquals(1, reservas.size());
        JSONObject r = reservas.get(0);
        assertEquals(1, r.getInt("n_estado_id"));
        // The request's midnight entry becomes 00:01:00 on the booking, the same hour the reserva
        // helper in EditReservaTest writes.
        assertEquals(LocalDate.now().plusDays(10) + " 00:01:00", r.getString("d_entrada"));
        assertEquals(2, r.getInt("n_adultos"));
        assertEquals("Ana", r.getString("v_nombre_c1"));
        // 612345678 lands in the mobile column with the landline column empty.
        // pasarAReservaEligiendoAlojamientos checks the reverse for 972000000.
        assertEquals("612345678", r.getString("v_movil_c1"));
        assertEquals("", r.getString("v_telefono_c1"));
        assertEquals("ana@correo.example", r.getString("v_email_c1"));
        // A link row joins the account's first lodging to the new booking.
        assertNotNull(backend.store.alojamientoReserva.buscar(alojamiento(u, 0), r.getInt("n_id")));
        assertEquals(ver.getString(R.string.pasarAReservaUnoOK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The request screens close back to the bookings list, which shows the new booking.
        shadowOf(lista).receiveResult(ver.getIntent(), shadowOf(ver).getResultCode(), shadowOf(ver).getResultIntent());
        // The list is finished and its result is passed on to the main screen, whose list must
        // then hold a row tagged with the new booking's id.
        lista.finish();
        shadowOf(principal).receiveResult(lista.getIntent(), shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        assertNotNull(principal.findViewById(R.id.panel_lista).findViewWithTag(r.getString("n_id")));
    }

    @Test
    public void pasarAReservaEligiendoAlojamientos() throws Exception {
        Store.Usuario u = cuenta(4);
        backend.store.nuevoAlojamiento(u.id, "CAS2", "Casa Dos", "Casa Dos", "", "");
        int id = solicitud(u, 10, "Joan", "972000000").getInt("n_id");
        VerSolicitudActivity ver = ver(lista(u), id);
        esperar(() -> estadoEnServidor(id) == 2);
        otroSegundo();
        ver.findViewById(R.id.botonPasarAReserva).performClick();
        // With two lodgings, converting opens a dialog of checkboxes tagged with lodging ids, and
        // only the request's own lodging starts checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup checks = dialog.findViewById(R.id.panelChecksAlojamientos);
        CheckBox primero = checks.findViewWithTag(alojamiento(u, 0));
        CheckBox segundo = checks.findViewWithTag(alojamiento(u, 1));
        assertTrue(primero.isChecked());
        assertFalse(segundo.isChecked());
        primero.setChecked(false);
        dialog.findViewById(R.id.btnAceptar).performClick();
        // Accepting with every box cleared shows the inline error, creates no booking and leaves
        // the dialog open for a second try.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.seleccionarAlojamientosError).getVisibility());
        assertTrue(backend.store.reserva.de(u.id).isEmpty());

        primero.setChecked(true);
        segundo.setChecked(true);
        // Both boxes checked give one booking linked to both lodgings, and the message switches
        // from pasarAReservaUnoOK to pasarAReservaOK.
        dialog.findViewById(R.id.btnAceptar).performClick();
        esperar(ver::isFinishing);
        JSONObject r = backend.store.reserva.de(u.id).get(0);
        assertEquals("972000000", r.getString("v_telefono_c1"));
        assertEquals("", r.getString("v_movil_c1"));
        assertNotNull(backend.store.alojamientoReserva.buscar(alojamiento(u, 0), r.getInt("n_id")));
        assertNotNull(backend.store.alojamientoReserva.buscar(alojamiento(u, 1), r.getInt("n_id")));
        assertEquals(3, estadoEnServidor(id));
        assertEquals(ver.getString(R.string.pasarAReservaOK), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void descartarYRecuperar() throws Exception {
        Store.Usuario u = cuenta(4);
        int id = solicitud(u, 10, "Ana", "612345678").getInt("n_id");
        ListaSolicitudesActivity lista = lista(u);
        VerSolicitudActivity ver = ver(lista, id);
        esperar(() -> estadoEnServidor(id) == 2);
        otroSegundo();
        ver.findViewById(R.id.botonDescartar).performClick();
        // Discarding needs the positive button of a confirmation alert. The screen then closes and
        // the server state becomes 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(ver::isFinishing);
        assertEquals(0, estadoEnServidor(id));

        // The discarded request is still listed, with its state, and opens from its row.
        shadowOf(lista).receiveResult(ver.getIntent(), shadowOf(ver).getResultCode(), shadowOf(ver).getResultIntent());
        View fila = lista.findViewById(R.id.panel_lista).findViewWithTag("" + id);
        // The row found by its tag now shows the descartada state text.
        assertEquals(lista.getString(R.string.descartada), ((TextView) fila.findViewById(R.id.estadoHeader)).getText().toString());
        VerSolicitudActivity otra = ver(lista, id);
        // A discarded request hides the convert button; recovering it shows a dialog while the
        // sync runs.
        assertEquals(View.GONE, otra.findViewById(R.id.botonPasarAReserva).getVisibility());
        otroSegundo();
        otra.findViewById(R.id.botonRecuperar).performClick();
        Dialog sincronizando = ShadowDialog.getLatestDialog();
        esperar(() -> estadoEnServidor(id) == 2);
        // The wait covers both the server state returning to 2 and the sync dialog closing, so the
        // local copy read by ConcentradorConsultas also holds 2.
        esperar(() -> !sincronizando.isShowing());
        assertEquals(2, ConcentradorConsultas.getSolicitudVer(otra, id).getEstado());
        // Recovery keeps the screen open and shows the convert button again.
        assertFalse(otra.isFinishing());
        assertEquals(View.VISIBLE, otra.findViewById(R.id.botonPasarAReserva).getVisibility());
    }

    @Test
    public void listaPaginadaYAntiguas() throws Exception {
        Store.Usuario u = cuenta(4);
        // Twelve unread requests in the coming days, one read request entering tomorrow, and
        // eleven entering 20 to 30 days ago: 24 in all.
        for (int i = 0; i < 12; i++) {
            solicitud(u, 5 + i, "Nueva" + i, "");
        }
        JSONObject leida = solicitud(u, 1, "Leida", "");
        // The read state is written straight into the server row, with no screen involved.
        backend.store.solicitud.guardar(u.id, leida.put("n_estado", 2));
        for (int i = 0; i < 11; i++) {
            solicitud(u, -20 - i, "Vieja" + i, "");
        }
        // Opened from the new-requests notification this time.
        abrir(u, true, ListaActivity.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is replayed: its saved intent starts
        // SplashScreenActivityNotifSolicitudes, which leads through ListaActivity to the request
        // list.
        PendingIntent toque = shadowOf(nm).getNotification(VerSolicitudActivity.ID_NOTIFICATION).contentIntent;
        SplashScreenActivityNotifSolicitudes splash = Robolectric.buildActivity(SplashScreenActivityNotifSolicitudes.class,
                shadowOf(toque).getSavedIntent()).setup().get();
        ListaSolicitudesActivity lista = siguiente(siguiente(splash, ListaActivity.class), ListaSolicitudesActivity.class);
        ViewGroup panel = (ViewGroup) lista.findViewById(R.id.panel_lista);
        // Pages hold 10 rows. The first shows 10 of the 13 current requests, with the read one,
        // entering soonest, on top and its name and surname shown in capitals.
        assertEquals(10, panel.getChildCount());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btnSiguientes).getVisibility());
        assertEquals("LEIDA PUIG", ((TextView) panel.getChildAt(0).findViewById(R.id.nombreHeader)).getText().toString());
        assertEquals(lista.getString(R.string.leida), ((TextView) panel.getChildAt(0).findViewById(R.id.estadoHeader)).getText().toString());
        assertEquals(lista.getString(R.string.noLeida), ((TextView) panel.getChildAt(1).findViewById(R.id.estadoHeader)).getText().toString());
        lista.findViewById(R.id.btnSiguientes).performClick();
        // The next page adds the remaining 3 (10 + 3 = 13) and hides its button.
        assertEquals(13, panel.getChildCount());
        assertEquals(View.GONE, lista.findViewById(R.id.btnSiguientes).getVisibility());

        lista.findViewById(R.id.textAntiguos).performClick();
        // Old requests also load 10 at a time: 13 + 10 = 23, with a button left in
        // panelBtnAnteriores. Its first child loads the eleventh old one, giving 24, and the panel
        // hides.
        assertEquals(23, panel.getChildCount());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.panelBtnAnteriores).getVisibility());
        ((ViewGroup) lista.findViewById(R.id.panelBtnAnteriores)).getChildAt(0).performClick();
        assertEquals(24, panel.getChildCount());
        assertEquals(View.GONE, lista.findViewById(R.id.panelBtnAnteriores).getVisibility());
    }

    static int alojamiento(Store.Usuario u, int i) {
        // Server id of the account's i-th lodging, in the order alojamiento.de returns them; index
        // 0 is the lodging solicitud uses.
        return backend.store.alojamiento.de(u.id).get(i).optInt("n_id");
    }
}
