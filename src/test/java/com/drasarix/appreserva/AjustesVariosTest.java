/*
 * Tests of the settings screens reached from the tablet and phone main screens: switching a module
 * reloads the tablet screen, the web entries open pages keyed with an MD5 of the user id, the
 * admin entry is offered to one account only, and the admin screen empties or rebuilds the local
 * SQLite database. Each test creates its account on the test back-end and restores a session
 * through the launcher with abrir. It then walks from screen to screen with siguiente, opcion and
 * volver, which build each started activity from its Intent and hand results back to the parent.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.login.LoginActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.settings.CompraFormularioActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.settings.GestionModuloActivity;
import com.drasarix.appreserva.settings.MasOpcionesActivity;
import com.drasarix.appreserva.settings.tablet.ConfiguracionTabletActivity;
import com.drasarix.appreserva.utils.Utils;

import org.junit.Test;

import stub.OtroDispositivo;
import stub.Store;

public class AjustesVariosTest extends AjustesBase {

    @Test
    public void ajustesDeLaTabletVuelvenALaPantallaRecargada() throws Exception {
        // With only module 1 switched on, the calendar panel starts hidden; the later tap on
        // activoImgM2 is what makes it visible.
        Store.Usuario u = cuenta(1);
        PrincipalTabletActivity tablet = abrir(u, false, PrincipalTabletActivity.class);
        assertEquals(View.GONE, tablet.findViewById(R.id.panelModCalendario).getVisibility());
        tablet.findViewById(R.id.panelOpciones).performClick();
        ConfiguracionActivity conf = siguiente(tablet, ConfiguracionTabletActivity.class);

        GestionModuloActivity mod = opcion(conf, R.string.configuracion_modulos, GestionModuloActivity.class);
        mod.findViewById(R.id.activoImgM2).performClick();
        // tras waits for the progress dialog of the module change to close, so the change is done
        // before the screens are closed.
        tras();
        // Results go back child by child, mod to conf and then conf to tablet; the visibility
        // check only holds once the tablet has received its result.
        volver(mod, conf);
        volver(conf, tablet);
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.panelModCalendario).getVisibility());
    }

    @Test
    public void paginasWebConLaClaveDelUsuario() throws Exception {
        Store.Usuario u = cuenta(1);
        ConfiguracionActivity conf = ajustes(abrir(u, true, ListaActivity.class));

        MasOpcionesActivity mas = opcion(conf, R.string.configuracion_mas_opciones, MasOpcionesActivity.class);
        mas.findViewById(R.id.verMasOpciones).performClick();
        // The key is the MD5 of the user id joined to a fixed word, so for id 7 the hashed text is
        // "7ENTRARMASOPCIONES"; navegador checks that an ACTION_VIEW Intent was started and
        // returns its data.
        assertEquals("https://www.booking-portal.example?clave=" + Utils.md5(u.id + "ENTRARMASOPCIONES"), navegador(mas));
        // Closing mas first makes conf the current screen again before its next entry is tapped.
        volver(mas, conf);

        CompraFormularioActivity compra = opcion(conf, R.string.configuracion_comprar_formularios, CompraFormularioActivity.class);
        compra.findViewById(R.id.comprarFormulario).performClick();
        assertEquals("https://www.bookings-service.example?clave=" + Utils.md5(u.id + "ENTRARCOMPRAFORMULARIO"),
                navegador(compra));
        volver(compra, conf);

        // Help opens WebActivity inside the app, so its URL is read from the WebView's last load
        // rather than from a started Intent.
        shadowOf((ListView) conf.findViewById(R.id.listaOpciones))
                .performItemClick(posicion(conf, R.string.configuracion_ayuda));
        WebActivity web = siguiente(conf, WebActivity.class);
        assertEquals("https://www.alojamientos-app.example/ayudaAPP.php?capp=" + Utils.md5(u.id + "HELP_SALT_PLACEHOLDER"),
                shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void adminSoloParaElUsuario3() throws Exception {
        // The account made here is not the one signed in; the session belongs to a fresh
        // cuenta(1), and posicion gives -1 because no row carries the admin label.
        OtroDispositivo.usuario3(backend.store);
        ConfiguracionActivity conf = ajustes(abrir(cuenta(1), true, ListaActivity.class));
        assertEquals(-1, posicion(conf, R.string.configuracion_admin));
    }

    @Test
    public void adminListaVaciaYRegeneraLaBaseDeDatos() throws Exception {
        // On the tablet, which opens the same screen whatever modules the account has.
        PrincipalTabletActivity tablet = abrir(OtroDispositivo.usuario3(backend.store), false, PrincipalTabletActivity.class);
        tablet.findViewById(R.id.panelOpciones).performClick();
        ConfiguracionActivity conf = siguiente(tablet, ConfiguracionTabletActivity.class);
        shadowOf((ListView) conf.findViewById(R.id.listaOpciones)).performItemClick(posicion(conf, R.string.configuracion_admin));
        SqlActivity sql = siguiente(conf, SqlActivity.class);
        // A separate handle on the app's database, used only to count rows after each button.
        SQLiteDatabase db = new DBHelper(sql).getReadableDatabase();

        sql.findViewById(R.id.btnConsultar).performClick();
        assertTrue(((TextView) sql.findViewById(R.id.txtResultado)).getText().toString().contains("app_alojamiento_reserva_local"));

        assertTrue(filas(db, "app_alojamiento") > 0);
        // Vaciar empties these three tables but keeps app_conocer with 10 rows, app_plantilla with
        // 5 and the single app_usuario row of the session.
        sql.findViewById(R.id.btnVaciar).performClick();
        assertEquals(0, filas(db, "app_alojamiento") + filas(db, "app_configuracion") + filas(db, "app_sinc"));
        assertEquals(10, filas(db, "app_conocer"));
        assertEquals(5, filas(db, "app_plantilla"));
        assertEquals(1, filas(db, "app_usuario"));

        // Regenerar ends the session and opens the login; a new handle is then opened to read the
        // rebuilt database, which has no user row but refills app_conocer.
        sql.findViewById(R.id.btnRegenerar).performClick();
        siguiente(sql, LoginActivity.class);
        assertEquals(0, UsuarioSingleton.getInstance().getId());
        db = new DBHelper(sql).getReadableDatabase();
        assertEquals(0, filas(db, "app_usuario"));
        assertEquals(10, filas(db, "app_conocer"));
    }

    private static int filas(SQLiteDatabase db, String tabla) {
        // try-with-resources closes the cursor; COUNT(*) always yields exactly one row, so
        // moveToFirst needs no check.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tabla, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String navegador(android.app.Activity a) {
        // getNextStartedActivity takes the Intent off the queue, so each started activity is read
        // only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }
}
