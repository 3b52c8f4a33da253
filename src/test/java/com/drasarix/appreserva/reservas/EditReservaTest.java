/*
 * Covers EditReservaActivity: creating a booking from the main screen's add item, editing one
 * through VerReservaActivity, deleting it, and the checks and prompts before saving. cliente and
 * reserva write server rows as another device would, and contar reads the phone's SQLite database
 * to see what stayed local. After saving, alert dialogs, answered through pulsar by their text,
 * ask whether to store the client, whether to accept an overlap, or report a sync error. Each test
 * waits for the activity to finish, then compares the server's rows.
 */
package com.drasarix.appreserva.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarix.appreserva.AppTestBase;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import stub.OtroDispositivo;
import stub.Store;

/** New, edited and deleted bookings on the phone (EditReservaActivity), and its checks. */
public class EditReservaTest extends AppTestBase {

    @Test
    public void nuevaReservaSeGuardaYVuelveConSuIdDelServidor() throws Exception {
        Store.Usuario u = cuenta(1);
        int cabana = backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "").getInt("n_id");
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);

        elegir(edit.findViewById(R.id.spinnerAlojamiento), "Cabaña");
        // Only the entry day is set; the departure is saved as the following day, as the d_salida
        // check against dia(11) shows.
        fecha(edit, R.id.btnEntrada, 10);
        escribir(edit, R.id.contacto_nombre, "Ana");
        escribir(edit, R.id.contacto_email, "ana@correo.example");
        escribir(edit, R.id.ocupacion_adultos, "2");
        escribir(edit, R.id.cobro_importe, "150");
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // Positive on guardarNuevoCliente also creates a server client, whose id the booking holds
        // in n_cliente_id_c1.
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_POSITIVE);
        esperar(edit::isFinishing);

        List<JSONObject> enServidor = backend.store.reserva.de(u.id);
        assertEquals(1, enServidor.size());
        JSONObject r = enServidor.get(0);
        assertEquals("Ana", r.getString("v_nombre_c1"));
        assertEquals(2, r.getInt("n_adultos"));
        assertEquals(150.0, r.getDouble("n_total"), 0);
        assertTrue(r.getString("d_entrada").startsWith(dia(10)));
        assertTrue(r.getString("d_salida").startsWith(dia(11)));
        assertEquals("Ana", backend.store.cliente.buscar(r.getInt("n_cliente_id_c1")).getString("v_nombre"));
        assertEquals(cabana, backend.store.alojamientoReserva.de(u.id).get(0).getInt("n_alojamiento_id"));
        // The result intent carries the booking's server id under reserva_sincronizada.
        assertEquals(r.getInt("n_id"), shadowOf(edit).getResultIntent().getIntExtra("reserva_sincronizada", 0));
        // A where clause of "1" counts every row. After a successful sync, app_reserva_local and
        // app_cliente_local are empty while the link table holds the booking and lodging pair.
        assertEquals(0, contar(edit, "app_reserva_local", "1"));
        assertEquals(0, contar(edit, "app_cliente_local", "1"));
        assertEquals(1, contar(edit, "app_alojamiento_reserva", "n_reserva_id = " + r.getInt("n_id") + " AND n_alojamiento_id = " + cabana));
    }

    @Test
    public void comprobacionesAlGuardar() throws Exception {
        Store.Usuario u = cuenta(1);
        backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "");
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);

        // Departure a day before entry, the email ana@correo, no lodging and no name are reported
        // together in one alert. The entry five days ahead is not flagged.
        fecha(edit, R.id.btnEntrada, 5);
        fecha(edit, R.id.btnSalida, 4);
        escribir(edit, R.id.contacto_email, "ana@correo");
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        String msg = mensaje(esperarDialogo());
        assertTrue(msg.contains(edit.getString(R.string.errorNoAlojamiento)));
        assertTrue(msg.contains(edit.getString(R.string.errorEmailNoValido)));
        assertTrue(msg.contains(edit.getString(R.string.errorSalidaAnterior)));
        assertTrue(msg.contains(edit.getString(R.string.errorNombreC1Vacio)));
        assertFalse(msg.contains(edit.getString(R.string.errorEntradaNoValida)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        elegir(edit.findViewById(R.id.spinnerAlojamiento), "Casa Rural");
        escribir(edit, R.id.contacto_email, "");
        escribir(edit, R.id.contacto_nombre, "Ana");
        // Entry 32 days ago with departure 31 days ago gives only errorEntradaNoValida, and the
        // message is that text followed by a blank line.
        fecha(edit, R.id.btnEntrada, -32);
        fecha(edit, R.id.btnSalida, -31);
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        assertEquals(edit.getString(R.string.errorEntradaNoValida) + "\n\n", mensaje(esperarDialogo()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, contar(edit, "app_reserva_local", "1"));

        fecha(edit, R.id.btnSalida, -30); // a departure 30 days ago still goes
        // The entry stays 32 days back; only the departure moved.
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // Declining the client prompt saves the booking without any server client.
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_NEGATIVE);
        esperar(edit::isFinishing);
        assertEquals(1, backend.store.reserva.de(u.id).size());
        assertTrue(backend.store.cliente.de(u.id).isEmpty());
    }

    @Test
    public void editarReservaGuardaYSincronizaTambienElCliente() throws Exception {
        Store.Usuario u = cuenta(1);
        JSONObject c = cliente(u, "Marta", "v_apellido1", "Vidal", "v_telefono1", "600", "v_nif", "123X");
        JSONObject r = reserva(u, casa(u), c, dia(5), dia(8), "v_apell_1_c1", "Vidal", "v_telefono_c1", "600",
                "v_nif_c1", "123X", "n_total", 100.0);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        // Server bookings appear on the main screen in rows tagged with their id as a string.
        lista.getWindow().getDecorView().findViewWithTag(r.getString("n_id")).performClick();
        VerReservaActivity ver = siguiente(lista, VerReservaActivity.class);
        shadowOf(ver).clickMenuItem(R.id.menu_edit);
        EditReservaActivity edit = siguiente(ver, EditReservaActivity.class);

        // The amount may be shown with decimals in either separator. The regex strips a trailing
        // separator and zeros, so 100.00 or 100,0 become 100 while 100.50 stays.
        assertEquals("100", texto(edit, R.id.cobro_importe).replaceAll("[.,]0+$", ""));
        escribir(edit, R.id.cobro_importe, "200");
        escribir(edit, R.id.contacto_telefono1, "611");
        otroSegundo();
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // Changing the phone of a linked client brings the guardarCambiosCliente prompt. Positive
        // writes 611 into the client row too, while its NIF stays 123X.
        pulsar(R.string.guardarCambiosCliente, DialogInterface.BUTTON_POSITIVE);
        esperar(edit::isFinishing);

        JSONObject rs = backend.store.reserva.buscar(r.getInt("n_id"));
        assertEquals(200.0, rs.getDouble("n_total"), 0);
        assertEquals("611", rs.getString("v_telefono_c1"));
        JSONObject cs = backend.store.cliente.buscar(c.getInt("n_id"));
        assertEquals("611", cs.getString("v_telefono1"));
        assertEquals("123X", cs.getString("v_nif"));
        // The phone's own bookings table holds the new total after the sync.
        assertEquals(1, contar(edit, "app_reserva", "n_total = 200"));
    }

    @Test
    public void clienteGuardadoSeBuscaSeQuitaYSeEnlaza() throws Exception {
        Store.Usuario u = cuenta(1);
        cliente(u, "Pere", "v_apellido1", "Roca");
        JSONObject c = cliente(u, "Marta", "v_apellido1", "Vidal", "v_telefono1", "600", "v_nif", "123X");
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);

        // The filter mar matches only Marta. Picking her fills the contact fields and makes them
        // non-focusable, and quitarCliente clears them and makes them focusable again.
        elegirCliente(edit, "mar");
        assertEquals("Marta", texto(edit, R.id.contacto_nombre));
        assertEquals("123X", texto(edit, R.id.contacto_nif));
        assertFalse(edit.findViewById(R.id.contacto_nombre).isFocusable());
        edit.findViewById(R.id.contacto_quitarCliente).performClick();
        assertEquals("", texto(edit, R.id.contacto_nombre));
        assertEquals("", texto(edit, R.id.contacto_nif));
        assertTrue(edit.findViewById(R.id.contacto_nombre).isFocusable());

        elegirCliente(edit, "mar");
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // Nothing changed in the client: no prompt, straight to the sync.
        esperar(edit::isFinishing);
        assertEquals(edit.getString(R.string.avisoReservaGuardadaOK), mensaje(ShadowAlertDialog.getLatestAlertDialog()));
        JSONObject r = backend.store.reserva.de(u.id).get(0);
        assertEquals(c.getInt("n_id"), r.getInt("n_cliente_id_c1"));
        assertEquals("123X", r.getString("v_nif_c1"));
        // The booking points at the existing client, and no third client is created.
        assertEquals(2, backend.store.cliente.de(u.id).size());
    }

    @Test
    public void solapeAvisaYNoGuardaSiSeDiceQueNo() throws Exception {
        Store.Usuario u = cuenta(1);
        // An existing stay on the first lodging from day 10 to 13, which the new stay entering on
        // day 12 overlaps.
        reserva(u, casa(u), new JSONObject().put("v_nombre", "Luis"), dia(10), dia(13));
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);

        escribir(edit, R.id.contacto_nombre, "Ana");
        fecha(edit, R.id.btnEntrada, 12);
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        String msg = mensaje(esperarDialogo());
        // The overlap alert begins with textoReservasSimul1 and names the lodging as code.- name
        // and the other booking's client. Answering No leaves nothing in the local table.
        assertTrue(msg.startsWith(edit.getString(R.string.textoReservasSimul1)));
        assertTrue(msg.contains("CASA.- Casa Rural"));
        assertTrue(msg.contains("Luis"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, contar(edit, "app_reserva_local", "1"));

        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // On the second save, confirming the overlap leads on to the client prompt, and the
        // booking is stored beside the first.
        pulsar(R.string.textoReservasSimul2, DialogInterface.BUTTON_POSITIVE);
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_NEGATIVE);
        esperar(edit::isFinishing);
        assertEquals(2, backend.store.reserva.de(u.id).size());
    }

    @Test
    public void sinAvisoDeSolapeParaAnuladasContiguasNiOtroAlojamiento() throws Exception {
        Store.Usuario u = cuenta(1);
        int cabana = backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "").getInt("n_id");
        // Around a new stay on the first lodging entering day 10 and leaving day 11, these rows
        // set up: a state-5 booking over the same days, one leaving day 10 at 12:00, one arriving
        // day 11 at 17:00, and one on the other lodging.
        reserva(u, casa(u), new JSONObject(), dia(10), dia(13), "n_estado_id", 5);
        // The extra columns override the 00:01:00 times that reserva writes.
        reserva(u, casa(u), new JSONObject(), dia(7), dia(10), "d_entrada", dia(7) + " 17:00:00", "d_salida", dia(10) + " 12:00:00");
        reserva(u, casa(u), new JSONObject(), dia(11), dia(14), "d_entrada", dia(11) + " 17:00:00", "d_salida", dia(14) + " 12:00:00");
        reserva(u, cabana, new JSONObject(), dia(10), dia(11));
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);

        elegir(edit.findViewById(R.id.spinnerAlojamiento), "Casa Rural");
        escribir(edit, R.id.contacto_nombre, "Ana");
        fecha(edit, R.id.btnEntrada, 10);
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        // No overlap alert comes first here; if one did, pulsar would not find the client prompt
        // and the test would fail.
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_NEGATIVE);
        esperar(edit::isFinishing);
        assertEquals(5, backend.store.reserva.de(u.id).size());
    }

    /** A booking the sync could not take up yet (the password was changed elsewhere) is edited. */
    @Test
    public void reservaSinSincronizarSeEditaConSusAlojamientos() throws Exception {
        Store.Usuario u = cuenta(1);
        backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "");
        // The main screen opens while the password still matches. Then the account's password is
        // changed, so the save's sync ends in errorSinc3 and the booking stays in
        // app_reserva_local.
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        String clave = u.password;
        u.password = "otra";
        shadowOf(lista).clickMenuItem(R.id.menu_mas);
        EditReservaActivity edit = siguiente(lista, EditReservaActivity.class);
        elegir(edit.findViewById(R.id.spinnerAlojamiento), "Cabaña");
        escribir(edit, R.id.contacto_nombre, "Ana");
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_NEGATIVE);
        pulsar(R.string.errorSinc3, DialogInterface.BUTTON_POSITIVE);
        esperar(edit::isFinishing);
        assertEquals(1, contar(edit, "app_reserva_local", "1"));

        // A main screen built directly shows the unsynced booking in a row tagged #1 rather than
        // by a server id.
        lista = org.robolectric.Robolectric.buildActivity(ListaActivity.class).setup().get();
        lista.getWindow().getDecorView().findViewWithTag("#1").performClick();
        VerReservaActivity ver = siguiente(lista, VerReservaActivity.class);
        shadowOf(ver).clickMenuItem(R.id.menu_edit);
        edit = siguiente(ver, EditReservaActivity.class);
        escribir(edit, R.id.cobro_importe, "90");
        // The password is restored before this save, so it syncs. The server then holds total 90
        // and the Cabaña link chosen while the sync was failing.
        u.password = clave;
        shadowOf(edit).clickMenuItem(R.id.menu_guardar);
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_NEGATIVE);
        esperar(edit::isFinishing);
        JSONObject r = backend.store.reserva.de(u.id).get(0);
        assertEquals(90.0, r.getDouble("n_total"), 0);
        assertEquals("Cabaña", backend.store.alojamiento.buscar(backend.store.alojamientoReserva.de(u.id).get(0)
                .getInt("n_alojamiento_id")).getString("v_nombre"));
    }

    /** Another device of the same user holds the booking; this one deletes it. */
    @Test
    public void eliminarReservaLlegaAlServidorYAOtroDispositivo() throws Exception {
        Store.Usuario u = cuenta(1);
        JSONObject r = reserva(u, casa(u), new JSONObject().put("v_nombre", "Luis"), dia(3), dia(5));
        int id = r.getInt("n_id");
        Activity otro = abrir(u, true, ListaActivity.class);
        assertEquals(1, contar(otro, "app_reserva", "n_id = " + id));
        // Two devices share one database folder. The first device's files move into the subfolder
        // otro; mover skips directories, so otro is not moved into itself.
        java.io.File bd = otro.getDatabasePath("appreservaDB.db");
        java.io.File guardada = new java.io.File(bd.getParentFile(), "otro");
        guardada.mkdir();
        mover(bd.getParentFile(), guardada);

        // Clearing UsuarioSingleton lets the next abrir start a new session on the emptied folder,
        // which brings the booking back from the server.
        com.drasarix.appreserva.conf.UsuarioSingleton.remove();
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        lista.getWindow().getDecorView().findViewWithTag(String.valueOf(id)).performClick();
        VerReservaActivity ver = siguiente(lista, VerReservaActivity.class);
        shadowOf(ver).clickMenuItem(R.id.menu_edit);
        EditReservaActivity edit = siguiente(ver, EditReservaActivity.class);
        shadowOf(edit).clickMenuItem(R.id.menu_borrar);
        pulsar(R.string.eliminarReserva, DialogInterface.BUTTON_POSITIVE);
        esperar(edit::isFinishing);
        assertEquals(edit.getString(R.string.avisoReservaEliminadaOK), mensaje(ShadowAlertDialog.getLatestAlertDialog()));
        // The delete removes the booking and its lodging link both locally and on the server.
        assertEquals(0, contar(edit, "app_reserva", "n_id = " + id));
        assertEquals(0, contar(edit, "app_alojamiento_reserva", "n_reserva_id = " + id));
        assertEquals(null, backend.store.reserva.buscar(id));
        assertTrue(backend.store.alojamientoReserva.de(u.id).isEmpty());

        // This device's files are deleted and the first device's files are moved back. A new
        // session there must find neither the booking nor its link.
        for (java.io.File f : bd.getParentFile().listFiles()) {
            if (f.isFile()) {
                assertTrue(f.delete());
            }
        }
        mover(guardada, bd.getParentFile());
        com.drasarix.appreserva.conf.UsuarioSingleton.remove();
        Activity otraVez = abrir(u, true, ListaActivity.class);
        assertEquals(0, contar(otraVez, "app_reserva", "n_id = " + id));
        assertEquals(0, contar(otraVez, "app_alojamiento_reserva", "n_reserva_id = " + id));
    }

    // ----- helpers -----

    public static String dia(int desdeHoy) {
        // Calendar.add rolls over month and year ends, and %tF formats the day as yyyy-MM-dd, the
        // prefix the timestamp checks compare with startsWith.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, desdeHoy);
        return String.format("%tF", c);
    }

    /** A client of the user as another device left it on the stand-in, with these columns too. */
    public static JSONObject cliente(Store.Usuario u, String nombre, Object... columnas) throws Exception {
        // The extra columns are set on the returned row after it is created.
        return poner(OtroDispositivo.cliente(backend.store, u.id, nombre, ""), columnas);
    }

    /**
     * A booking of the lodging for cliente's name (and client, if it has an id) as another device
     * left it on the stand-in, between two days (no hour), with these columns too.
     */
    public static JSONObject reserva(Store.Usuario u, int alojamiento, JSONObject cliente, String entrada, String salida,
            Object... columnas) throws Exception {
        // Both days get 00:01:00, the hour bookings converted from requests also carry. Columns
        // given here can override these timestamps.
        return poner(OtroDispositivo.reserva(backend.store, u.id, alojamiento, cliente, entrada + " 00:01:00", salida + " 00:01:00"),
                columnas);
    }

    private static JSONObject poner(JSONObject fila, Object... columnas) throws Exception {
        // Holds the store's monitor while changing the row, so the change does not interleave with
        // code locking the same store. columnas alternates name and value, names must be Strings,
        // and an odd length throws ArrayIndexOutOfBoundsException.
        synchronized (backend.store) {
            for (int i = 0; i < columnas.length; i += 2) {
                fila.put((String) columnas[i], columnas[i + 1]);
            }
        }
        return fila;
    }

    static int casa(Store.Usuario u) {
        return backend.store.alojamiento.de(u.id).get(0).optInt("n_id");
    }

    /** Picks the spinner entry shown as nombre (a lodging's name or a text). */
    public static void elegir(View spinner, String nombre) {
        Spinner s = (Spinner) spinner;
        for (int i = 0; i < s.getCount(); i++) {
            Object o = s.getItemAtPosition(i);
            // Lodging items are compared by their name and any other item by String.valueOf. If
            // nothing matches, an AssertionError names the missing entry.
            if (nombre.equals(o instanceof Alojamiento ? ((Alojamiento) o).getNombre() : String.valueOf(o))) {
                s.setSelection(i, false); // as a user's pick: the listener hears it once laid out
                // Idling the main looper delivers the selection before the next step reads it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + nombre);
    }

    /** Sets the arrival or departure (boton) to today + desdeHoy through the date dialog. */
    static void fecha(Activity a, int boton, int desdeHoy) {
        a.findViewById(boton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, desdeHoy);
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.btnAceptar).performClick();
    }

    /** Opens the client search, types filtro, waits for one row left and picks it. */
    static void elegirCliente(Activity a, String filtro) {
        a.findViewById(R.id.contacto_buscarCliente).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = (ListView) d.findViewById(R.id.listView);
        ((EditText) d.findViewById(R.id.busquedaTxt)).setText(filtro);
        // The list filters asynchronously. The wait ends when exactly one row is left, and
        // choosing that row must close the dialog.
        esperar(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        assertFalse(d.isShowing());
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog esperarDialogo() {
        // Any showing alert ends the wait, including one shown earlier and still open.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String mensaje(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button of the alert dialog that asks texto. */
    public static void pulsar(int texto, int boton) {
        try {
            esperar(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Matches by contained text, so a prompt inside a longer message still counts. If
                // the wait fails, its AssertionError is replaced by one quoting the latest alert,
                // to show which prompt came instead.
                return d != null && d.isShowing() && mensaje(d).contains(d.getContext().getString(texto));
            });
        } catch (AssertionError e) {
            throw new AssertionError("dialog: " + mensaje(ShadowAlertDialog.getLatestAlertDialog()));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        // Idling runs the button's handler and anything it posts before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int contar(Activity a, String tabla, String donde) {
        // Builds raw SQL from tabla and donde, so donde can be any WHERE expression. The new
        // DBHelper on the activity reads the database the app writes.
        Cursor cur = new DBHelper(a).getReadableDatabase().rawQuery("SELECT * FROM " + tabla + " WHERE " + donde, null);
        int n = cur.getCount();
        cur.close();
        return n;
    }

    /** Moves the database files (a device's data) from one folder to another. */
    static void mover(java.io.File de, java.io.File a) {
        // Moves only plain files, and each renameTo must succeed or the test stops.
        for (java.io.File f : de.listFiles()) {
            if (f.isFile()) {
                assertTrue(f.renameTo(new java.io.File(a, f.getName())));
            }
        }
    }
}
