/*
 * Base screen for the reservation app, built on the user state held in UsuarioSingleton and
 * UsuarioConfiguracionSingleton. At creation it rebuilds the session after the process was
 * recreated, offers a version update, sets the locale and posts notifications for news and unread
 * requests. After the content view is set, initialize() fills the action-bar header with an
 * accommodation spinner or a single name, and sets up the bottom radio menu. Menu buttons swap or
 * stack view screens, passing the chosen view back as a result. A manual sync runs SincTask with
 * this activity as listener, and sincFinalize restarts the main screen that fits the device.
 */
package com.drasarix.appreserva;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.comunicaciones.tablet.MailTabletActivity;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.novedades.VerNovedadesActivity;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.EditReservaActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.MesActivity;
import com.drasarix.appreserva.reservas.PlanningActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.settings.ConfiguracionActivity;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.sinc.SincronizarListener;
import com.drasarix.appreserva.solicitudes.ListaSolicitudesActivity;
import com.drasarix.appreserva.solicitudes.VerSolicitudActivity;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * The instanceof checks in clickOnMenu only compile because CalendarioActivity, MesActivity,
 * ListaActivity, ListaSolicitudesActivity and PlanningActivity are subclasses of this class, so
 * they inherit its menu, header and sync handling.
 */
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener, SincronizarListener {

	/**
	 * Result-intent extra naming the view the user switched to; clickOnMenu sets it to VISTA_ANO,
	 * VISTA_MES or VISTA_LISTA, and the restore path in onCreate sets it to an empty string.
	 */
	protected static String VISTA = "vista";
	protected static String ACTUALIZAR = "actualizar";
	protected static String VISTA_ANO = "vista_ano";
	protected static String VISTA_MES = "vista_mes";
	protected static String VISTA_LISTA = "vista_lista";
	protected static String RECARGAR = "recargar";
	/**
	 * CERRAR_SESION is checked in onActivityResult: a child result carrying this key makes this
	 * screen finish as well.
	 */
	protected static String CERRAR_SESION = "cerrar_sesion";
	protected static String RESERVA_SINCRONIZADA = "reserva_sincronizada";
	/**
	 * Extras put on the notification intents; if the launching intent has one, onCreate does not
	 * post that notification again.
	 */
	public static String NOTIFICACION_SOLICITUDES = "notificacion_solicitudes";
	public static String NOTIFICACION_NOVEDADES = "notificacion_novedades";

	/**
	 * Filled by crearMenu only when the layout has the menu container; otherwise they stay null,
	 * which is why clickOnMenu and onActivityResult test them first.
	 */
	protected RadioButton btnAjustes;
	protected RadioButton btnAno;
	protected RadioButton btnMes;
	protected RadioButton btnLista;
	protected RadioButton btnSolicitudes;
	protected RadioButton btnPlanning;
	
	/**
	 * Spinner labels: index 0 is the "all accommodations" entry and index i+1 is accommodation i,
	 * written as HTML so the identifier shows in bold.
	 */
	protected String[] alojamientos;
	
	/**
	 * Set in onCreate from the launching intent's extras; they stop the matching notification from
	 * being posted again.
	 */
	protected boolean entradaNotificacionSolicitudes = false;
	protected boolean entradaNotificacionNovedades = false;
	
	/**
	 * When true on the restore path, onCreate gives the result intent an empty VISTA extra.
	 */
	protected boolean hayQueActualizar = false;
	protected boolean hayQueRecargar = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the process is recreated the singletons are empty. The user id saved in
		// onSaveInstanceState reloads the configuration from the database, the saved device type
		// is restored, and then the right main screen is started and this one finishes. A saved id
		// of 0 or less skips the restore.
		if (savedInstanceState != null) {
			int usuarioId = savedInstanceState.getInt("usuarioId"); 
			if (usuarioId > 0) {
				UsuarioConfiguracionSingleton.getInstance().recargar(usuarioId, new DBHelper(this), null);
				
				UsuarioSingleton.getInstance().setVersionMovil(savedInstanceState.getBoolean("versionMovil"));
				
				Class cl;
				// A phone without the calendar module gets the list screen, and a phone with it
				// gets the year calendar. A tablet always gets PrincipalTabletActivity.
				// sincFinalize makes the same choice.
				if (UsuarioSingleton.getInstance().getVersionMovil()) {
					if (!UsuarioSingleton.getInstance().isModCalendario()) {
						cl = ListaActivity.class;
					} else {
						cl = CalendarioActivity.class;
					}
				} else {
					cl = PrincipalTabletActivity.class;
				}
				Intent mainIntent = new Intent().setClass(this, cl);
				startActivity(mainIntent);
				Intent i = getIntent();
				if (hayQueActualizar) {
					i.putExtra(VISTA, "");
				}
	        	setResult(Activity.RESULT_OK,i);
				finish();
			}
		}
		
		// The positive button first tries the market: URI, which needs an installed store app. If
		// no activity handles it, ActivityNotFoundException falls back to the store web page. The
		// negative button only closes the dialog.
		if (UsuarioSingleton.getInstance().isHayQueActualizarVersion()) {
			new AlertDialog.Builder(this)
		        .setTitle("AppReserva")
		        .setMessage(getResources().getString(R.string.hayQueActualizarVersion))
		        .setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {  
					@Override
		        	public void onClick(DialogInterface dialog, int which) {
						final String appPackageName = getPackageName();
					    try {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					    } catch (ActivityNotFoundException anfe) {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					    }	
		        	}
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		            	
		        	}
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert).show();
		} 
		
		// Runs before the notification texts are fetched, so those resources resolve in the user's
		// language.
		ponerIdioma();
		Intent i = getIntent();
		
		if (i.getExtras() != null) {
			if (i.getExtras().containsKey(NOTIFICACION_SOLICITUDES)) {
				entradaNotificacionSolicitudes = true;
			}
			if (i.getExtras().containsKey(NOTIFICACION_NOVEDADES)) {
				entradaNotificacionNovedades = true;
			}
		}
		
		// The counter is reset to 0 right after building, so the news notification is posted once
		// per flag. Tapping it opens SplashScreenActivity with NOTIFICACION_NOVEDADES set. A
		// screen started with that extra skips this block.
		if (!entradaNotificacionNovedades && UsuarioSingleton.getInstance().getMostrarNotificacionNovedades() > 0) {
			NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(this)
		            .setSmallIcon(R.drawable.logosmall)
		            .setContentTitle("AppReserva")
		            .setContentText(getResources().getString(R.string.tieneNovedades))
		            .setAutoCancel(true)
		            .setDefaults( Notification.DEFAULT_SOUND |  Notification.DEFAULT_LIGHTS );
			
			UsuarioSingleton.getInstance().setMostrarNotificacionNovedades(0);
			Intent intent = new Intent(this, SplashScreenActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(NOTIFICACION_NOVEDADES, true);
			
			// Both notification PendingIntents use request code 0 but point at different activity
			// classes, so the system keeps them as separate intents.
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
			mBuilder.setContentIntent(pi);
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(VerNovedadesActivity.ID_NOTIFICATION, mBuilder.build());
		}
		
		// A count of 1 uses the singular text. A count above 1 formats the plural text with the
		// number; for example, 3 unread gives tieneSolicitudesSinLeer with 3. The counter is then
		// reset to 0, as with news.
		if (!entradaNotificacionSolicitudes && UsuarioSingleton.getInstance().getMostrarNotificacionSolicitudesNuevas() > 0) {
			String msg = getResources().getString(R.string.tieneSolicitudSinLeer);
			if (UsuarioSingleton.getInstance().getMostrarNotificacionSolicitudesNuevas() > 1) {
				msg = getResources().getString(R.string.tieneSolicitudesSinLeer, UsuarioSingleton.getInstance().getMostrarNotificacionSolicitudesNuevas());
			}
			NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(this)
		            .setSmallIcon(R.drawable.logosmall)
		            .setContentTitle("AppReserva")
		            .setContentText(msg)
		            .setAutoCancel(true)
		            .setDefaults( Notification.DEFAULT_SOUND |  Notification.DEFAULT_LIGHTS );
			
			UsuarioSingleton.getInstance().setMostrarNotificacionSolicitudesNuevas(0);
			Intent intent = new Intent(this, SplashScreenActivityNotifSolicitudes.class); 
			// FLAG_ACTIVITY_NEW_TASK lets the splash screen start from the notification outside
			// the current task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(NOTIFICACION_SOLICITUDES, true);
			
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
			mBuilder.setContentIntent(pi);
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(VerSolicitudActivity.ID_NOTIFICATION, mBuilder.build());
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void ponerIdioma() {
		String idioma = UsuarioSingleton.getInstance().getIdioma();
		Locale locale = new Locale("es");
		if (idioma.equals("cat")) {
			locale = new Locale("ca");
		} else if (idioma.equals("en")) {
			locale = new Locale("en");
		}
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
		      getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Call after setContentView, because crearMenu and checkBotones look up views by id. It starts
	 * with none of the three view buttons checked.
	 */
	protected void initialize() {
		crearHeaderAlojamiento();
		crearMenu();
		
		checkBotones(false, false, false);
	}
	
	protected void crearHeaderAlojamiento() {

		ActionBar actionBar = getSupportActionBar();
		
		// With zero or several accommodations a spinner is shown; with exactly one, only its name
		// is shown, read from index 0.
		if (UsuarioSingleton.getInstance().getAlojamientos().size() != 1) {

			final View spinnerLayout = getLayoutInflater().inflate(R.layout.spinner_alojamiento, null);

			List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
			
			alojamientos = new String[alojs.size() + 1];
			alojamientos[0] = getResources().getString(R.string.alojamientoTodos);
			for (int i = 0; i < alojs.size(); i++) {
				alojamientos[i + 1] = "<b>" + alojs.get(i).getIdentificador() + "</b>.- " + alojs.get(i).getNombre();
			}
			
			SpinnerAlojamientoAdapter adapter = new SpinnerAlojamientoAdapter(this, R.layout.item_spinner_alojamiento, alojamientos);
			adapter.setDropDownViewResource(R.layout.item_spinner_alojamiento);

			Spinner spinnerAlojamiento = (Spinner)spinnerLayout.findViewById(R.id.spinnerAlojamiento);
			spinnerAlojamiento.setAdapter(adapter);
			if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null) {
				// Spinner positions are list indexes shifted by one for the "all" entry. A
				// selected accommodation at index 2 selects position 3. One not found in the list
				// gives indexOf -1, which selects position 0, "all".
				int index = UsuarioSingleton.getInstance().getAlojamientos().indexOf(UsuarioSingleton.getInstance().getAlojamientoSeleccionado());
				spinnerAlojamiento.setSelection(index + 1);
			}
			// Registered after setSelection; selection changes then reach onItemSelected, which
			// writes the choice back to UsuarioSingleton.
			spinnerAlojamiento.setOnItemSelectedListener(this);
			
			actionBar.setCustomView(spinnerLayout);
			
		} else {
			final View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
			List<Alojamiento> alojs = UsuarioSingleton.getInstance().getAlojamientos();
			
			TextView nombreAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
			nombreAlojamiento.setText(alojs.get(0).getNombre());
			
			actionBar.setCustomView(viewLayout);
		}
	
		// The custom header replaces the title, and a transparent drawable stands in for the app
		// icon.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	protected void mostrarHome() {
		
		// Enables the up arrow. If the platform home icon view exists, it gets width 0 and a 20 dp
		// right margin, converted to pixels for this screen.
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			ImageView view = (ImageView)findViewById(android.R.id.home); 
			if (view != null) {
		
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
				marginParams.setMargins(0, 0, (int)Utils.convertDpToPixel(20, this), 0);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
				layoutParams.width = 0;
				view.setLayoutParams(layoutParams);
			}
		}	
	    
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
	        case android.R.id.home:
	            // Up goes to the parent activity declared for this screen in the manifest.
	            NavUtils.navigateUpFromSameTask(this);
	            break;
	        case R.id.menu_mas:
	        	// Opens the new-reservation editor with request code 1, so onActivityResult
	        	// refreshes the unread badge when it returns.
	        	Intent intent = new Intent().setClass(this, EditReservaActivity.class);
				startActivityForResult(intent, 1);
	        	break;
            case R.id.menu_sinc:
            	// The dialog cannot be cancelled, which blocks the screen while syncing. It goes
            	// to SincTask along with this activity as listener, and sincFinalize dismisses it
            	// on both paths.
            	ProgressDialog pd = new ProgressDialog(this);
        		pd.setTitle("AppReserva");
        		pd.setMessage(getResources().getString(R.string.sincronizando));
        		pd.setCancelable(false);
        		pd.setIndeterminate(true);
        		pd.show();
        		  
				new SincTask(this, pd, this).execute();
            	break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    } 
	
	protected void sincronizar() {
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(this.getIconos(), menu);
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Subclasses can override this to inflate a different menu resource in onCreateOptionsMenu.
	 */
	protected int getIconos() {
        return R.menu.iconos;
    }
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Position 0 clears the selection, meaning all accommodations; position p selects
		// accommodation p-1, the reverse of the shift used in crearHeaderAlojamiento.
		if (position > 0) {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(position - 1));
		} else {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		
	}
	
	protected void crearMenu() {
		
		// Does nothing if the layout has no view with id menu, so screens without the bottom bar
		// are unaffected.
		LinearLayout menu = (LinearLayout)this.findViewById(R.id.menu);
		if (menu != null) {
			
			btnAjustes = (RadioButton)findViewById(R.id.btnAjustes);
			btnAno = (RadioButton)findViewById(R.id.btnAno);
			btnMes = (RadioButton)findViewById(R.id.btnMes);
			btnLista = (RadioButton)findViewById(R.id.btnLista);
			btnSolicitudes = (RadioButton)findViewById(R.id.btnSolicitudes);
			btnPlanning = (RadioButton)findViewById(R.id.btnPlanning);
			
			// The year, month and list button images depend on language: Spanish by default, with
			// English and Catalan variants.
			int da = R.drawable.navbar_ano_es;
			int dm = R.drawable.navbar_mes_es;
			int dl = R.drawable.navbar_lista_es;
			
			if (UsuarioSingleton.getInstance().getIdioma().equals("en")) {
				da = R.drawable.navbar_ano_en;
				dm = R.drawable.navbar_mes_en;
				dl = R.drawable.navbar_lista_en;
			} else if (UsuarioSingleton.getInstance().getIdioma().equals("cat")) {
				da = R.drawable.navbar_ano_cat;
				dm = R.drawable.navbar_mes_cat;
				dl = R.drawable.navbar_lista_cat;
			}
			
			btnAno.setCompoundDrawablesWithIntrinsicBounds( 0, da, 0, 0);
			btnMes.setCompoundDrawablesWithIntrinsicBounds( 0, dm, 0, 0);
			btnLista.setCompoundDrawablesWithIntrinsicBounds( 0, dl, 0, 0);
			
			if (btnAno != null) {
				// Without the calendar module the year and month views are hidden; without the
				// requests module the requests button is hidden, and otherwise it shows the unread
				// badge.
				if (!UsuarioSingleton.getInstance().isModCalendario()) {
					btnAno.setVisibility(View.GONE);
				}
			}
			if (btnMes != null) {
				if (!UsuarioSingleton.getInstance().isModCalendario()) {
					btnMes.setVisibility(View.GONE);
				}
			}
			if (btnSolicitudes != null) {
				if (!UsuarioSingleton.getInstance().isModSolicitudes()) {
					btnSolicitudes.setVisibility(View.GONE);
				} else {
					ponerNumSolicitudes();
				}
			}
			
			if (btnPlanning != null) {
				// Planning is hidden when there are fewer than two accommodations.
				if (UsuarioSingleton.getInstance().getAlojamientos().size() < 2) {
					btnPlanning.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Layout onClick handler for the bottom menu. The year, month and list buttons replace the
	 * current screen: they start the target, return its view name in VISTA on this screen's
	 * intent, and finish. Settings, requests and planning are stacked with request code 1, so
	 * onActivityResult can handle logout or refresh the badge. Tapping the button of the current
	 * screen does nothing.
	 */
	public void clickOnMenu(View v) {
		if (btnAjustes != null && btnAjustes.equals(v)) {
			Intent intent = new Intent(this, ConfiguracionActivity.class);
			startActivityForResult(intent, 1);
	    	this.overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
		} else if (btnAno != null && btnAno.equals(v)) {
			if (!(this instanceof CalendarioActivity)) {
				Intent intent = new Intent(this, CalendarioActivity.class);
				startActivity(intent);
				Intent i = getIntent();
				i.putExtra(VISTA, VISTA_ANO);
	        	setResult(Activity.RESULT_OK,i);
	        	finish();
			}
		} else if (btnMes != null && btnMes.equals(v)) {
			if (!(this instanceof MesActivity)) {
				Intent intent = new Intent(this, MesActivity.class);
				startActivity(intent);
				Intent i = getIntent();
				i.putExtra(VISTA, VISTA_MES);
	        	setResult(Activity.RESULT_OK,i);
	        	finish();
			}
		} else if (btnLista != null && btnLista.equals(v)) {
			if (!(this instanceof ListaActivity)) {
				Intent intent = new Intent(this, ListaActivity.class);
				startActivity(intent);
				Intent i = getIntent();
				i.putExtra(VISTA, VISTA_LISTA);
	        	setResult(Activity.RESULT_OK,i);
	        	finish();
			}
		} else if (btnSolicitudes != null && btnSolicitudes.equals(v)) {
			if (!(this instanceof ListaSolicitudesActivity)){
				Intent intent = new Intent(this, ListaSolicitudesActivity.class);
				startActivityForResult(intent, 1);
	        	this.overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
			}
		} else if (btnPlanning != null && btnPlanning.equals(v)) {
			if (!(this instanceof PlanningActivity)){
				Intent intent = new Intent(this, PlanningActivity.class);
				startActivityForResult(intent, 1);
	        	this.overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
			}
		}
	}
	
	/**
	 * Looks the buttons up itself rather than using the fields, so it does not depend on crearMenu
	 * having run. Any button missing from the layout is skipped.
	 */
	protected void checkBotones(boolean ano, boolean mes, boolean lista) {
		RadioButton btnAno = (RadioButton)findViewById(R.id.btnAno);
		RadioButton btnMes = (RadioButton)findViewById(R.id.btnMes);
		RadioButton btnLista = (RadioButton)findViewById(R.id.btnLista);
		if (btnAno != null) {
			btnAno.setChecked(ano);
		}
		if (btnMes != null) {
			btnMes.setChecked(mes);
		}
		if (btnLista != null) {
			btnLista.setChecked(lista);
		}
	}
	
	/**
	 * Gives the group a default LayoutTransition, so adding, removing or hiding children animates.
	 */
	public void ponerAnimacion(ViewGroup vg) {
		LayoutTransition transition = new LayoutTransition();
		vg.setLayoutTransition(transition);
	}

	/**
	 * Uses the same renderer for the closed spinner and its dropdown rows. Each row inflates
	 * item_spinner_alojamiento and renders the HTML label from alojamientos at that position, so
	 * the identifier appears bold.
	 */
	public class SpinnerAlojamientoAdapter extends ArrayAdapter<String> {
	    
		public SpinnerAlojamientoAdapter(Context ctx, int txtViewResourceId, String[] objects) {
	        super(ctx, txtViewResourceId, objects);
	    }

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	         return getCustomView(position, convertView, parent);
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	         return getCustomView(position, convertView, parent);
	    }
	    public View getCustomView(int position, View convertView, ViewGroup parent) {
	        View fila = getLayoutInflater().inflate(R.layout.item_spinner_alojamiento, parent, false);
	        TextView text_aloj = (TextView)fila.findViewById(R.id.text_aloj);
	        text_aloj.setText(Html.fromHtml(alojamientos[position]));
	        return fila;
	    }
	}
	
	/**
	 * Checks connectivity first, then the address; either failure shows a dialog and sends
	 * nothing. Otherwise it opens the phone or tablet mail screen. The ids, object type and
	 * recipient go under the keys objetoId, objetoIdAux, tipoObjeto and para, with request code 1.
	 */
	protected void enviar(String email, int objetoId, int objetoIdAux, int tipoObjeto) {
		if (!MainUtils.isOnline(this)) {
        	new AlertDialog.Builder(this)
            .setTitle("AppReserva")
            .setMessage(getResources().getString(R.string.noOnline))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
				@Override
            	public void onClick(DialogInterface dialog, int which) {
            	}
            })
            .setIcon(android.R.drawable.ic_dialog_alert).show();
         } else if (!Utils.isValidEmail(email)) {
        	 new AlertDialog.Builder(this)
	            .setTitle("AppReserva")
	            .setMessage(getResources().getString(R.string.emailContactoNoValido))
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            	}
	            })
	            .setIcon(android.R.drawable.ic_dialog_alert).show();
         } else {
			Intent intent = new Intent(this, MailActivity.class);
			if (!UsuarioSingleton.getInstance().getVersionMovil()) {
				intent = new Intent(this, MailTabletActivity.class);
			}
			Bundle b = new Bundle();
			b.putInt("objetoId", objetoId);
			b.putInt("objetoIdAux", objetoIdAux);
			b.putInt("tipoObjeto", tipoObjeto);
			b.putString("para", email);
			intent.putExtras(b);
			startActivityForResult(intent, 1);
         }
	}
	
	/**
	 * Walks the view tree recursively. Every view that is not an EditText, view groups included,
	 * gets a touch listener that hides the keyboard, replacing any touch listener set before. It
	 * returns false, so the touch is still handled normally. EditTexts are skipped, so tapping
	 * them keeps the keyboard open.
	 */
	protected void setupUI(View view) {
	    if(view == null) return;

	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	hideSoftKeyboard();
	                return false;
	            }
	        });
	    }

	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            View innerView = ((ViewGroup) view).getChildAt(i);
	            setupUI(innerView);
	        }
	    }
	}

	/**
	 * The window token comes from the focused view, so with no focus there is nothing to hide.
	 */
	protected void hideSoftKeyboard() {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    if(getCurrentFocus()!=null) {
	    	inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	    }	
	}

	@Override
	public void sincInitialize() {
		
	}
	
	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			
			pd.dismiss();
			new AlertDialog.Builder(this)
	            .setTitle("AppReserva")
	            .setMessage(error)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            	}
	            })
	            .setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			
			Class cl;
			if (UsuarioSingleton.getInstance().getVersionMovil()) {
				if (!UsuarioSingleton.getInstance().isModCalendario()) {
					cl = ListaActivity.class;
				} else {
					cl = CalendarioActivity.class;
				}
			} else {
				cl = PrincipalTabletActivity.class;
			}
			Intent mainIntent = new Intent().setClass(this, cl);
            startActivity(mainIntent);
	    	finish();
	    	pd.dismiss();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// A child result carrying CERRAR_SESION finishes this screen too. Any other return
		// refreshes the unread badge, when the requests button exists and the module is on.
		if (data != null && data.getExtras() != null && 
				data.getExtras().containsKey(CERRAR_SESION)) {
			finish();
		} else {
			if (btnSolicitudes != null && UsuarioSingleton.getInstance().isModSolicitudes()) {
				ponerNumSolicitudes();
			}
		}
    }
	
	/**
	 * Chooses the badge image by unread count: 0 to 9 each have their own drawable, and 10 or more
	 * share solicitudesn; for example, 12 unread shows solicitudesn. btnSolicitudes must be
	 * non-null, and both callers check this first.
	 */
	protected void ponerNumSolicitudes() {
		switch (UsuarioSingleton.getInstance().getSolicitudesNoLeidas().size()) {
		case 0:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes, 0, 0);
			break;
		case 1:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes1, 0, 0);
			break;
		case 2:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes2, 0, 0);
			break;
		case 3:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes3, 0, 0);
			break;
		case 4:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes4, 0, 0);
			break;
		case 5:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes5, 0, 0);
			break;
		case 6:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes6, 0, 0);
			break;
		case 7:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes7, 0, 0);
			break;
		case 8:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes8, 0, 0);
			break;
		case 9:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudes9, 0, 0);
			break;
		default:
			btnSolicitudes.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.solicitudesn, 0, 0);
			break;
		}
	}
	
    /**
     * This and the other lifecycle overrides below only delegate to the superclass.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the user id and device type that onCreate reads back to rebuild the session after
        // the process is recreated.
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putInt("usuarioId", UsuarioSingleton.getInstance().getId());
        savedInstanceState.putBoolean("versionMovil", UsuarioSingleton.getInstance().getVersionMovil());
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
