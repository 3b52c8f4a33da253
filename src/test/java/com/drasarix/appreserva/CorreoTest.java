/*
 * Tests for the mail wizard, opened from a booking on the phone, from a request on the tablet, and
 * from a request screen. Each test starts the wizard with escribir, picks a template, and moves
 * through the three steps with the two "next" buttons. The first test attaches through the system
 * picker via a registered resolver. The tablet test falls back to the app's own file browser.
 * enviar sends, waits for the wizard to close, and replays its result into the opening screen so
 * that screen's Comunicaciones table reloads. Results are checked in the backend's stored mails
 * and attachments and in that table, read with enviados. Failures show up as alerts, which aviso
 * waits for.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.comunicaciones.tablet.MailTabletActivity;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Plantilla;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.VerReservaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.solicitudes.VerSolicitudActivity;
import com.drasarix.appreserva.utils.ExplorerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** Mails to a guest from the wizard: templates, copies, attachments, saving a template. */
public class CorreoTest extends AppTestBase {

    /** A booking made on the device and not synced yet, for the account's lodging, in 10 days for 3 nights. */
    static int reservaLocal(Activity a, Store.Usuario u) {
        // The entry date starts from the new booking's default and gets 10 days added. The exit
        // gets 3 more, so the template below counts 3 nights.
        Reserva r = new Reserva();
        Calendar c = new GregorianCalendar();
        c.setTime(r.getEntrada());
        c.add(Calendar.DAY_OF_MONTH, 10);
        r.setEntrada(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 3);
        r.setSalida(c.getTime());
        r.setEstado(1);
        r.setAdultos(2);
        r.setNombreC1("Marta");
        r.setApellido1C1("Puig");
        r.setEmailC1("marta@correo.example");
        // Amount 300 with a deposit of 90 leaves 210 pending, the figure [PENDIENTE] is expected
        // to turn into.
        r.setImporte(300);
        r.setSenal(90);
        Alojamiento casa = new Alojamiento();
        // Uses the id of the account's first lodging in the backend, so the booking belongs to a
        // lodging the server knows.
        casa.setId(backend.store.alojamiento.de(u.id).get(0).optInt("n_id"));
        r.getAlojamientosObj().add(casa);
        // insertAPP writes the row to the device database and returns its local id, which the
        // caller passes under the "reservaIdAux" extra.
        return (int) ReservaDB.insertAPP(new DBHelper(a).getWritableDatabase(), r);
    }

    /** The booking's screen, opened as its row in the list opens it. */
    static VerReservaActivity verReserva(ListaActivity lista, String extra, int id) {
        // setup() runs the screen through create, start and resume so its views and data are ready
        // when returned.
        return Robolectric.buildActivity(VerReservaActivity.class,
                new Intent(lista, VerReservaActivity.class).putExtra(extra, id)).setup().get();
    }

    /** The Comunicaciones panel's "send mail" button. */
    static <T extends Activity> T escribir(MainActivity pantalla, Class<T> clase) {
        ((ViewGroup) pantalla.findViewById(R.id.panelBotonesComunicaciones)).getChildAt(0).performClick();
        // Child 0 of the panel is the send-mail button; siguiente returns the screen of the given
        // class that the click started.
        return siguiente(pantalla, clase);
    }

    static void plantilla(MailActivity mail, int id) {
        Spinner s = (Spinner) mail.findViewById(R.id.spinnerPlantilla);
        // Checks every item and selects each one whose id matches, so with duplicates the last
        // match wins and with none the selection stays as it was.
        for (int i = 0; i < s.getCount(); i++) {
            if (((Plantilla) s.getItemAtPosition(i)).getId() == id) {
                s.setSelection(i);
            }
        }
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void poner(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The message of the last alert, once one other than a progress dialog shows. */
    static String aviso(AlertDialog antes) {
        // Comparing with the alert seen before the action skips an old dialog. ProgressDialog is
        // excluded because it is itself an AlertDialog and would otherwise match first.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sends, waits for the mail screen to finish and hands its result to the screen that opened it. */
    static void enviar(MailActivity mail, Activity origen) {
        pulsar(mail, R.id.btnEnviar);
        // The wizard finishes only after the send completes, so waiting on isFinishing waits for
        // the whole upload.
        esperar(mail::isFinishing);
        // receiveResult delivers the wizard's result code and intent to the origin as if the
        // wizard had returned, which is what makes the origin reload its table.
        shadowOf(origen).receiveResult(mail.getIntent(), shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
    }

    /** The sent mails listed in a Comunicaciones panel: template name of each. */
    static String enviados(Activity a) {
        TableLayout t = (TableLayout) a.findViewById(R.id.tabla_comunicaciones);
        StringBuilder sb = new StringBuilder();
        // Rows sit at even indices with lines between them. A row with more than one child has the
        // template name at child 1, while the single-child row is the "no mails" row. Each name
        // ends with ";", so an empty table gives "sinCorreos;".
        for (int i = 0; i < t.getChildCount(); i += 2) {
            TableRow fila = (TableRow) t.getChildAt(i);
            sb.append(((TextView) fila.getChildAt(fila.getChildCount() > 1 ? 1 : 0)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void correoConPlantillaCopiaAdjuntoYNuevaPlantilla() throws Exception {
        Store.Usuario u = cuenta(5);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        // The booking exists only in the local table with its local id, so the send must sync it
        // before the mail can point at it.
        int aux = reservaLocal(lista, u);
        VerReservaActivity ver = verReserva(lista, "reservaIdAux", aux);
        assertEquals(ver.getString(R.string.sinCorreos) + ";", enviados(ver));
        MailActivity mail = escribir(ver, MailActivity.class);
        assertEquals("marta@correo.example", texto(mail, R.id.para));

        // Step 1: the confirmation template, with a copy.
        plantilla(mail, 1);
        pulsar(mail, R.id.enlaceCopias);
        assertEquals(View.VISIBLE, mail.findViewById(R.id.panelCopias).getVisibility());
        poner(mail, R.id.paraCC, "socio@correo.example");
        pulsar(mail, R.id.btnSiguiente1);
        // Step 2: filled with the booking's data.
        assertEquals(mail.getString(R.string.correoConfirmacionReserva), texto(mail, R.id.asunto));
        String mensaje = texto(mail, R.id.mensaje);
        assertTrue(mensaje, mensaje.contains("Marta Puig") && mensaje.contains("Casa Rural") && mensaje.contains(": 300"));
        // The message is replaced with placeholders so the saved template can be checked when it
        // is applied to the same booking.
        poner(mail, R.id.mensaje, "Hola [NOMBRE_CLIENTE]: [NOCHES] noches en [NOMBRE_ALOJAMIENTO], quedan [PENDIENTE].");
        pulsar(mail, R.id.btnSiguiente2);
        // Step 3: a file from the system's picker, saved as a template.
        Intent elegir = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");
        ResolveInfo selector = new ResolveInfo();
        selector.activityInfo = new ActivityInfo();
        selector.activityInfo.packageName = "com.example.archivos";
        selector.activityInfo.name = "Selector";
        // Registering a resolver for this intent makes the app start the system picker; without
        // one, as in the tablet test, it opens its own browser.
        shadowOf(mail.getPackageManager()).addResolveInfoForIntent(elegir, selector);
        pulsar(mail, R.id.btnAdjuntar);
        Intent pedido = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        Uri uri = Uri.parse("content://com.example.archivos/documento/plano.pdf");
        byte[] pdf = "%PDF-1.4 plano".getBytes("ISO-8859-1");
        // The bytes are registered for the uri so the app can read the content when the picker
        // answers with it.
        shadowOf(mail.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(pdf));
        shadowOf(mail).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        // The attachment shows under the last segment of the uri.
        assertEquals("plano.pdf", texto(mail, R.id.archivoAdjunto2));
        pulsar(mail, R.id.chkPlantilla);
        poner(mail, R.id.nombrePlantilla, "Bienvenida");
        enviar(mail, ver);
        // After sending, no progress dialog is left on screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // Synced first: the booking now has its server id, and the mail is listed under it.
        List<JSONObject> reservas = backend.store.reserva.de(u.id);
        // A single booking on the server confirms the local one was synced rather than duplicated,
        // and the mail points at its server id, not the local id.
        assertEquals(1, reservas.size());
        int id = reservas.get(0).getInt("n_id");
        JSONObject correo = backend.store.correo.de(u.id).get(0);
        assertEquals(id, correo.getInt("n_objeto_id"));
        assertEquals("socio@correo.example", correo.getString("v_para_cc"));
        // The attachment is stored under the name kept in v_adjunto2, which ends in .pdf, and its
        // bytes are the ones the picker gave.
        assertArrayEquals(pdf, backend.store.adjuntos.get(correo.getString("v_adjunto2")));
        assertTrue(correo.getString("v_adjunto2").endsWith(".pdf"));
        assertEquals(mail.getString(R.string.correoConfirmacionReserva) + ";", enviados(ver));

        // The saved template comes back with the reply and fills in the booking's data.
        MailActivity otro = escribir(ver, MailActivity.class);
        Spinner s = (Spinner) otro.findViewById(R.id.spinnerPlantilla);
        // The template just saved comes back with the server's reply and is already selected in a
        // new wizard.
        assertEquals("Bienvenida", ((Plantilla) s.getSelectedItem()).getNombre());
        pulsar(otro, R.id.btnSiguiente1);
        // Worked through the booking: 3 nights, and 300 - 90 = 210 pending.
        assertEquals("Hola Marta Puig: 3 noches en Casa Rural, quedan 210.", texto(otro, R.id.mensaje));
        pulsar(otro, R.id.btnSiguiente2);
        // The template's file takes attachment slot 1, leaving slot 2 for a new one.
        assertEquals(View.VISIBLE, otro.findViewById(R.id.panelAdjunto1).getVisibility());
        // The template's attachment is fetched from the server and opened.
        pulsar(otro, R.id.archivoAdjunto1);
        esperar(() -> shadowOf(otro).peekNextStartedActivity() != null);
        Intent abrirAdjunto = shadowOf(otro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrirAdjunto.getAction());
        // The downloaded file is read back from the path the view intent points at and must match
        // the original bytes.
        assertArrayEquals(pdf, Files.readAllBytes(new File(abrirAdjunto.getData().getPath()).toPath()));
        enviar(otro, ver);
        JSONObject segundo = backend.store.correo.de(u.id).get(1);
        // The second mail reuses the stored file name instead of uploading it again.
        assertEquals(correo.getString("v_adjunto2"), segundo.getString("v_adjunto1"));
        assertEquals("Hola Marta Puig: 3 noches en Casa Rural, quedan 210.", segundo.getString("v_mensaje"));
        // The table alternates rows and lines, so its child count halves to the number of mails: 4
        // children give 2.
        assertEquals(2, ((TableLayout) ver.findViewById(R.id.tabla_comunicaciones)).getChildCount() / 2);
        assertFalse(enviados(ver).contains(ver.getString(R.string.sinCorreos)));

        // A booking no longer on the device at step 2 closes the wizard.
        MailActivity sinReserva = escribir(ver, MailActivity.class);
        new DBHelper(sinReserva).getWritableDatabase().delete(Reserva.nombre_tabla, null, null);
        // Both the synced and the local booking tables are emptied, so step 2 finds no booking
        // under the wizard's id.
        new DBHelper(sinReserva).getWritableDatabase().delete(Reserva.nombre_tabla_local, null, null);
        pulsar(sinReserva, R.id.btnSiguiente1);
        assertTrue(sinReserva.isFinishing());
    }

    @Test
    public void correoAUnSolicitanteDesdeLaTableta() throws Exception {
        Store.Usuario u = cuenta(4, 5);
        // A request for 10 with a phone number; only its server id is kept.
        int id = SolicitudesTest.solicitud(u, 10, "Ana", "612345678").getInt("n_id");
        PrincipalTabletActivity tableta = abrir(u, false, PrincipalTabletActivity.class);
        pulsar(tableta, R.id.panelTabSolicitudes);
        // Request rows are tagged with their id as text, which is how the right one is clicked.
        tableta.findViewById(R.id.panel_lista_solicitudes).findViewWithTag("" + id).performClick();
        MailTabletActivity mail = escribir(tableta, MailTabletActivity.class);
        assertEquals("ana@correo.example", texto(mail, R.id.para));
        plantilla(mail, 5);
        pulsar(mail, R.id.enlaceCopias);
        poner(mail, R.id.paraBCC, "copia@correo.example");
        pulsar(mail, R.id.btnSiguiente1);
        // Template 5 gives the request-reply subject, filled with the lodging's name.
        assertEquals(mail.getString(R.string.correoRespuestaSolicitud, " " + mail.getString(R.string.en) + " Casa Rural"),
                texto(mail, R.id.asunto));
        pulsar(mail, R.id.btnSiguiente2);

        // No app picks files here: the app's own browser opens on the device's storage.
        File archivo = new File(Environment.getExternalStorageDirectory(), "tarifas.txt");
        Files.write(archivo.toPath(), "Temporada alta".getBytes("UTF-8"));
        pulsar(mail, R.id.btnAdjuntar);
        ExplorerActivity explorador = siguiente(mail, ExplorerActivity.class);
        // The browser's only content is its list, the first child of the content view.
        ListView lista = (ListView) ((ViewGroup) explorador.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < lista.getCount(); i++) {
            if ("tarifas.txt".equals(lista.getItemAtPosition(i))) {
                // Clicking the file's entry makes the browser finish with it as its result, which
                // is then replayed into the wizard.
                lista.performItemClick(null, i, i);
            }
        }
        assertTrue(explorador.isFinishing());
        shadowOf(mail).receiveResult(explorador.getIntent(), shadowOf(explorador).getResultCode(), shadowOf(explorador).getResultIntent());
        assertEquals("tarifas.txt", texto(mail, R.id.archivoAdjunto2));
        enviar(mail, tableta);

        JSONObject correo = backend.store.correo.de(u.id).get(0);
        // The mail is tied to the request: object type 1 and the request's id.
        assertEquals(1, correo.getInt("n_tipo_objeto"));
        assertEquals(id, correo.getInt("n_objeto_id"));
        assertEquals("copia@correo.example", correo.getString("v_para_bcc"));
        assertEquals("Temporada alta", new String(backend.store.adjuntos.get(correo.getString("v_adjunto2")), "UTF-8"));
        assertEquals(mail.getString(R.string.correoNoDisponibilidad) + ";", enviados(tableta));
    }

    @Test
    public void comprobacionesAntesDeEnviar() throws Exception {
        Store.Usuario u = cuenta(4, 5);
        // The request has no phone number.
        int id = SolicitudesTest.solicitud(u, 10, "Ana", "").getInt("n_id");
        VerSolicitudActivity ver = SolicitudesTest.ver(SolicitudesTest.lista(u), id);
        MailActivity mail = escribir(ver, MailActivity.class);
        pulsar(mail, R.id.enlaceCopias);
        poner(mail, R.id.paraCC, "socio.correo.example");
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnSiguiente1);
        // A copy address without "@" is refused at step 1: the alert starts with the bad address,
        // and the wizard stays on step 1.
        assertEquals("socio.correo.example " + mail.getString(R.string.emailNoValido), aviso(antes));
        assertEquals(View.VISIBLE, mail.findViewById(R.id.paso1).getVisibility());
        poner(mail, R.id.paraCC, "");
        pulsar(mail, R.id.btnSiguiente1);
        pulsar(mail, R.id.btnSiguiente2);

        // Saving as a template with no name is refused at send; the box is unchecked again before
        // the next check.
        pulsar(mail, R.id.chkPlantilla);
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnEnviar);
        assertEquals(mail.getString(R.string.requireNombrePlantilla), aviso(antes));
        pulsar(mail, R.id.chkPlantilla);

        File grande = new File(mail.getCacheDir(), "grande.pdf");
        // A file of this size is refused as too large; its slot is cleared afterwards.
        Files.write(grande.toPath(), new byte[3242881]);
        adjuntar(mail, grande);
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnEnviar);
        assertEquals(mail.getString(R.string.errorArchivoAdjuntoGrande), aviso(antes));
        pulsar(mail, R.id.quitarAdjunto2);
        // This file is never written, so reading it fails and a different attachment error is
        // shown.
        adjuntar(mail, new File(mail.getCacheDir(), "borrado.pdf"));
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnEnviar);
        assertEquals(mail.getString(R.string.errorArchivoAdjunto), aviso(antes));
        pulsar(mail, R.id.quitarAdjunto2);

        ConnectivityManager cm = (ConnectivityManager) mail.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // With no active network the send stops before any request; the original network is put
        // back after.
        shadowOf(cm).setActiveNetworkInfo(null);
        antes = ShadowAlertDialog.getLatestAlertDialog();
        pulsar(mail, R.id.btnEnviar);
        assertEquals(mail.getString(R.string.noOnline), aviso(antes));
        shadowOf(cm).setActiveNetworkInfo(red);

        String clave = u.password;
        // A changed password in the backend makes the server refuse the mail; finally restores it
        // so the last send can succeed.
        u.password = "cambiada";
        try {
            antes = ShadowAlertDialog.getLatestAlertDialog();
            pulsar(mail, R.id.btnEnviar);
            assertEquals(mail.getString(R.string.errorEmail1), aviso(antes));
        } finally {
            u.password = clave;
        }
        assertEquals(View.VISIBLE, mail.findViewById(R.id.paso3).getVisibility());
        String servidor = System.getProperty("appreserva.servidor");
        // Nothing listens on this address, so the request itself fails and the general error is
        // shown.
        System.setProperty("appreserva.servidor", "http://127.0.0.1:1");
        try {
            antes = ShadowAlertDialog.getLatestAlertDialog();
            pulsar(mail, R.id.btnEnviar);
            assertEquals(mail.getString(R.string.errorGeneral), aviso(antes));
        } finally {
            System.setProperty("appreserva.servidor", servidor);
        }
        assertEquals(View.VISIBLE, mail.findViewById(R.id.paso3).getVisibility());
        // None of the failed attempts stored a mail, and the wizard is still on step 3.
        assertTrue(backend.store.correo.de(u.id).isEmpty());
        enviar(mail, ver);
        // No template was chosen, so the table lists the mail under the "no template" label.
        assertEquals(mail.getString(R.string.sinPlantilla) + ";", enviados(ver));
    }

    /** A file picked in the system's picker, as a file:// answer. */
    static void adjuntar(MailActivity mail, File archivo) {
        Intent elegir = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");
        ResolveInfo selector = new ResolveInfo();
        selector.activityInfo = new ActivityInfo();
        selector.activityInfo.packageName = "com.example.archivos";
        selector.activityInfo.name = "Selector";
        shadowOf(mail.getPackageManager()).addResolveInfoForIntent(elegir, selector);
        pulsar(mail, R.id.btnAdjuntar);
        shadowOf(mail).receiveResult(shadowOf(mail).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(archivo)));
    }
}
