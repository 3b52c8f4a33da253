/*
 * Robolectric tests drive the booking screens against the backend's store: each test seeds
 * lodgings, bookings, configuration, mails or charges for a user, opens a screen with abrir, then
 * clicks, selects or swipes and checks view tags, backgrounds and texts. The static helpers find
 * what to check: filas reads row tags, celda, mesDe and celdaPlanning reach a cell from a date,
 * and fila and reserva build store rows. Every date is an offset from LocalDate.now(), so the
 * checks hold on any day, including across month ends.
 */
package com.drasarix.appreserva.reservas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.AppTestBase;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.MyHorizontalScrollView;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.Store;

/** Bookings on the phone: list, calendar, day view, planning and the booking's detail. */
public class ReservasTest extends AppTestBase {

    /** A booking on the stand-in from today+desde to today+hasta for guest nombre. */
    static JSONObject reserva(Store.Usuario u, String nombre, int desde, int hasta, int estado, int... alojamientos)
            throws Exception {
        // Dates go out as "yyyy-MM-dd 00:01:00", because LocalDate.toString gives the ISO date;
        // the adult count is always 2.
        JSONObject datos = new JSONObject().put("v_nombre_c1", nombre).put("n_estado_id", estado).put("n_adultos", 2)
                .put("d_entrada", LocalDate.now().plusDays(desde) + " 00:01:00")
                .put("d_salida", LocalDate.now().plusDays(hasta) + " 00:01:00");
        // The returned JSON carries the n_id that the tests compare with row tags.
        return backend.store.nuevaReserva(u.id, datos, alojamientos);
    }

    static int alojamiento(Store.Usuario u, int i) {
        // The index follows the order of the store's list for the user. Index 0 exists before any
        // nuevoAlojamiento call, since the detail test uses it, and the tests treat 1 as the first
        // lodging they add.
        return backend.store.alojamiento.de(u.id).get(i).optInt("n_id");
    }

    /** The tags of the booking rows shown in panel, in order. */
    static List<String> filas(ViewGroup panel) {
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Untagged children are skipped, so only booking rows count. A synced booking's tag is
            // its n_id, and a local one's is "#" plus its aux id.
            if (panel.getChildAt(i).getTag() != null) {
                tags.add((String) panel.getChildAt(i).getTag());
            }
        }
        return tags;
    }

    /**
     * A booking as EditReservaActivity saves it on the device when the sync after it cannot run:
     * local rows only, its aux id returned.
     */
    static int reservaLocal(android.app.Activity a, Store.Usuario u, String nombre, int desde, int hasta, int alojamiento) {
        Reserva r = new Reserva();
        r.setUsuario(u.id);
        // State 1 is used, as for bookings made in the app.
        r.setEstado(1);
        r.setNombreC1(nombre);
        r.setEntrada(Utils.stringToDate(LocalDate.now().plusDays(desde) + " 00:01:00"));
        r.setSalida(Utils.stringToDate(LocalDate.now().plusDays(hasta) + " 00:01:00"));
        r.setAlta(TimeUtils.getDateSinc());
        r.setModificacion(TimeUtils.getDateSinc());
        Alojamiento aloj = new Alojamiento();
        aloj.setId(alojamiento);
        r.getAlojamientosObj().add(aloj);
        // The row id from insertAPP is a long, narrowed here to int; the database is opened
        // through a new DBHelper on the activity's context.
        return (int) ReservaDB.insertAPP(new DBHelper(a).getWritableDatabase(), r);
    }

    /**
     * Seeds 9 future bookings in CASA, one in PISO at +20, one past and one with state 5; the
     * state-5 booking never appears in any count. The full list is therefore 9 + PISO + local +
     * past = 12 rows.
     */
    @Test
    public void listaPaginadaConAntiguasYFiltroDeAlojamiento() throws Exception {
        Store.Usuario u = cuenta(1);
        backend.store.nuevoAlojamiento(u.id, "PISO", "Piso", "Piso", "", "");
        backend.store.nuevoAlojamiento(u.id, "TORRE", "Torre", "Torre", "", "");
        int casa = alojamiento(u, 0), piso = alojamiento(u, 1);
        for (int i = 0; i < 9; i++) {
            reserva(u, "futura" + i, i, i + 2, 1, casa);
        }
        String enPiso = reserva(u, "piso", 20, 22, 3, piso).getString("n_id");
        String pasada = reserva(u, "pasada", -10, -5, 4, casa).getString("n_id");
        reserva(u, "anulada", 1, 3, 5, casa);

        ListaActivity lista = abrir(u, true, ListaActivity.class);
        // A new booking not synced yet, and the list refreshed as on coming back from saving it.
        int local = reservaLocal(lista, u, "local", 30, 32, casa);
        // Request code 1 with "actualizar" true reloads the list, so the local row written after
        // the screen opened is read.
        lista.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("actualizar", true));
        ViewGroup panel = (ViewGroup) lista.findViewById(R.id.panel_lista);
        // The first page holds 10 rows, ordered by entry date: the nine futures, then PISO (+20).
        // The local booking at +30 falls past it, so the "next" button shows.
        assertEquals(10, filas(panel).size());
        assertEquals(enPiso, filas(panel).get(9));
        View siguientes = lista.findViewById(R.id.btnSiguientes);
        assertEquals(View.VISIBLE, siguientes.getVisibility());

        siguientes.performClick();
        // The next page adds only the local booking, and with nothing left the button hides.
        assertEquals(11, filas(panel).size());
        assertEquals("#" + local, filas(panel).get(10));
        assertEquals(View.GONE, siguientes.getVisibility());

        lista.findViewById(R.id.textAntiguos).performClick();
        assertEquals(12, filas(panel).size());
        // Older bookings are inserted at the top, and their button panel then hides.
        assertEquals(pasada, filas(panel).get(0));
        assertEquals(View.GONE, lista.findViewById(R.id.panelBtnAnteriores).getVisibility());

        Spinner spinner = (Spinner) lista.getSupportActionBar().getCustomView().findViewById(R.id.spinnerAlojamiento);
        // Position 0 is every lodging and the rest follow the lodging order, so 2 is PISO and 3 is
        // TORRE.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(enPiso), filas(panel));

        // A list opened on a lodging with no bookings, then all lodgings: "next" brings the page
        // after the first one, not the first one again.
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh list built without abrir, after TORRE was picked, opens on that empty lodging.
        lista = Robolectric.buildActivity(ListaActivity.class).setup().get();
        panel = (ViewGroup) lista.findViewById(R.id.panel_lista);
        ((Spinner) lista.getSupportActionBar().getCustomView().findViewById(R.id.spinnerAlojamiento)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The older bookings loaded before are not shown here: 10 rows, with the local booking on
        // the next page at index 10.
        assertEquals(10, filas(panel).size());
        lista.findViewById(R.id.btnSiguientes).performClick();
        assertEquals(11, filas(panel).size());
        assertEquals("#" + local, filas(panel).get(10));
    }

    /** The cell of grid for the date today+dias; its tag is "d-m-y-TYPE", m from 0. */
    static View celda(GridView grid, int dias) {
        LocalDate d = LocalDate.now().plusDays(dias);
        // Month is written from 0 in the tag, hence the minus 1; e.g. 5 March 2025 gives
        // "5-2-2025-".
        String prefijo = d.getDayOfMonth() + "-" + (d.getMonthValue() - 1) + "-" + d.getYear() + "-";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell for each position.
            View celda = grid.getAdapter().getView(i, null, grid).findViewById(R.id.calendar_day_gridcell);
            // Cells tagged NOACTUAL fill a grid with a neighbouring month's days, so a date must
            // not match one of them.
            if (((String) celda.getTag()).startsWith(prefijo) && !((String) celda.getTag()).endsWith("NOACTUAL")) {
                return celda;
            }
        }
        throw new AssertionError("no cell " + prefijo);
    }

    static String tipo(View celda) {
        // Index 3 of the split is the type, since day, month and year hold no dash.
        return ((String) celda.getTag()).split("-")[3];
    }

    /** The grid of the calendar screen showing date's month (this month starts the 3 rows, or the 4th of 9). */
    static GridView mesDe(ViewGroup panel, LocalDate date) {
        LocalDate hoy = LocalDate.now();
        // Each panel child holds two months, so the month offset picks child meses/2 and, from its
        // parity, the first or second grid. Once older months are loaded (more than 6 children),
        // six earlier months come first, adding 6; e.g. next month with 9 children gives 7, the
        // second grid of child 3.
        int meses = (date.getYear() - hoy.getYear()) * 12 + date.getMonthValue() - hoy.getMonthValue()
                + 2 * (panel.getChildCount() > 6 ? 3 : 0);
        return (GridView) panel.getChildAt(meses / 2).findViewById(meses % 2 == 0 ? R.id.grid_calendario : R.id.grid_calendario2);
    }

    static String mes(android.app.Activity a, LocalDate d) {
        // The array is indexed from January at 0.
        return a.getResources().getStringArray(R.array.meses)[d.getMonthValue() - 1];
    }

    @Test
    public void calendarioColoreaLosDiasYCargaMasMeses() throws Exception {
        Store.Usuario u = cuenta(1, 7);
        backend.store.nuevoAlojamiento(u.id, "PISO", "Piso", "Piso", "", "");
        int casa = alojamiento(u, 0), piso = alojamiento(u, 1);
        String una = reserva(u, "una", 2, 4, 1, casa).getString("n_id");
        String dos = reserva(u, "dos", 3, 5, 3, piso).getString("n_id");
        LocalDate hoy = LocalDate.now();

        CalendarioActivity cal = abrir(u, true, CalendarioActivity.class);
        ViewGroup panel = (ViewGroup) cal.findViewById(R.id.panel_calendario);
        // The first load shows 3 children, this month and the next five.
        esperar(() -> panel.getChildCount() == 3);
        // Days +1..+5: day 2 has only CASA booked, day 3 both lodgings, day 4 only PISO (CASA's
        // departure day does not count), and day 5 is PISO's departure, so NORMAL.
        String[] esperado = { "NORMAL", "HAY", "TODOS", "HAY", "NORMAL" };
        for (int d = 1; d <= 5; d++) {
            assertEquals("day +" + d, esperado[d - 1], tipo(celda(mesDe(panel, hoy.plusDays(d)), d)));
        }

        // Only PISO: its firm booking fills it (TODOS); only CASA: its booking waits (ESPERA).
        Spinner spinner = (Spinner) cal.getSupportActionBar().getCustomView().findViewById(R.id.spinnerAlojamiento);
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NORMAL", tipo(celda(mesDe(panel, hoy.plusDays(2)), 2)));
        assertEquals("TODOS", tipo(celda(mesDe(panel, hoy.plusDays(4)), 4)));
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ESPERA", tipo(celda(mesDe(panel, hoy.plusDays(2)), 2)));
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) cal.findViewById(R.id.panelBtnSiguientes)).getChildAt(0).performClick();
        esperar(() -> panel.getChildCount() == 6);
        cal.findViewById(R.id.textMesesAntiguos).performClick();
        esperar(() -> panel.getChildCount() == 9);
        TextView primero = (TextView) panel.getChildAt(0).findViewById(R.id.text_month);
        // With 9 children of 2 months each, the span is 6 months back through 11 ahead: 6 + 1 + 11
        // = 18.
        assertEquals(mes(cal, hoy.minusMonths(6)) + " " + hoy.minusMonths(6).getYear(), primero.getText().toString());
        TextView ultimo = (TextView) panel.getChildAt(8).findViewById(R.id.text_month2);
        assertEquals(mes(cal, hoy.plusMonths(11)) + " " + hoy.plusMonths(11).getYear(), ultimo.getText().toString());

        // A day tapped opens the day view: that day's bookings, the day before and after, a swipe
        // to the first of the next month.
        celda(mesDe(panel, hoy.plusDays(2)), 2).performClick();
        MesActivity dia = siguiente(cal, MesActivity.class);
        ViewGroup reservas = (ViewGroup) dia.findViewById(R.id.panel_reservas);
        assertEquals(Arrays.asList(una), filas(reservas));
        dia.findViewById(R.id.next_day).performClick();
        assertEquals(Arrays.asList(una, dos), filas(reservas));
        dia.findViewById(R.id.next_day).performClick();
        dia.findViewById(R.id.next_day).performClick();
        // Two taps from +3 reach +5, where only "dos" is listed, although it leaves that day; the
        // day view thus lists a booking on its departure day, unlike the calendar colour.
        assertEquals(Arrays.asList(dos), filas(reservas));
        dia.findViewById(R.id.prev_day).performClick();
        assertEquals(Arrays.asList(una, dos), filas(reservas));
        // Only PISO picked in the day view: the day lists its booking alone.
        ((Spinner) dia.getSupportActionBar().getCustomView().findViewById(R.id.spinnerAlojamiento)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(dos), filas(reservas));

        // The day view now shows +4; a swipe is expected to jump to the first day of the following
        // month.
        LocalDate uno = hoy.plusDays(4).plusMonths(1).withDayOfMonth(1);
        GridView grid = (GridView) dia.findViewById(R.id.grid_calendario);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and the y value; x falls from 140 to 20, so the
        // drag runs right to left.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 40, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 40, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 40, 0));
        assertEquals(mes(dia, uno) + " " + uno.getYear(), ((TextView) dia.findViewById(R.id.text_month)).getText().toString());
        assertEquals("1 " + mes(dia, uno).toUpperCase(), ((TextView) dia.findViewById(R.id.day_text)).getText().toString());
    }

    static int fondo(View v) {
        // The drawable resource the background was inflated from, so the tests can compare it with
        // R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The planning cell of lodging a (0-based) on date, the first month shown being this one. */
    static View celdaPlanning(PlanningActivity p, int a, LocalDate date) {
        LocalDate hoy = LocalDate.now();
        // The offset of date's month from this month picks the month table; in it, day d is row
        // d-1 and lodging a is child a.
        int m = (date.getYear() - hoy.getYear()) * 12 + date.getMonthValue() - hoy.getMonthValue();
        ViewGroup tabla = (ViewGroup) ((ViewGroup) p.findViewById(R.id.panel_tabla)).getChildAt(m);
        ViewGroup dia = (ViewGroup) ((ViewGroup) tabla.findViewById(R.id.panel_dias_aloj)).getChildAt(date.getDayOfMonth() - 1);
        return dia.getChildAt(a);
    }

    @Test
    public void planningCuatroMesesPorPaginaConLasRejillasJuntas() throws Exception {
        Store.Usuario u = cuenta(1);
        backend.store.nuevoAlojamiento(u.id, "PISO", "Piso", "Piso", "", "");
        // Set on the web: a pending deposit counts as firm, the departure day as taken.
        backend.store.configuracion.guardar(u.id, backend.store.configuracion.buscar(u.id)
                .put("n_pendiente_senal_marcado", 1).put("n_dia_salida_marcado", 1));
        reserva(u, "una", 2, 4, 2, alojamiento(u, 0));
        reserva(u, "dos", 3, 5, 1, alojamiento(u, 1));
        LocalDate hoy = LocalDate.now();

        ListaActivity lista = abrir(u, true, ListaActivity.class);
        lista.findViewById(R.id.btnPlanning).performClick();
        PlanningActivity p = siguiente(lista, PlanningActivity.class);
        esperar(() -> p.findViewById(R.id.panel_planning).getVisibility() == View.VISIBLE);
        // One page holds four month tables and one row per lodging.
        assertEquals(4, ((ViewGroup) p.findViewById(R.id.panel_tabla)).getChildCount());
        assertEquals(2, ((ViewGroup) p.findViewById(R.id.panel_alojamientos)).getChildCount());
        assertEquals(R.drawable.border_red, fondo(celdaPlanning(p, 0, hoy.plusDays(2))));
        // Day +4 is the departure of the CASA booking, drawn as taken because of the departure-day
        // flag.
        assertEquals(R.drawable.border_red, fondo(celdaPlanning(p, 0, hoy.plusDays(4))));
        assertEquals(R.drawable.border_dark_grey, fondo(celdaPlanning(p, 1, hoy.plusDays(5))));
        assertEquals(false, fondo(celdaPlanning(p, 0, hoy.plusDays(5))) == R.drawable.border_red);
        assertEquals(false, fondo(celdaPlanning(p, 1, hoy.plusDays(2))) == R.drawable.border_dark_grey);

        MyHorizontalScrollView cabecera = (MyHorizontalScrollView) p.findViewById(R.id.horizontalScrollView1);
        MyHorizontalScrollView tabla = (MyHorizontalScrollView) p.findViewById(R.id.horizontalScrollView2);
        // Scrolling either view moves the other to the same x, in both directions.
        tabla.scrollTo(300, 0);
        assertEquals(300, cabecera.getScrollX());
        cabecera.scrollTo(120, 0);
        assertEquals(120, tabla.getScrollX());

        TextView titulo = (TextView) p.findViewById(R.id.texto_titulo);
        String primero = titulo.getText().toString();
        p.findViewById(R.id.meses_siguientes).performClick();
        // The next page loads in the background, so the test waits for the title to change before
        // checking it.
        esperar(() -> !titulo.getText().toString().equals(primero));
        assertEquals(true, titulo.getText().toString().startsWith(mes(p, hoy.plusMonths(4)) + " "));
        assertEquals(View.VISIBLE, p.findViewById(R.id.meses_anteriores).getVisibility());
        p.findViewById(R.id.meses_anteriores).performClick();
        esperar(() -> titulo.getText().toString().equals(primero));
        // On the first page the button for earlier months is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.meses_anteriores).getVisibility());
    }

    /** A row for t with these column values, n_id the next free one. */
    static JSONObject fila(Store.Tabla t, Object... pares) throws Exception {
        int id = 0;
        for (JSONObject f : t.filas) {
            // The new id is the largest n_id in the table plus 1; an empty table gives 1.
            id = Math.max(id, f.optInt("n_id"));
        }
        JSONObject f = new JSONObject().put("n_id", id + 1);
        // Arguments alternate column name then value, and names must be Strings; an odd count
        // throws when pares[i + 1] is read.
        for (int i = 0; i < pares.length; i += 2) {
            f.put((String) pares[i], pares[i + 1]);
        }
        return f;
    }

    @Test
    public void detalleConCobroHuespedNotasCorreosLlamadaYAdjunto() throws Exception {
        Store.Usuario u = cuenta(1, 5);
        JSONObject r = backend.store.nuevaReserva(u.id, new JSONObject().put("n_estado_id", 3)
                .put("d_entrada", LocalDate.now().plusDays(1) + " 00:01:00").put("d_salida", LocalDate.now().plusDays(3) + " 12:00:00")
                .put("v_nombre_c1", "Ana").put("v_apell_1_c1", "Puig").put("v_telefono_c1", "972111222")
                .put("v_email_c1", "ana@correo.example").put("v_observaciones", "Cuna para el bebe")
                .put("n_total", 500).put("n_senal", 150).put("n_fianza", 100), alojamiento(u, 0));
        int id = r.getInt("n_id");
        String hoy = Store.ahora();
        // A mail row tied to the booking, with one attachment whose name holds a space.
        backend.store.correo.guardar(u.id, fila(backend.store.correo, "n_usuario_id", u.id, "n_objeto_id", id,
                "n_tipo_objeto", 0, "v_para", "ana@correo.example", "v_para_cc", "", "v_para_bcc", "", "v_asunto", "Confirmacion",
                "v_mensaje", "Hola <b>Ana</b>", "d_fecha", hoy, "n_tipo", 1, "v_plantilla", "Confirmacion de reserva",
                "v_adjunto1", "condiciones 1.pdf", "v_adjunto2", "", "n_cobro_id", 0));
        // The attachment's bytes are stored under the same file name that the mail row gives.
        backend.store.adjuntos.put("condiciones 1.pdf", "%PDF-1.4 condiciones".getBytes("UTF-8"));
        backend.store.cobro.guardar(u.id, fila(backend.store.cobro, "v_key", "k" + id, "n_reserva_id", id, "n_correo_id", 0,
                "v_email", "ana@correo.example", "v_asunto", "", "v_mensaje", "", "v_concepto", "Senal", "n_importe", 150.0,
                "n_estado", 2, "n_tipo_cobro", 2, "d_fecha_alta", hoy, "d_fecha_pago", hoy));

        ListaActivity lista = abrir(u, true, ListaActivity.class);
        ((ViewGroup) lista.findViewById(R.id.panel_lista)).getChildAt(0).performClick();
        VerReservaActivity ver = siguiente(lista, VerReservaActivity.class);
        assertEquals(ver.getString(R.string.estadoSenalCobrada), texto(ver, R.id.estadoHeader));
        assertEquals("500", texto(ver, R.id.importeCobro));
        // The 150 charge is paid, so the pending amount is 500 - 150 = 350; the 100 deposit is not
        // subtracted.
        assertEquals("350", texto(ver, R.id.pendienteCobro));
        assertEquals(true, texto(ver, R.id.datosCobro).contains("Paypal"));
        assertEquals("Ana Puig", texto(ver, R.id.personaContacto));
        assertEquals("Cuna para el bebe", texto(ver, R.id.observacionesObservaciones));

        // The guest's phone, tapped, opens the dialer.
        android.content.ComponentName marcador = new android.content.ComponentName("telefono.example", "Marcador");
        // A dialer activity with a DIAL filter for the tel scheme is registered, so the dial
        // intent has an activity to resolve to.
        shadowOf(ver.getPackageManager()).addActivityIfNotPresent(marcador);
        android.content.IntentFilter filtro = new android.content.IntentFilter(Intent.ACTION_DIAL);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("tel");
        shadowOf(ver.getPackageManager()).addIntentFilterForActivity(marcador, filtro);
        ver.findViewById(R.id.telefonoContacto).performClick();
        Intent llamada = shadowOf(ver).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:972111222", llamada.getDataString());

        // The sent mail opens on a tap; its attachment is fetched from the stand-in and opened.
        TableLayout correos = (TableLayout) ver.findViewById(R.id.tabla_comunicaciones);
        // The mail takes two table rows, a header and its detail; tapping the header makes the
        // detail visible.
        assertEquals(2, correos.getChildCount());
        correos.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, correos.getChildAt(1).getVisibility());
        ver.findViewById(R.id.adjunto1).performClick();
        // The attachment is fetched in the background; peek waits without taking the intent, and
        // get then takes it.
        esperar(() -> shadowOf(ver).peekNextStartedActivity() != null);
        Intent abrir = shadowOf(ver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals("application/pdf", abrir.getType());
        // The file behind the intent's Uri must hold exactly the stored bytes, so the attachment
        // was written to a local file before it was opened.
        assertEquals("%PDF-1.4 condiciones", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(abrir.getData().getPath()).toPath()), "UTF-8"));
    }

    static String texto(android.app.Activity a, int id) {
        // The view with that id must be a TextView, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
