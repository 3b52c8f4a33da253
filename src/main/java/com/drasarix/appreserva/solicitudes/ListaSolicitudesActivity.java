/*
 * Shows a paged list of requests (Solicitud) as clickable rows in a scrolling panel, appending
 * later pages with cargar and inserting older pages at the top with cargarAnteriores, both fetched
 * through ConcentradorConsultas. The page cursors firstPage and lastPage are shared by these
 * methods: refresh resets both to 0 and reloads the first page. Tapping a row opens
 * VerSolicitudActivity for a result. onActivityResult and sincFinalize then rebuild the layout,
 * refresh the list or close the activity. finish passes the hayQueActualizar and hayQueRecargar
 * flags back to the caller as extras.
 */
package com.drasarix.appreserva.solicitudes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.List;

public class ListaSolicitudesActivity extends MainActivity{

	/**
	 * Page size passed to every list query and to every hayMasSolicitudes check.
	 */
	public final int NUM_SOLICITUDES_POR_PAGINA = 10;
	
	/**
	 * Page index of the oldest loaded block; starts at 0 and drops by one each time
	 * cargarAnteriores gets rows, so it goes 0, -1, -2.
	 */
	private int firstPage = 0;
	/**
	 * Index of the next forward page to fetch; cargar queries page 0, then after a non-empty
	 * result moves to 1, and so on.
	 */
	private int lastPage = 0;

	private TextView tvAntiguos;
	private Button botonSiguiente;
	
	private ScrollView scrollView;
	//El panel principal donde se agregarán las filas de solicitudes
	private LinearLayout panelLista;
	//Panel con el botón de "Siguientes"
	private LinearLayout panelBotonSiguiente;
	//Panel con el botón de "Solicitudes anteriores"
	private LinearLayout panelBotonAnterior;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_solicitudes_activity);
		init();
	}
	
	/**
	 * Must run after setContentView because it looks up every view; onActivityResult and
	 * sincFinalize call it again after replacing the layout so the fields point at the new views.
	 */
	protected void init(){
		initialize();
		this.firstPage = 0;
		this.lastPage = 0;
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		panelLista = (LinearLayout) findViewById(R.id.panel_lista);
		ponerAnimacion(panelLista);
		botonSiguiente = (Button) findViewById(R.id.btnSiguientes);
		panelBotonSiguiente = (LinearLayout) findViewById(R.id.panelBtnSiguientes);
		panelBotonAnterior = (LinearLayout) findViewById(R.id.panelBtnAnteriores);
		tvAntiguos = (TextView) findViewById(R.id.textAntiguos); 
	    // The URLSpan only styles the text as a link; the click itself is handled by the listener
	    // set below.
	    SpannableStringBuilder ssb = new SpannableStringBuilder();
		
	    ssb.append(getResources().getString(R.string.antiguas));
	    ssb.setSpan(
	            new URLSpan("#"), // Span to add
	            0, // Start of the span (inclusive)
	            ssb.length(), // End of the span (exclusive)
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    tvAntiguos.setText(ssb, TextView.BufferType.SPANNABLE);
	    
	    tvAntiguos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes the placeholder that cargar adds when the first page is empty, so older
				// rows do not show beside it.
				View sin = findViewById(R.id.sinSolicitudes);
				if(sin != null){
					sin.setVisibility(View.GONE);
				}
				panelBotonAnterior.setVisibility(View.VISIBLE);
				tvAntiguos.setVisibility(View.GONE);
				// Older rows are inserted at the top of the panel, so the view scrolls up to show
				// them.
				scrollView.pageScroll(ScrollView.FOCUS_UP);
				cargarAnteriores(null);
			}
		});
		refresh();
	}

	@Override
	protected void crearHeaderAlojamiento(){

		final ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		TextView tvAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		tvAlojamiento.setText(getResources().getString(R.string.solicitudes).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected int getIconos() {
		return R.menu.iconos_sinc; 
	}
	
	/**
	 * Reads the row's tag as a String request id; request code 1 is not checked in
	 * onActivityResult, which acts on the returned extras alone.
	 */
	public class ClickVerSolicitud implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ListaSolicitudesActivity.this, VerSolicitudActivity.class);
			intent.putExtra("solicitudId", Utils.stringToInt((String)v.getTag()));
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
		}
		
	}
	
	/**
	 * Counters are reset before cargar so that page 0 is queried and the empty-list placeholder
	 * check (lastPage == 0) holds.
	 */
	public void refresh(){
		//Ocultar botones
		panelBotonAnterior.setVisibility(View.GONE);
		botonSiguiente.setVisibility(View.GONE);
		tvAntiguos.setVisibility(View.GONE);
		//Borrar la lista
		panelLista.removeAllViews();
		//Resetear contadores
		lastPage = 0;
		firstPage = 0;
		//Cargar la primera página de solicitudes
		cargar(null);
		//Mostrar el botón de anteriores
		tvAntiguos.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The loader view is added and removed within this same call, around a query that runs
	 * synchronously. Example: with lastPage 0 and 10 rows returned, lastPage becomes 1 and
	 * hayMasSolicitudes decides whether botonSiguiente shows. An empty page 0 adds the
	 * sin_solicitudes placeholder; an empty later page adds nothing.
	 */
	public void cargar(View v){
		//Ocultar los botones
		panelBotonSiguiente.setVisibility(View.GONE);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Loader
		View mLoader = inflater.inflate(R.layout.loader, null,
				false);
		panelLista.addView(mLoader);
		
		//Obtener la siguiente página de solicitudes
		List<Solicitud> solicitudes = ConcentradorConsultas.getSolicitudesLista(this, lastPage, false, NUM_SOLICITUDES_POR_PAGINA);
		
		//Si hay solicitudes generar la lista
		if(solicitudes.size() > 0){
			lastPage++;
			
			for(int i=0; i < solicitudes.size(); i++){
				Solicitud solicitud = solicitudes.get(i);
				//Obtener los datos de la fila a crear en el panel
				View row = CreateViews.crearHeaderSolicitud(this, solicitud, true);
				row.setOnClickListener(new ClickVerSolicitud());
				panelLista.addView(row);
			}
			//Comprobar si hay mas solicitudes
			if(ConcentradorConsultas.hayMasSolicitudes(this, false, firstPage, lastPage, NUM_SOLICITUDES_POR_PAGINA)){
				botonSiguiente.setVisibility(View.VISIBLE);
			}else{
				botonSiguiente.setVisibility(View.GONE);
			}
		//Si no hay ninguna solicitud poner el panel sin_solicitudes
		}else{
			if(lastPage == 0){
				View sinSolicitudes = inflater.inflate(R.layout.sin_solicitudes, null,
						false);
				panelLista.addView(sinSolicitudes);
			}
		}
		panelLista.removeView(mLoader);
		//Mostrar de nuevo los botones
		panelBotonSiguiente.setVisibility(View.VISIBLE);
	}
	
	public void cargarAnteriores(View v){
		panelBotonAnterior.setVisibility(View.GONE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Loader
		View mLoader = inflater.inflate(R.layout.loader, null,
				false);
		// The loader goes at index 0 so it appears above the existing rows.
		panelLista.addView(mLoader, 0);
		
		// The query uses firstPage before it is decremented; the true flag asks for the earlier
		// direction.
		List<Solicitud> solicitudes = ConcentradorConsultas.getSolicitudesLista(this, firstPage, true, NUM_SOLICITUDES_POR_PAGINA);
		//Si hay solicitudes recorrer el array y generar la lista
		if(solicitudes.size()>0){
			firstPage--;
			for(int i=0; i < solicitudes.size(); i++){
				Solicitud solicitud = solicitudes.get(i);
				//Obtener los datos de la fila a crear en el panel
				View row = CreateViews.crearHeaderSolicitud(this, solicitud, true);
				row.setOnClickListener(new ClickVerSolicitud());
				// Each row is inserted at index 0, so a result [a, b, c] ends up as c, b, a above
				// the current rows. The loader is pushed down and removed by reference below.
				panelLista.addView(row, 0);
			}
			// panelBotonAnterior stays hidden when no rows came back or no earlier page remains.
			if(ConcentradorConsultas.hayMasSolicitudes(this, true, firstPage, lastPage, NUM_SOLICITUDES_POR_PAGINA)){
				panelBotonAnterior.setVisibility(View.VISIBLE);
			}
		}
		panelLista.removeView(mLoader);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns the launching intent as result data, with its existing extras plus the
			// flags; finish below builds the same result again.
			Intent intent = getIntent();
			if(hayQueActualizar){
				intent.putExtra(ACTUALIZAR, true);
			}
			if(hayQueRecargar){
				intent.putExtra(RECARGAR, true);
			}
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
		// Position 0 means no specific accommodation (null). Otherwise the position is offset by
		// one: position 3 selects alojamientos index 2.
		if(position > 0){
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(position-1));
		}else{
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
		}
		
		refresh();
		scrollView.pageScroll(ScrollView.FOCUS_UP);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only one branch runs, in the order VISTA, RECARGAR, ACTUALIZAR. RECARGAR rebuilds the
		// whole layout, while ACTUALIZAR only refreshes the list.
		if(data != null && data.getExtras() != null)
		{
			if(data.getExtras().containsKey(VISTA)){
				finish();
			}else if(data.getExtras().containsKey(RECARGAR)){
				hayQueRecargar = true;
				findViewById(R.id.panelPrincipal).invalidate();
				setContentView(R.layout.lista_solicitudes_activity);
				init();
			}else if(data.getExtras().containsKey(ACTUALIZAR)){
				// The update flag passed to the caller is set only when the detail screen changed
				// reservations.
				if(data.getExtras().containsKey(VerSolicitudActivity.ACTUALIZAR_RESERVAS)){
					hayQueActualizar = true;
				}
				refresh();
			}
		}
	}
	
	@Override
	public void sincFinalize(String error, ProgressDialog pd){
		// On error the progress dialog is closed and an alert shown, leaving the list as it was.
		if(!StringUtils.isEmpty(error)){
			pd.dismiss();
			new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(error)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
		}else{
			hayQueRecargar = true;
			// Configuration is reloaded before the module check below, which decides between
			// rebuilding the screen and closing it.
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			
			//Si esta habilitado el módulo de solicitudes se vuelve a generar la activity para traerse los nuevos datos
			if(UsuarioSingleton.getInstance().isModSolicitudes()){
				findViewById(R.id.panelPrincipal).invalidate();
				setContentView(R.layout.lista_solicitudes_activity);
				init();
			}else{
				finish();
			}
			// On success the dialog is dismissed only after the rebuild or finish call.
			pd.dismiss();
		}
	}
	
	@Override
	public void finish(){
		Intent intent = getIntent();
		if(hayQueActualizar){
			intent.putExtra(ACTUALIZAR, true);
		}
		if(hayQueRecargar){
			intent.putExtra(RECARGAR, true);
		}
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
}
