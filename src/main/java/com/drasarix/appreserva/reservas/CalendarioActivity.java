/*
 * Shows a scrolling calendar, two MyCalendar months per calendario_dos row, over a range kept in
 * firstMonth/firstYear (inclusive) and lastMonth/lastYear (exclusive). Users with no modules or no
 * lodgings are sent to ConfiguracionNuevoActivity. Later and earlier months are added by small
 * AsyncTasks that wait briefly and then build views on the UI thread. recargarMeses rebuilds the
 * current range after a lodging choice or an update request. Tapping a day opens MesActivity, and
 * the sync button, shown only when a lodging has a platform key, runs SincCalendariosTask.
 */
package com.drasarix.appreserva.reservas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.drasarix.appreserva.CalendarListener;
import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.MyCalendar;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.login.ConfiguracionNuevoActivity;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.novedades.VerNovedadesActivity;
import com.drasarix.appreserva.solicitudes.ListaSolicitudesActivity;
import com.drasarix.appreserva.utils.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarioActivity extends MainActivity implements CalendarListener, SincCalendariosListener{
	
	private ScrollView scrollView;
	private LinearLayout panelCalendario;
	private LinearLayout panelBotonSiguiente;
	private LinearLayout panelBotonAnterior;
	private TextView tvAntiguos;
	private View loaderView;
	
	/**
	 * Months are 0-based as in Calendar.MONTH. lastMonth/lastYear is the next month to append, so
	 * once the first load adds six months starting at month 3, lastMonth is 9.
	 */
	private int firstMonth, lastMonth;
	private int firstYear, lastYear;

	@Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // Both redirects call finish, so this screen never stays on the back stack without a
        // configured user.
        if(!UsuarioSingleton.getInstance().isHayModulos()){
        	Intent mainIntent = new Intent().setClass(this, ConfiguracionNuevoActivity.class);
        	startActivity(mainIntent);
        	finish();
        }else{
        	if(UsuarioSingleton.getInstance().getAlojamientos().size()==0){
        		Intent mainIntent = new Intent().setClass(this, ConfiguracionNuevoActivity.class);
            	startActivity(mainIntent);
            	finish();
            }else {
            	setContentView(R.layout.calendario_activity);
                init();
            }
        }
        
    }    

	protected void init() {
		
		initialize();
		
		checkBotones(true, false, false);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		panelCalendario =  (LinearLayout)findViewById(R.id.panel_calendario);
		
		ponerAnimacion(panelCalendario);
		
		panelBotonSiguiente = (LinearLayout)findViewById(R.id.panelBtnSiguientes);
		panelBotonAnterior = (LinearLayout)findViewById(R.id.panelBtnAnteriores);
		LinearLayout panelBotonSincCalendarios = (LinearLayout)findViewById(R.id.panelBtnSincCalendarios);
		
		tvAntiguos = (TextView)findViewById(R.id.textMesesAntiguos);
		 
		// The whole text gets a URLSpan with "#" so it looks like a link; the click is handled by
		// the listener below, not by the span.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(getResources().getString(R.string.meses_antiguos));
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAntiguos.setText(ssb, BufferType.SPANNABLE);
		tvAntiguos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link is single-use: it is hidden and the earlier-months button is shown
				// instead. Each tap then prepends six more months.
				panelBotonAnterior.setVisibility(View.VISIBLE);
				tvAntiguos.setVisibility(View.GONE);
				
				new MesesAnterioresTask().execute();
				
				scrollView.pageScroll(View.FOCUS_UP);
			}
		});
		
		// Sync is offered when at least one lodging has a non-empty AppReserva key or MiCasaRural
		// id.
		boolean sincronizarPlataformas = false;
		for(Alojamiento aloj:UsuarioSingleton.getInstance().getAlojamientos()){
			if(!StringUtils.isEmpty(aloj.getClaveAppReserva()) || !StringUtils.isEmpty(aloj.getIdMiCasaRural())){
				sincronizarPlataformas = true;
			}
		}
		if(sincronizarPlataformas){
			panelBotonSincCalendarios.setVisibility(View.VISIBLE);
		}else{
			panelBotonSincCalendarios.setVisibility(View.GONE);
		}
        
        cargarCalendario();
        
        // Each flag is cleared before the child screen is launched, so a later init, for example
        // after a RECARGAR result, does not open it again.
        if(entradaNotificacionSolicitudes){
        	entradaNotificacionSolicitudes = false;
        	
        	Intent intent = new Intent(this, ListaSolicitudesActivity.class);
	        intent.putExtra(MainActivity.NOTIFICACION_SOLICITUDES, true);
	        startActivityForResult(intent, 1);
	        overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
        }
        if(entradaNotificacionNovedades){
        	entradaNotificacionNovedades = false;
        	
        	Intent intent = new Intent(this, VerNovedadesActivity.class);
	        intent.putExtra(MainActivity.NOTIFICACION_NOVEDADES, true);
	        startActivityForResult(intent, 1);
	        overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
        }
        
	}
	
	/**
	 * Resets the range to the current month and starts appending. The loader view is kept in a
	 * field so MesesTask can remove it after the months are added.
	 */
	public void cargarCalendario(){
		
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loaderView = inflater.inflate(R.layout.loader, null, false);
		
		panelBotonAnterior.setVisibility(View.GONE);
		panelBotonSiguiente.setVisibility(View.GONE);
		tvAntiguos.setVisibility(View.GONE);
        
		panelCalendario.removeAllViews();
		panelCalendario.addView(loaderView);
		
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

		firstMonth = calendar.get(Calendar.MONTH);
		firstYear = calendar.get(Calendar.YEAR);
		lastMonth = calendar.get(Calendar.MONTH);
		lastYear = calendar.get(Calendar.YEAR);
		
		
		new MesesTask().execute();
		
		
		// These are shown right away, before MesesTask has run, because the task only posts its
		// work.
		panelBotonSiguiente.setVisibility(View.VISIBLE);
		tvAntiguos.setVisibility(View.VISIBLE);
	}
	
/**
 * Redraws exactly the months from first to last by walking two months per row. The loop stops only
 * when the pair step lands on last, which relies on the range always holding an even number of
 * months; every load step keeps this by adding months in pairs.
 */
public void recargarMeses(){
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loaderView = inflater.inflate(R.layout.loader, null, false);
		
		panelCalendario.removeAllViews();
		panelCalendario.addView(loaderView);
		
		int fm = firstMonth;
		int fy = firstYear;
		while(!(fm==lastMonth && fy ==lastYear)){
		
			LinearLayout layoutCalendario = (LinearLayout)getLayoutInflater().inflate(R.layout.calendario_dos, null);
			
			GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
			TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
			
			GridView gv2 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario2);
			TextView mnv2 = (TextView)layoutCalendario.findViewById(R.id.text_month2);
			

			new MyCalendar(this, gv1, mnv1, null, fm, fy, this, false);
			
			// Wraps December to January: month 11 of year Y becomes month 0 of year Y+1.
			fm++;
			if(fm>11){
				fm = 0;
				fy++;
			}

			new MyCalendar(this, gv2, mnv2, null, fm, fy, this, false);
			
			panelCalendario.addView(layoutCalendario);
			
			fm++;
			if(fm>11){
				fm = 0;
				fy++;
			}
		}
		
		panelCalendario.removeView(loaderView);
		
	}
	
	/**
	 * Button handler; each press appends three more rows, or six months, after the current end.
	 */
	public void cargarMeses(View v){
		
		new MesesTask().execute();
		
	}
	
	/**
	 * The dialog cannot be cancelled, and it is passed to the task so that sincCalendariosFinalize
	 * can dismiss it.
	 */
	public void sincronizarCalendarios(View v){
		
		final ProgressDialog pd = new ProgressDialog(this);
    	pd.setTitle("AppReserva");
    	pd.setMessage(getResources().getString(R.string.sincronizandoCalendarios));
    	pd.setCancelable(false);
    	pd.setIndeterminate(true);
    	pd.show();
		
		new SincCalendariosTask(this, pd, this).execute();
	}
	
	/**
	 * Appends three rows starting at lastMonth, advancing it after each month. Running from the
	 * current month 3, this draws months 3 to 8 and leaves lastMonth at 9.
	 */
	public void cargarMeses(){
		
		for(int i = 0; i< 3; i++){
		
			LinearLayout layoutCalendario = (LinearLayout)getLayoutInflater().inflate(R.layout.calendario_dos, null);
			
			GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
			TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
			
			GridView gv2 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario2);
			TextView mnv2 = (TextView)layoutCalendario.findViewById(R.id.text_month2);
			

			new MyCalendar(this, gv1, mnv1, null, lastMonth, lastYear, this, false);
			
			lastMonth++;
			if(lastMonth>11){
				lastMonth = 0;
				lastYear++;
			}

			new MyCalendar(this, gv2, mnv2, null, lastMonth, lastYear, this, false);
			
			panelCalendario.addView(layoutCalendario);
			
			lastMonth++;
			if(lastMonth>11){
				lastMonth = 0;
				lastYear++;
			}
		}
		
	}
	
	public void cargarMesesAnteriores(View v){
		new MesesAnterioresTask().execute();
	}

	/**
	 * Builds each row backwards: firstMonth is stepped back once for the right-hand grid, then
	 * again for the left. The row is inserted at index 0, so the months stay in order. Starting at
	 * month 1, the first row shows month 11 of the previous year followed by month 0.
	 */
	public void cargarMesesAnteriores(){
		for(int i = 0; i< 3; i++){
		
			LinearLayout layoutCalendario = (LinearLayout)getLayoutInflater().inflate(R.layout.calendario_dos, null);
			
			GridView gv1 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario);
			TextView mnv1 = (TextView)layoutCalendario.findViewById(R.id.text_month);
			
			GridView gv2 = (GridView)layoutCalendario.findViewById(R.id.grid_calendario2);
			TextView mnv2 = (TextView)layoutCalendario.findViewById(R.id.text_month2);
			

			firstMonth--;
			if(firstMonth < 0){
				firstMonth = 11;
				firstYear--;
			}
			
			new MyCalendar(this, gv2, mnv2, null, firstMonth, firstYear, this, false);
			
			firstMonth--;
			if(firstMonth<0){
				firstMonth = 11;
				firstYear--;
			}
			new MyCalendar(this, gv1, mnv1, null, firstMonth, firstYear, this, false);
			
			panelCalendario.addView(layoutCalendario, 0);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	    default:
    	    	return super.onOptionsItemSelected(item);
    	}
    }
	
	@Override
	public void onCellSelected(View view) {
		
		Intent intent = new Intent(this,  MesActivity.class);
    	
		Bundle b = new Bundle();
		// The day cell's tag is expected to be a String and is passed to MesActivity under the key
		// fecha.
		b.putString("fecha", (String)view.getTag());
		intent.putExtras(b);
		
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

		// Position 0 stands for no lodging filter, so position i maps to lodging i-1; for example,
		// position 2 selects the lodging at index 1.
		if (i>0) {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(i-1));
		}else {
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
		}
		recargarMeses();
	}

	@Override
	public void onPrevMonthSelectedBefore(GridView gridView, Integer day, int mes, int ano) {
	}

	@Override
	public void onPrevMonthSelectedAfter(GridView gridView, Integer day, int mes, int ano) {
	}

	@Override
	public void onNextMonthSelectedBefore(GridView gridView, Integer day, int mes, int ano) {
	}

	@Override
	public void onNextMonthSelectedAfter(GridView gridView, Integer day, int mes, int ano) {
	}
	
	@Override 
	  protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
	  	super.onActivityResult(requestCode, resultCode, data); 
	  	
	  	if( data != null && data.getExtras() != null ){
		  	// VISTA closes this screen, RECARGAR rebuilds the whole layout and restarts from the
		  	// current month, and ACTUALIZAR only redraws the months already loaded.
		  	if(data.getExtras().containsKey(VISTA)){
		  		finish();
		  	}else if (data.getExtras().containsKey(RECARGAR)){
				hayQueRecargar = true;
				findViewById(R.id.panelPrincipal).invalidate();
				setContentView(R.layout.calendario_activity);
				init();
			}else if (data.getExtras().containsKey(ACTUALIZAR)){
				recargarMeses();
			}
	  	}
	  	
	  	checkBotones(true, false, false);
	  }

	@Override
	public void sincCalendariosFinalize(String error, ProgressDialog pd) {
		
		pd.dismiss();
		
		// A non-empty error string means the sync failed; an empty or null error is treated as
		// success.
		if(!StringUtils.isEmpty(error)){
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
					
	        })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
		}else{
			final AlertDialog ad = new AlertDialog.Builder(this).create();
	       	ad.setTitle("AppReserva");
	       	ad.setMessage(getResources().getString(R.string.calendariosSincronizados));
	       	ad.setCancelable(false);
	       	ad.show();
	       	 
	       	// The success dialog cannot be cancelled, so an AlertTimerTask is scheduled to run
	       	// once after 2000 ms with the dialog and its timer.
	       	Timer timer = new Timer(); 
	       	TimerTask task = new AlertTimerTask(ad, timer); 
	       	timer.schedule(task, 2000);
		}
	}
	
	/**
	 * Waits 100 ms off the UI thread, then posts the append and the loader removal to the UI
	 * thread, since views may only be changed there.
	 */
	private class MesesTask extends AsyncTask<Void,Void,Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// If the wait is interrupted, loading still goes ahead.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			runOnUiThread(new Runnable() {
				  public void run() {
					cargarMeses(); 
				  	panelCalendario.removeView(loaderView);
				  }
				  
				});
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	private class MesesAnterioresTask extends AsyncTask<Void,Void,Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			runOnUiThread(new Runnable() {
				  public void run() {
					// Prepends earlier months. loaderView is the one created by cargarCalendario,
					// so this removal only matters if it is still in the panel.
					cargarMesesAnteriores();
				  	panelCalendario.removeView(loaderView);
				  }
				});
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
