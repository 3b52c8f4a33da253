/*
 * Robolectric tests for the client management screen reached from the settings screen. The first
 * test seeds two clients and a reservation straight into the stub back end's Store. It then drives
 * the screen through searching, a new client with validation errors, an edited phone number and a
 * confirmed delete, and finally syncs from the list screen and checks what the Store holds. The
 * second test checks a client row's reservation count, the button panel it opens and the small
 * reservation dialog behind it. The private helpers read rows from the ListView adapter, so
 * assertions see the adapter's current, filtered contents.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.settings.GestionClienteActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.OtroDispositivo;
import stub.Store;

/**
 * Relies on AjustesBase for the shared backend field and for the navigation and waiting helpers
 * used throughout.
 */
public class GestionClienteTest extends AjustesBase {

    @Test
    public void nuevoEditadoYBorradoLleganAlServidorEnLaSiguienteSincronizacion() throws Exception {
        Store.Usuario u = cuenta(1);
        Store s = backend.store;
        JSONObject ana = OtroDispositivo.cliente(s, u.id, "Ana", "ana@correo.example");
        // Berta is given an empty email, which is why the server check at the end expects the
        // string "Berta " with a trailing space.
        JSONObject berta = OtroDispositivo.cliente(s, u.id, "Berta", "");
        // Ana is the reservation's first client, from day 10 to day 13; after Ana is deleted and
        // synced the reservation must survive with n_cliente_id_c1 set to 0.
        JSONObject reserva = OtroDispositivo.reserva(s, u.id, casa(u), ana, fecha(10), fecha(13));
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        GestionClienteActivity cli = opcion(ajustes(lista), R.string.configuracion_clientes, GestionClienteActivity.class);
        assertEquals(List.of("Ana", "Berta"), nombres(cli));
        EditText busqueda = (EditText) cli.findViewById(R.id.busquedaTxt);
        busqueda.setText("xav");
        // "xav" is in neither name, so the list must empty; the filter result is polled with
        // esperar rather than asserted at once.
        esperar(() -> nombres(cli).isEmpty());
        busqueda.setText("");
        esperar(() -> nombres(cli).size() == 2);
        // A new search text searches all clients, not those the last one left.
        busqueda.setText("an");
        // Matching ignores case: lower-case "an" finds "Ana" but not "Berta".
        esperar(() -> nombres(cli).equals(List.of("Ana")));
        busqueda.setText("ber");
        esperar(() -> nombres(cli).equals(List.of("Berta")));
        busqueda.setText("");
        esperar(() -> nombres(cli).size() == 2);

        cli.findViewById(R.id.btnNuevoCliente).performClick();
        Dialog datos = ShadowDialog.getLatestDialog();
        // With both fields empty the name check fires first, and the same dialog stays open for
        // the next attempt.
        guardar(datos, "", "");
        assertEquals(cli.getString(R.string.errorNombreVacio), mensaje());
        // A valid name with "carlos@" passes the name check and stops at the email check.
        guardar(datos, "Carlos", "carlos@");
        assertEquals(cli.getString(R.string.emailNoValido), mensaje());
        guardar(datos, "Carlos", "carlos@correo.example");
        assertFalse(datos.isShowing());

        // After Carlos is added the rows are Ana, Berta, Carlos, so position 1 is Berta, whose
        // phone is checked on the server at the end.
        shadowOf((ListView) cli.findViewById(R.id.listView)).performItemClick(1);
        datos = ShadowDialog.getLatestDialog();
        ((EditText) datos.findViewById(R.id.cliente_telefono1)).setText("600111222");
        otroSegundo();
        datos.findViewById(R.id.btnGuardar).performClick();

        // Row 0 is Ana; the delete asks for confirmation before the list drops her, leaving Berta
        // and Carlos.
        fila(cli, 0).findViewById(R.id.deleteCliente).performClick();
        assertEquals(cli.getString(R.string.estaSeguro), mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Berta", "Carlos"), nombres(cli));

        // The sync is started from the list screen, which is still open behind the clients screen.
        shadowOf(lista).clickMenuItem(R.id.menu_sinc);
        siguiente(lista, ListaActivity.class);
        assertNull(s.cliente.buscar(ana.getInt("n_id")));
        assertEquals(0, s.reserva.buscar(reserva.getInt("n_id")).getInt("n_cliente_id_c1"));
        assertEquals("600111222", s.cliente.buscar(berta.getInt("n_id")).getString("v_telefono1"));
        List<String> enServidor = new ArrayList<String>();
        for (JSONObject c : s.cliente.de(u.id)) {
            enServidor.add(c.getString("v_nombre") + " " + c.getString("v_email"));
        }
        // Sorted so the check does not depend on the order the Store returns rows in.
        Collections.sort(enServidor);
        assertEquals(List.of("Berta ", "Carlos carlos@correo.example"), enServidor);
    }

    @Test
    public void reservasDeUnCliente() throws Exception {
        Store.Usuario u = cuenta(1, 5);
        JSONObject ana = OtroDispositivo.cliente(backend.store, u.id, "Ana", "ana@correo.example");
        OtroDispositivo.reserva(backend.store, u.id, casa(u), ana, fecha(10), fecha(13));
        GestionClienteActivity cli = opcion(ajustes(abrir(u, true, ListaActivity.class)), R.string.configuracion_clientes,
                GestionClienteActivity.class);

        View fila = fila(cli, 0);
        TextView num = (TextView) fila.findViewById(R.id.numReservas);
        assertEquals("1 " + cli.getString(R.string.reservas), num.getText().toString());
        num.performClick();
        LinearLayout botones = (LinearLayout) fila.findViewById(R.id.panelBtnReservas);
        assertEquals(View.VISIBLE, botones.getVisibility());
        botones.getChildAt(0).performClick();
        Dialog mini = ShadowDialog.getLatestDialog();
        assertEquals("CASA.- Casa Rural", shadowOf(mini).getTitle().toString());
        mini.findViewById(R.id.btnCerrar).performClick();
        assertFalse(mini.isShowing());
    }

    private static int casa(Store.Usuario u) throws Exception {
        // Id of the first lodging the Store holds for this account.
        return backend.store.alojamiento.de(u.id).get(0).getInt("n_id");
    }

    private static String fecha(int dias) {
        // LocalDate prints ISO dates, so fecha(10) gives today plus ten days as "yyyy-MM-dd
        // 00:00:00".
        return LocalDate.now().plusDays(dias) + " 00:00:00";
    }

    /**
     * Fills both fields on the same dialog and presses save, so it can be called again on one
     * dialog after a rejected attempt.
     */
    private static void guardar(Dialog datos, String nombre, String email) {
        ((EditText) datos.findViewById(R.id.cliente_nombre)).setText(nombre);
        ((EditText) datos.findViewById(R.id.cliente_email)).setText(email);
        datos.findViewById(R.id.btnGuardar).performClick();
    }

    private static View fila(GestionClienteActivity cli, int i) {
        ListView lista = (ListView) cli.findViewById(R.id.listView);
        // Builds a fresh row from the adapter with no view to reuse, so clicks reach the listeners
        // the adapter sets on that new view.
        return lista.getAdapter().getView(i, null, lista);
    }

    /**
     * Reads the Cliente items the adapter currently holds, so the result reflects any active
     * search filter.
     */
    private static List<String> nombres(GestionClienteActivity cli) {
        ListView lista = (ListView) cli.findViewById(R.id.listView);
        List<String> nombres = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            nombres.add(((Cliente) lista.getAdapter().getItem(i)).getNombre());
        }
        return nombres;
    }
}
