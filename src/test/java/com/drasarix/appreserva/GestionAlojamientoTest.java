/*
 * Tests the lodging management screen reached from settings. Lodgings are created, edited, grouped
 * and deleted through a data dialog, and linked to two external portals through a second dialog.
 * rellenar and portal fill a dialog and press its accept button in one step. fila, datos and texto
 * read the screen's list rows by position. After each change both the backend's tables and the
 * list rows are checked. The singleton's lodging list is read by position, in the same order as
 * the rows.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.settings.GestionAlojamientoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

public class GestionAlojamientoTest extends AjustesBase {

    @Test
    public void nuevoEditadoYBorradoEnElServidorYEnLaLista() throws Exception {
        // The account starts with one lodging, so a successful add leaves two rows.
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        ConfiguracionActivity conf = ajustes(lista);
        GestionAlojamientoActivity aloj = opcion(conf, R.string.configuracion_unidades_alojamiento,
                GestionAlojamientoActivity.class);

        aloj.findViewById(R.id.btnNuevoAlojamiento).performClick();
        Dialog datos = ShadowDialog.getLatestDialog();
        // An empty customer name is refused before any request.
        rellenar(datos, "CAS2", "Casa Dos", "");
        assertEquals(aloj.getString(R.string.datosObligatorios), mensaje());
        rellenar(datos, "CAS2", "Casa Dos", "La Casa Dos");
        assertEquals(aloj.getString(R.string.cambioRealizado), tras());
        assertEquals(2, backend.store.alojamiento.de(u.id).size());
        assertEquals(2, lista(aloj).getChildCount());
        // The list is in identifier order.
        assertTrue(datos(aloj, 0).contains("CAS2.- Casa Dos"));

        fila(aloj, 0).findViewById(R.id.btnEditar).performClick();
        datos = ShadowDialog.getLatestDialog();
        assertEquals("La Casa Dos", ((TextView) datos.findViewById(R.id.nombreClienteAlojamiento)).getText().toString());
        // Another lodging has that identifier: the server refuses and says why.
        rellenar(datos, "CASA", "Casa Nueva", "La Casa Dos");
        assertEquals(aloj.getString(R.string.errorAloj5), tras());
        fila(aloj, 0).findViewById(R.id.btnEditar).performClick();
        rellenar(ShadowDialog.getLatestDialog(), "CAS2", "Casa Nueva", "La Casa Dos");
        tras();
        assertTrue(datos(aloj, 0).contains("CAS2.- Casa Nueva"));
        // The singleton's list follows the same order as the rows, so index 0 is the lodging now
        // called "Casa Nueva".
        int dos = UsuarioSingleton.getInstance().getAlojamientos().get(0).getId();
        assertEquals("Casa Nueva", backend.store.alojamiento.buscar(dos).getString("v_nombre"));

        // A lodging that groups the other two, then only one of them.
        int casa = UsuarioSingleton.getInstance().getAlojamientos().get(1).getId();
        aloj.findViewById(R.id.btnNuevoAlojamiento).performClick();
        datos = ShadowDialog.getLatestDialog();
        // Every box in the group panel is checked, grouping both existing lodgings.
        grupo(datos).forEach(check -> check.setChecked(true));
        rellenar(datos, "ENT", "Casa entera", "Casa entera");
        tras();
        // "ENT" sorts after both "CAS2" and "CASA", so the new lodging is row 2, and its text ends
        // with the names it groups.
        assertTrue(datos(aloj, 2).endsWith(aloj.getString(R.string.alojAgrupa) + ": Casa Nueva, Casa Rural"));
        int entera = UsuarioSingleton.getInstance().getAlojamientos().get(2).getId();
        // The group row is found by the new lodging's own id.
        assertEquals("Casa entera", backend.store.grupo.buscar(entera).getString("v_nombre"));
        assertEquals(List.of(dos, casa), agrupados(entera));
        fila(aloj, 2).findViewById(R.id.btnEditar).performClick();
        datos = ShadowDialog.getLatestDialog();
        assertEquals(List.of(true, true), grupo(datos).stream().map(CheckBox::isChecked).toList());
        // Unchecking the second box leaves only the first lodging in the group, both in the row's
        // text and in the backend.
        grupo(datos).get(1).setChecked(false);
        rellenar(datos, "ENT", "Casa entera", "Casa entera");
        tras();
        assertTrue(datos(aloj, 2).endsWith(": Casa Nueva"));
        assertEquals(List.of(dos), agrupados(entera));
        fila(aloj, 2).findViewById(R.id.btnEditar).performClick();
        assertEquals(List.of(true, false), grupo(ShadowDialog.getLatestDialog()).stream().map(CheckBox::isChecked).toList());

        // Deleting asks for confirmation first.
        fila(aloj, 2).findViewById(R.id.btnEliminar).performClick();
        assertEquals(aloj.getString(R.string.alojEliminar), mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        tras();
        // After removing the grouping lodging, both others remain, and its group and membership
        // rows are gone too.
        assertEquals(List.of(casa, dos), ids(backend.store.alojamiento.de(u.id)));
        assertEquals(2, lista(aloj).getChildCount());
        assertTrue(backend.store.grupo.de(u.id).isEmpty() && backend.store.grupoAlojamiento.de(u.id).isEmpty());

        // Settings and the main screen are told to reload.
        volver(aloj, conf);
        conf.finish();
        // The "recargar" extra in the settings result is what tells the main screen to reload.
        assertTrue(shadowOf(conf).getResultIntent().hasExtra("recargar"));
    }

    @Test
    public void asociarYDesasociarLosPortales() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        GestionAlojamientoActivity aloj = opcion(ajustes(abrir(u, true, com.drasarix.appreserva.reservas.CalendarioActivity.class)),
                R.string.configuracion_unidades_alojamiento, GestionAlojamientoActivity.class);
        JSONObject casa = backend.store.alojamiento.de(u.id).get(0);

        // With no link yet, the button opens the link dialog with the lodging data panel hidden.
        fila(aloj, 0).findViewById(R.id.btnDrasaRix).performClick();
        Dialog portal = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, portal.findViewById(R.id.panelDatosAlojamiento).getVisibility());
        // A missing password is refused before any request.
        portal(portal, "778", "pepa@portal.example", "");
        assertEquals(aloj.getString(R.string.datosObligatorios), mensaje());
        ((CheckBox) portal.findViewById(R.id.sincCalendarioPortal)).setChecked(true);
        portal(portal, "778", "pepa@portal.example", "secreta");
        tras();
        assertEquals("778", casa.getString("v_id_rurales_data"));
        assertFalse(casa.getString("v_clave_appreserva").isEmpty());
        assertTrue(casa.getString("v_clave_sol_appreserva").isEmpty());
        assertEquals("DrasaRix: " + aloj.getString(R.string.alojAsociado, "778", "pepa@portal.example"),
                texto(fila(aloj, 0), R.id.drasaRixAlojamiento));
        // The calendar key came back with the sync (it shows the external calendars button).
        assertFalse(UsuarioSingleton.getInstance().getAlojamientos().get(0).getClaveAppReserva().isEmpty());

        // The row's switches turn the request sync on and the calendar sync off.
        CheckBox solicitudes = (CheckBox) fila(aloj, 0).findViewById(R.id.sincSolicitudAlojamiento);
        assertFalse(solicitudes.isChecked());
        // Each switch sends its change at once: turning requests on fills their key.
        solicitudes.performClick();
        tras();
        assertFalse(casa.getString("v_clave_sol_appreserva").isEmpty());
        fila(aloj, 0).findViewById(R.id.sincCalendarioAlojamiento).performClick();
        tras();
        // Turning calendar sync off clears its key and leaves request sync on.
        assertTrue(casa.getString("v_clave_appreserva").isEmpty());
        assertTrue(((CheckBox) fila(aloj, 0).findViewById(R.id.sincSolicitudAlojamiento)).isChecked());

        // The access data: the dialog opens filled in with the stored id and user.
        fila(aloj, 0).findViewById(R.id.btnCambiarDrasaRix).performClick();
        portal = ShadowDialog.getLatestDialog();
        // The change dialog opens with the stored id and user filled in; only the user changes
        // here.
        assertEquals("778", ((TextView) portal.findViewById(R.id.idExternoAlojamiento)).getText().toString());
        portal(portal, "778", "pepa2@portal.example", "nueva");
        tras();
        assertEquals("pepa2@portal.example", casa.getString("v_email_rurales_data"));

        fila(aloj, 0).findViewById(R.id.btnMiCasaRural).performClick();
        portal = ShadowDialog.getLatestDialog();
        // The second portal's dialog hides the sync panel, and its link fills v_id_mi_casa_rural.
        assertEquals(View.GONE, portal.findViewById(R.id.panelSincAlojamiento).getVisibility());
        portal(portal, "MCR-9", "pepa@mcr.example", "otra");
        tras();
        assertEquals("MCR-9", casa.getString("v_id_mi_casa_rural"));
        assertEquals("MiCasaRural: " + aloj.getString(R.string.alojAsociado, "MCR-9", "pepa@mcr.example"),
                texto(fila(aloj, 0), R.id.miCasaRuralAlojamiento));

        fila(aloj, 0).findViewById(R.id.btnDrasaRix).performClick();
        // Pressing the link button of a linked portal asks to unlink instead; confirming clears
        // its id and calendar key.
        assertEquals(aloj.getString(R.string.alojDesasociarSeguro, "DrasaRix"), mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        tras();
        assertEquals("", casa.getString("v_id_rurales_data"));
        assertEquals("", casa.getString("v_clave_appreserva"));
        assertEquals("DrasaRix: " + aloj.getString(R.string.alojNoAsociado), texto(fila(aloj, 0), R.id.drasaRixAlojamiento));

        fila(aloj, 0).findViewById(R.id.btnMiCasaRural).performClick();
        // The same confirmation unlinks the second portal.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        tras();
        assertEquals("", casa.getString("v_id_mi_casa_rural"));
        assertEquals("MiCasaRural: " + aloj.getString(R.string.alojNoAsociado), texto(fila(aloj, 0), R.id.miCasaRuralAlojamiento));
    }

    /**
     * Sets all three fields and presses accept, so each call is one submit attempt.
     */
    private static void rellenar(Dialog datos, String identificador, String nombre, String nombreCliente) {
        ((TextView) datos.findViewById(R.id.identificadorAlojamiento)).setText(identificador);
        ((TextView) datos.findViewById(R.id.nombreAlojamiento)).setText(nombre);
        ((TextView) datos.findViewById(R.id.nombreClienteAlojamiento)).setText(nombreCliente);
        datos.findViewById(R.id.btnAceptar).performClick();
    }

    /**
     * Sets the external id, user and password and presses accept.
     */
    private static void portal(Dialog portal, String id, String usuario, String password) {
        ((TextView) portal.findViewById(R.id.idExternoAlojamiento)).setText(id);
        ((TextView) portal.findViewById(R.id.usuarioPortalAlojamiento)).setText(usuario);
        ((TextView) portal.findViewById(R.id.passwordPortalAlojamiento)).setText(password);
        portal.findViewById(R.id.btnAceptar).performClick();
    }

    private static LinearLayout lista(GestionAlojamientoActivity aloj) {
        return (LinearLayout) aloj.findViewById(R.id.listaAlojamientos);
    }

    private static View fila(GestionAlojamientoActivity aloj, int i) {
        return lista(aloj).getChildAt(i);
    }

    private static String datos(GestionAlojamientoActivity aloj, int i) {
        return texto(fila(aloj, i), R.id.datosAlojamiento);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** The boxes of the lodgings that the lodging dialog offers to group. */
    private static List<CheckBox> grupo(Dialog datos) {
        ViewGroup panel = (ViewGroup) datos.findViewById(R.id.panelGrupoAlojamiento);
        List<CheckBox> checks = new ArrayList<CheckBox>();
        // Starts at child 1, since child 0 of the panel is not one of the boxes.
        for (int i = 1; i < panel.getChildCount(); i++) {
            checks.add((CheckBox) panel.getChildAt(i));
        }
        return checks;
    }

    /** The lodgings that the stand-in holds in the group of this lodging. */
    private static List<Integer> agrupados(int grupo) {
        // Reads every membership row and keeps those of this group, in stored order, as lodging
        // ids.
        return backend.store.grupoAlojamiento.filas.stream().filter(f -> f.optInt("n_grupo_id") == grupo)
                .map(f -> f.optInt("n_alojamiento_id")).toList();
    }

    private static List<Integer> ids(List<JSONObject> filas) {
        // Lodging ids in the order the backend lists them.
        return filas.stream().map(f -> f.optInt("n_id")).toList();
    }
}
