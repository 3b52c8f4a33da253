/*
 * Robolectric tests for the module management screen. The first test switches four modules on one
 * by one and then off again. For each click it checks the message, the n_activo value of the
 * Store's usuarioModulo row, the status label and the UsuarioSingleton flags. It also checks how
 * the settings screen (the payment types option) and the list screen (year and requests buttons)
 * follow those flags. The other tests cover the online payments module, which this screen only
 * sends to the portal in the browser whether it was never bought or has expired. The last one
 * covers a change the server refuses because the password was changed elsewhere.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.settings.GestionModuloActivity;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;

import stub.Store;

public class GestionModuloTest extends AjustesBase {

    @Test
    public void encenderYApagarLosModulosYLasPantallasQueAbren() throws Exception {
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        ConfiguracionActivity conf = ajustes(lista);
        GestionModuloActivity mod = opcion(conf, R.string.configuracion_modulos, GestionModuloActivity.class);
        // While the modules are off, the payment types option is absent from settings, so posicion
        // gives -1.
        assertEquals(-1, posicion(conf, R.string.configuracion_tipos_cobro));

        // Calendar, communications, basic payments, requests.
        int[] modulos = { 7, 5, 6, 4 };
        // The three arrays run in parallel: index i ties a module id to its button and status
        // label, e.g. i = 0 is module 7 with activoImgM2 and activoM2.
        int[] botones = { R.id.activoImgM2, R.id.activoImgM3, R.id.activoImgM4, R.id.activoImgM6 };
        int[] estados = { R.id.activoM2, R.id.activoM3, R.id.activoM4, R.id.activoM6 };
        for (int i = 0; i < modulos.length; i++) {
            assertEquals(mod.getString(R.string.noactivo), ((TextView) mod.findViewById(estados[i])).getText().toString());
            mod.findViewById(botones[i]).performClick();
            // The confirmation text must be cambioRealizado before the Store row is read.
            assertEquals(mod.getString(R.string.cambioRealizado), tras());
            assertEquals(1, backend.store.usuarioModulo.buscar(u.id, modulos[i]).getInt("n_activo"));
            assertEquals(mod.getString(R.string.activo), ((TextView) mod.findViewById(estados[i])).getText().toString());
        }
        UsuarioSingleton s = UsuarioSingleton.getInstance();
        // All four flags are set in the shared singleton after the four clicks.
        assertTrue(s.isModCalendario() && s.isModComunicaciones() && s.isModCobrosBasico() && s.isModSolicitudes());

        volver(mod, conf);
        // Going back makes settings rebuild its options, and the payment types option now appears.
        assertTrue(posicion(conf, R.string.configuracion_tipos_cobro) >= 0);
        volver(conf, lista);
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btnAno).getVisibility());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btnSolicitudes).getVisibility());

        // Settings and modules are opened again, so the second round starts from freshly built
        // screens.
        conf = ajustes(lista);
        mod = opcion(conf, R.string.configuracion_modulos, GestionModuloActivity.class);
        for (int i = 0; i < modulos.length; i++) {
            mod.findViewById(botones[i]).performClick();
            tras();
            // A second click switches each module off: the row stays in the Store with n_activo 0
            // rather than being removed.
            assertEquals(0, backend.store.usuarioModulo.buscar(u.id, modulos[i]).getInt("n_activo"));
        }
        volver(mod, conf);
        assertEquals(-1, posicion(conf, R.string.configuracion_tipos_cobro));
        volver(conf, lista);
        assertEquals(View.GONE, lista.findViewById(R.id.btnAno).getVisibility());
        assertEquals(View.GONE, lista.findViewById(R.id.btnSolicitudes).getVisibility());
    }

    @Test
    public void cobrosOnlineSoloSeCompraYRenuevaEnElPortal() throws Exception {
        Store.Usuario u = cuenta(1);
        // Built the same way the app builds it: the portal base plus the md5 of the user id
        // followed by fixed text, e.g. id 42 hashes "42COMPRARMODULO2".
        String portal = "https://www.booking-portal.example?clave=" + Utils.md5(u.id + "COMPRARMODULO2");
        GestionModuloActivity mod = opcion(ajustes(abrir(u, true, ListaActivity.class)), R.string.configuracion_modulos,
                GestionModuloActivity.class);
        // A module never bought shows only the buy panel.
        assertEquals(View.VISIBLE, mod.findViewById(R.id.panelComprarM5).getVisibility());
        assertEquals(View.GONE, mod.findViewById(R.id.panelActivoM5).getVisibility());
        mod.findViewById(R.id.comprarM5).performClick();
        Intent navegador = shadowOf(mod).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(portal, navegador.getDataString());
        // Clicking buy only opens the browser: no row is written for module 2 and the flag stays
        // off.
        assertNull(backend.store.usuarioModulo.buscar(u.id, 2));
        assertFalse(UsuarioSingleton.getInstance().isModCobrosOnline());
    }

    @Test
    public void cobrosOnlineCaducadoSoloSeRenuevaEnElPortal() throws Exception {
        // Bought once, now expired (the portal's doing): only renewal is offered, and it stays off.
        Store.Usuario v = cuenta(1);
        // The seeded row has n_activo 1 but an end date in the past, so the expiry date, not
        // n_activo, must decide what the screen shows.
        backend.store.usuarioModulo.guardar(v.id, new JSONObject().put("n_usuario_id", v.id).put("n_modulo_id", 2)
                .put("d_fin_suscripcion", "2020-01-31 00:00:00").put("n_activo", 1));
        GestionModuloActivity mod = opcion(ajustes(abrir(v, true, ListaActivity.class)), R.string.configuracion_modulos, GestionModuloActivity.class);
        assertEquals(View.VISIBLE, mod.findViewById(R.id.panelRenovarM5).getVisibility());
        assertEquals(View.GONE, mod.findViewById(R.id.panelActivoM5).getVisibility());
        assertFalse(UsuarioSingleton.getInstance().isModCobrosOnline());
        mod.findViewById(R.id.renovarM5).performClick();
        // Renewal opens the same portal URL as buying.
        assertEquals("https://www.booking-portal.example?clave=" + Utils.md5(v.id + "COMPRARMODULO2"),
                shadowOf(mod).getNextStartedActivity().getDataString());
        assertFalse(UsuarioSingleton.getInstance().isModCobrosOnline());
    }

    @Test
    public void sesionRechazadaPorElServidor() throws Exception {
        Store.Usuario u = cuenta(1);
        GestionModuloActivity mod = opcion(ajustes(abrir(u, true, ListaActivity.class)), R.string.configuracion_modulos,
                GestionModuloActivity.class);
        // Changing the password on the Store side leaves the app's saved password out of date, so
        // the next module request is refused.
        u.password = Utils.md5("cambiada en otro dispositivo");
        mod.findViewById(R.id.activoImgM2).performClick();
        // The refusal shows errorMod3, writes no row for module 7 and leaves the calendar flag
        // off.
        assertEquals(mod.getString(R.string.errorMod3), tras());
        assertNull(backend.store.usuarioModulo.buscar(u.id, 7));
        assertFalse(UsuarioSingleton.getInstance().isModCalendario());
    }
}
