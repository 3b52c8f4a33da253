/*
 * Tests of the sync menu action and the import of portal calendars, run against the backend store.
 * They cover bookings saved only on the device being uploaded and renumbered, remote bookings and
 * edits coming down, a first sync resumed after only its handshake, a server error alert, and
 * portal calendar import. Each test makes an account with cuenta, opens a screen with abrir, then
 * calls sincronizar, which clicks menu_sinc and returns the start screen it relaunches. contar
 * reads straight from the app's SQLite database and mensaje waits for the newest real alert. Tests
 * change backend rows directly to act out changes made elsewhere.
 */
package com.drasarix.appreserva.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;

import com.drasarix.appreserva.AppTestBase;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.modelo.Sinc;
import com.drasarix.appreserva.sinc.SincParserJSon;
import com.drasarix.appreserva.utils.Datasource;
import com.drasarix.appreserva.utils.Utils;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Store;

/** Sync now (menu_sinc) and the import of outside calendars. */
public class SincTest extends AppTestBase {

    /**
     * Runs a single-value query on a new readable database from DBHelper and gives the first
     * column of the first row. Callers use it both for counts and to read one column of one row,
     * such as n_id_aux.
     */
    static long contar(Activity a, String sql) {
        return DatabaseUtils.longForQuery(new DBHelper(a).getReadableDatabase(), sql, null);
    }

    /** Waits for an alert (not the progress dialog) and gives its message. */
    static String mensaje() {
        // ProgressDialog is a subclass of AlertDialog, so without this check the sync's progress
        // dialog would be taken as the alert while the sync is still running.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        return m;
    }

    /** menu_sinc on a, then the start screen it relaunches. */
    static <T extends Activity> T sincronizar(Activity a, Class<T> inicio) {
        // siguiente waits for the relaunched activity of the given class, so callers must reassign
        // their activity variable to the returned one.
        shadowOf(a).clickMenuItem(R.id.menu_sinc);
        return siguiente(a, inicio);
    }

    @Test
    public void sincronizarSubeLoLocalBajaLoDelServidorYCambiaLosIds() throws Exception {
        Store.Usuario u = cuenta(1);
        int casa = ReservasTest.alojamiento(u, 0);
        ListaActivity lista = abrir(u, true, ListaActivity.class);

        // A booking saved on the device while the stand-in could not be reached: local rows only.
        int aux = ReservasTest.reservaLocal(lista, u, "local", 1, 2, casa);

        // A booking made on another device.
        String remota = ReservasTest.reserva(u, "remota", 3, 4, 1, casa).getString("n_id");

        // The uploaded booking gets a new server id that the test cannot know beforehand, so the
        // loop finds it by its name.
        lista = sincronizar(lista, ListaActivity.class);
        JSONObject subida = null;
        for (JSONObject f : backend.store.reserva.de(u.id)) {
            if (f.optString("v_nombre_c1").equals("local")) {
                subida = f;
            }
        }
        // If no row named local reached the server, subida is still null here and the test fails
        // with a NullPointerException.
        String id = subida.getString("n_id");
        assertTrue(backend.store.alojamientoReserva.buscar(casa, id) != null);
        assertEquals(Arrays.asList(id, remota), ReservasTest.filas((ViewGroup) lista.findViewById(R.id.panel_lista)));
        // Both local tables must be empty, so the upload moved the rows into the synced tables
        // rather than leaving copies behind.
        assertEquals(0, contar(lista, "SELECT count(*) FROM app_reserva_local") + contar(lista, "SELECT count(*) FROM app_alojamiento_reserva_local"));
        // The aux id that reservaLocal returned is kept in n_id_aux of the renumbered row, linking
        // the new server id to the former local one.
        assertEquals(aux, contar(lista, "SELECT n_id_aux FROM app_reserva WHERE n_id = " + id));

        // Then the guest of the other booking paid (changed on the web) and this one is edited here,
        // in a later second than the last sync: each change reaches the other side, nothing twice.
        backend.store.reserva.guardar(u.id, backend.store.reserva.buscar(remota).put("n_estado_id", 4)
                .put("d_modificacion", Store.ahora()));
        // Waits until Store.ahora() gives a new value, so the edit's stamp differs from the time
        // of the sync just before.
        String marca = Store.ahora();
        esperar(() -> !Store.ahora().equals(marca));
        Reserva editada = ConcentradorConsultas.getReservaEdit(lista, Integer.parseInt(id), false);
        editada.setNombreC1("editada");
        editada.setModificacion(TimeUtils.getDateSinc());
        // Writes the edited row straight into the app database, so the next sync can only find the
        // change through its modification stamp.
        ReservaDB.insertAPP(new DBHelper(lista).getWritableDatabase(), editada);
        lista = sincronizar(lista, ListaActivity.class);
        assertEquals("editada", backend.store.reserva.buscar(id).getString("v_nombre_c1"));
        assertTrue(backend.store.alojamientoReserva.buscar(casa, id) != null);
        assertEquals(4, contar(lista, "SELECT n_estado_id FROM app_reserva WHERE n_id = " + remota));
        // Still two rows on the server: the edited booking was updated in place, not uploaded a
        // second time.
        assertEquals(2, backend.store.reserva.de(u.id).size());
    }

    @Test
    public void primeraSincronizacionInterrumpidaTrasElSaludoLoPideTodoAlReanudar() throws Exception {
        Store.Usuario u = cuenta(1);
        String antigua = ReservasTest.reserva(u, "antigua", 1, 3, 1, ReservasTest.alojamiento(u, 0)).getString("n_id");
        // All of it is older than what "changes since" would bring.
        for (Store.Tabla t : Arrays.asList(backend.store.alojamiento, backend.store.reserva, backend.store.alojamientoReserva)) {
            for (JSONObject f : t.de(u.id)) {
                // _t is the store's change stamp. Backdating it for all three tables means a
                // changes-since request would return none of these rows, and only a full download
                // brings them.
                f.put("_t", "2020-01-01 00:00:00");
            }
        }

        // The first sync did its handshake and stopped (the app was closed) before the data call.
        UsuarioSingleton.getInstance().setId(u.id);
        Sinc sinc = new Sinc();
        sinc.setUsuario(u.id);
        // inicial 1 marks this Sinc as a first sync, as it would be on a new install.
        sinc.setInicial(1);
        JSONObject saludo = new JSONObject().put("usuarioId", u.id).put("password", u.password)
                .put("fecha", Utils.dateToStringTime(sinc.getFecha())).put("version", "2.0.0").put("so", "Android");
        Activity contexto = Robolectric.setupActivity(Activity.class);
        // Sends only the handshake through Datasource and parses the reply into sinc with
        // SincParserJSon. The data request a real sync makes next is never sent.
        sinc = (Sinc) Datasource.getInstance().getObject("https://sync.example/servicios/sincService.php", saludo,
                new SincParserJSon(sinc), new DBHelper(contexto));
        assertEquals(0, sinc.getError());

        ListaActivity lista = abrir(u, true, ListaActivity.class);
        assertEquals("the lodging came down", false, lista.isFinishing());
        // Showing the old booking proves the resumed sync asked for everything, despite the
        // handshake already recorded.
        assertEquals(Collections.singletonList(antigua), ReservasTest.filas((ViewGroup) lista.findViewById(R.id.panel_lista)));
    }

    @Test
    public void errorDelServidorAlSincronizar() throws Exception {
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        String clave = u.password;
        // Changing the password on the server account makes the credentials the app sends wrong,
        // which the server answers with the errorSinc3 error.
        u.password = Utils.md5("cambiada en la web");
        // Clears earlier dialogs so mensaje cannot pick up an alert left over from setup.
        ShadowAlertDialog.reset();
        shadowOf(lista).clickMenuItem(R.id.menu_sinc);
        assertEquals(lista.getString(R.string.errorSinc3), mensaje());
        u.password = clave;
    }

    @Test
    public void importarCalendariosExternos() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        JSONObject casa = backend.store.alojamiento.de(u.id).get(0);
        String portal = "RD" + u.id;
        // The portal id "RD" plus the user id is also the key under which calendariosPortal is
        // filled below.
        backend.store.alojamiento.guardar(u.id, casa.put("v_clave_appreserva", "CLAVE" + u.id).put("v_id_rurales_data", portal));
        CalendarioActivity cal = abrir(u, true, CalendarioActivity.class);
        View boton = ((ViewGroup) cal.findViewById(R.id.panelBtnSincCalendarios)).getChildAt(0);
        assertEquals(View.VISIBLE, cal.findViewById(R.id.panelBtnSincCalendarios).getVisibility());

        // The portal has no calendar for the lodging.
        boton.performClick();
        // With no calendar stored under the portal id, the import answers errorSincCal2.
        assertEquals(cal.getString(R.string.errorSincCal2), mensaje());

        backend.store.calendariosPortal.put(portal, Collections.singletonList(new JSONObject()
                .put("v_nombre_c1", "del portal").put("n_estado_id", 3)
                .put("d_entrada", LocalDate.now().plusDays(2) + " 00:01:00")
                .put("d_salida", LocalDate.now().plusDays(4) + " 00:01:00")));
        boton.performClick();
        assertEquals(cal.getString(R.string.calendariosSincronizados), mensaje());
        // The import creates the booking on the server only; the app sees it after the next sync.
        assertEquals(1, backend.store.reserva.de(u.id).size());

        // The imported booking comes down with the next sync and fills its days.
        cal = sincronizar(cal, CalendarioActivity.class);
        ViewGroup panel = (ViewGroup) cal.findViewById(R.id.panel_calendario);
        // Waits until the calendar has drawn all three of its month panels before looking up a
        // day.
        esperar(() -> panel.getChildCount() == 3);
        assertEquals("TODOS", ReservasTest.tipo(ReservasTest.celda(ReservasTest.mesDe(panel, LocalDate.now().plusDays(2)), 2)));

        // The lodging was unlinked from the portal on the web.
        backend.store.alojamiento.guardar(u.id, casa.put("v_clave_appreserva", ""));
        ((ViewGroup) cal.findViewById(R.id.panelBtnSincCalendarios)).getChildAt(0).performClick();
        // An empty calendar key now makes the import fail with errorSincCal3.
        assertEquals(cal.getString(R.string.errorSincCal3), mensaje());
    }
}
