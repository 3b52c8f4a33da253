/*
 * Runs the tablet home screen, which has month calendars, a list for the selected day, a paged
 * list of reservations and a paged list of requests, plus a detail panel on the right and a dialog
 * for editing a reservation. init builds all of it from the UsuarioSingleton configuration and
 * local SQLite queries. The list builders and ponerTab share the selection state: actualTab,
 * objetoSeleccionado, viewSeleccionada and the single-entry "first row" maps. Saves, deletes and
 * request state changes are written locally first and then start a SincTask. Its callback,
 * sincFinalize, reads pending flags to pick a notice and rebuild the screen. The rebuild happens
 * either in place through actualizarTodo or by re-inflating the layout and calling init through
 * actualizarTodoSinc.
 */
package com.drasarix.appreserva.reservas.tablet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TimePicker;

import com.drasarix.appreserva.CalendarListener;
import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.MyCalendar;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.auxiliares.ClienteAdapter;
import com.drasarix.appreserva.bd.ClienteDB;
import com.drasarix.appreserva.bd.ReservaDB;
import com.drasarix.appreserva.bd.SolicitudDB;
import com.drasarix.appreserva.comunicaciones.Comunicaciones;
import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.login.ConfiguracionNuevoActivity;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Conocer;
import com.drasarix.appreserva.modelo.Estado;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.UsuarioConocer;
import com.drasarix.appreserva.novedades.VerNovedadesActivity;
import com.drasarix.appreserva.reservas.PlanningActivity;
import com.drasarix.appreserva.reservas.SincCalendariosListener;
import com.drasarix.appreserva.reservas.SincCalendariosTask;
import com.drasarix.appreserva.settings.tablet.ConfiguracionTabletActivity;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.solicitudes.VerSolicitudActivity;
import com.drasarix.appreserva.tablet.MainTabletActivity;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the CalendarListener for the month grids, which report day taps through
 * onCellSelected. It is also the SincCalendariosListener for calendar syncs, and it is handed to
 * SincTask as the listener whose sincFinalize runs after every data sync started here.
 */
public class PrincipalTabletActivity extends MainTabletActivity implements CalendarListener, Comunicaciones, SincCalendariosListener{

	/**
	 * firstMonth/firstYear is the earliest rendered calendar month and is inclusive.
	 * lastMonth/lastYear is the month after the latest rendered one and is exclusive. Months are
	 * zero-based as in Calendar.MONTH. cargarMeses moves the end forward, cargarMesesAnteriores
	 * moves the start back, and recargarMeses redraws everything between them.
	 */
	private int firstMonth;
	private int firstYear;
	private int lastMonth;
	private int lastYear;

	private ScrollView scrollCalendario;
	private LinearLayout panelCalendario;
	private LinearLayout panelBotonMesesSiguientes;
	private LinearLayout panelBotonMesesAnteriores;
	private TextView tvMesesAntiguos;
	/**
	 * Grid that holds the highlighted day cell. deseleccionarCelda only resets cells in this grid,
	 * so the field has to follow both the month that contains daySelected and each tapped cell.
	 */
	private GridView gridviewSelected;

	private ScrollView scrollListaReservas;
	private LinearLayout panelListaReservas;
	private LinearLayout panelBotonReservasSiguientes;
	private LinearLayout panelBotonReservasAnteriores;
	private TextView tvReservasAntiguos;
	private Button botonReservasSiguientes;
	/**
	 * Page size for every reservation-list query and for the hayMasReservas checks, so the
	 * next/previous buttons agree with what one page holds.
	 */
	public final int NUM_RESERVAS_POR_PAGINA = 10;

	private ScrollView scrollListaSolicitudes;
	private LinearLayout panelListaSolicitudes;
	private LinearLayout panelBotonSolicitudesSiguientes;
	private LinearLayout panelBotonSolicitudesAnteriores;
	private TextView tvSolicitudesAntiguas;
	private Button botonSolicitudesSiguientes;
	/**
	 * Page size for the request-list queries and the hayMasSolicitudes checks, used the same way
	 * as the reservation page size.
	 */
	public final int NUM_SOLICITUDES_POR_PAGINA = 10;

	private LinearLayout panelVer;
	private ScrollView scrollViewVer;
	private TextView txtHeaderDerecha;
	private ImageView imgEdit;

	private LinearLayout panelListaDia;

	/**
	 * Day whose reservations fill the day tab. init sets it to today unless the selection is kept,
	 * and onCellSelected replaces it. Its month also decides which rendered calendar shows a
	 * highlighted day.
	 */
	private Calendar daySelected;

	/**
	 * Row currently painted in the selection colour. isOcupadaViewSeleccionada records whether
	 * that row showed an occupied reservation, so when another row is picked the old one goes back
	 * to the occupied yellow instead of white.
	 */
	private View viewSeleccionada;
	private boolean isOcupadaViewSeleccionada = false;

	private View panelPadre;
	private View panelComunicaciones;

	private boolean spinnerAlojamientoFlag = true;
	private boolean spinnerEstadosFlag = true;

	/**
	 * Visible tab: 1 is the day list, 2 the reservation list and 3 the requests. A list builder
	 * only tries to find objetoSeleccionado again when its own tab is the one showing.
	 */
	private int actualTab = 2;
	/**
	 * Page window of the reservation list. Page 0 is the first forward page and older pages get
	 * negative numbers, so firstPageLista is the oldest loaded page and lastPageLista is one past
	 * the newest. Example: after the first load and one click on "older", first is -1 and last is
	 * 1.
	 */
	private int firstPageLista = 0;
	private int lastPageLista = 0;
	/**
	 * Page window of the request list, with the same numbering as the reservation window.
	 */
	private int firstPageSolicitudes = 0;
	private int lastPageSolicitudes = 0;

	/**
	 * Each map holds at most one entry: the top row of its list and that row's view. The builders
	 * clear a map before putting into it. ponerTab reads the entry to select a row automatically
	 * when no selection is kept.
	 */
	private HashMap<Reserva, View> primeraReservaLista = new HashMap<Reserva, View>();
	private HashMap<Reserva, View> primeraReservaDia = new HashMap<Reserva, View>();
	private HashMap<Solicitud, View> primeraSolicitudLista = new HashMap<Solicitud, View>();

	/**
	 * Reserva or Solicitud shown in the right panel, or null. cargarReserva and cargarSolicitud
	 * set it. pasarAReserva, descartar, recuperar, enviarCorreo and onActivityResult read it to
	 * know what to act on.
	 */
	private Object objetoSeleccionado;

	/**
	 * State of the edit dialog opened by abrirReserva, which replaces reservaEdit with the loaded
	 * reservation. The view fields below are looked up from dialogEdit each time it opens.
	 * guardarReserva, quitarCliente, ponerCliente and ponerFecha read them, so those methods must
	 * only run while such a dialog exists.
	 */
	private Reserva reservaEdit = new Reserva();
	/**
	 * init clears and refills these lists. The order of estadosEdit must match the radio buttons
	 * of the state group. The order of objetosConocerEdit must match the spinner positions after
	 * the first one.
	 */
	private List<Estado> estadosEdit = new ArrayList<Estado>();
	private List<Conocer> objetosConocerEdit = new ArrayList<Conocer>();
	private List<Cliente> clientesEdit = new ArrayList<Cliente>();
	private ClienteAdapter clienteAdapterEdit;
	private Dialog dialogEdit;
	private EditText adultosEdit;
	private EditText ninosEdit;
	private EditText supletoriasEdit;
	private EditText mascotasEdit;
	private EditText importeEdit;
	private EditText senalEdit;
	private EditText fianzaEdit;
	private EditText observacionesEdit;
	private EditText nombreContactoEdit;
	private EditText apellido1ContactoEdit;
	private EditText apellido2ContactoEdit;
	private EditText telefono1ContactoEdit;
	private EditText telefono2ContactoEdit;
	private EditText emailContactoEdit;
	private View filaMasDatosEdit;
	private View filaNifEdit;
	private View filaDireccionEdit;
	private View filaCpEdit;
	private View filaProvinciaEdit;
	private View filaLocalidadEdit;
	private View filaPaisEdit;
	private EditText nifContactoEdit;
	private EditText direccionContactoEdit;
	private EditText cpContactoEdit;
	private EditText provinciaContactoEdit;
	private EditText localidadContactoEdit;
	private EditText paisContactoEdit;
	private EditText notasContactoEdit;
	private Spinner spinnerAlojamientoEdit;
	private Spinner spinnerConocerEdit;
	private RadioGroup radioEstadoEdit;

	/**
	 * Pending outcome flags that sincFinalize reads once the SincTask started after a change
	 * finishes. codigoMensajeAvisar carries the avisar code: 0 saved, 1 to 3 saved with a client
	 * problem, 4 deleted. msgCreadaReserva holds the text for a request turned into a reservation.
	 * msgSolicitudCambiada only needs to be non-null. Each flag is set back to null after it is
	 * handled.
	 */
	private Integer codigoMensajeAvisar = null;
	private String msgCreadaReserva = null;
	private String msgSolicitudCambiada = null;

	/**
	 * Sends the user to ConfiguracionNuevoActivity and finishes when there are no modules or the
	 * accommodation list is empty, because the screen reads both. Otherwise it inflates the
	 * layout, reloads the state names from R.array.estados and then calls init without keeping any
	 * selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!UsuarioSingleton.getInstance().isHayModulos()) {
			Intent mainIntent = new Intent().setClass(this, ConfiguracionNuevoActivity.class);
			startActivity(mainIntent);
			finish();
		} else {
			if (UsuarioSingleton.getInstance().getAlojamientos().size()==0) {
				Intent mainIntent = new Intent().setClass(this, ConfiguracionNuevoActivity.class);
				startActivity(mainIntent);
				finish();
			} else {
				setContentView(R.layout.main_tablet_activity);
				UsuarioConfiguracionSingleton.getInstance().recargarEstados(getResources().getStringArray(R.array.estados));
				init(false);
			}
		}
	}

	/**
	 * Builds the header filters. With anything other than exactly one accommodation it shows a
	 * spinner where position 0 is the "all" entry and position i+1 is accommodation i. With
	 * exactly one accommodation only its name is shown and no listener is registered. The status
	 * spinner is built the same way, and both report back through onItemSelected.
	 */
	protected void crearHeader() {

		if (UsuarioSingleton.getInstance().getAlojamientos().size()!=1) {
			List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
			alojamientos = new String[alojs.size()+1];
			alojamientos[0] = getResources().getString(R.string.alojamientoTodos);
			for (int i=0; i<alojs.size(); i++) {
				alojamientos[i+1] = alojs.get(i).getNombre();
			}				
			ArrayAdapter<String> adapter = new MainActivity.SpinnerAlojamientoAdapter(this, R.layout.item_spinner_alojamiento, alojamientos);
			adapter.setDropDownViewResource(R.layout.item_spinner_alojamiento);
			Spinner spinnerAlojamiento =(Spinner)findViewById(R.id.spinnerAlojamiento);
			spinnerAlojamiento.setVisibility(RelativeLayout.VISIBLE);
			spinnerAlojamiento.setAdapter(adapter);	
			if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado()!=null) {
				// indexOf returns -1 when the stored selection is not in the list, so
				// setSelection(0) falls back to "all". A found index k selects row k+1 because of
				// the leading entry.
				int index = UsuarioSingleton.getInstance().getAlojamientos().indexOf(UsuarioSingleton.getInstance().getAlojamientoSeleccionado());
				spinnerAlojamiento.setSelection(index+1);
			}
			spinnerAlojamiento.setOnItemSelectedListener(this);
		} else {
			List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
			TextView nombreAlojamiento = (TextView)findViewById(R.id.nombreHeaderAlojamiento);
			nombreAlojamiento.setText(alojs.get(0).getNombre());
			nombreAlojamiento.setVisibility(RelativeLayout.VISIBLE);
		}

		// The array is one longer than the state list because slot 0 holds the "all states" label.
		String[] estadosSelec = new String[UsuarioSingleton.getInstance().getEstados().size()+1];
		estadosSelec[0] = getResources().getString(R.string.estadoTodos);
		for (int i=0; i<UsuarioSingleton.getInstance().getEstados().size(); i++) {
			estadosSelec[i+1] = UsuarioSingleton.getInstance().getEstados().get(i).getNombre();
		}				
		ArrayAdapter<String> estadosAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner_estado, estadosSelec);
		estadosAdapter.setDropDownViewResource(R.layout.item_spinner_estado);
		Spinner spinnerEstados =(Spinner)findViewById(R.id.spinnerEstados);
		spinnerEstados.setAdapter(estadosAdapter);
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado()!=null) {
			int index = UsuarioSingleton.getInstance().getEstados().indexOf(UsuarioSingleton.getInstance().getEstadoSeleccionado());
			spinnerEstados.setSelection(index+1);
		}
		spinnerEstados.setOnItemSelectedListener(this);
	}

	/**
	 * Rebuilds the whole screen on the current layout. With mantenerSeleccionada false, the tab
	 * resets to 3 when the activity was entered from a request notification and to 2 otherwise,
	 * the day resets to today, and the lists restart from page 0. With true, the tab, day, month
	 * range and page windows are kept, and the previous selection is looked up again among the
	 * rebuilt rows.
	 */
	protected void init(boolean mantenerSeleccionada) {

		// Set again so the first onItemSelected call from each newly built spinner is ignored.
		spinnerAlojamientoFlag = true;
		spinnerEstadosFlag = true;

		if (!mantenerSeleccionada) {
			if (entradaNotificacionSolicitudes) {
				entradaNotificacionSolicitudes = false;
				actualTab = 3;
			} else {
				actualTab = 2;
			}
		}

		initialize();

		crearHeader();

		// The lists are cleared first because init runs again after every sync or reload, and the
		// loaders only append.
		estadosEdit.clear();
		objetosConocerEdit.clear();
		clientesEdit.clear();
		getEstados();
		getConocer();
		getClientes();

		if (!mantenerSeleccionada) {
			// A kept selection leaves daySelected unchanged, so the day list and the highlighted
			// calendar day survive a reload.
			daySelected = Calendar.getInstance(Locale.getDefault());
		}

		panelVer = (LinearLayout)findViewById(R.id.panelVer);
		txtHeaderDerecha = (TextView)findViewById(R.id.txtHeaderDerecha);
		imgEdit = (ImageView)findViewById(R.id.imgEdit);

		// Manual sync. SincTask receives this activity both as context and as listener, so
		// sincFinalize gets the result together with the progress dialog it has to dismiss.
		View panelSinc = findViewById(R.id.panelSinc);
		panelSinc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgressDialog pd = new ProgressDialog(PrincipalTabletActivity.this);
				pd.setTitle("AppReserva");
				pd.setMessage(getResources().getString(R.string.sincronizando));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
				new SincTask(PrincipalTabletActivity.this, pd, PrincipalTabletActivity.this).execute();
			}
		});
		View panelOpciones = findViewById(R.id.panelOpciones);
		panelOpciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PrincipalTabletActivity.this, ConfiguracionTabletActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
			}
		});
		// Passes an empty Reserva to abrirReserva, which opens the editor for a new booking.
		View panelMas = findViewById(R.id.panelMas);
		panelMas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				abrirReserva(new Reserva());
			}
		});

		// BOTON SINCRONIZAR CALENDARIOS
		boolean sincronizarPlataformas = false;
		// The calendar-sync button appears when at least one accommodation has either platform key
		// set. Once the flag is true, later accommodations cannot change it.
		for (Alojamiento aloj : UsuarioSingleton.getInstance().getAlojamientos()) {
			if (!StringUtils.isEmpty(aloj.getClaveAppReserva()) || !StringUtils.isEmpty(aloj.getIdMiCasaRural())) {
				sincronizarPlataformas = true;
			}
		}
		LinearLayout panelBotonSincCalendarios = (LinearLayout)findViewById(R.id.panelBtnSincCalendarios);
		if (sincronizarPlataformas) {
			panelBotonSincCalendarios.setVisibility(RelativeLayout.VISIBLE);
			panelBotonSincCalendarios.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sincronizarCalendarios();
				}
			});
		} else {
			panelBotonSincCalendarios.setVisibility(RelativeLayout.GONE);
			panelBotonSincCalendarios.setOnClickListener(null);
		}

		LinearLayout panelPlanning= (LinearLayout)findViewById(R.id.panelPlanning);

		// MODULO CALENDARIO
		if (UsuarioSingleton.getInstance().isModCalendario()) {
			findViewById(R.id.panelModCalendario).setVisibility(RelativeLayout.VISIBLE);

			// The planning view is only offered when there is more than one accommodation.
			if (UsuarioSingleton.getInstance().getAlojamientos().size()>1) {
				panelPlanning.setVisibility(RelativeLayout.VISIBLE);
				panelPlanning.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(PrincipalTabletActivity.this, PlanningActivity.class);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
					}
				});
			} else {
				panelPlanning.setVisibility(RelativeLayout.GONE);
				panelPlanning.setOnClickListener(null);
			}

			scrollCalendario = (ScrollView)findViewById(R.id.scrollCalendario);
			panelCalendario = (LinearLayout)findViewById(R.id.panelCalendario);
			ponerAnimacion(panelCalendario);

			panelBotonMesesSiguientes = (LinearLayout)findViewById(R.id.panelBtnMesesSiguientes);
			panelBotonMesesAnteriores = (LinearLayout)findViewById(R.id.panelBtnMesesAnteriores);
			tvMesesAntiguos = (TextView)findViewById(R.id.textMesesAntiguos);
			// The text is wrapped in a URLSpan pointing to "#" to get link styling. The tap itself
			// is handled by the OnClickListener set below.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(getResources().getString(R.string.meses_antiguos));
			ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvMesesAntiguos.setText(ssb, BufferType.SPANNABLE);
			// Tapping "older months" replaces the link with the earlier-months button, prepends
			// two months and scrolls up so they are visible.
			tvMesesAntiguos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					View sin = findViewById(R.id.sinReservas);
					if (sin!=null) {
						sin.setVisibility(RelativeLayout.GONE);
					}
					panelBotonMesesAnteriores.setVisibility(RelativeLayout.VISIBLE);
					tvMesesAntiguos.setVisibility(RelativeLayout.GONE);
					cargarMesesAnteriores(null);
					scrollCalendario.pageScroll(View.FOCUS_UP);
				}
			});
			// A fresh start renders from the current month. A kept selection redraws the same
			// range through recargarMeses.
			if (!mantenerSeleccionada) {
				cargarCalendario();
			} else {
				recargarMeses();
			}
		} else {
			findViewById(R.id.panelModCalendario).setVisibility(RelativeLayout.GONE);
			panelPlanning.setVisibility(RelativeLayout.GONE);
			panelPlanning.setOnClickListener(null);
		}

		RelativeLayout panelTabDia = (RelativeLayout)findViewById(R.id.panelTabDia);
		RelativeLayout panelTabLista = (RelativeLayout)findViewById(R.id.panelTabLista);
		RelativeLayout panelTabSolicitudes = (RelativeLayout)findViewById(R.id.panelTabSolicitudes);

		// MODULO CALENDARIO O SOLICITUDES
		if (UsuarioSingleton.getInstance().isModCalendario() || UsuarioSingleton.getInstance().isModSolicitudes()) {
			// The list tab is wired when either module is active, while the day tab needs the
			// calendar module and the request tab needs the requests module. Tapping the tab that
			// is already active does nothing.
			panelTabLista.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (actualTab!=2) {
						actualTab = 2;
						ponerTab(false);
					}
				}
			});
		} else {
			panelTabLista.setOnClickListener(null);
		}

		// MODULO CALENDARIO
		if (UsuarioSingleton.getInstance().isModCalendario()) {
			panelTabDia.setVisibility(RelativeLayout.VISIBLE);
			panelTabDia.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (actualTab!=1) {
						actualTab = 1;
						ponerTab(false);
					}
				}
			});
		} else {
			panelTabDia.setVisibility(RelativeLayout.GONE);
			panelTabDia.setOnClickListener(null);
		}

		// MODULO SOLICITUDES
		if (UsuarioSingleton.getInstance().isModSolicitudes()) {
			panelTabSolicitudes.setVisibility(RelativeLayout.VISIBLE);
			panelTabSolicitudes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (actualTab!=3) {
						actualTab = 3;
						ponerTab(false);
					}
				}
			});
		} else {
			panelTabSolicitudes.setVisibility(RelativeLayout.GONE);
			panelTabSolicitudes.setOnClickListener(null);
		}

		scrollListaReservas = (ScrollView)findViewById(R.id.scrollListaReservas);
		panelListaReservas = (LinearLayout)findViewById(R.id.panel_lista_reservas);
		ponerAnimacion(panelListaReservas);

		botonReservasSiguientes = (Button)findViewById(R.id.btnReservasSiguientes);
		panelBotonReservasSiguientes = (LinearLayout)findViewById(R.id.panelBtnReservasSiguientes);
		panelBotonReservasAnteriores = (LinearLayout)findViewById(R.id.panelBtnReservasAnteriores);
		tvReservasAntiguos = (TextView)findViewById(R.id.textReservasAntiguas);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(getResources().getString(R.string.antiguas));
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvReservasAntiguos.setText(ssb, BufferType.SPANNABLE);
		tvReservasAntiguos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View sin = findViewById(R.id.sinReservas);
				if (sin!=null) {
					sin.setVisibility(RelativeLayout.GONE);
				}
				panelBotonReservasAnteriores.setVisibility(RelativeLayout.VISIBLE);
				tvReservasAntiguos.setVisibility(RelativeLayout.GONE);
				cargarReservasAnteriores(null);
				scrollListaReservas.pageScroll(View.FOCUS_UP);
			}
		});
		// A fresh start loads only page 0. A kept selection rebuilds every page of the previous
		// window.
		if (!mantenerSeleccionada) {
			cargarListaReservas();
		} else {
			recargarListaReservas(mantenerSeleccionada);
		}

		panelListaDia = (LinearLayout)findViewById(R.id.panel_lista_dia);
		if (UsuarioSingleton.getInstance().isModCalendario()) {
			ponerAnimacion(panelListaDia);
			// refreshListaDia also renames the day tab after the selected day.
			refreshListaDia(mantenerSeleccionada);
		} else {
			findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.GONE);
		}

		scrollListaSolicitudes = (ScrollView)findViewById(R.id.scrollListaSolicitudes);
		panelListaSolicitudes = (LinearLayout)findViewById(R.id.panel_lista_solicitudes);
		ponerAnimacion(panelListaSolicitudes);

		botonSolicitudesSiguientes = (Button)findViewById(R.id.btnSolicitudesSiguientes);
		panelBotonSolicitudesSiguientes = (LinearLayout)findViewById(R.id.panelBtnSolicitudesSiguientes);
		panelBotonSolicitudesAnteriores = (LinearLayout)findViewById(R.id.panelBtnSolicitudesAnteriores);
		tvSolicitudesAntiguas = (TextView)findViewById(R.id.textSolicitudesAntiguas);
		SpannableStringBuilder ssb1 = new SpannableStringBuilder();
		ssb1.append(getResources().getString(R.string.antiguas));
		ssb1.setSpan(new URLSpan("#"), 0, ssb1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvSolicitudesAntiguas.setText(ssb1, BufferType.SPANNABLE);
		tvSolicitudesAntiguas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View sin = findViewById(R.id.sinSolicitudes);
				if (sin!=null) {
					sin.setVisibility(RelativeLayout.GONE);
				}
				panelBotonSolicitudesAnteriores.setVisibility(RelativeLayout.VISIBLE);
				tvSolicitudesAntiguas.setVisibility(RelativeLayout.GONE);
				cargarSolicitudesAnteriores(null);
				scrollListaSolicitudes.pageScroll(View.FOCUS_UP);
			}
		});
		// The request list is built even when the requests module is off; only its tab is hidden.
		refreshListaSolicitudes(mantenerSeleccionada);

		// ponerTab runs last because it reads the first-row maps and viewSeleccionada that the
		// list builders have just set.
		ponerTab(mantenerSeleccionada);

		// Entering from a news notification opens the news screen once. The flag is cleared first
		// so a later init does not open it again.
		if (entradaNotificacionNovedades) {
			entradaNotificacionNovedades = false;
			Intent intent = new Intent(this, VerNovedadesActivity.class);
			intent.putExtra(MainActivity.NOTIFICACION_NOVEDADES, true);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
		}
	}

	/**
	 * Starts SincCalendariosTask behind a non-cancelable spinner. This activity is the listener,
	 * so sincCalendariosFinalize dismisses the spinner and reports the result.
	 */
	public void sincronizarCalendarios() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.sincronizandoCalendarios));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		new SincCalendariosTask(this, pd, this).execute();
	}

	/**
	 * Shows the scroll view for actualTab, bolds that tab's label and fills the right panel. With
	 * a kept selection, the remembered object is reloaded into the detail panel and its rebuilt
	 * row is highlighted. Otherwise the top row of the visible list, taken from the first-row
	 * maps, becomes the selection. When that list is empty, a "nothing selected" text is shown
	 * instead.
	 */
	private void ponerTab(boolean mantenerSeleccionada) {

		int gris = getResources().getColor(R.color.gris);
		int negro = getResources().getColor(R.color.black);

		// This branch relies on viewSeleccionada being the rebuilt row for objetoSeleccionado.
		// When the object is no longer in the visible list, the list builders set both to null,
		// which sends control to the else branch.
		if (mantenerSeleccionada && objetoSeleccionado!=null) {

			if (objetoSeleccionado instanceof Reserva) {
				Reserva res = (Reserva)objetoSeleccionado;
				int id = res.getId();
				boolean isAux = false;
				// An id of 0 means the reservation exists only locally, so idAux is used and
				// cargarReserva looks it up by the auxiliary key. Example: id 0 and idAux 7 give
				// cargarReserva(7, true).
				if (res.getId()==0) {
					id = res.getIdAux();
					isAux = true;
				}
				viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
				cargarReserva(id, isAux);
			} else if (objetoSeleccionado instanceof Solicitud) {
				Solicitud sol = (Solicitud)objetoSeleccionado;
				int id = sol.getId();
				viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));
				cargarSolicitud(id);
			}

			// Only the tab styling and scroll views change here; the detail panel was already
			// loaded above.
			switch (actualTab) {
			case 1:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.BOLD); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.NORMAL); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.NORMAL); 	
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaDia)).pageScroll(View.FOCUS_UP);
				break;
			case 2:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.NORMAL); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.BOLD); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.NORMAL); 	
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaReservas)).pageScroll(View.FOCUS_UP);				
				break;
			case 3:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.NORMAL); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.NORMAL); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.BOLD); 	
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaSolicitudes)).pageScroll(View.FOCUS_UP);				
				break;
			}

		} else {

			switch (actualTab) {
			case 1:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.BOLD); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.NORMAL); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.NORMAL); 	
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaDia)).pageScroll(View.FOCUS_UP);
				// The map has at most one entry, so the loop body runs once and break ends it. The
				// loop is only a way to read that single entry.
				if (primeraReservaDia.size()>0) {		
					for (Map.Entry<Reserva, View> prd : primeraReservaDia.entrySet()) {
						Reserva res = prd.getKey();
						int id = res.getId();
						boolean isAux = false;
						if (res.getId()==0) {
							id = res.getIdAux();
							isAux = true;
						}
						// Before the new row is highlighted, the previous row is repainted yellow
						// if it showed an occupied reservation and white otherwise.
						if (viewSeleccionada!=null) {
							if (isOcupadaViewSeleccionada) {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.amarillo_ocupada));
							} else {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.white));
							}
						}
						View v = prd.getValue();
						v.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
						viewSeleccionada = v;
						cargarReserva(id, isAux);
						break;
					}
				} else {
					// Code 0 shows the "no reservation selected" text; code 1 is used for
					// requests.
					ponerNoSeleccionada(0);
				}
				break;
			case 2:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.NORMAL); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.BOLD); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.NORMAL); 	
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaReservas)).pageScroll(View.FOCUS_UP);
				if (primeraReservaLista.size()>0) {
					for (Map.Entry<Reserva, View> prd : primeraReservaLista.entrySet()) {
						Reserva res = prd.getKey();
						int id = res.getId();
						boolean isAux = false;
						if (res.getId()==0) {
							id = res.getIdAux();
							isAux = true;
						}
						if (viewSeleccionada!=null) {
							if (isOcupadaViewSeleccionada) {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.amarillo_ocupada));
							} else {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.white));
							}
						}
						View v = prd.getValue();
						v.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
						viewSeleccionada = v;
						cargarReserva(id, isAux);
						break;
					}
				} else {
					ponerNoSeleccionada(0);
				}
				break;
			case 3:
				((TextView)findViewById(R.id.txtTabDia)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabDia)).setTypeface(null, Typeface.NORMAL); 
				((TextView)findViewById(R.id.txtTabLista)).setTextColor(gris);
				((TextView)findViewById(R.id.txtTabLista)).setTypeface(null, Typeface.NORMAL); 	
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTextColor(negro);
				((TextView)findViewById(R.id.txtTabSolicitudes)).setTypeface(null, Typeface.BOLD); 	
				findViewById(R.id.scrollListaDia).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaReservas).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.scrollListaSolicitudes).setVisibility(RelativeLayout.VISIBLE);
				((ScrollView)findViewById(R.id.scrollListaSolicitudes)).pageScroll(View.FOCUS_UP);
				if (primeraSolicitudLista.size()>0) {	
					for (Map.Entry<Solicitud, View> prd : primeraSolicitudLista.entrySet()) {
						Solicitud sol = prd.getKey();
						int id = sol.getId();
						if (viewSeleccionada!=null) {
							if (isOcupadaViewSeleccionada) {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.amarillo_ocupada));
							} else {
								viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.white));
							}
						}
						View v = prd.getValue();
						v.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
						viewSeleccionada = v;
						cargarSolicitud(id);
						break;
					}
				} else {
					ponerNoSeleccionada(1);
				}
				break;
			}
		}
	}

	/**
	 * Resets the rendered range to the current month and adds two months. Afterwards firstMonth is
	 * the current month and lastMonth is two months later. Example: if the current month index is
	 * 11 in year Y, months 11/Y and 0/Y+1 are drawn and last becomes 1/Y+1. The earlier-months
	 * button is hidden and the "older months" link is shown.
	 */
	public void cargarCalendario() {

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);

		panelBotonMesesAnteriores.setVisibility(RelativeLayout.GONE);
		panelBotonMesesSiguientes.setVisibility(RelativeLayout.GONE);
		tvMesesAntiguos.setVisibility(RelativeLayout.GONE);

		panelCalendario.removeAllViews();
		panelCalendario.addView(loaderView);
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		firstMonth = _calendar.get(Calendar.MONTH);
		firstYear = _calendar.get(Calendar.YEAR);
		lastMonth = _calendar.get(Calendar.MONTH);
		lastYear = _calendar.get(Calendar.YEAR);
		cargarMeses(null);
		panelCalendario.removeView(loaderView);
		panelBotonMesesSiguientes.setVisibility(RelativeLayout.VISIBLE);
		tvMesesAntiguos.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Redraws every month from firstMonth/firstYear up to, but not including, lastMonth/lastYear
	 * without changing the range. This keeps the months the user loaded through a filter change or
	 * a sync. When panelCalendario is null, the calendar module is off and nothing is drawn.
	 */
	public void recargarMeses() {

		if (panelCalendario!=null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View loaderView = inflater.inflate(R.layout.loader, null, false);
			panelCalendario.removeAllViews();
			panelCalendario.addView(loaderView);
			Calendar calHoy = Calendar.getInstance(Locale.getDefault());
			int hoyMonth = calHoy.get(Calendar.MONTH);
			int hoyYear = calHoy.get(Calendar.YEAR);
			// When the range starts at or after the current month, no older months are loaded, so
			// the "older months" link is offered instead of the earlier-months button.
			if (firstYear>hoyYear || (firstYear==hoyYear && firstMonth>=hoyMonth)) {
				panelBotonMesesAnteriores.setVisibility(RelativeLayout.GONE);
				tvMesesAntiguos.setVisibility(RelativeLayout.VISIBLE);
			} else {
				panelBotonMesesAnteriores.setVisibility(RelativeLayout.VISIBLE);
				tvMesesAntiguos.setVisibility(RelativeLayout.GONE);
			}

			int fm = firstMonth;
			int fy = firstYear;
			// The loop stops when the counter reaches the exclusive end. fm wraps from 11 to 0 and
			// moves the year forward. Example: first 10/Y and last 1/Y+1 draw months 10, 11 and 0.
			while( fm!=lastMonth || fy!=lastYear) {
				LinearLayout layoutCalendario = (LinearLayout)(getLayoutInflater().inflate(R.layout.calendario_uno_tablet, null));
				GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
				TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
				Integer day = null;
				int month = daySelected.get(Calendar.MONTH);
				int year = daySelected.get(Calendar.YEAR);
				// Only the month that contains daySelected gets a highlighted day, and its grid
				// becomes gridviewSelected.
				if (month==fm && year==fy) {
					day = daySelected.get(Calendar.DAY_OF_MONTH);
					gridviewSelected = gv1;
				}
				new MyCalendar(this, gv1, mnv1, day, fm, fy, this, true);
				fm++;
				if (fm>11) {
					fm = 0;
					fy++;
				}
				panelCalendario.addView(layoutCalendario);
			}
			panelCalendario.removeView(loaderView);
		}
	}

	// carga 2 meses mas
	public void cargarMeses(View v) {
		// Draws two months starting at lastMonth and advances lastMonth after each one, so it
		// stays one past the last drawn month. daySelected is highlighted if it falls in either of
		// them.
		for (int i=0; i<2; i++) {
			LinearLayout layoutCalendario = (LinearLayout)(getLayoutInflater().inflate(R.layout.calendario_uno_tablet, null));
			GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
			TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
			Integer day = null;
			int month = daySelected.get(Calendar.MONTH);
			int year = daySelected.get(Calendar.YEAR);
			if (month==lastMonth && year==lastYear) {
				day = daySelected.get(Calendar.DAY_OF_MONTH);
				gridviewSelected = gv1;
			}
			new MyCalendar(this, gv1, mnv1, day, lastMonth, lastYear, this, true);
			lastMonth++;
			if (lastMonth>11) {
				lastMonth = 0;
				lastYear++;
			}
			panelCalendario.addView(layoutCalendario);
		} 
	}

	// carga 2 meses anteriores
	public void cargarMesesAnteriores(View v) {
		// firstMonth is decremented before each month is drawn, so it stays inclusive. Each month
		// is inserted at index 0, so earlier months stack above later ones. Example: first 0/Y
		// draws 11/Y-1 and then 10/Y-1 above it. No day is highlighted in these months.
		for (int i=0; i<2; i++) {
			LinearLayout layoutCalendario = (LinearLayout)(getLayoutInflater().inflate(R.layout.calendario_uno_tablet, null));
			GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
			TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
			firstMonth--;
			if (firstMonth<0) {
				firstMonth = 11;
				firstYear--;
			}
			new MyCalendar(this, gv1, mnv1, null, firstMonth, firstYear, this, true);
			panelCalendario.addView(layoutCalendario, 0);
		} 
	}

	/**
	 * Labels the day tab with the day number and the first three letters of the month name in
	 * upper case, so every month name must have at least three characters. It then clears and
	 * rebuilds the day list.
	 */
	public void refreshListaDia(boolean mantenerSeleccionada) {
		String[] monthsName = getResources().getStringArray(R.array.meses);
		((TextView)findViewById(R.id.txtTabDia)).setText(daySelected.get(Calendar.DAY_OF_MONTH)+" "+monthsName[daySelected.get(Calendar.MONTH)].substring(0, 3).toUpperCase());
		panelListaDia.removeAllViews();
		cargarReservasDia(mantenerSeleccionada);
	}

	/**
	 * Rebuilds the day tab. Each row gets a ClickVerReserva listener, and the first row is kept
	 * for ponerTab. With a kept selection on the day tab, the row with the same key as
	 * objetoSeleccionado becomes viewSeleccionada. When no row matches, the selection is cleared.
	 */
	public void cargarReservasDia(boolean mantenerSeleccionada) {

		final LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);

		panelListaDia.addView(loaderView);

		List<Reserva> reservas = getReservasDia();

		primeraReservaDia.clear();

		boolean actualizadoSeleccionado = false;
		if (reservas.size()>0) {
			for (int i=0; i<reservas.size(); i++) {
				Reserva reserva = reservas.get(i);
				View vr = CreateViews.crearHeaderReserva(this, reserva, true, daySelected.getTime());
				if (mantenerSeleccionada && actualTab==1 && objetoSeleccionado!=null && objetoSeleccionado instanceof Reserva) {
					Reserva resSel = (Reserva)objetoSeleccionado;
					// The key is compared on aux ids when the selected reservation has a positive
					// idAux, and on server ids otherwise.
					if (resSel.getIdAux()>0) {
						if (reserva.getIdAux()==resSel.getIdAux()) {
							viewSeleccionada = vr;
							objetoSeleccionado = resSel;
							actualizadoSeleccionado = true;
						}
					} else {
						if (reserva.getId()==resSel.getId()) {
							viewSeleccionada = vr;
							objetoSeleccionado = resSel;
							actualizadoSeleccionado = true;
						}
					}
				}
				vr.setOnClickListener(new ClickVerReserva());
				if (i==0) {
					primeraReservaDia.put(reserva, vr);
				}
				panelListaDia.addView(vr);
			}
		} else {
			View view = inflater.inflate(R.layout.sin_reservas, null, false);
			panelListaDia.addView(view);
		}
		if (mantenerSeleccionada && !actualizadoSeleccionado && actualTab==1) {
			viewSeleccionada = null;
			objetoSeleccionado = null;
		}

		panelListaDia.removeView(loaderView);
	}

	/**
	 * Reads the reservations that touch daySelected from both the synced table and the local table
	 * through one UNION, ordered by entry, exit and id. Rows in state 5 are excluded, and only the
	 * filtered state is kept when a state filter is set. ConcentradorConsultas turns each row into
	 * a Reserva, and null results are dropped.
	 */
	protected List<Reserva> getReservasDia() {

		final String order = Reserva.campoEntrada+", "+Reserva.campoSalida+", "+Reserva.campoId;

		int day = daySelected.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so 1 is added for the SQL date.
		int month = daySelected.get(Calendar.MONTH)+1;
		int year = daySelected.get(Calendar.YEAR);

		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final String table = Reserva.nombre_tabla;
		final String table_local = Reserva.nombre_tabla_local;
		final String[] projection = {
				Reserva.campoId, 
				Reserva.campoIdAux, 
				Reserva.campoEstadoId,
				Reserva.campoEntrada,
				Reserva.campoSalida,
				Reserva.campoNombreC1,
				Reserva.campoApell1C1,
				Reserva.campoComentarioC1,
				Reserva.campoObservaciones,
				Reserva.campoAdultos,
				Reserva.campoNinos
		};

		// Both stored dates are cut to their day with strftime and compared with the selected day
		// at midnight, so a stay appears on its entry day and on its exit day. Example: month 3
		// and day 5 are padded to -03-05. A stay entering on day 3 and leaving on day 5 matches;
		// one entering on day 6 does not.
		String selection = Reserva.campoUsuarioId+" = ? "+				
				"AND "+Reserva.campoEstadoId+" <> 5 "+
				"AND Datetime(strftime('%Y-%m-%d', "+Reserva.campoEntrada+") || ' 00:00:00') <= Datetime('"+year+"-"+Utils.padLeft(month, 2)+"-"+Utils.padLeft(day, 2)+" 00:00:00') "+
				"AND Datetime(strftime('%Y-%m-%d', "+Reserva.campoSalida+") || ' 00:00:00') >= Datetime('"+year+"-"+Utils.padLeft(month, 2)+"-"+Utils.padLeft(day, 2)+" 00:00:00')";
		// The state filter id is appended to the selection text, so both halves of the UNION
		// filter on it.
		if (UsuarioSingleton.getInstance().getEstadoSeleccionado()!=null) {
			selection += " AND "+Reserva.campoEstadoId+" = "+UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		}

		queryBuilder.setTables(table);
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		String[] queries = new String[2];
		queries[0] = uno;
		queries[1] = dos;

		String sq = queryBuilder.buildUnionQuery(queries, order, null);

		// The user id is bound twice because the UNION contains the selection once per table, each
		// with one placeholder.
		final String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+"", UsuarioSingleton.getInstance().getId()+""};

		final Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);

		List<Reserva> reservas = new ArrayList<Reserva>();

		if (c.moveToFirst()){
			do {
				Reserva r = ConcentradorConsultas.crearReservaListaCursor(this, c, db);
				if (r!=null) {
					reservas.add(r);
				}
			}while(c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}
		db.close();
		return reservas;
	}

	/**
	 * Starts the list over at page 0. It clears the rows, sets both page bounds to 0 and loads the
	 * first page. The "older" link is shown afterwards so earlier pages can be requested.
	 */
	public void cargarListaReservas() {
		panelBotonReservasAnteriores.setVisibility(RelativeLayout.GONE);
		botonReservasSiguientes.setVisibility(RelativeLayout.GONE);
		tvReservasAntiguos.setVisibility(RelativeLayout.GONE);
		panelListaReservas.removeAllViews();
		lastPageLista = 0;
		firstPageLista = 0;
		cargarReservas(null);
		tvReservasAntiguos.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Rebuilds every loaded page from firstPageLista up to lastPageLista in one pass and keeps the
	 * window. Negative pages are fetched in reverse order (third argument true) and their rows are
	 * inserted at numReservas. Each page therefore ends up reversed, with older pages above newer
	 * ones, while page 0 and later pages are appended. The topmost row is stored as the list's
	 * first entry for ponerTab.
	 */
	public void recargarListaReservas(boolean mantenerSeleccionada) {
		botonReservasSiguientes.setVisibility(RelativeLayout.GONE);
		panelBotonReservasAnteriores.setVisibility(RelativeLayout.GONE);
		panelListaReservas.removeAllViews();
		Reserva prl = null;
		View vrPrl = null;
		int numReservas = 0;
		int fp = firstPageLista;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaReservas.addView(loaderView);
		primeraReservaLista.clear();
		boolean hayReservas = false;
		// The earlier-pages button stays visible only while older pages are loaded and
		// hayMasReservas reports more before fp.
		if (fp<0 && ConcentradorConsultas.hayMasReservas(this, true, fp, NUM_RESERVAS_POR_PAGINA)) {
			panelBotonReservasAnteriores.setVisibility(RelativeLayout.VISIBLE);
		} else {
			panelBotonReservasAnteriores.setVisibility(RelativeLayout.GONE);
		}
		boolean actualizadoSeleccionado = false;
		// The second half of the condition forces page 0 to load even when lastPageLista is 0, for
		// example after a list that had no rows. Example: first -1 and last 2 load pages -1, 0 and
		// 1.
		do {
			List<Reserva> reservas;
			if (fp>=0) {
				reservas = ConcentradorConsultas.getReservasLista(this, fp, false, NUM_RESERVAS_POR_PAGINA);
			} else {
				reservas = ConcentradorConsultas.getReservasLista(this, fp, true, NUM_RESERVAS_POR_PAGINA);
			}
			if (reservas.size()>0) {
				hayReservas = true;
				for (int i=0; i<reservas.size(); i++) {
					Reserva reserva = reservas.get(i);
					View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
					if (mantenerSeleccionada && actualTab==2 && objetoSeleccionado!=null && objetoSeleccionado instanceof Reserva) {
						Reserva resSel = (Reserva)objetoSeleccionado;
						if (resSel.getId()>0) {
							if (reserva.getId()==resSel.getId()) {
								actualizadoSeleccionado = true;
								viewSeleccionada = vr;
								objetoSeleccionado = resSel;
							}
						} else {
							if (reserva.getIdAux()==resSel.getIdAux()) {
								actualizadoSeleccionado = true;
								viewSeleccionada = vr;
								objetoSeleccionado = resSel;
							}
						}
					}
					vr.setOnClickListener(new ClickVerReserva());
					if (prl==null) {
						// The top row is the first row of page 0 when no older pages are loaded.
						// Otherwise it is the last row of the oldest negative page, because
						// inserting at a fixed index leaves that row on top.
						if ((fp>=0 && i==0) || (fp<0 && i==reservas.size()-1)) {
							prl = reserva;
							vrPrl = vr;
						}
					}
					// Example: page -1 with rows a, b, c all go in at index 0, leaving c, b, a.
					// numReservas then becomes 3, and the rows of page 0 are appended after them.
					if (fp<0) {
						panelListaReservas.addView(vr, numReservas);
					} else {
						panelListaReservas.addView(vr);
					}
				}
				numReservas+=reservas.size();
			}
			fp++;
		} while (fp<lastPageLista || fp<=0);
		lastPageLista = fp;
		if (mantenerSeleccionada && !actualizadoSeleccionado && actualTab==2) {
			viewSeleccionada = null;
			objetoSeleccionado = null;
		}
		// After the loop, page 0 has been loaded and fp equals lastPageLista, the next page to
		// fetch.
		if (ConcentradorConsultas.hayMasReservas(this, false, fp, NUM_RESERVAS_POR_PAGINA)) {
			botonReservasSiguientes.setVisibility(RelativeLayout.VISIBLE);
		} else {
			botonReservasSiguientes.setVisibility(RelativeLayout.GONE);
		}
		// The "older" link is offered only when no earlier page is loaded; otherwise the
		// earlier-pages button covers that.
		if (firstPageLista==0) {
			tvReservasAntiguos.setVisibility(RelativeLayout.VISIBLE);
		}
		// With no rows on any page, the "no reservations" view fills the list and no first entry
		// is stored, so ponerTab shows the placeholder text.
		if (!hayReservas) {
			View view = inflater.inflate(R.layout.sin_reservas, null, false);
			panelListaReservas.addView(view);
		} else {
			if (prl!=null) {
				primeraReservaLista.clear();
				primeraReservaLista.put(prl, vrPrl);
			}
		}

		panelListaReservas.removeView(loaderView);

	}

	/**
	 * Appends the page at lastPageLista in forward order. lastPageLista advances only when the
	 * page had rows, so taps past the end keep asking for the same page. An empty first page shows
	 * the "no reservations" view. The next button depends on hayMasReservas over the current
	 * window.
	 */
	public void cargarReservas(View v) {

		panelBotonReservasSiguientes.setVisibility(RelativeLayout.GONE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaReservas.addView(loaderView);

		if (lastPageLista==0) {
			primeraReservaLista.clear();
		}

		List<Reserva> reservas = ConcentradorConsultas.getReservasLista(this, lastPageLista, false, NUM_RESERVAS_POR_PAGINA);

		if (reservas.size()>0) {
			lastPageLista++;
			for (int i=0; i<reservas.size(); i++) {
				Reserva reserva = reservas.get(i);
				View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
				vr.setOnClickListener(new ClickVerReserva());
				// lastPageLista was just incremented, so a value of 1 means the page just loaded
				// is page 0, and its first row becomes the list's first entry.
				if (lastPageLista==1 && i==0) {
					primeraReservaLista.put(reserva, vr);
				}
				panelListaReservas.addView(vr);
			}
			if (ConcentradorConsultas.hayMasReservas(this, false, firstPageLista, lastPageLista, NUM_RESERVAS_POR_PAGINA)) {
				botonReservasSiguientes.setVisibility(RelativeLayout.VISIBLE);
			} else {
				botonReservasSiguientes.setVisibility(RelativeLayout.GONE);
			}
		} else {
			if (lastPageLista==0) {
				View view = inflater.inflate(R.layout.sin_reservas, null, false);
				panelListaReservas.addView(view);
			}
		}
		panelListaReservas.removeView(loaderView);

		// The container of the next button is shown again whether or not the button inside it is
		// visible.
		panelBotonReservasSiguientes.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Fetches page firstPageLista-1 in reverse order and inserts each row at index 0, so the new
	 * page ends up above the current rows. firstPageLista moves only when rows came back. The
	 * earlier-pages button reappears only if hayMasReservas finds more before the new start.
	 */
	public void cargarReservasAnteriores(View v) {

		panelBotonReservasAnteriores.setVisibility(RelativeLayout.GONE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaReservas.addView(loaderView, 0);

		List<Reserva> reservas = ConcentradorConsultas.getReservasLista(this, firstPageLista-1, true, NUM_RESERVAS_POR_PAGINA);

		if (reservas.size()>0) {
			firstPageLista--;
			primeraReservaLista.clear();
			for (int i=0; i<reservas.size(); i++) {
				Reserva reserva = reservas.get(i);
				View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
				vr.setOnClickListener(new ClickVerReserva());
				// The last returned row ends up on top after all the insertions at index 0. It
				// becomes the first entry, and ponerTab(false) selects it.
				if (i==reservas.size()-1) {
					primeraReservaLista.put(reserva, vr);
					ponerTab(false);
				}
				panelListaReservas.addView(vr, 0);
			}
			if (ConcentradorConsultas.hayMasReservas(this, true, firstPageLista, lastPageLista, NUM_RESERVAS_POR_PAGINA)) {
				panelBotonReservasAnteriores.setVisibility(RelativeLayout.VISIBLE);
			} else {
				panelBotonReservasAnteriores.setVisibility(RelativeLayout.GONE);
			}
		}
		panelListaReservas.removeView(loaderView);
	}

	/**
	 * Resets the request page window to 0 before loading. Even the kept-selection path through
	 * recargarListaSolicitudes therefore rebuilds only page 0.
	 */
	public void refreshListaSolicitudes(boolean mantenerSeleccionada) {
		panelBotonSolicitudesAnteriores.setVisibility(RelativeLayout.GONE);
		botonSolicitudesSiguientes.setVisibility(RelativeLayout.GONE);
		tvSolicitudesAntiguas.setVisibility(RelativeLayout.GONE);
		panelListaSolicitudes.removeAllViews();
		lastPageSolicitudes = 0;
		firstPageSolicitudes = 0;
		if (!mantenerSeleccionada) {
			cargarSolicitudes(null);
			tvSolicitudesAntiguas.setVisibility(RelativeLayout.VISIBLE);
		} else {
			recargarListaSolicitudes(mantenerSeleccionada);
		}
	}

	/**
	 * Works like cargarReservas but for requests. It appends the page at lastPageSolicitudes,
	 * advances the counter only when rows came back, and stores the first row of page 0 for
	 * ponerTab. An empty first page shows the "no requests" view.
	 */
	public void cargarSolicitudes(View v) {

		panelBotonSolicitudesSiguientes.setVisibility(RelativeLayout.GONE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaSolicitudes.addView(loaderView);

		if (lastPageSolicitudes==0) {
			primeraSolicitudLista.clear();
		}

		List<Solicitud> solicitudes = ConcentradorConsultas.getSolicitudesLista(this, lastPageSolicitudes, false, NUM_SOLICITUDES_POR_PAGINA);

		if (solicitudes.size()>0) {
			lastPageSolicitudes++;
			for (int i=0; i<solicitudes.size(); i++) {
				Solicitud solicitud = solicitudes.get(i);
				View vr = CreateViews.crearHeaderSolicitud(this, solicitud, true);
				vr.setOnClickListener(new ClickVerSolicitud());
				// The counter was just incremented, so 1 means this is page 0.
				if (lastPageSolicitudes==1 && i==0) {
					primeraSolicitudLista.put(solicitud, vr);
				}
				panelListaSolicitudes.addView(vr);
			}
			if (ConcentradorConsultas.hayMasSolicitudes(this, false, firstPageSolicitudes, lastPageSolicitudes, NUM_SOLICITUDES_POR_PAGINA)) {
				botonSolicitudesSiguientes.setVisibility(RelativeLayout.VISIBLE);
			} else {
				botonSolicitudesSiguientes.setVisibility(RelativeLayout.GONE);
			}
		} else {
			if (lastPageSolicitudes==0) {
				View view = inflater.inflate(R.layout.sin_solicitudes, null, false);
				panelListaSolicitudes.addView(view);
			}
		}
		panelListaSolicitudes.removeView(loaderView);

		panelBotonSolicitudesSiguientes.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Uses the same rebuild scheme as recargarListaReservas. Negative pages are inserted in
	 * reverse at a growing index and later pages are appended. The selection is matched by request
	 * id when the request tab is visible. The do/while loads page fp at least once, even when the
	 * window is empty.
	 */
	public void recargarListaSolicitudes(boolean mantenerSeleccionada) {
		panelListaSolicitudes.removeAllViews();

		Solicitud psl = null;
		View vsPsl = null;

		int numSolicitudes = 0;
		int fp = firstPageSolicitudes;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaSolicitudes.addView(loaderView);
		primeraSolicitudLista.clear();
		boolean haySolicitudes = false;
		if (fp<0 && ConcentradorConsultas.hayMasSolicitudes(this, true, firstPageSolicitudes, lastPageSolicitudes, NUM_SOLICITUDES_POR_PAGINA)) {
			panelBotonSolicitudesAnteriores.setVisibility(RelativeLayout.VISIBLE);
		}
		boolean actualizadoSeleccionado = false;
		do {
			List<Solicitud> solicitudes;
			if (fp>=0) {
				solicitudes = ConcentradorConsultas.getSolicitudesLista(this, fp, false, NUM_SOLICITUDES_POR_PAGINA);
			} else {
				solicitudes = ConcentradorConsultas.getSolicitudesLista(this, fp, true, NUM_SOLICITUDES_POR_PAGINA);
			}
			if (solicitudes.size()>0) {
				haySolicitudes = true;
				for (int i=0; i<solicitudes.size(); i++) {
					Solicitud solicitud = solicitudes.get(i);
					View vr = CreateViews.crearHeaderSolicitud(this, solicitud, true);
					if (mantenerSeleccionada && actualTab==3 && objetoSeleccionado!=null && objetoSeleccionado instanceof Solicitud) {
						Solicitud solSel = (Solicitud)objetoSeleccionado;
						if (solicitud.getId()==solSel.getId()) {
							actualizadoSeleccionado = true;
							viewSeleccionada = vr;
							objetoSeleccionado = solSel;
						}
					}
					vr.setOnClickListener(new ClickVerSolicitud());
					if (psl==null) {
						// The top row is either the first row of the first forward page or the
						// last row of the oldest negative page, matching the insertion order
						// below.
						if ((fp>=0 && i==0) || (fp<0 && i==solicitudes.size()-1)) {
							psl = solicitud;
							vsPsl = vr;
						}
					}
					if (fp<0) {
						panelListaSolicitudes.addView(vr, numSolicitudes);
					} else {
						panelListaSolicitudes.addView(vr);
					}
				}
				numSolicitudes+=solicitudes.size();
			}
			fp++;
		} while (fp<lastPageSolicitudes);
		if (mantenerSeleccionada && !actualizadoSeleccionado && actualTab==3) {
			viewSeleccionada = null;
			objetoSeleccionado = null;
		}
		if (ConcentradorConsultas.hayMasSolicitudes(this, false, firstPageSolicitudes, lastPageSolicitudes, NUM_SOLICITUDES_POR_PAGINA)) {
			botonSolicitudesSiguientes.setVisibility(RelativeLayout.VISIBLE);
		}
		if (firstPageSolicitudes==0) {
			tvSolicitudesAntiguas.setVisibility(RelativeLayout.VISIBLE);
		}
		if (!haySolicitudes) {
			View view = inflater.inflate(R.layout.sin_solicitudes, null, false);
			panelListaSolicitudes.addView(view);
		} else {
			if (psl!=null) {
				primeraSolicitudLista.clear();
				primeraSolicitudLista.put(psl, vsPsl);
			}
		}

		panelListaSolicitudes.removeView(loaderView);
	}

	/**
	 * Prepends one page of older requests, fetched in reverse order with firstPageSolicitudes as
	 * the page argument. Each row is inserted at index 0. The counter is lowered only when rows
	 * came back.
	 */
	public void cargarSolicitudesAnteriores(View v) {

		panelBotonSolicitudesAnteriores.setVisibility(RelativeLayout.GONE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelListaSolicitudes.addView(loaderView, 0);

		List<Solicitud> solicitudes = ConcentradorConsultas.getSolicitudesLista(this, firstPageSolicitudes, true, NUM_SOLICITUDES_POR_PAGINA);

		if (solicitudes.size()>0) {
			firstPageSolicitudes--;
			primeraSolicitudLista.clear();
			for (int i=0; i<solicitudes.size(); i++) {
				Solicitud solicitud = solicitudes.get(i);
				View vr = CreateViews.crearHeaderSolicitud(this, solicitud, true);
				vr.setOnClickListener(new ClickVerSolicitud());
				// The last returned row ends up on top, so it becomes the first entry and
				// ponerTab(false) selects it.
				if (i==solicitudes.size()-1) {
					primeraSolicitudLista.put(solicitud, vr);
					ponerTab(false);
				}
				panelListaSolicitudes.addView(vr, 0);
			}
			if (ConcentradorConsultas.hayMasSolicitudes(this, true, firstPageSolicitudes, lastPageSolicitudes, NUM_SOLICITUDES_POR_PAGINA)) {
				panelBotonSolicitudesAnteriores.setVisibility(RelativeLayout.VISIBLE);
			}
		}
		panelListaSolicitudes.removeView(loaderView);
	}	

	/**
	 * Replaces the right panel with the detail of one reservation, looked up by server id or, when
	 * isAux is true, by local id. When the lookup returns null, the panel is only cleared. It
	 * records the reservation as objetoSeleccionado and stores whether it is occupied, which the
	 * click handlers use later to repaint its row.
	 */
	public void cargarReserva(int reservaId, boolean isAux) {

		txtHeaderDerecha.setText(getResources().getString(R.string.reserva));
		imgEdit.setVisibility(View.GONE);

		panelVer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.ver_reserva_activity, null, false);
		View loaderView = view.findViewById(R.id.loader);
		scrollViewVer = (ScrollView)view.findViewById(R.id.scrollView);
		LinearLayout panel = (LinearLayout)view.findViewById(R.id.panel);

		Reserva reserva = ConcentradorConsultas.getReservaVer(this, reservaId, isAux);

		if (reserva!=null) {
			
			objetoSeleccionado = reserva;
			if (reserva.isEstaOcupada()) {
				isOcupadaViewSeleccionada = true;
			} else {
				isOcupadaViewSeleccionada = false;
			}

			final Calendar calHoy = new GregorianCalendar();
			Calendar calSalida = new GregorianCalendar();
			calSalida.setTime(reserva.getSalida());
			// The edit icon is offered only when TimeUtils.diasEntre from the exit date to today
			// is 15 or less. Otherwise it stays hidden from the top of this method and any old
			// listener is removed.
			int diff = TimeUtils.diasEntre(calSalida, calHoy);
			if (diff<=15) {
				imgEdit.setVisibility(View.VISIBLE);
				imgEdit.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	abrirReserva(reserva);
		            }
		        });
			} else {
				imgEdit.setOnClickListener(null);
			}
			
			// SOLO ES DE LECTURA

			panel.addView(CreateViews.crearHeaderReservaTablet(this, reserva, false));

			panel.addView(CreateViews.crearCobroReserva(this, reserva));

			View panelContacto = CreateViews.crearContactoReserva(this, reserva);
			panel.addView(panelContacto);

			View panelObservaciones = CreateViews.crearObservacionesReserva(this, reserva);
			panel.addView(panelObservaciones);

			View panelComoNosConocieron = CreateViews.crearComoNosConocieronReserva(this, reserva);	
			panel.addView(panelComoNosConocieron);

			// panelPadre is the section given to the communications panel. It is the "how they
			// found us" panel when that is set, else observations when observations or pets have
			// text, else contact. onActivityResult passes the same panelPadre when it rebuilds the
			// communications panel.
			if (UsuarioSingleton.getInstance().isModComunicaciones()) {
				if (reserva.getConocer()>0) {
					panelPadre = panelComoNosConocieron;
				} else if ((reserva.getObservaciones()!=null && reserva.getObservaciones().length()>0) 
						|| (reserva.getMascotas()!=null && reserva.getMascotas().length()>0)
						) {
					panelPadre = panelObservaciones;
				} else {
					panelPadre = panelContacto;
				}

				panelComunicaciones = CreateViews.crearComunicacionesReserva(this, reserva, scrollViewVer, panelPadre, true);
				panel.addView(panelComunicaciones);
			}

			panel.addView(CreateViews.crearFechasReserva(this, reserva));

			loaderView.setVisibility(View.GONE);
			scrollViewVer.setVisibility(View.VISIBLE);
			panelVer.addView(view);

		}
	}


	/**
	 * Loads a fresh copy for editing, by server id when it is positive and by aux id otherwise,
	 * and builds the edit dialog around it. When the lookup returns null, no dialog opens.
	 */
	public void abrirReserva(final Reserva reserva) {

		boolean isAux = false;
		int id;
		if (reserva.getId()>0) {
			id = reserva.getId();
		} else {
			id = reserva.getIdAux();
			isAux = true;
		}
		reservaEdit = ConcentradorConsultas.getReservaEdit(this, id, isAux);

		if (reservaEdit!=null) {

			dialogEdit = new Dialog(this);
			Window window = dialogEdit.getWindow();
			// Window requires requestFeature before setContentView and setFeatureInt after it for
			// a custom title.
			window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
			dialogEdit.setContentView(R.layout.edit_reserva_activity_tablet);
			window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_edit_reserva_header);

			dialogEdit.setTitle(R.string.seleccionar_cliente);

			ImageView imgCerrar = (ImageView)dialogEdit.findViewById(R.id.imgCerrar);
			imgCerrar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogEdit.dismiss();
				}
			});

			ImageView imgGuardar = (ImageView)dialogEdit.findViewById(R.id.imgGuardar);
			imgGuardar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					guardarReserva();
				}
			});

			ImageView imgEliminar = (ImageView)dialogEdit.findViewById(R.id.imgEliminar);
			// Both ids at 0 on the loaded copy mean a new reservation, so the dialog shows the
			// "new" title and no delete icon.
			if (reservaEdit.getId()==0 && reservaEdit.getIdAux()==0) {
				((TextView)dialogEdit.findViewById(R.id.textoHeader)).setText(getResources().getString(R.string.nuevaReserva));
				imgEliminar.setVisibility(View.GONE);
				imgEliminar.setOnClickListener(null);
			} else {
				((TextView)dialogEdit.findViewById(R.id.textoHeader)).setText(getResources().getString(R.string.editarReserva));
				imgEliminar.setVisibility(View.VISIBLE);
				imgEliminar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						eliminarReserva();
					}
				});
			}

			ScrollView scrollView = (ScrollView)dialogEdit.findViewById(R.id.scrollView);
			LinearLayout panel = (LinearLayout)dialogEdit.findViewById(R.id.panel);

			// The CreateViews sections are added first because the field views fetched by id below
			// live inside them.
			panel.addView(CreateViews.crearSelectAlojamiento(this, reservaEdit));

			panel.addView(CreateViews.crearSelectFechas(this, reservaEdit));

			panel.addView(CreateViews.crearEditarOcupacion(this, reservaEdit));

			panel.addView(CreateViews.crearEditarCobro(this, reservaEdit));

			panel.addView(CreateViews.crearEditarObservaciones(this, reservaEdit));

			panel.addView(CreateViews.crearEditarContacto(this, reservaEdit));

			panel.addView(CreateViews.crearEditarConocieron(this, reservaEdit, objetosConocerEdit));

			panel.addView(CreateViews.crearEditarEstado(this, reservaEdit));

			dialogEdit.findViewById(R.id.loader).setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);

			setupUI(scrollView);

			spinnerAlojamientoEdit = (Spinner)dialogEdit.findViewById(R.id.spinnerAlojamiento);

			adultosEdit = (EditText)dialogEdit.findViewById(R.id.ocupacion_adultos);
			ninosEdit = (EditText)dialogEdit.findViewById(R.id.ocupacion_ninos);
			supletoriasEdit = (EditText)dialogEdit.findViewById(R.id.ocupacion_supletorias);
			mascotasEdit = (EditText)dialogEdit.findViewById(R.id.ocupacion_mascotas);
			importeEdit = (EditText)dialogEdit.findViewById(R.id.cobro_importe);
			senalEdit = (EditText)dialogEdit.findViewById(R.id.cobro_senal);
			fianzaEdit = (EditText)dialogEdit.findViewById(R.id.cobro_fianza);
			observacionesEdit = (EditText)dialogEdit.findViewById(R.id.observaciones_observaciones);

			nombreContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_nombre);
			apellido1ContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_apellido1);
			apellido2ContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_apellido2);
			telefono1ContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_telefono1);
			telefono2ContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_telefono2);
			emailContactoEdit= (EditText)dialogEdit.findViewById(R.id.contacto_email);
			filaMasDatosEdit = dialogEdit.findViewById(R.id.fila_mas_datos);
			filaNifEdit = dialogEdit.findViewById(R.id.fila_nif);
			filaDireccionEdit = dialogEdit.findViewById(R.id.fila_direccion);
			filaCpEdit = dialogEdit.findViewById(R.id.fila_cp);
			filaProvinciaEdit = dialogEdit.findViewById(R.id.fila_provincia);
			filaLocalidadEdit = dialogEdit.findViewById(R.id.fila_localidad);
			filaPaisEdit = dialogEdit.findViewById(R.id.fila_pais);
			// "More data" expands the hidden contact rows. The rows are also expanded at once when
			// any of the six extra fields of the reservation already has text.
			filaMasDatosEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mostrarCamposOcultosContacto();							
				}
			});

			if (!StringUtils.isEmpty(reservaEdit.getNifC1())
					|| !StringUtils.isEmpty(reservaEdit.getDireccionC1())
					|| !StringUtils.isEmpty(reservaEdit.getCpC1())
					|| !StringUtils.isEmpty(reservaEdit.getProvinciaC1())
					|| !StringUtils.isEmpty(reservaEdit.getLocalidadC1())
					|| !StringUtils.isEmpty(reservaEdit.getPaisC1())){
				mostrarCamposOcultosContacto();
			} 

			nifContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_nif);
			direccionContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_direccion);
			cpContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_cp);
			provinciaContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_provincia);
			localidadContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_localidad);
			paisContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_pais);
			notasContactoEdit = (EditText)dialogEdit.findViewById(R.id.contacto_notas);
			spinnerConocerEdit = (Spinner)dialogEdit.findViewById(R.id.conocieron_spinner);
			radioEstadoEdit = (RadioGroup)dialogEdit.findViewById(R.id.estado_estado);

			dialogEdit.show();
		}
	}

	/**
	 * Builds the five fixed states with ids 1 to 5 and names from resources. guardarReserva picks
	 * from this list by the checked radio button's position, so position k must hold the state
	 * that the k-th radio stands for.
	 */
	private void getEstados() {
		Estado e1 = new Estado();
		e1.setId(1);
		e1.setNombre(1, getResources());
		estadosEdit.add(e1);
		Estado e2 = new Estado();
		e2.setId(2);
		e2.setNombre(2, getResources());
		estadosEdit.add(e2);
		Estado e3 = new Estado();
		e3.setId(3);
		e3.setNombre(3, getResources());
		estadosEdit.add(e3);
		Estado e4 = new Estado();
		e4.setId(4);
		e4.setNombre(4, getResources());
		estadosEdit.add(e4);
		Estado e5 = new Estado();
		e5.setId(5);
		e5.setNombre(5, getResources());
		estadosEdit.add(e5);
	}

	/**
	 * Loads the "how they found us" options for the edit spinner: the user's own active options
	 * (baja 0) in their stored order. When the user has none, it falls back to the catalogue rows
	 * with id 5 or less, ordered by id. The first cursor is closed before the fallback query
	 * replaces c, and the final close handles whichever cursor is left.
	 */
	protected void getConocer() {

		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final String table = Conocer.nombre_tabla+" c JOIN "+UsuarioConocer.nombre_tabla+" uc ON uc."+UsuarioConocer.campoConocerId+" = c."+Conocer.campoId;
		final String[] projection = {
				"c."+Conocer.campoId, 
				"c."+Conocer.campoTexto
		};
		final String selection = "uc."+UsuarioConocer.campoUsuarioId+" = ? AND uc."+UsuarioConocer.campoBaja+" = 0";
		final String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+""};
		final String order = "uc."+UsuarioConocer.campoOrden;

		queryBuilder.setTables(table);

		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);

		if (c.moveToFirst()){
			do {
				Conocer o = crearConocerCursor(c);
				objetosConocerEdit.add(o);
			}while (c.moveToNext());
		} else {
			if (!c.isClosed()) {
				c.close();
			}
			// Sin opciones propias del usuario: se cargan las opciones por defecto
			final SQLiteQueryBuilder queryBuilder2 = new SQLiteQueryBuilder();
			final String table2 = Conocer.nombre_tabla;
			final String[] projection2 = {
					Conocer.campoId, 
					Conocer.campoTexto
			};
			// The fallback keeps only catalogue ids up to 5.
			final String selection2 = Conocer.campoId+" <= 5 ";
			final String order2 = Conocer.campoId;

			queryBuilder2.setTables(table2);

			c = queryBuilder2.query(db, projection2, selection2, null, null, null, order2);
			if (c.moveToFirst()){
				do {
					Conocer o = crearConocerCursor(c);
					objetosConocerEdit.add(o);
				}while (c.moveToNext());
			}

		}
		if (!c.isClosed()) {
			c.close();
		}
	}

	/**
	 * Column 0 is the id and column 1 the text in both queries of getConocer. A null text leaves
	 * the Conocer's text unset.
	 */
	protected Conocer crearConocerCursor(Cursor c) {
		Conocer conocer = new Conocer();
		conocer.setId(c.getInt(0));
		if (!c.isNull(1)) {
			conocer.setTexto(c.getString(1));
		}
		return conocer;
	}

	/**
	 * Fills clientesEdit, the source of the client picker, with the user's clients from the synced
	 * and local tables in one UNION. They are sorted by name and first surname ignoring case, then
	 * by second surname. The user id is bound once per SELECT.
	 */
	protected void getClientes() {
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final String table = Cliente.nombre_tabla;
		final String table_local = Cliente.nombre_tabla_local;
		final String[] projection = {
				Cliente.campoId, 
				Cliente.campoIdAux, 
				Cliente.campoNombre, 
				Cliente.campoApell1, 
				Cliente.campoApell2, 
				Cliente.campoProvincia,
				Cliente.campoLocalidad,
				Cliente.campoTelefono1,
				Cliente.campoTelefono2,
				Cliente.campoEmail,
				Cliente.campoNotas,
				Cliente.campoAlta,
				Cliente.campoNif,
				Cliente.campoDireccion,
				Cliente.campoCP,
				Cliente.campoPais
		};

		String selection = Cliente.campoUsuarioId+" = ? ";
		String order = Cliente.campoNombre+" COLLATE NOCASE"+", "+Cliente.campoApell1+" COLLATE NOCASE"+", "+Cliente.campoApell2;

		queryBuilder.setTables(table);
		String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		queryBuilder.setTables(table_local);
		String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);

		String[] queries = {uno, dos};

		String sq = queryBuilder.buildUnionQuery(queries, order, null);

		final String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+"", UsuarioSingleton.getInstance().getId()+""};

		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);

		if (c.moveToFirst()){
			do {
				Cliente o = crearClienteCursor(c);
				clientesEdit.add(o);
			}while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}

	}

	/**
	 * Column indexes follow the projection in getClientes, so reordering that array breaks this
	 * mapping. Name and alta are read without a null check.
	 */
	protected Cliente crearClienteCursor(Cursor c) {

		Cliente cliente = new Cliente();

		cliente.setId(c.getInt(0));
		cliente.setIdAux(c.getInt(1));
		cliente.setNombre(c.getString(2));

		if (!c.isNull(3)) {
			cliente.setApellido1(c.getString(3));
		}

		if (!c.isNull(4)) {
			cliente.setApellido2(c.getString(4));
		}

		if (!c.isNull(5)) {
			cliente.setProvincia(c.getString(5));
		}

		if (!c.isNull(6)) {
			cliente.setLocalidad(c.getString(6));
		}

		if (!c.isNull(7)) {
			cliente.setTelefono1(c.getString(7));
		}

		if (!c.isNull(8)) {
			cliente.setTelefono2(c.getString(8));

		}
		if (!c.isNull(9)) {
			cliente.setEmail(c.getString(9));
		}

		if (!c.isNull(10)) {
			cliente.setNotas(c.getString(10));
		}

		cliente.setAlta(Utils.stringToDate(c.getString(11)));

		if (!c.isNull(12)) {
			cliente.setNif(c.getString(12));
		}
		if (!c.isNull(13)) {
			cliente.setDireccion(c.getString(13));
		}
		if (!c.isNull(14)) {
			cliente.setCp(c.getString(14));
		}
		if (!c.isNull(15)) {
			cliente.setPais(c.getString(15));
		}

		return cliente;
	}

	/**
	 * Unlinks the client from the reservation being edited by setting both ids to 0 and the client
	 * object to null. It empties every contact field and swaps the "remove" button for "search".
	 * The name and first surname become editable again. On API 16 and later they take the
	 * second-surname field's background drawable; older versions get plain white.
	 */
	public void quitarCliente(View v) {
		reservaEdit.setClienteC1(0);
		reservaEdit.setClienteAuxC1(0);
		reservaEdit.setClienteObj(null);

		nombreContactoEdit.setText("");
		apellido1ContactoEdit.setText("");
		nombreContactoEdit.setFocusable(true);
		nombreContactoEdit.setFocusableInTouchMode(true);
		nombreContactoEdit.setBackgroundColor(getResources().getColor(R.color.white));
		apellido1ContactoEdit.setFocusable(true);	
		apellido1ContactoEdit.setFocusableInTouchMode(true);
		if (isSDK16()) {
			ponerBackground(nombreContactoEdit, apellido2ContactoEdit.getBackground());
			ponerBackground(apellido1ContactoEdit, apellido2ContactoEdit.getBackground());
		} else {
			nombreContactoEdit.setBackgroundColor(getResources().getColor(R.color.white));
			apellido1ContactoEdit.setBackgroundColor(getResources().getColor(R.color.white));
		}
		apellido2ContactoEdit.setText("");
		telefono1ContactoEdit.setText("");
		telefono2ContactoEdit.setText("");		
		emailContactoEdit.setText("");
		nifContactoEdit.setText("");
		direccionContactoEdit.setText("");
		cpContactoEdit.setText("");
		provinciaContactoEdit.setText("");
		localidadContactoEdit.setText("");
		paisContactoEdit.setText("");
		notasContactoEdit.setText("");

		dialogEdit.findViewById(R.id.contacto_quitarCliente).setVisibility(RelativeLayout.GONE);
		dialogEdit.findViewById(R.id.contacto_buscarCliente).setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Copies the dialog fields into reservaEdit and checks them with validar. Numbers go through
	 * Utils.stringToInt and stringToDouble, and pets stay as text. Validation errors are listed in
	 * an alert. Otherwise guardar runs, after an OK confirmation when other reservations overlap;
	 * choosing "no" saves nothing and leaves the dialog open.
	 */
	private void guardarReserva() {

		// OCUPACION
		reservaEdit.setAdultos(Utils.stringToInt(adultosEdit.getText().toString()));
		reservaEdit.setNinos(Utils.stringToInt(ninosEdit.getText().toString()));
		reservaEdit.setSupletorias(Utils.stringToInt(supletoriasEdit.getText().toString()));
		reservaEdit.setMascotas(mascotasEdit.getText().toString());

		// COBRO
		reservaEdit.setImporte(Utils.stringToDouble(importeEdit.getText().toString()));
		reservaEdit.setSenal(Utils.stringToDouble(senalEdit.getText().toString()));
		reservaEdit.setFianza(Utils.stringToDouble(fianzaEdit.getText().toString()));

		// OBSERVACIONES
		reservaEdit.setObservaciones(observacionesEdit.getText().toString());

		// CONTACTO
		reservaEdit.setNombreC1(nombreContactoEdit.getText().toString());
		reservaEdit.setApellido1C1(apellido1ContactoEdit.getText().toString());
		reservaEdit.setApellido2C1(apellido2ContactoEdit.getText().toString());
		reservaEdit.setTelefonoC1(telefono1ContactoEdit.getText().toString());
		reservaEdit.setMovilC1(telefono2ContactoEdit.getText().toString());
		reservaEdit.setEmailC1(emailContactoEdit.getText().toString());
		reservaEdit.setNifC1(nifContactoEdit.getText().toString());
		reservaEdit.setDireccionC1(direccionContactoEdit.getText().toString());
		reservaEdit.setCpC1(cpContactoEdit.getText().toString());
		reservaEdit.setProvinciaC1(provinciaContactoEdit.getText().toString());
		reservaEdit.setLocalidadC1(localidadContactoEdit.getText().toString());
		reservaEdit.setPaisC1(paisContactoEdit.getText().toString());
		reservaEdit.setComentarioC1(notasContactoEdit.getText().toString());
		reservaEdit.setModificacion(TimeUtils.getDateSinc());

		// CONOCER
		int indexConocer = spinnerConocerEdit.getSelectedItemPosition();
		// Spinner position 0 means no choice and stores 0. Position n maps to
		// objetosConocerEdit[n-1]. Example: position 3 stores the id of the third option.
		if (indexConocer>0) {
			reservaEdit.setConocer(objetosConocerEdit.get(indexConocer-1).getId());
		} else {
			reservaEdit.setConocer(0);
		}

		// ESTADO
		int radioButtonID = radioEstadoEdit.getCheckedRadioButtonId();
		// Precondition: one radio button is checked. Its child index picks the state; for example,
		// the third radio gives estadosEdit[2], which is id 3.
		View radioButton = radioEstadoEdit.findViewById(radioButtonID);
		int indexEstado = radioEstadoEdit.indexOfChild(radioButton);
		reservaEdit.setEstado(estadosEdit.get(indexEstado).getId());
		reservaEdit.setEstadoObj(estadosEdit.get(indexEstado));

		// VALIDAR
		List<String> errores = reservaEdit.validar(getResources());
		// All errors go into a single alert, separated by blank lines. The edit dialog stays open
		// so they can be corrected.
		if (errores.size()>0) {
			StringBuilder sb = new StringBuilder();
			for (String e : errores) {
				sb.append(e);
				sb.append("\n\n");
			}
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(sb.toString())
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else {
			// CONFIRMAR SI HAY RESERVAS SIMULTÁNEAS
			List<Reserva> reservasSimul = ConcentradorConsultas.obtenerReservasSimultaneas(this, reservaEdit);
			// Each overlapping reservation becomes one line with its entry, exit, state name and
			// contact name, placed between the two resource texts.
			if (reservasSimul.size()>0) {
				String txtSimul = "";
				for (Reserva resSimul :  reservasSimul) {
					txtSimul += " - "+Utils.dateToString(resSimul.getEntrada());
					txtSimul += " - "+Utils.dateToString(resSimul.getSalida());
					txtSimul += " "+resSimul.getEstadoObj().getNombre();
					txtSimul += " "+resSimul.getNombreC1()+resSimul.getApellido1C1()+"\n";
				}
				txtSimul = getResources().getString(R.string.textoReservasSimul1)+"\n\n"+txtSimul+"\n"+getResources().getString(R.string.textoReservasSimul2)+"\n";
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(txtSimul)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						guardar();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			} else {
				guardar();
			}
		}
	}

	/**
	 * Writes reservaEdit with ReservaDB.insertAPP; a returned id below 1 shows the generic error
	 * and stops. It then offers to keep the contact as a client. A linked client is updated only
	 * if hayDatosReservaCambiados reports a change and the user agrees. An unlinked contact can be
	 * created and linked to the reservation. After a successful insert, every path ends in avisar
	 * with a code that sincFinalize turns into a notice.
	 */
	private void guardar() {
		// GUARDAR RESERVA EN LA BD
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		long idRes = ReservaDB.insertAPP(db, reservaEdit);
		if (idRes<1) {
			mostrarError();
		} else {
			// VER SI HAY QUE GUARDAR NUEVO CLIENTE
			if (reservaEdit.getId()==0) {
				// A new reservation has id 0, so the row id returned by insertAPP is stored as
				// idAux. Later steps such as ReservaDB.updateCliente then receive a reservation
				// that carries its local key.
				reservaEdit.setIdAux((int)idRes);
			}
			final Cliente cliente = new Cliente();
			cliente.setId(reservaEdit.getClienteC1());
			cliente.setIdAux(reservaEdit.getClienteAuxC1());
			cliente.setUsuario(UsuarioSingleton.getInstance().getId());
			cliente.setNombre(reservaEdit.getNombreC1());
			cliente.setApellido1(reservaEdit.getApellido1C1());
			cliente.setApellido2(reservaEdit.getApellido2C1());
			cliente.setTelefono1(reservaEdit.getTelefonoC1());
			cliente.setTelefono2(reservaEdit.getMovilC1());
			cliente.setEmail(reservaEdit.getEmailC1());
			cliente.setNif(reservaEdit.getNifC1());
			cliente.setDireccion(reservaEdit.getDireccionC1());
			cliente.setCp(reservaEdit.getCpC1());
			cliente.setProvincia(reservaEdit.getProvinciaC1());
			cliente.setLocalidad(reservaEdit.getLocalidadC1());
			cliente.setPais(reservaEdit.getPaisC1());
			cliente.setNotas(reservaEdit.getComentarioC1());

			// A linked client is one with either id positive. Its original alta is copied from
			// getClienteObj(), which must therefore be non-null whenever a client id is set;
			// ponerCliente sets both together.
			if (reservaEdit.getClienteC1()>0 || reservaEdit.getClienteAuxC1()>0) {
				// CONFIRMAR SI QUIERE ACTUALIZAR CLIENTE
				cliente.setAlta(reservaEdit.getClienteObj().getAlta());
				// VER SI HAN CAMBIADO ALGO EL CLIENTE
				if (reservaEdit.getClienteObj().hayDatosReservaCambiados(cliente)) {
					new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.guardarCambiosCliente))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							DBHelper dbh = new DBHelper(PrincipalTabletActivity.this);
							SQLiteDatabase db = dbh.getWritableDatabase();
							// A result above 0 counts as success. Otherwise code 1 reports that
							// the client update failed while the reservation was saved.
							long idCliente = ClienteDB.updateDatosReserva(db, cliente);
							if (idCliente>0) {
								avisar(0);
							} else {
								avisar(1);
							}
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							avisar(0);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();

				} else {
					avisar(0);
				}

			} else {
				// CONFIRMAR SI QUIERE CREAR NUEVO CLIENTE
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(getResources().getString(R.string.guardarNuevoCliente))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						DBHelper dbh = new DBHelper(PrincipalTabletActivity.this);
						SQLiteDatabase db = dbh.getWritableDatabase();
						// The returned id of a new client links the reservation through
						// ReservaDB.updateCliente, where exactly one updated row means success.
						// Code 3 means the client was saved but the link failed; code 2 means the
						// client could not be saved.
						long idCliente = ClienteDB.updateDatosReserva(db, cliente);
						if (idCliente>0) {
							// Actualizar Reserva
							int result = ReservaDB.updateCliente(db, reservaEdit, (int)idCliente);
							if (result==1) {														
								avisar(0);
							} else {
								avisar(3);
							}
						} else {
							avisar(2);
						}						
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						avisar(0);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

			}
		}
	}

	/**
	 * Asks for confirmation before deleting reservaEdit. Exactly one deleted row leads to
	 * avisar(4); any other count shows the generic error.
	 */
	private void eliminarReserva() {
		new AlertDialog.Builder(this)
		.setTitle("AppReserva")
		.setMessage(getResources().getString(R.string.eliminarReserva))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				DBHelper dbh = new DBHelper(PrincipalTabletActivity.this);
				SQLiteDatabase db = dbh.getWritableDatabase();

				int result = ReservaDB.delete(db, reservaEdit);
				if (result==1) {
					avisar(4);
				} else {
					mostrarError();
				}
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 

			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}


	/**
	 * Stores the outcome code for sincFinalize and starts a sync behind a non-cancelable spinner.
	 * The notice therefore appears only after the sync, and the screen is rebuilt from synced
	 * data.
	 */
	private void avisar(int mensaje) {

		codigoMensajeAvisar = mensaje;

		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.sincronizando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		new SincTask(this, pd, this).execute();
	}

	private void mostrarError() {
		new AlertDialog.Builder(this)
		.setTitle("AppReserva")
		.setMessage(getResources().getString(R.string.errorGeneral))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 

			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	public void mostrarFechaEntrada(View v) {
		mostrarFecha(true);
	}

	public void mostrarFechaSalida(View v) {
		mostrarFecha(false);
	}

	/**
	 * Opens a date picker with an optional time picker for the entry or exit of reservaEdit.
	 * Unchecking the time box hides the time picker and sets 00:01, which ponerFecha treats as "no
	 * time" and leaves out of the button text. Checking it proposes 17:00 for entry and 12:00 for
	 * exit. A stored time other than 00:01 starts with the box checked.
	 */
	public void mostrarFecha(final boolean esEntrada) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_fecha);

		if (esEntrada) {
			dialog.setTitle(R.string.llegada);
		} else {
			dialog.setTitle(R.string.salida);
		}

		final DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.datePicker);
		final TimePicker timepicker = (TimePicker)dialog.findViewById(R.id.timePicker);
		timepicker.setIs24HourView(true);

		Calendar cal = new GregorianCalendar();

		if (esEntrada) {
			cal.setTime(reservaEdit.getEntrada());
		} else {
			cal.setTime(reservaEdit.getSalida());			
		}

		// Calendar months are zero-based, as DatePicker expects, so the fields pass through
		// unchanged.
		datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		CheckBox chkHora = (CheckBox)dialog.findViewById(R.id.chkHora);
		chkHora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (esEntrada) {
						timepicker.setCurrentHour(17);
						timepicker.setCurrentMinute(0);
					} else {
						timepicker.setCurrentHour(12);
						timepicker.setCurrentMinute(0);
					}
					timepicker.setVisibility(View.VISIBLE);
				} else {
					timepicker.setVisibility(View.GONE);
					timepicker.setCurrentHour(0);
					timepicker.setCurrentMinute(1);
				}
			}
		});

		int hora = cal.get(Calendar.HOUR_OF_DAY);
		int minuto = cal.get(Calendar.MINUTE);	

		timepicker.setCurrentHour(hora);
		timepicker.setCurrentMinute(minuto);

		if (hora!=0 || minuto!=1) {
			chkHora.setChecked(true);
			timepicker.setVisibility(View.VISIBLE);
		}

		final Button btnAceptar = (Button)dialog.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ponerFecha(datepicker, timepicker, esEntrada);
				dialog.dismiss();
			}
		});

		final Button btnCancelar = (Button)dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Writes the picked date and time, with seconds at 0, into reservaEdit. It then refreshes the
	 * button texts, redraws the dialog's month grid on the entry month and updates the night
	 * count.
	 */
	protected void ponerFecha(DatePicker datepicker, TimePicker timepicker, boolean esEntrada) {

		int day = datepicker.getDayOfMonth();
		int month = datepicker.getMonth();
		int year = datepicker.getYear();
		int hour = timepicker.getCurrentHour();
		int minute = timepicker.getCurrentMinute();

		Calendar cal = new GregorianCalendar();
		cal.set(year, month, day, hour, minute, 0);

		if (esEntrada) {
			reservaEdit.setEntrada(cal.getTime());
			String txtEntrada = "<b>"+"Llegada"+"</b>"+"<br/>"+Utils.dateToString(reservaEdit.getEntrada());
			// 00:01 marks "no time chosen", so only the date is shown; any other time adds HH:MM.
			// Example: hour 9 and minute 5 give 09:05.
			if (hour!=0 || minute!=1) {
				txtEntrada += "<br/>"+Utils.padLeft(hour, 2)+":"+Utils.padLeft(minute, 2);
			}
			((Button)dialogEdit.findViewById(R.id.btnEntrada)).setText(Html.fromHtml(txtEntrada));
			// When compararSoloFecha(entry, exit) is 0 or more, the exit moves to the day after
			// the new entry at 00:01. Example: entry and exit both on day 10 compare as 0, so the
			// exit becomes day 11.
			if (Utils.compararSoloFecha(reservaEdit.getEntrada(), reservaEdit.getSalida())>=0) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 1);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.DATE, 1);
				reservaEdit.setSalida(cal.getTime());
				String txtSalida = "<b>"+"Salida"+"</b>"+"<br/>"+Utils.dateToString(reservaEdit.getSalida());
				((Button)dialogEdit.findViewById(R.id.btnSalida)).setText(Html.fromHtml(txtSalida));
			}
		} else {
			reservaEdit.setSalida(cal.getTime());
			String txtSalida = "<b>"+"Salida"+"</b>"+"<br/>"+Utils.dateToString(reservaEdit.getSalida());
			if (hour!=0 || minute!=1) {
				txtSalida += "<br/>"+Utils.padLeft(hour, 2)+":"+Utils.padLeft(minute, 2);
			}
			((Button)dialogEdit.findViewById(R.id.btnSalida)).setText(Html.fromHtml(txtSalida));
		}

		cal.setTime(reservaEdit.getEntrada());
		GridView gridview = (GridView)dialogEdit.findViewById(R.id.grid_calendario);
		TextView mnv1 = (TextView)dialogEdit.findViewById(R.id.text_month);
		// The mini calendar is redrawn on the entry's month, with reservaEdit passed instead of a
		// listener.
		new MyCalendar(this, gridview, mnv1, null, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), reservaEdit);

		// The night count is TimeUtils.diasEntre(entrada, salida), taken after any exit adjustment
		// above.
		int diff = TimeUtils.diasEntre(reservaEdit.getEntrada(), reservaEdit.getSalida());
		String nochesTxt = "<b>"+getResources().getString(R.string.noches)+": "+diff;
		((TextView)dialogEdit.findViewById(R.id.noches)).setText(Html.fromHtml(nochesTxt));

	}			

	/**
	 * JELLY_BEAN is API 16, the first level with View.setBackground. ponerBackground is called
	 * only after this check.
	 */
	@SuppressLint("NewApi")
	private boolean isSDK16() {
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN);
	}    

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void ponerBackground(View v, Drawable background) {
		v.setBackground(background);
	}

	/**
	 * Opens a searchable list over clientesEdit. Choosing an item fills the contact through
	 * ponerCliente and closes the picker. The adapter is kept in clienteAdapterEdit so the text
	 * watcher filters that same instance.
	 */
	public void buscarCliente(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_select_cliente);
		dialog.setTitle(R.string.seleccionar_cliente);

		ListView lv = (ListView)dialog.findViewById(R.id.listView);
		clienteAdapterEdit = new ClienteAdapter(clientesEdit, this);
		lv.setAdapter(clienteAdapterEdit);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
				ponerCliente((Cliente)parentAdapter.getAdapter().getItem(position));
				dialog.dismiss();
			}
		});
		registerForContextMenu(lv);
		lv.setTextFilterEnabled(true);
		EditText busquedaTxt = (EditText)dialog.findViewById(R.id.busquedaTxt);
		busquedaTxt.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When an edit removes text (count < before; deleting one letter gives before 1
				// and count 0), resetData runs on the adapter before the new filter string is
				// applied.
				if (count< before) {
					clienteAdapterEdit.resetData();
				}
				clienteAdapterEdit.getFilter().filter(s.toString());
			}
			public void afterTextChanged(Editable s) {

			}
		});

		Button btnCancelar = (Button)dialog.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Links the chosen client. A positive server id goes to clienteC1; otherwise the aux id goes
	 * to clienteAuxC1. The object is kept for guardar's change check. Name and first surname are
	 * copied and locked, with focus disabled and the disabled colour, so they stay those of the
	 * linked client. All extra rows are shown and "search" is swapped for "remove".
	 */
	private void ponerCliente(Cliente cliente) {
		if (cliente.getId()>0) {
			reservaEdit.setClienteC1(cliente.getId());
		} else {
			reservaEdit.setClienteAuxC1(cliente.getIdAux());
		}
		reservaEdit.setClienteObj(cliente);

		nombreContactoEdit.setText(cliente.getNombre());
		apellido1ContactoEdit.setText(cliente.getApellido1());
		nombreContactoEdit.setFocusable(false);
		nombreContactoEdit.setBackgroundColor(getResources().getColor(R.color.disabled));
		apellido1ContactoEdit.setFocusable(false);
		apellido1ContactoEdit.setBackgroundColor(getResources().getColor(R.color.disabled));
		apellido2ContactoEdit.setText(cliente.getApellido2());
		telefono1ContactoEdit.setText(cliente.getTelefono1());
		telefono2ContactoEdit.setText(cliente.getTelefono2());		
		emailContactoEdit.setText(cliente.getEmail());
		nifContactoEdit.setText(cliente.getNif());
		direccionContactoEdit.setText(cliente.getDireccion());
		cpContactoEdit.setText(cliente.getCp());
		provinciaContactoEdit.setText(cliente.getProvincia());
		localidadContactoEdit.setText(cliente.getLocalidad());
		paisContactoEdit.setText(cliente.getPais());
		notasContactoEdit.setText(cliente.getNotas());

		mostrarCamposOcultosContacto();

		dialogEdit.findViewById(R.id.contacto_buscarCliente).setVisibility(RelativeLayout.GONE);
		dialogEdit.findViewById(R.id.contacto_quitarCliente).setVisibility(RelativeLayout.VISIBLE);
	}

	private void mostrarCamposOcultosContacto() {
		filaMasDatosEdit.setVisibility(RelativeLayout.GONE);
		filaNifEdit.setVisibility(RelativeLayout.VISIBLE);
		filaDireccionEdit.setVisibility(RelativeLayout.VISIBLE);
		filaCpEdit.setVisibility(RelativeLayout.VISIBLE);
		filaProvinciaEdit.setVisibility(RelativeLayout.VISIBLE);
		filaLocalidadEdit.setVisibility(RelativeLayout.VISIBLE);
		filaPaisEdit.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Shows one request in the right panel and makes it objetoSeleccionado. A request in state 1
	 * moves to state 2 on first view: it is saved, removed from the unread list, its row label is
	 * changed, and it is synced. The notification is cancelled once no unread requests remain.
	 */
	public void cargarSolicitud(int solicitudId) {

		txtHeaderDerecha.setText("");
		imgEdit.setVisibility(View.GONE);

		panelVer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.ver_solicitud_activity, null, false);
		View loaderView = view.findViewById(R.id.loader);
		scrollViewVer = (ScrollView)view.findViewById(R.id.scrollView);
		LinearLayout panel = (LinearLayout)view.findViewById(R.id.panel);

		Solicitud solicitud = ConcentradorConsultas.getSolicitudVer(this, solicitudId);

		if (solicitud!=null) {
			objetoSeleccionado = solicitud;
			isOcupadaViewSeleccionada = false;

			txtHeaderDerecha.setText(getResources().getString(R.string.solicitud));

			// SI NO ESTA LEIDA LA PONGO COMO LEIDA
			if (solicitud.getEstado()==1) {
				solicitud.setEstado(2);
				solicitud.setModificacion(TimeUtils.getDateSinc());
				DBHelper dbh = new DBHelper(this);
				SQLiteDatabase db = dbh.getReadableDatabase();
				SolicitudDB.insert(db, solicitud);
				// Boxing with Integer.valueOf makes remove match the id value; on a List, an int
				// argument would remove by index instead.
				UsuarioSingleton.getInstance().getSolicitudesNoLeidas().remove(Integer.valueOf(solicitud.getId()));

				if (UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size()==0) {
					NotificationManager nMgr = (NotificationManager)getSystemService(Activity.NOTIFICATION_SERVICE);
					nMgr.cancel(VerSolicitudActivity.ID_NOTIFICATION);
				}

				// Relies on viewSeleccionada being the row that was clicked; ClickVerSolicitud
				// sets it before calling this method.
				TextView estado = ((TextView)viewSeleccionada.findViewById(R.id.estadoHeader));
				estado.setTextColor(getResources().getColor(R.color.estado_verde));
				estado.setText(getResources().getString(R.string.leida));

				// Actualizo el número de solicitudes no leídas
				ponerNumSolicitudes();

				// SINCRONIZAR LA SOLICITUD COMO LEIDA
				ProgressDialog pd = new ProgressDialog(this);
				pd.setTitle("AppReserva");
				pd.setMessage(getResources().getString(R.string.sincronizando));
				pd.setCancelable(false);
				pd.setIndeterminate(true);		
				// Any non-null value tells sincFinalize to rebuild the screen without showing a
				// notice.
				msgSolicitudCambiada = "cambiar";
				new SincTask(this, pd, this).execute();
				// The request list is rebuilt at once from the data just written locally, keeping
				// the selection.
				recargarListaSolicitudes(true);
			}

			panel.addView(CreateViews.crearHeaderSolicitud(this, solicitud, false));

			View panelOtrosDatos = CreateViews.crearOtrosDatosSolicitud(this, solicitud);
			panel.addView(panelOtrosDatos);

			panelPadre = panelOtrosDatos;
			// The actions section is added only when the request is not in state 3 and
			// compararSoloFecha(exit, today) is 0 or more. It then replaces "other data" as the
			// anchor for communications.
			if (solicitud.getEstado()!=3 && Utils.compararSoloFecha(solicitud.getSalida(), new Date())>=0) {
				panelPadre = CreateViews.crearAccionesSolicitud(this, solicitud);
				panel.addView(panelPadre);
			}
			if (UsuarioSingleton.getInstance().isModComunicaciones()) {
				panelComunicaciones = CreateViews.crearComunicacionesSolicitud(this, solicitud, scrollViewVer, panelPadre, true);
				panel.addView(panelComunicaciones);
			}

			panel.addView(CreateViews.crearFechasSolicitud(this, solicitud));

			loaderView.setVisibility(View.GONE);
			scrollViewVer.setVisibility(View.VISIBLE);
			panelVer.addView(view);
		}
	}

	/**
	 * Turns the selected request into reservations. With several accommodations, a dialog shows
	 * one checkbox per accommodation, pre-checked when the request names it. Accept needs at least
	 * one checked box; otherwise an error line appears and the dialog stays open. With exactly one
	 * accommodation, crearReserva is called directly with its id.
	 */
	public void pasarAReserva(View v) {

		if (objetoSeleccionado!=null && objetoSeleccionado instanceof Solicitud) {

			final Solicitud solicitud = (Solicitud)objetoSeleccionado;

			final List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();

			final List<Integer> alojsSeleccionados = new ArrayList<Integer>();
			final List<CheckBox> chks = new ArrayList<CheckBox>();

			if (alojs.size()>1) {
				//Si hay mas de un alojamiento, dejo elegir

				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_alojamientos);
				dialog.setTitle(R.string.seleccionar);

				final LinearLayout panelChecksAlojamientos = (LinearLayout)dialog.findViewById(R.id.panelChecksAlojamientos);

				final View mensajeError = dialog.findViewById(R.id.seleccionarAlojamientosError);

				final Button btnAceptar = (Button)dialog.findViewById(R.id.btnAceptar);

				//Checkboxes alojamientos
				for (int i=0; i<alojs.size(); i++) {

					final Alojamiento aloj = alojs.get(i);

					CheckBox chk = new CheckBox(this);
					// The tag holds the accommodation id, so Accept reads it back from the
					// checkbox itself.
					chk.setTag(aloj.getId());
					chk.setText(aloj.getNombre());

					// Si el alojamiento ya está seleccionado (viene de solicitud) está chequeado
					for (Alojamiento a : solicitud.getAlojamientos()) {
						if (a.getId() == aloj.getId()) {
							chk.setChecked(true);
						}						
					}

					panelChecksAlojamientos.addView(chk);
					chks.add(chk);
				}			

				btnAceptar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (CheckBox chk : chks) {
							if (chk.isChecked()) {
								// alojsSeleccionados is shared by every Accept tap. With no boxes
								// checked nothing is added, so a later tap starts from an empty
								// list.
								alojsSeleccionados.add((Integer)chk.getTag());
							}
						}
						if (alojsSeleccionados.size()>0) {
							crearReserva(solicitud, alojsSeleccionados);
							dialog.dismiss();
						} else {
							mensajeError.setVisibility(View.VISIBLE);
						}
					}
				});
				Button btnCancelar = (Button)dialog.findViewById(R.id.btnCancelar);
				btnCancelar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();

			} else {
				//Si hay solo un alojamiento, la añade directamente
				alojsSeleccionados.add(alojs.get(0).getId());
				crearReserva(solicitud, alojsSeleccionados);
			}

		}
	}

	/**
	 * Builds a reservation in state 1 from the request and saves it locally, then sets the request
	 * to state 3 and starts a sync. Both dates are set to 00:01, the "no time" value of the date
	 * dialog. One Alojamiento that holds only an id is added for each chosen accommodation.
	 */
	private void crearReserva(Solicitud sol, List<Integer> alojsSeleccionados) {
		Reserva reserva = new Reserva();
		reserva.setEstado(1);

		Calendar ent = new GregorianCalendar();
		ent.setTime(sol.getEntrada());
		ent.set(Calendar.HOUR_OF_DAY, 0);
		ent.set(Calendar.MINUTE, 1);
		ent.set(Calendar.SECOND, 0);
		ent.set(Calendar.MILLISECOND, 0);
		reserva.setEntrada(ent.getTime());

		Calendar sal = new GregorianCalendar();
		sal.setTime(sol.getSalida());
		sal.set(Calendar.HOUR_OF_DAY, 0);
		sal.set(Calendar.MINUTE, 1);
		sal.set(Calendar.SECOND, 0);
		sal.set(Calendar.MILLISECOND, 0);
		reserva.setSalida(sal.getTime());

		reserva.setAdultos(sol.getAdultos());
		reserva.setNinos(sol.getNinos());
		reserva.setNombreC1(sol.getNombre());
		reserva.setApellido1C1(sol.getApellido1());
		reserva.setApellido2C1(sol.getApellido2());
		if (sol.getTelefono()!=null && sol.getTelefono().length()>0) {
			// A phone starting with "6" is stored with setMovilC1 and any other with
			// setTelefonoC1. A null or empty phone sets neither.
			if (sol.getTelefono().startsWith("6")) {
				reserva.setMovilC1(sol.getTelefono());
			} else {
				reserva.setTelefonoC1(sol.getTelefono());
			}
		}
		reserva.setEmailC1(sol.getEmail());

		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();	

		for (Integer idAloj : alojsSeleccionados) {
			Alojamiento a = new Alojamiento();
			a.setId(idAloj);
			reserva.getAlojamientosObj().add(a);
		}

		ReservaDB.insertAPP(db, reserva);

		// CAMBIAR EL ESTADO DE LA SOLICITUD
		sol.setEstado(3);
		sol.setModificacion(TimeUtils.getDateSinc());
		SolicitudDB.insert(db, sol);

		// SINCRONIZAR
		Intent intent = getIntent();
		// Puts ACTUALIZAR on this activity's own intent; it is the same extra that
		// onActivityResult reacts to.
		intent.putExtra(ACTUALIZAR, "si");

		msgCreadaReserva = getResources().getString(R.string.pasarAReservaUnoOK);
		// The plural message is used when more than one accommodation was chosen.
		if (alojsSeleccionados.size()>1) {
			msgCreadaReserva = getResources().getString(R.string.pasarAReservaOK);

		}

		// The status label of the selected row is updated at once. msgCreadaReserva makes
		// sincFinalize show the notice and rebuild the screen after the sync.
		TextView estado = ((TextView)viewSeleccionada.findViewById(R.id.estadoHeader));
		estado.setTextColor(getResources().getColor(R.color.estado_gris));
		estado.setText(getResources().getString(R.string.creadaReserva));

		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.sincronizando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		new SincTask(this, pd, this).execute();
	}

	/**
	 * Sets the selected request to state 0, saves it and starts a sync. It then rebuilds the
	 * loaded request pages without keeping the selection, and ponerTab(false) selects the top row
	 * of the visible tab.
	 */
	public void descartar(View v) {
		if (objetoSeleccionado!=null && objetoSeleccionado instanceof Solicitud) {
			Solicitud solicitud = (Solicitud)objetoSeleccionado;
			// CAMBIAR EL ESTADO DE LA SOLICITUD A 0
			solicitud.setEstado(0);
			solicitud.setModificacion(TimeUtils.getDateSinc());
			DBHelper dbh = new DBHelper(this);
			SQLiteDatabase db = dbh.getReadableDatabase();
			SolicitudDB.insert(db, solicitud);

			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.sincronizando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			msgSolicitudCambiada = "cambiar";
			new SincTask(this, pd, this).execute();
			recargarListaSolicitudes(false);
			ponerTab(false);
		}
	}

	/**
	 * Sets the selected request back to state 2, saves it and starts a sync. The request pages are
	 * rebuilt and the top row of the visible tab is selected, as in descartar.
	 */
	public void recuperar(View v) {
		if (objetoSeleccionado!=null && objetoSeleccionado instanceof Solicitud) {
			Solicitud solicitud = (Solicitud)objetoSeleccionado;
			// CAMBIAR EL ESTADO DE LA SOLICITUD A LEIDA
			solicitud.setEstado(2);
			solicitud.setModificacion(TimeUtils.getDateSinc());
			DBHelper dbh = new DBHelper(this);
			SQLiteDatabase db = dbh.getReadableDatabase();
			SolicitudDB.insert(db, solicitud);

			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.sincronizando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);	
			msgSolicitudCambiada = "cambiar";
			new SincTask(this, pd, this).execute();
			recargarListaSolicitudes(false);
			ponerTab(false);
		}

	}

	/**
	 * Clears the right panel, hides the edit icon and shows the "nothing selected" text, using the
	 * request version for code 1 and the reservation version for any other code.
	 */
	public void ponerNoSeleccionada(int codigo) {

		String texto = getResources().getString(R.string.reservaNoSeleccionada);
		if (codigo==1) {
			texto = getResources().getString(R.string.solicitudNoSeleccionada);
		}
		txtHeaderDerecha.setText(texto);
		imgEdit.setVisibility(View.GONE);

		panelVer.removeAllViews();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called through CalendarListener when a day cell is tapped. The cell tag is
	 * day-month-year-type, and parts 2, 1 and 0 build the new daySelected. The month part goes
	 * into GregorianCalendar unchanged, so it is used as a zero-based month. The screen then
	 * switches to the day tab and selects the first reservation of that day.
	 */
	public void onCellSelected(View view) {

		// The old highlight is removed first because seleccionarCelda moves gridviewSelected to
		// the grid of the tapped cell.
		deseleccionarCelda();
		seleccionarCelda(view);

		String[] f = ((String)view.getTag()).split("-");
		daySelected = new GregorianCalendar(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));

		actualTab=1;
		refreshListaDia(false);
		ponerTab(false);
	}

	private void deseleccionarCelda() {
		for (int i=0; i<gridviewSelected.getChildCount(); i++) {
			View v = gridviewSelected.getChildAt(i).findViewById(R.id.calendar_day_gridcell);

			if (v.getTag()!=null && v.getTag() instanceof String) {	
				String theType = ((String)v.getTag()).split("-")[3];
				if (theType.equals(MyCalendar.NORMAL)) {
					v.setBackgroundResource(R.drawable.celda_calendario);
				} else if (theType.equals(MyCalendar.NOACTUAL)) {
					v.setBackgroundResource(R.drawable.celda_calendario);
				} else if (theType.equals(MyCalendar.HAY) || theType.equals(MyCalendar.TODOS)) {
					v.setBackgroundResource(R.drawable.celda_calendario_busy);
				} else if (theType.equals(MyCalendar.ESPERA)) {
					v.setBackgroundResource(R.drawable.celda_calendario_espera);
				}
			}
		}
	}

	/**
	 * The cell's grandparent is taken as its GridView (cell, then item view, then grid), and it
	 * becomes gridviewSelected. The selected drawable follows the same type mapping as
	 * deseleccionarCelda.
	 */
	private void seleccionarCelda(View v) {
		gridviewSelected = (GridView)v.getParent().getParent();
		String theType = ((String)v.getTag()).split("-")[3];

		if (theType.equals(MyCalendar.NORMAL)) {
			v.setBackgroundResource(R.drawable.celda_calendario_selected);
		} else if (theType.equals(MyCalendar.NOACTUAL)) {
			v.setBackgroundResource(R.drawable.celda_calendario_selected);
		} else if (theType.equals(MyCalendar.HAY) || theType.equals(MyCalendar.TODOS)) {
			v.setBackgroundResource(R.drawable.celda_calendario_busy_selected);
		} else if (theType.equals(MyCalendar.ESPERA)) {
			v.setBackgroundResource(R.drawable.celda_calendario_espera_selected);
		}
	}

	/**
	 * Handles both header spinners. The item view's class tells them apart: a RelativeLayout item
	 * is taken as the accommodation spinner and any other as the status spinner, so both item
	 * layouts must keep those roots. The flags skip the first call for each spinner after init.
	 * Position 0 clears the filter, and position i stores element i-1. The screen is then rebuilt
	 * without keeping the selection.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.cargando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);

		if (view instanceof RelativeLayout) {
			// Selección de alojamiento

			if (spinnerAlojamientoFlag) {
				spinnerAlojamientoFlag = false;
				return;
			} else {

				pd.show();

				if (i>0) {
					UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(i-1));
				} else {
					UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
				}
			}

		} else {
			// Selección de estado
			if (spinnerEstadosFlag) {
				spinnerEstadosFlag = false;
				return;
			} else {	

				pd.show();

				if (i>0) {
					UsuarioSingleton.getInstance().setEstadoSeleccionado(UsuarioSingleton.getInstance().getEstados().get(i-1));
				} else {
					UsuarioSingleton.getInstance().setEstadoSeleccionado(null);
				}
			}
		}

		actualizarTodo(false);

		// The dialog is shown only in the branches that were not skipped, which is why isShowing
		// is checked before dismissing it.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Rebuilds in place without re-inflating the layout: months, reservation list, day list, then
	 * ponerTab. ponerTab must come last so it reads the refreshed first rows. The request list is
	 * not rebuilt here.
	 */
	private void actualizarTodo(boolean mantenerSeleccionada) {

		// Recargar meses
		recargarMeses();		

		// Recargar lista reservas
		recargarListaReservas(mantenerSeleccionada);

		// Recargar lista dia
		refreshListaDia(mantenerSeleccionada);
		
		// Poner tab	
		ponerTab(mantenerSeleccionada);
	}

	/**
	 * Month-navigation callbacks required by CalendarListener; they have no effect on this screen.
	 */
	public void onPrevMonthSelectedBefore(GridView gridView, Integer day, int mes, int ano) {

	}

	public void onPrevMonthSelectedAfter(GridView gridView, Integer day, int mes, int ano) {

	}

	public void onNextMonthSelectedBefore(GridView gridView, Integer day, int mes, int ano) {

	}

	public void onNextMonthSelectedAfter(GridView gridView, Integer day, int mes, int ano) {

	}

	/**
	 * Passes the selected item's email and ids to enviar. A reservation passes its server id, aux
	 * id and type 0; a request passes its id, 0 and type 1. Without a selection nothing happens.
	 */
	public void enviarCorreo(View v) {
		if (objetoSeleccionado!=null) {
			if (objetoSeleccionado instanceof Reserva) {
				enviar(((Reserva)objetoSeleccionado).getEmailC1(), ((Reserva)objetoSeleccionado).getId(), ((Reserva)objetoSeleccionado).getIdAux(), 0);
			} else {
				enviar(((Solicitud)objetoSeleccionado).getEmail(), ((Solicitud)objetoSeleccionado).getId(), 0, 1);
			}
		}
	}

	/**
	 * Reacts to the extras that a child screen returns, checked in this order. VISTA closes this
	 * activity. RECARGAR re-inflates the layout and runs init from scratch. ACTUALIZAR only
	 * redraws the months. CORREO_ENVIADO refreshes what the sent mail changed. Results without
	 * extras are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data!=null && data.getExtras()!=null) {
			if (data.getExtras().containsKey(VISTA)) {
				finish();
			} else if (data.getExtras().containsKey(RECARGAR)) {
				hayQueRecargar = true;
				findViewById(R.id.panelPrincipal).invalidate();
				setContentView(R.layout.main_tablet_activity);
				init(false);
			} else if (data.getExtras().containsKey(ACTUALIZAR)) {
				recargarMeses();
			} else if (data.getExtras().containsKey(MailActivity.CORREO_ENVIADO)) {
				boolean recargarReserva = false;
				// RESERVA_SINCRONIZADA carries a server id, which is set on the selected Reserva
				// before the detail is reloaded by that id with isAux false. This branch and
				// COBRO_ENVIADO require objetoSeleccionado to be a Reserva.
				if (data.getExtras().containsKey(MailActivity.RESERVA_SINCRONIZADA)) {
					((Reserva)objetoSeleccionado).setId(data.getIntExtra(MailActivity.RESERVA_SINCRONIZADA, 0));
					recargarReserva = true;
				}
				if (data.getExtras().containsKey(MailActivity.COBRO_ENVIADO)) {
					recargarReserva = true;
				}
				if (recargarReserva) {
					cargarReserva(((Reserva)objetoSeleccionado).getId(), false);
				} else {
					View pc;							
					if (objetoSeleccionado instanceof Reserva) {
						pc = CreateViews.crearComunicacionesReserva(this, (Reserva)objetoSeleccionado, scrollViewVer, panelPadre, true);
					} else {
						pc = CreateViews.crearComunicacionesSolicitud(this, (Solicitud)objetoSeleccionado, scrollViewVer, panelPadre, true);
					}
					// Otherwise only the communications panel is rebuilt and put back at the same
					// child index, leaving the rest of the detail panel as it was.
					ViewGroup parent = ((ViewGroup)panelComunicaciones.getParent());		
					int index = parent.indexOfChild(panelComunicaciones);
					parent.removeView(panelComunicaciones);
					parent.addView(pc, index);
					panelComunicaciones = pc;
				}
			}
		}
	}

	/**
	 * Shows the unread count after the requests tab label as "  (n)", or nothing when n is 0.
	 * Layouts without that label are skipped.
	 */
	protected void ponerNumSolicitudes() {
		TextView tsnl = (TextView)findViewById(R.id.txtTabSolicitudesNoLeidas);
		if (tsnl!=null) {
			final int n = UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size();
			if (n==0) {
				((TextView)findViewById(R.id.txtTabSolicitudesNoLeidas)).setText("");
			} else {
				((TextView)findViewById(R.id.txtTabSolicitudesNoLeidas)).setText("  ("+n+")");
			}
		}
	}

	/**
	 * SincTask callback. The pending flags are checked in a fixed order (codigoMensajeAvisar,
	 * msgCreadaReserva, msgSolicitudCambiada), and only the first one that is set is handled and
	 * cleared. With a sync error, the screen is rebuilt in place by actualizarTodo and the error
	 * is added to the notice. Without one, actualizarTodoSinc reloads the configuration and the
	 * layout. A plain manual sync shows its error in an alert or just reloads.
	 */
	public void sincFinalize(String error, ProgressDialog pd) {

		if (codigoMensajeAvisar!=null) {

			// AVISAR
			String msg = getResources().getString(R.string.avisoReservaGuardadaOK);
			// Notices stay up for 2000 ms, or 4000 ms for the partial failures 1 to 3, which add a
			// second line to the "saved" text. Code 4 replaces the text with the deletion notice.
			int time = 2000;

			switch (codigoMensajeAvisar) {
			case 1:
				msg = msg + "\n"+getResources().getString(R.string.avisoClienteActualizarKO);
				time = 4000;
				break;
			case 2:
				msg = msg + "\n"+getResources().getString(R.string.avisoClienteCrearKO);
				time = 4000;
				break;
			case 3:
				msg = msg + "\n"+getResources().getString(R.string.avisoClienteReservaActualizarKO);
				time = 4000;
				break;
			case 4:
				msg = getResources().getString(R.string.avisoReservaEliminadaOK);
				break;
			}

			if (!StringUtils.isEmpty(error)) {
				msg = msg + "\n"+error;
				// After a deletion (code 4) the selection is not kept, since the deleted
				// reservation is no longer listed; other codes keep it.
				if (codigoMensajeAvisar!=4) {
					actualizarTodo(true);
				} else {
					actualizarTodo(false);
				}
				pd.dismiss();
			} else {				
				actualizarTodoSinc(pd, codigoMensajeAvisar!=4);
			}
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(msg);
			ad.setCancelable(false);
			ad.show();
			// The notice window is set to 400 x 200 dp converted to pixels, after show() has
			// created it.
			ad.getWindow().setLayout((int)(Utils.convertDpToPixel(400, this)), (int)(Utils.convertDpToPixel(200, this)));	
			Timer timer = new Timer();
			TimerTask task = new AlertTimerTask(ad, timer);
			// The edit dialog is dismissed only here, after the sync, so it stays open while the
			// sync runs. AlertTimerTask then gets the notice and its timer after time
			// milliseconds.
			dialogEdit.dismiss();
			timer.schedule(task, time);
			codigoMensajeAvisar = null;
		} else if (msgCreadaReserva!=null) {

			// AVISAR
			String msg = msgCreadaReserva;
			int time = 2000;

			if (!StringUtils.isEmpty(error)) {
				msg = msg + "\n"+error;
				actualizarTodo(true);
				pd.dismiss();
			} else {				
				actualizarTodoSinc(pd, true);
			}
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(msg);
			ad.setCancelable(false);
			ad.show();
			ad.getWindow().setLayout((int)(Utils.convertDpToPixel(400, this)), (int)(Utils.convertDpToPixel(200, this)));	
			Timer timer = new Timer();
			TimerTask task = new AlertTimerTask(ad, timer);
			timer.schedule(task, time);
			msgCreadaReserva = null;

		} else if (msgSolicitudCambiada!=null) {			
			if (!StringUtils.isEmpty(error)) {
				actualizarTodo(true);
				pd.dismiss();
			} else {				
				actualizarTodoSinc(pd, true);
			}
			msgSolicitudCambiada = null;	
		} else if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else {
			actualizarTodoSinc(pd, true);
		}
	}

	/**
	 * Full rebuild after a successful sync. The selected accommodation and state are remembered
	 * and the configuration and states are reloaded. The selections are then reassigned to the
	 * objects with the same ids in the reloaded lists, so crearHeader's indexOf works on the
	 * current list contents.
	 */
	protected void actualizarTodoSinc(ProgressDialog pd, boolean mantenerSeleccionada) {

		findViewById(R.id.panelPrincipal).invalidate();

		Alojamiento alojSel = UsuarioSingleton.getInstance().getAlojamientoSeleccionado();
		Estado estadoSel = UsuarioSingleton.getInstance().getEstadoSeleccionado();

		UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);

		if (alojSel != null) {
			for (Alojamiento a : UsuarioSingleton.getInstance().getAlojamientos()) {
				if (a.getId() == alojSel.getId()) {
					UsuarioSingleton.getInstance().setAlojamientoSeleccionado(a);
				}
			}
		}	

		UsuarioConfiguracionSingleton.getInstance().recargarEstados(getResources().getStringArray(R.array.estados));

		if (estadoSel != null) {
			for (Estado e : UsuarioSingleton.getInstance().getEstados()) {
				if (e.getId() == estadoSel.getId()) {
					UsuarioSingleton.getInstance().setEstadoSeleccionado(e);
				}
			}
		}

		// The layout is inflated again before init, which looks up every view afresh.
		setContentView(R.layout.main_tablet_activity);
		init(mantenerSeleccionada);

		ponerNumSolicitudes();
		pd.dismiss();
	}

	/**
	 * Closes the progress dialog, then shows either the error in an alert or a non-cancelable
	 * "calendars synced" notice handed to AlertTimerTask after 2000 ms.
	 */
	@Override
	public void sincCalendariosFinalize(String error, ProgressDialog pd) {

		pd.dismiss();
		if (!StringUtils.isEmpty(error)) {
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 

				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else {

			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(getResources().getString(R.string.calendariosSincronizados));
			ad.setCancelable(false);
			ad.show();
			ad.getWindow().setLayout((int)(Utils.convertDpToPixel(400, this)), (int)(Utils.convertDpToPixel(200, this)));	
			Timer timer = new Timer();
			TimerTask task = new AlertTimerTask(ad, timer);
			timer.schedule(task, 2000);
		}
	}

	/**
	 * Row click for reservations in the day list and the reservation list. A tag containing "#"
	 * holds an aux id read from the second character onward; any other tag is a server id.
	 * Example: "#42" opens aux reservation 42 and "17" opens server reservation 17. The previous
	 * row is repainted first, using the occupied flag of the reservation it showed.
	 */
	public class ClickVerReserva implements View.OnClickListener {
		public void onClick(View v) {

			if (viewSeleccionada!=null) {
				if (isOcupadaViewSeleccionada) {
					viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.amarillo_ocupada));
				} else {
					viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
			v.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
			viewSeleccionada = v;

			String s = (String)v.getTag();
			boolean isAux = false;
			int id;
			if (s.contains("#")) {
				id = Utils.stringToInt(s.substring(1));
				isAux = true;
			} else {
				id = Utils.stringToInt(s);
			}
			cargarReserva(id, isAux);
		}
	}

	/**
	 * Row click for requests, whose tag is the request id as text. The previous row is repainted
	 * as in ClickVerReserva, and viewSeleccionada is set to this row before cargarSolicitud runs,
	 * since that method updates the row's status label.
	 */
	public class ClickVerSolicitud implements View.OnClickListener {
		public void onClick(View v) {

			if (viewSeleccionada!=null) {
				if (isOcupadaViewSeleccionada) {
					viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.amarillo_ocupada));
				} else {
					viewSeleccionada.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
			v.findViewById(R.id.panelHoy).setBackgroundColor(getResources().getColor(R.color.azul_seleccionada));		
			viewSeleccionada = v;

			String s = (String)v.getTag();

			cargarSolicitud(Utils.stringToInt(s));
		}
	}
}
