/*
 * Tests of the tablet main screen: its list and day tabs, the calendar, the lodging and state
 * filters, the sync button, the older bookings link, the navigation buttons, and the booking
 * dialog for new, edited and deleted bookings. Bookings are put on the backend with reserva, and
 * the screen is then checked through the id tags of its rows. fecha drives the date picker dialog
 * opened by a button. texto, textos and celda read or search the view tree, textos and celda
 * depth-first. The dialog tests finish by checking the backend rows, the list rows and, for
 * deletion, the local app_reserva table.
 */
package com.drasarix.appreserva.reservas.tablet;

import static com.drasarix.appreserva.reservas.EditReservaTest.cliente;
import static com.drasarix.appreserva.reservas.EditReservaTest.dia;
import static com.drasarix.appreserva.reservas.EditReservaTest.elegir;
import static com.drasarix.appreserva.reservas.EditReservaTest.mensaje;
import static com.drasarix.appreserva.reservas.EditReservaTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarix.appreserva.AppTestBase;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.reservas.EditReservaTest;
import com.drasarix.appreserva.reservas.PlanningActivity;
import com.drasarix.appreserva.settings.tablet.ConfiguracionTabletActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stub.Store;

/** The tablet main screen (PrincipalTabletActivity) and its booking dialog. */
public class PrincipalTabletTest extends AppTestBase {

    @Test
    public void listaDiaCalendarioFiltrosYBotones() throws Exception {
        Store.Usuario u = cuenta(1, 4, 7);
        int casa = backend.store.alojamiento.de(u.id).get(0).getInt("n_id");
        int cabana = backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "").getInt("n_id");
        // Three bookings: hoy spans offsets 0 to 2 with estado 1, luego is in the cabin at 5 to 7
        // with estado 3, and antes lies in the past at -10 to -8.
        String hoy = reserva(u, casa, 0, 2, 1, "Luis");
        String luego = reserva(u, cabana, 5, 7, 3, "Marta");
        String antes = reserva(u, casa, -10, -8, 3, "Ana");
        PrincipalTabletActivity p = abrir(u, false, PrincipalTabletActivity.class);

        View lista = p.findViewById(R.id.panel_lista_reservas);
        // List rows are tagged with the booking id, so findViewWithTag finds the row for a given
        // booking.
        assertNotNull(lista.findViewWithTag(hoy));
        assertNotNull(lista.findViewWithTag(luego));
        assertEquals(View.VISIBLE, p.findViewById(R.id.scrollListaReservas).getVisibility());
        // The detail panel opens on the booking Luis; clicking a row below must switch it to that
        // row's booking.
        assertTrue(textos(p.findViewById(R.id.panelVer)).contains("Luis"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgEdit).getVisibility());
        lista.findViewWithTag(luego).performClick();
        assertTrue(textos(p.findViewById(R.id.panelVer)).contains("Marta"));

        p.findViewById(R.id.panelTabDia).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.scrollListaDia).getVisibility());
        // The day tab starts on today, so it lists hoy and leaves out luego, which only starts in
        // five days.
        assertNotNull(p.findViewById(R.id.panel_lista_dia).findViewWithTag(hoy));
        assertNull(p.findViewById(R.id.panel_lista_dia).findViewWithTag(luego));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 5);
        // Calendar.MONTH is zero-based and the tag uses it as it is, so the eighth of the sixth
        // month gives the prefix "8-5-" then the year and a dash; the trailing dash ends the year
        // field.
        View celda = celda(p.findViewById(R.id.panelCalendario), c.get(Calendar.DATE) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR) + "-");
        celda.performClick();
        assertNotNull(p.findViewById(R.id.panel_lista_dia).findViewWithTag(luego));
        assertNull(p.findViewById(R.id.panel_lista_dia).findViewWithTag(hoy));

        p.findViewById(R.id.panelTabLista).performClick();
        // Choosing the cabin leaves only luego in the list; choosing the all-lodgings entry brings
        // hoy back.
        elegir(p.findViewById(R.id.spinnerAlojamiento), "Cabaña");
        lista = p.findViewById(R.id.panel_lista_reservas);
        assertNull(lista.findViewWithTag(hoy));
        assertNotNull(lista.findViewWithTag(luego));
        elegir(p.findViewById(R.id.spinnerAlojamiento), p.getString(R.string.alojamientoTodos));
        // The first entry of the states array keeps hoy (estado 1) and drops luego (estado 3).
        elegir(p.findViewById(R.id.spinnerEstados), p.getResources().getStringArray(R.array.estados)[0]);
        lista = p.findViewById(R.id.panel_lista_reservas);
        assertNotNull(lista.findViewWithTag(hoy));
        assertNull(lista.findViewWithTag(luego));
        // Resets the state filter to all, so the rows checked below are not hidden by it.
        elegir(p.findViewById(R.id.spinnerEstados), p.getString(R.string.estadoTodos));

        // A booking made elsewhere comes down with the sync button.
        String otra = reserva(u, casa, 9, 10, 1, "Pere");
        p.findViewById(R.id.panelSinc).performClick();
        // The sync runs asynchronously, so the test waits for the new row instead of checking
        // right away.
        esperar(() -> p.findViewById(R.id.panel_lista_reservas).findViewWithTag(otra) != null);
        // The older bookings link brings the latest past one.
        p.findViewById(R.id.textReservasAntiguas).performClick();
        // antes only shows up after this link is clicked.
        assertNotNull(p.findViewById(R.id.panel_lista_reservas).findViewWithTag(antes));

        p.findViewById(R.id.panelPlanning).performClick();
        // Each button must start its activity; siguiente fails if that activity does not appear.
        siguiente(p, PlanningActivity.class);
        p.findViewById(R.id.panelOpciones).performClick();
        siguiente(p, ConfiguracionTabletActivity.class);
    }

    @Test
    public void panelNuevaReservaConClienteGuardado() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        backend.store.nuevoAlojamiento(u.id, "CAB", "Cabaña", "", "", "");
        // Pairs of field name and value fill the client record; the NIF and address are checked
        // later once they are copied into the dialog.
        JSONObject c = cliente(u, "Marta", "v_apellido1", "Vidal", "v_telefono1", "600", "v_nif", "123X",
                "v_direccion", "Major 1", "v_cp", "08001", "v_pais", "España");
        PrincipalTabletActivity p = abrir(u, false, PrincipalTabletActivity.class);
        p.findViewById(R.id.panelMas).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.nuevaReserva), ((TextView) d.findViewById(R.id.textoHeader)).getText().toString());
        // A new booking has nothing to delete, so the delete icon is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.imgEliminar).getVisibility());

        d.findViewById(R.id.imgGuardar).performClick();
        String msg = mensaje(ShadowAlertDialog.getLatestAlertDialog());
        // Saving the empty dialog lists both errors, no lodging and no name, in one alert.
        assertTrue(msg.contains(p.getString(R.string.errorNoAlojamiento)));
        assertTrue(msg.contains(p.getString(R.string.errorNombreC1Vacio)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        elegir(d.findViewById(R.id.spinnerAlojamiento), "Cabaña");
        // Sets the entry date 20 days from today through the date picker.
        fecha(d, R.id.btnEntrada, 20);
        d.findViewById(R.id.contacto_buscarCliente).performClick();
        Dialog buscar = ShadowDialog.getLatestDialog();
        ((ListView) buscar.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("Marta", texto(d, R.id.contacto_nombre));
        assertEquals("123X", texto(d, R.id.contacto_nif));
        assertEquals("Major 1", texto(d, R.id.contacto_direccion));
        d.findViewById(R.id.imgGuardar).performClick();
        // Nothing changed in the client: no prompt, straight to the sync.
        esperar(() -> !d.isShowing());

        JSONObject r = backend.store.reserva.de(u.id).get(0);
        // The booking is linked to the chosen client's id and carries a copy of its NIF, while the
        // client record keeps its own NIF.
        assertEquals(c.getInt("n_id"), r.getInt("n_cliente_id_c1"));
        assertEquals("123X", r.getString("v_nif_c1"));
        assertTrue(r.getString("d_entrada").startsWith(dia(20)));
        assertEquals("123X", backend.store.cliente.buscar(c.getInt("n_id")).getString("v_nif"));
        assertNotNull(p.findViewById(R.id.panel_lista_reservas).findViewWithTag(r.getString("n_id")));
    }

    @Test
    public void panelReservaEditaYElimina() throws Exception {
        Store.Usuario u = cuenta(1);
        int casa = backend.store.alojamiento.de(u.id).get(0).getInt("n_id");
        String id = EditReservaTest.reserva(u, casa, cliente(u, "Marta"), dia(2), dia(4)).getString("n_id");
        PrincipalTabletActivity p = abrir(u, false, PrincipalTabletActivity.class);

        p.findViewById(R.id.imgEdit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Marta", texto(d, R.id.contacto_nombre));
        // Unlinking the client and then typing a new name makes saving ask whether to store Jordi
        // as a new client.
        d.findViewById(R.id.contacto_quitarCliente).performClick();
        ((EditText) d.findViewById(R.id.contacto_nombre)).setText("Jordi");
        ((EditText) d.findViewById(R.id.cobro_importe)).setText("300");
        otroSegundo();
        d.findViewById(R.id.imgGuardar).performClick();
        // Accepting the prompt creates the client that the booking now points to, as checked
        // below.
        pulsar(R.string.guardarNuevoCliente, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> !d.isShowing());
        JSONObject r = backend.store.reserva.buscar(Integer.parseInt(id));
        assertEquals(300.0, r.getDouble("n_total"), 0);
        assertEquals("Jordi", backend.store.cliente.buscar(r.getInt("n_cliente_id_c1")).getString("v_nombre"));
        assertTrue(textos(p.findViewById(R.id.panelVer)).contains("Jordi"));

        p.findViewById(R.id.imgEdit).performClick();
        Dialog d2 = ShadowDialog.getLatestDialog();
        // The delete icon, hidden for new bookings, is used here on an existing one.
        d2.findViewById(R.id.imgEliminar).performClick();
        pulsar(R.string.eliminarReserva, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> !d2.isShowing());
        // Deleting removes the booking from the server, the list and the local app_reserva table.
        assertNull(backend.store.reserva.buscar(Integer.parseInt(id)));
        assertNull(p.findViewById(R.id.panel_lista_reservas).findViewWithTag(id));
        assertEquals(0, EditReservaTest.contar(p, "app_reserva", "n_id = " + id));
    }

    // ----- helpers -----

    /** A booking on the stand-in; returns its row tag, the id. */
    static String reserva(Store.Usuario u, int alojamiento, int desde, int hasta, int estado, String nombre) throws Exception {
        // The name becomes a client object holding only v_nombre, and the state is passed as an
        // extra field and value pair.
        return EditReservaTest.reserva(u, alojamiento, new JSONObject().put("v_nombre", nombre), dia(desde), dia(hasta),
                "n_estado_id", estado).getString("n_id");
    }

    static void fecha(Dialog dialogo, int boton, int desdeHoy) {
        // The button opens a date dialog; its picker is set to the day desdeHoy days from today
        // and then accepted.
        dialogo.findViewById(boton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so 20 days from the 25th lands in the next
        // month.
        c.add(Calendar.DATE, desdeHoy);
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.btnAceptar).performClick();
    }

    static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** All the texts shown under v. */
    static String textos(View v) {
        // EditText is a TextView, so typed field values are gathered too; each text is followed by
        // a newline.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // Views that are neither a TextView nor a ViewGroup add nothing, because the loop
        // condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The calendar cell whose tag starts with prefijo ("day-month-year-"). */
    static View celda(View v, String prefijo) {
        // Returns the first match in depth-first order, starting with v itself, or null when no
        // tag in the tree starts with prefijo.
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefijo)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = celda(((ViewGroup) v).getChildAt(i), prefijo);
            if (c != null) {
                return c;
            }
        }
        return null;
    }
}
