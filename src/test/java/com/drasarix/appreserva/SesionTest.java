/*
 * Robolectric tests for the app's session life cycle against the stub back end. They cover startup
 * from the splash screen, the rating prompt, language and version choice, sign-up and login
 * errors, offline login with the saved password and log out. They also cover first-time module
 * setup, a forced update, upgrading an old local database with a pending reservation,
 * notifications and the forgotten password link. sinServidor points the app at a closed local port
 * for the steps that need the server out of reach. Alerts are found by polling for one whose
 * message matches exactly, and the local SQLite tables are read directly to check what a session
 * left stored.
 */
package com.drasarix.appreserva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.login.ConfiguracionNuevoActivity;
import com.drasarix.appreserva.login.LoginActivity;
import com.drasarix.appreserva.novedades.VerNovedadesActivity;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.solicitudes.ListaSolicitudesActivity;
import com.drasarix.appreserva.utils.Utils;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/** Launch, layout and language, sign-up, login, first setup, log out, update, rescue, notifications. */
public class SesionTest extends AppTestBase {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, kept as long so it combines with
     * currentTimeMillis without int arithmetic.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    @Test
    public void laValoracionSaleTrasSusMinimosYElArranqueSigueAlVolverDeLaTienda() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        // The server-side language is set to English; the check at the end reads "Update" for
        // actualizar to prove it was applied.
        backend.store.configuracion.guardar(u.id, backend.store.configuracion.buscar(u.id).put("v_idioma", "en"));
        sesion(u, true);
        // Two launches, the first four days ago: this third one meets the minimums (3, 3).
        RuntimeEnvironment.getApplication().getSharedPreferences("rmm_prefs", Context.MODE_PRIVATE).edit()
                .putInt("lanzamientos", 2).putLong("primerLanzamiento", System.currentTimeMillis() - 4 * DIA).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog valorar = dialogo(splash.getString(R.string.textoPlayStore));
        // Nothing starts while the rating dialog is up: startup waits for the answer.
        assertNull(shadowOf(splash).getNextStartedActivity());
        pulsar(valorar);
        Intent tienda = shadowOf(splash).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.drasarix.appreserva", tienda.getDataString());
        // Coming back from the store cancelled still lets startup go on to the calendar.
        shadowOf(splash).receiveResult(tienda, Activity.RESULT_CANCELED, null);
        CalendarioActivity calendario = siguiente(splash, CalendarioActivity.class);
        assertEquals("Update", calendario.getString(R.string.actualizar));
    }

    @Test
    public void unErrorDeSincronizacionSeMuestraYLuegoAbreLaTableta() throws Exception {
        Store.Usuario u = cuenta(1);
        abrir(u, false, PrincipalTabletActivity.class);
        // The splash screen's sync fails against the closed port and shows errorSinc1; after it is
        // dismissed, startup still reaches the tablet screen.
        SplashScreenActivity splash = sinServidor(() -> {
            SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            pulsar(dialogo(s.getString(R.string.errorSinc1)));
            return s;
        });
        siguiente(splash, PrincipalTabletActivity.class);
    }

    @Test
    public void elIdiomaYElMovilElegidosLlevanAlRegistro() throws Exception {
        Store.Usuario otra = cuenta(1);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SelectVersionActivity version = siguiente(splash, SelectVersionActivity.class);
        version.idiomaCat(null);
        // Choosing Catalan changes the layout's texts at once, and the language panel stays
        // visible.
        assertTrue(muestra(version.findViewById(R.id.layoutPrincipal), "Trieu la versió"));
        assertEquals(View.VISIBLE, version.findViewById(R.id.layoutLanguage).getVisibility());
        version.versionMovil(null);
        LoginActivity login = siguiente(version, LoginActivity.class);

        login.findViewById(R.id.linkNuevo).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutNuevo).getVisibility());
        // The three rejected sign-ups (empty repeat, different repeat, email already taken) show
        // their messages in Catalan, the language just chosen.
        crear(login, "nueva@correo.example", "clave", "");
        aceptar(dialogo("Ompliu les dades obligatòries"));
        crear(login, "nueva@correo.example", "clave", "otra");
        aceptar(dialogo("Les contrasenyes no coincideixen"));
        crear(login, otra.email, "clave", "clave");
        aceptar(dialogo("Ja existeix un compte amb aquest correu"));

        // The account id makes the new email distinct from the existing account's.
        crear(login, "nueva" + otra.id + "@correo.example", "clave", "clave");
        ListaActivity lista = siguiente(login, ListaActivity.class);
        // A new account goes through the list screen on to first-time configuration.
        siguiente(lista, ConfiguracionNuevoActivity.class);
        int id = UsuarioSingleton.getInstance().getId();
        assertEquals("cat", backend.store.configuracion.buscar(id).getString("v_idioma"));
        // The local app_usuario row keeps the md5 of the password with its active flag at 1.
        assertEquals(Utils.md5("clave") + "/1", usuarioGuardado(login, id));
    }

    @Test
    public void elLoginMuestraLosErroresDelServidorYSinConexion() throws Exception {
        Store.Usuario u = cuenta(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        entrar(login, u.email, "mala");
        // A wrong password and an unknown email both show the same errorLogin4 message.
        aceptar(dialogo(login.getString(R.string.errorLogin4)));
        entrar(login, "nadie@correo.example", "clave");
        aceptar(dialogo(login.getString(R.string.errorLogin4)));
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the real network info is put back
        // before the successful login.
        shadowOf(cm).setActiveNetworkInfo(null);
        entrar(login, u.email, "clave");
        aceptar(dialogo(login.getString(R.string.noOnline)));
        shadowOf(cm).setActiveNetworkInfo(red);
        entrar(login, u.email, "clave");
        siguiente(login, ListaActivity.class);
        assertEquals(Utils.md5("clave") + "/1", usuarioGuardado(login, u.id));
    }

    @Test
    public void cerrarSesionYVolverAEntrarSinConexionConLaClaveGuardada() throws Exception {
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        lista.clickOnMenu(lista.findViewById(R.id.btnAjustes));
        ConfiguracionActivity ajustes = siguiente(lista, ConfiguracionActivity.class);
        ListView opciones = (ListView) ajustes.findViewById(R.id.listaOpciones);
        int cerrar = 0;
        // Finds the log out option by its text; the loop assumes the option is in the list.
        while (!ajustes.getString(R.string.configuracion_cerrar_sesion).equals(opciones.getItemAtPosition(cerrar))) {
            cerrar++;
        }
        shadowOf(opciones).performItemClick(cerrar);
        // Settings returns a result carrying the cerrar_sesion extra.
        assertTrue(shadowOf(ajustes).getResultIntent().hasExtra("cerrar_sesion"));
        SelectVersionActivity version = siguiente(ajustes, SelectVersionActivity.class);
        assertEquals(0, UsuarioSingleton.getInstance().getId());
        // After log out the singleton id is 0, but the local row keeps the password with the
        // active flag at 0.
        assertEquals(Utils.md5("clave") + "/0", usuarioGuardado(lista, u.id));
        assertEquals(View.VISIBLE, version.findViewById(R.id.layoutLanguage).getVisibility());
        version.versionMovil(null);
        LoginActivity login = siguiente(version, LoginActivity.class);

        // Offline again, login succeeds with the stored password, and the row's active flag goes
        // back to 1.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        entrar(login, u.email, "clave");
        siguiente(login, ListaActivity.class);
        assertEquals(Utils.md5("clave") + "/1", usuarioGuardado(lista, u.id));
    }

    @Test
    public void laPrimeraConfiguracionEligeModulosYCreaElAlojamiento() throws Exception {
        // A user made directly in the Store with no modules; nanoTime keeps the email distinct
        // between runs.
        Store.Usuario u = backend.store.crearUsuario("sinmodulos" + System.nanoTime() + "@correo.example", Utils.md5("clave"), "es");
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        ConfiguracionNuevoActivity nuevo = siguiente(lista, ConfiguracionNuevoActivity.class);
        assertEquals(View.VISIBLE, nuevo.findViewById(R.id.panelModulos).getVisibility());
        ((CheckBox) nuevo.findViewById(R.id.chkCalendario)).setChecked(true);
        ((CheckBox) nuevo.findViewById(R.id.chkCobrosBasico)).setChecked(true);
        // After the calendar and basic payments boxes are checked, communications is checked too
        // and a toast says so.
        assertTrue(((CheckBox) nuevo.findViewById(R.id.chkComunicaciones)).isChecked());
        assertEquals(nuevo.getString(R.string.modComunicacionesActivado), ShadowToast.getTextOfLatestToast());
        // A refusal (here the password was changed on the web) is shown and the screen stays.
        u.password = Utils.md5("cambiada");
        nuevo.findViewById(R.id.btnGuardar).performClick();
        aceptar(dialogo(nuevo.getString(R.string.errorLogin4)));
        u.password = Utils.md5("clave");
        // With the password restored, the same save button succeeds on the second try.
        nuevo.findViewById(R.id.btnGuardar).performClick();
        esperar(() -> nuevo.findViewById(R.id.panelNuevoAlojamiento).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, nuevo.findViewById(R.id.panelModulos).getVisibility());
        // Rows exist for modules 1, 7, 5 and 6 and none for 4, whose box was left unchecked.
        for (int m : new int[] { 1, 7, 5, 6 }) {
            assertNotNull(backend.store.usuarioModulo.buscar(u.id, m));
        }
        assertNull(backend.store.usuarioModulo.buscar(u.id, 4));

        nuevo.findViewById(R.id.btnCrear).performClick();
        // Creating a lodging with no name is rejected with datosObligatorios.
        aceptar(dialogo(nuevo.getString(R.string.datosObligatorios)));
        ((TextView) nuevo.findViewById(R.id.nombreNuevoAlojamiento)).setText("Molí Vell");
        nuevo.findViewById(R.id.btnCrear).performClick();
        CalendarioActivity calendario = siguiente(nuevo, CalendarioActivity.class);
        // The lodging name appears in the custom view of the calendar's action bar.
        TextView cabecera = (TextView) calendario.getSupportActionBar().getCustomView().findViewById(R.id.nombreHeaderAlojamiento);
        assertEquals("Molí Vell", cabecera.getText().toString());
    }

    @Test
    public void otraVersionEnElServidorObligaAActualizar() throws Exception {
        ListaActivity lista = abrir(cuenta(1), true, ListaActivity.class);
        String actualizar = lista.getString(R.string.hayQueActualizarVersion);
        // The server reports another version; the finally block puts 2.0.0 back on the shared
        // backend even if the dialog wait fails.
        backend.store.version = "2.1.0";
        try {
            lista.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sinc));
            aceptar(dialogo(actualizar));
        } finally {
            backend.store.version = "2.0.0";
        }
        // Even with the server back on this version the app stays blocked, and says why.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        aceptar(dialogo(actualizar));
        ListaActivity otra = siguiente(splash, ListaActivity.class);
        // The second alert, shown on the list screen, opens the store through a market: link when
        // pressed.
        pulsar(dialogo(actualizar));
        assertEquals("market://details?id=com.drasarix.appreserva", shadowOf(otra).getNextStartedActivity().getDataString());
    }

    @Test
    public void trasActualizarDesdeUnaBaseAntiguaSubeLoPendienteYRegenera() throws Exception {
        Store.Usuario u = cuenta(1);
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        int alojamiento = UsuarioSingleton.getInstance().getAlojamientos().get(0).getId();
        // The database as a version below 200 left it: one lodging per reservation, one not
        // uploaded yet.
        SQLiteDatabase db = new DBHelper(lista).getWritableDatabase();
        // These columns make the tables look like the old schema, with a lodging per reservation.
        db.execSQL("ALTER TABLE app_reserva ADD COLUMN n_alojamiento_id integer");
        db.execSQL("ALTER TABLE app_reserva_local ADD COLUMN n_alojamiento_id integer");
        String hoy = LocalDate.now() + " 10:00:00";
        // n_id 0 marks a local reservation not yet uploaded; its lodging is the account's first
        // one.
        db.execSQL("INSERT INTO app_reserva_local (n_id, n_usuario_id, d_alta, d_modificacion, d_entrada, d_salida,"
                + " v_nombre_c1, n_alojamiento_id) VALUES (0, ?, ?, ?, ?, ?, 'Pendiente', ?)",
                new Object[] { u.id, hoy, hoy, LocalDate.now().plusDays(3) + " 00:01:00",
                        LocalDate.now().plusDays(5) + " 00:01:00", alojamiento });
        // Setting version 150 and closing makes the next open of DBHelper run the upgrade path, as
        // SQLiteOpenHelper does when the stored version is lower.
        db.setVersion(150);
        db.close();

        // With the server out of reach it says so, closes and keeps everything for the next launch.
        SplashScreenActivity fallida = sinServidor(() -> {
            SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            pulsar(dialogo(s.getString(R.string.errorSincRegenerarConexion)));
            return s;
        });
        assertTrue(fallida.isFinishing());
        // The failed attempt keeps the pending local row for the next launch.
        assertEquals(1, contar(new DBHelper(lista).getReadableDatabase(), "SELECT * FROM app_reserva_local"));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The next launch goes through a second splash screen before version selection.
        SplashScreenActivity otra = siguiente(splash, SplashScreenActivity.class);
        SelectVersionActivity version = siguiente(otra, SelectVersionActivity.class);
        version.versionMovil(null);
        siguiente(version, ListaActivity.class);

        JSONObject subida = null;
        // Keeps the last reservation the Store lists for the account, taken to be the one just
        // uploaded.
        for (JSONObject r : backend.store.reserva.de(u.id)) {
            subida = r;
        }
        assertEquals("Pendiente", subida.getString("v_nombre_c1"));
        // The lodging from the old column reaches the server as an alojamientoReserva row for the
        // uploaded reservation.
        assertNotNull(backend.store.alojamientoReserva.buscar(alojamiento, subida.getInt("n_id")));
        SQLiteDatabase nueva = new DBHelper(lista).getReadableDatabase();
        // After the upgrade the database is at version 201, holds the uploaded reservation under
        // its server id, and the local table is empty.
        assertEquals(201, nueva.getVersion());
        assertEquals(1, contar(nueva, "SELECT * FROM app_reserva WHERE n_id = " + subida.getInt("n_id")));
        assertEquals(0, contar(nueva, "SELECT * FROM app_reserva_local"));
        // The pending-regeneration preference is removed once the upgrade has finished.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(SplashScreenActivity.prefName,
                Context.MODE_PRIVATE).contains(SplashScreenActivity.prefSincAndRegenerate));
    }

    @Test
    public void lasNotificacionesLlevanALasSolicitudesYALasNovedades() throws Exception {
        Store.Usuario u = cuenta(1, 4);
        backend.store.nuevaSolicitud(u.id, new JSONObject().put("v_nombre", "Marta")
                .put("d_entrada", LocalDate.now().plusDays(7) + " 00:00:00")
                .put("d_salida", LocalDate.now().plusDays(9) + " 00:00:00"));
        backend.store.nuevaNovedad(u.id, "Nueva versión", "Con planning");
        ListaActivity lista = abrir(u, true, ListaActivity.class);
        NotificationManager nm = (NotificationManager) lista.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requests use notification id 1 and news use id 2.
        Notification solicitudes = shadowOf(nm).getNotification(1);
        Notification novedades = shadowOf(nm).getNotification(2);
        assertEquals(lista.getString(R.string.tieneSolicitudSinLeer), shadowOf(solicitudes).getContentText());

        // The intent saved in the notification's PendingIntent is used to launch its splash screen
        // as a tap would.
        Intent i = shadowOf(solicitudes.contentIntent).getSavedIntent();
        SplashScreenActivityNotifSolicitudes notif = Robolectric.buildActivity(SplashScreenActivityNotifSolicitudes.class, i).setup().get();
        ListaSolicitudesActivity listaSolicitudes = siguiente(siguiente(notif, ListaActivity.class), ListaSolicitudesActivity.class);
        assertTrue(muestra(listaSolicitudes.findViewById(R.id.panel_lista), "MARTA"));

        i = shadowOf(novedades.contentIntent).getSavedIntent();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, i).setup().get();
        VerNovedadesActivity ver = siguiente(siguiente(splash, ListaActivity.class), VerNovedadesActivity.class);
        assertTrue(muestra(ver.findViewById(R.id.panel), "Nueva versión"));
        // Opening the news marks every item read and cancels notification 2.
        assertEquals(0, contar(new DBHelper(ver).getReadableDatabase(), "SELECT * FROM app_novedad WHERE n_leida = 0"));
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void olvidarLaClaveAbreLaPaginaDelNavegador() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkRemember).performClick();
        // In mobile mode the link ends in /movil/remember.php; after setVersionMovil(false) it
        // ends in .example/remember.php without /movil.
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("/movil/remember.php"));
        UsuarioSingleton.getInstance().setVersionMovil(false);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkRemember).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith(".example/remember.php"));
    }

    // ----- helpers -----

    /** Runs pasos with the back end out of reach (a closed port on 127.0.0.1). */
    private static <T> T sinServidor(Callable<T> pasos) throws Exception {
        int puerto;
        // Port 0 asks the system for a free port, and try-with-resources closes it again, so
        // connections to it are normally refused.
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        // The finally block puts backend.url back even if the steps throw, so later tests reach
        // the stub again.
        System.setProperty("appreserva.servidor", "http://127.0.0.1:" + puerto);
        try {
            return pasos.call();
        } finally {
            System.setProperty("appreserva.servidor", backend.url);
        }
    }

    /** Waits until an alert with this message shows, and returns it. */
    private static AlertDialog dialogo(String mensaje) {
        // Polls until the latest alert is showing with exactly this message; String.valueOf turns
        // a missing message into "null" rather than throwing.
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && mensaje.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's positive button. */
    private static void pulsar(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void aceptar(AlertDialog d) {
        pulsar(d);
        // Unlike pulsar, also waits until the dialog has closed.
        esperar(() -> !d.isShowing());
    }

    private static void entrar(LoginActivity login, String email, String clave) {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
        login.findViewById(R.id.btnEntrar).performClick();
    }

    private static void crear(LoginActivity login, String email, String clave, String repetir) {
        ((EditText) login.findViewById(R.id.txtEmailNuevo)).setText(email);
        ((EditText) login.findViewById(R.id.txtPasswordNuevo)).setText(clave);
        ((EditText) login.findViewById(R.id.txtPasswordNuevoRepetir)).setText(repetir);
        login.findViewById(R.id.btnCrear).performClick();
    }

    /** "password/activo" of the user's app_usuario row. */
    private static String usuarioGuardado(Activity a, int id) {
        Cursor c = new DBHelper(a).getReadableDatabase().rawQuery(
                "SELECT v_password, n_activo FROM app_usuario WHERE n_id = ?", new String[] { id + "" });
        // Returns null when the user has no local row, otherwise e.g. the md5 of "clave" followed
        // by "/1".
        String r = c.moveToFirst() ? c.getString(0) + "/" + c.getInt(1) : null;
        c.close();
        return r;
    }

    private static int contar(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Counts the rows the query returns.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Whether some TextView under v shows texto. */
    private static boolean muestra(View v, String texto) {
        // Matches by contains, not equality, and searches children depth first, so any nested
        // TextView counts.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (muestra(((ViewGroup) v).getChildAt(i), texto)) {
                return true;
            }
        }
        return false;
    }
}
