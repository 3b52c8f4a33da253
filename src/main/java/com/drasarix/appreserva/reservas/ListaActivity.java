/*
 * Shows the user's reservations as a paged list of header rows in panelLista, starting from page 0
 * of upcoming reservations. firstPage and lastPage bound the loaded range: cargar appends the page
 * at lastPage and advances it, cargarAnteriores moves firstPage below zero and prepends past
 * pages, and recargarLista rebuilds the whole range after a change of accommodation or an update.
 * onCreate sends the user to configuration when there are no modules or accommodations, and init
 * must run after setContentView because it looks up every view it uses. Tapping a row opens
 * VerReservaActivity with the id held in that row's tag.
 */
package com.drasarix.appreserva.reservas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.login.ConfiguracionNuevoActivity;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.novedades.VerNovedadesActivity;
import com.drasarix.appreserva.solicitudes.ListaSolicitudesActivity;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;
import java.util.List;

/***
 * Activity con lista de reservas
 */
public class ListaActivity extends MainActivity {

	/**
	 * Número de resrvas a cargar por vez
	 */
	public final int NUM_RESERVAS_POR_PAGINA = 10;
	/**
	 * Wraps the button for older reservations; it is visible only while past pages remain, or
	 * right after the older-reservations link is tapped.
	 */
	private LinearLayout panelBotonAnterior;
	/**
	 * Receives every reservation row, plus the temporary loader and the empty-state placeholder.
	 */
	private LinearLayout panelLista;
	/**
	 * Hidden while cargar runs and shown again when it ends; botonSiguiente inside it separately
	 * decides whether more pages exist.
	 */
	private LinearLayout panelBotonSiguiente;
	private ScrollView scrollView;

	/**
	 * Id de la primera página cargada. -1,-2 para las anteriores
	 */
	private int firstPage = 0;

	/**
	 * Id de la última página cargada
	 */
	private int lastPage = 0;

	private Button botonSiguiente;
	/**
	 * Link-styled text that starts browsing past reservations; it hides itself once tapped, and
	 * cargarLista shows it again.
	 */
	private TextView tvAntiguos; 

	/* (non-Javadoc)
	 * @see com.drasarix.appreserva.MainActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		

		// Both checks return before setContentView, so init and its view lookups never run on a
		// redirect, and finish takes this activity off the back stack.
		if (!UsuarioSingleton.getInstance().isHayModulos()) {
			//nos vamos a la pregunta
			Intent mainIntent = new Intent().setClass(ListaActivity.this, ConfiguracionNuevoActivity.class);
			startActivity(mainIntent);
			finish();
			return;
		}

		if (UsuarioSingleton.getInstance().getAlojamientos().size()==0) {
			//nos vamos a la pregunta
			Intent mainIntent = new Intent().setClass(ListaActivity.this, ConfiguracionNuevoActivity.class);
			startActivity(mainIntent);
			finish();
			return;
		}

		setContentView(R.layout.lista_activity);

		init();
	}



	/* (non-Javadoc)
	 * @see com.drasarix.appreserva.MainActivity#init()
	 */
	protected void init() {

		initialize();

		//ocultar botones
		checkBotones(false, false, true);		

		scrollView = (ScrollView)findViewById(R.id.scrollView);
		panelLista = (LinearLayout)findViewById(R.id.panel_lista);
		ponerAnimacion(panelLista);

		botonSiguiente = (Button)findViewById(R.id.btnSiguientes);
		panelBotonSiguiente = (LinearLayout)findViewById(R.id.panelBtnSiguientes);
		panelBotonAnterior = (LinearLayout)findViewById(R.id.panelBtnAnteriores);

		tvAntiguos = (TextView)findViewById(R.id.textAntiguos);

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(getResources().getString(R.string.antiguas));
		// The span only gives the text link styling; the tap itself is handled by the click
		// listener set below.
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(),
		             Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		tvAntiguos.setText(ssb, TextView.BufferType.SPANNABLE);


		tvAntiguos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The empty-state view added by cargar may be present, so it is hidden before past
				// reservations appear.
				View sin = findViewById(R.id.sinReservas);
				if (sin!=null) {
					sin.setVisibility(View.GONE);					
				}
				panelBotonAnterior.setVisibility(View.VISIBLE);
				tvAntiguos.setVisibility(View.GONE);
				// After cargarLista, firstPage is 0, so this first tap loads page -1.
				cargarAnteriores(null);
				// Past rows are prepended at the top, so the view scrolls up to show them.
				scrollView.pageScroll(View.FOCUS_UP);

			}
		});

		cargarLista();

		// Each flag is cleared before launching, so a later init, such as the one from
		// onActivityResult, does not open that screen again.
		if (entradaNotificacionSolicitudes == true) {
			//salida para ver las solicitudes
			entradaNotificacionSolicitudes = false;
			Intent intent = new Intent(this, ListaSolicitudesActivity.class);
			intent.putExtra(NOTIFICACION_SOLICITUDES, true);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);	
		}

		if (entradaNotificacionNovedades == true) {
			//salida para ver las novedades
			entradaNotificacionNovedades = false;
			Intent intent = new Intent(this, VerNovedadesActivity.class);
			intent.putExtra(NOTIFICACION_NOVEDADES, true);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);	
		}
	}


	/**
	 * Carga la lista de reservas desde el inicio
	 */
	public void cargarLista() {

		panelBotonAnterior.setVisibility(View.GONE);
		botonSiguiente.setVisibility(View.GONE);
		tvAntiguos.setVisibility(View.GONE);

		panelLista.removeAllViews();
		// Resetting both bounds makes cargar fetch page 0 and drops any past pages that were
		// loaded earlier.
		lastPage = 0;
		firstPage = 0;

		cargar(null);
		tvAntiguos.setVisibility(View.VISIBLE);

	}


	/**
	 * Cargar el siguiente conjunto de reservas
	 */
	public void cargar(View v) {

		panelBotonSiguiente.setVisibility(View.GONE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelLista.addView(loaderView);

		//Reservas siguientes a Hoy
		List<Reserva> reservas = ConcentradorConsultas.getReservasLista(this, lastPage, false, NUM_RESERVAS_POR_PAGINA);

		// lastPage advances only when a page has rows, so an empty fetch leaves it pointing at the
		// same page.
		if (reservas.size()>0) {
			//incrementar pag
			lastPage++;

			for (int i=0; i< reservas.size(); i++) {
				Reserva reserva = reservas.get(i);
				View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
				vr.setOnClickListener(new ClickVerReserva());
				panelLista.addView(vr);
			}

			//haymas?
			if (ConcentradorConsultas.hayMasReservas(this, false, firstPage, lastPage, NUM_RESERVAS_POR_PAGINA))
				botonSiguiente.setVisibility(View.VISIBLE);
			else
				botonSiguiente.setVisibility(View.GONE);	

		}
		else {

			// An empty page 0 means there are no upcoming reservations; for later pages nothing is
			// added, and botonSiguiente keeps its earlier visibility.
			if (lastPage==0) {
				//no hay nada
				View view = inflater.inflate(R.layout.sin_reservas, null, false);
				panelLista.addView(view);
			}
		}

		// The loader is added and removed within this same call, after the synchronous query.
		panelLista.removeView(loaderView);
		panelBotonSiguiente.setVisibility(View.VISIBLE);
	}


	/**
	 * REcargar toda la lista (por ejemplo cuando se cambia el alojamiento)
	 */
	public void recargarLista() {

		botonSiguiente.setVisibility(View.GONE);
		panelBotonAnterior.setVisibility(View.GONE);

		panelLista.removeAllViews();
		int numReservas = 0;


		// The rebuild walks from firstPage up to lastPage minus one and always includes page 0.
		// For example, firstPage -2 and lastPage 3 fetch pages -2, -1, 0, 1 and 2 and leave fp at
		// 3, while firstPage 0 and lastPage 0 still fetch page 0 and set lastPage to 1.
		int fp = firstPage;

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelLista.addView(loaderView);


		boolean hayReservas = false;

		// The previous button can only appear when past pages are already loaded.
		if (fp<0) {
			if (ConcentradorConsultas.hayMasReservas(this, true, fp, NUM_RESERVAS_POR_PAGINA))
				panelBotonAnterior.setVisibility(View.VISIBLE);
			else
				panelBotonAnterior.setVisibility(View.GONE);
		}
		else
			panelBotonAnterior.setVisibility(View.GONE);

		//do para pag negativas
		do {

			//cargar las pag negativas
			List<Reserva> reservas;

			// A negative page number selects past reservations (flag true), and any other page
			// selects upcoming ones.
			if (fp>=0) {
				//estas por encima de 0, cargamos pag facutras
				reservas = ConcentradorConsultas.getReservasLista(this, fp, false, NUM_RESERVAS_POR_PAGINA);				
			}
			else {
				//estamos por debajo de hoy. cargamos pag anteriores
				reservas = ConcentradorConsultas.getReservasLista(this, fp, true, NUM_RESERVAS_POR_PAGINA);
			}

			if (reservas.size()>0) {

				hayReservas = true;

				for (int i=0; i< reservas.size(); i++) {
					Reserva reserva = reservas.get(i);
					View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
					vr.setOnClickListener(new ClickVerReserva());
					// Past rows are inserted at numReservas, the count of rows already placed, so
					// page -2 sits above page -1 and both sit above the loader and the upcoming
					// rows. Within a page every row goes to the same index, which reverses its
					// order just as cargarAnteriores does with index 0.
					if (fp<0)
						panelLista.addView(vr, numReservas);
					else
						panelLista.addView(vr);
				}

				numReservas = numReservas + reservas.size(); 
			}
			fp++;
		}
		while (fp<lastPage || fp<=0);
		// Page 0 is always loaded, so the next page to fetch follows the last one loaded here.
		lastPage = fp;


		//Cargamos las futuras
		if (ConcentradorConsultas.hayMasReservas(this, false, fp, NUM_RESERVAS_POR_PAGINA))
			botonSiguiente.setVisibility(View.VISIBLE);
		else
			botonSiguiente.setVisibility(View.GONE);

		// The placeholder appears only when every page in the range came back empty.
		if (!hayReservas) {
			//no hay nada
			View view = inflater.inflate(R.layout.sin_reservas, null, false);
			panelLista.addView(view);

		}


		panelLista.removeView(loaderView);

	}


	/**
	 * Cargar el conjunto de reservas anteriores.
	 * @param v
	 */
	public void cargarAnteriores(View v) {

		panelBotonAnterior.setVisibility(View.GONE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		panelLista.addView(loaderView, 0);

		// firstPage is decremented before the fetch and stays decremented even if the page is
		// empty.
		firstPage--;

		List<Reserva> reservas = ConcentradorConsultas.getReservasLista(this, firstPage, true, NUM_RESERVAS_POR_PAGINA);


		// On an empty result, the previous button stays hidden from the first step.
		if (reservas.size() > 0) {
			
			for (int i=0; i< reservas.size(); i++) {
				Reserva reserva = reservas.get(i);
				View vr = CreateViews.crearHeaderReserva(this, reserva, true, new Date());
				vr.setOnClickListener(new ClickVerReserva());
				// Each row goes to index 0, ahead of the loader and of all rows already shown, so
				// the page's last item ends up on top.
				panelLista.addView(vr, 0);
			}

			//haymas?
			if (ConcentradorConsultas.hayMasReservas(this, true, firstPage, lastPage, NUM_RESERVAS_POR_PAGINA))
				panelBotonAnterior.setVisibility(View.VISIBLE);
			else
				panelBotonAnterior.setVisibility(View.GONE);	

		}


		panelLista.removeView(loaderView);
	}


	/* (non-Javadoc)
	 * @see com.drasarix.appreserva.MainActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Ver reserva
	 *
	 */
	public class ClickVerReserva implements View.OnClickListener {

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {

			Intent i = new Intent(ListaActivity.this, VerReservaActivity.class);
			// The tag must be a String: "#15" sends reservaIdAux 15 from the text after the first
			// character, while "42" sends reservaId 42.
			String s = (String)v.getTag();
			if (s.contains("#")) {
				i.putExtra("reservaIdAux",  Utils.stringToInt(s.substring(1)));	
			}
			else
				i.putExtra("reservaId",  Utils.stringToInt(s));

			startActivityForResult(i, 1);
			overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Position 0 clears the selection; any other position p selects accommodation p-1, so
		// position 1 picks the first one.
		if (position > 0) {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(position-1));	
		}
		else {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
		}
		// The list is rebuilt over the current firstPage to lastPage range, not reset to page 0.
		recargarLista();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// VISTA closes this screen, RECARGAR rebuilds the layout from scratch, and ACTUALIZAR
		// refreshes the rows over the current page range.
		if (data != null && data.getExtras() != null ) {
			if (data.getExtras().containsKey(VISTA)) {
				finish();
			}
			else if (data.getExtras().containsKey(RECARGAR)) {
				hayQueRecargar = true;
				findViewById(R.id.panelPrincipal).invalidate();
				// The layout is set again before init, because init looks up the views anew and
				// calls cargarLista, which resets paging to page 0.
				setContentView(R.layout.lista_activity);
				init();
			}
			else if (data.getExtras().containsKey(ACTUALIZAR)) {
				// Recargar lista
				recargarLista();
			}
		}
		//ocultar botones
		checkBotones(false, false, true);				
	}

}
