/*
 * Shows a month grid of days and, under it, the reservations that cover the chosen day for the
 * current user. Two calendars are kept: `calendar` sets which month `MyCalendar` draws, and
 * `calendarSelected` is the highlighted day whose header and reservation list are shown. Day
 * buttons, cell taps, horizontal swipes on the grid and the month callbacks all move these dates.
 * Every change runs in the order deselect, change date, select, because the cell to recolour is
 * found from `calendarSelected`. Selecting a cell also reloads the reservation list, and results
 * sent back carry the update and reload flags.
 */
package com.drasarix.appreserva.reservas;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.CalendarListener;
import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.MyCalendar;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.Views.MyGridView;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MesActivity extends MainActivity implements CalendarListener, View.OnClickListener{

	/**
	 * Month the grid is built from; it is re-synced to `calendarSelected` whenever the selected
	 * day leaves the shown month.
	 */
	private Calendar calendar;
	/**
	 * Day that is highlighted and whose reservations are listed; cell tags are matched against it
	 * as "day-month-year" with a zero-based month.
	 */
	private Calendar calendarSelected;
	private TextView dayName, dayText;
	private LinearLayout panelReservas;
	private ScrollView scrollView;
	private MyCalendar myCalendar;
	private String[] dayNames;
	private String[] monthsName;
	private GridView gridview;
	
    /**
     * Minimum horizontal travel, in pixels, between the start and end of a fling before it counts
     * as a month change.
     */
    private static final int SWIPE_MIN_DISTANCE = 20;
    private GestureDetector detector;
    TextView prevDay;
    TextView nextDay;

    /**
     * Next- and previous-month views, kept as fields so `onFling` can pass them to
     * `MyCalendar.onClick` and so trigger the same month change a tap would.
     */
    TextView nmv1;
    private TextView pmv1;

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.mes_activity);
        init();
    }

    
    protected void init() {
    	initialize();

    	//Ponemos la acción en la action bar para ir atrás.
    	checkBotones(false, true, false);
    	
        //Cogemos la fecha del intent
        Bundle b = getIntent().getExtras();
        if (b!=null){
        	// The "fecha" extra is read as "day-month-year", and its month goes straight into
        	// `GregorianCalendar`, so it is zero-based like the cell tags. For example, "5-2-2024"
        	// means 5 March 2024.
        	String f=b.getString("fecha");
        	String[] spli = f.split("-");
        	int dia = Integer.parseInt(spli[0]);
        	int mes = Integer.parseInt(spli[1]);
			int ano = Integer.parseInt(spli[2]);
        	calendar = new GregorianCalendar(ano, mes, dia);
        	calendarSelected = new GregorianCalendar(ano, mes, dia);
        	mostrarHome();
        }
        else{
        	//INSTANCIAMOS EL CALENDARIO
        	calendar = Calendar.getInstance(Locale.getDefault());
        	calendarSelected = Calendar.getInstance(Locale.getDefault());
        }

		// The week-day names are indexed Monday first (see `ponerInfoDia`), and the month names
		// are indexed by `Calendar.MONTH`.
		dayNames = getResources().getStringArray(R.array.dias_semana);
        monthsName = getResources().getStringArray(R.array.meses);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
        panelReservas = (LinearLayout) findViewById(R.id.panel_reservas);
        ponerAnimacion(panelReservas);

        dayName = (TextView) findViewById(R.id.day_name);
        dayText = (TextView) findViewById(R.id.day_text);
        prevDay = (TextView) findViewById(R.id.prev_day);
        nextDay = (TextView) findViewById(R.id.next_day);

        prevDay.setOnClickListener(this);
        nextDay.setOnClickListener(this);
        
        //Ponemos la información
        refresh();
        
        seleccionarCelda();
    };

   

    @Override
    public void onClick(View v) {
    	// Must run before the date changes, because it finds the cell to un-highlight by the
    	// current `calendarSelected`.
    	deseleccionarCelda();

    	if (v == prevDay)
    		calendarSelected.add(Calendar.DAY_OF_MONTH, -1);
    	if (v == nextDay)
    		calendarSelected.add(Calendar.DAY_OF_MONTH, 1); 
    	// When stepping past the month edge, for example from 31 January to 1 February, the grid
    	// has to be rebuilt for the new month. Otherwise only the header text changes.
    	if (calendarSelected.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)){
    		calendar.set(calendarSelected.get(Calendar.YEAR), calendarSelected.get(Calendar.MONTH), calendarSelected.get(Calendar.DAY_OF_MONTH));
    		cargarMes();
    	}
    	else{
    		ponerInfoDia();
    	}
   		seleccionarCelda();
    }


    
    /**
     * Rebuilds the grid on the month of the selected day and highlights that day again. It is
     * called after a child screen reports `ACTUALIZAR`.
     */
    public void actualizar(){

    	deseleccionarCelda();
		calendar.set(calendarSelected.get(Calendar.YEAR), calendarSelected.get(Calendar.MONTH), calendarSelected.get(Calendar.DAY_OF_MONTH));
    	
    	cargarMes();
   		seleccionarCelda();
	}
	

    /**
	 * Ponemos la información actualizada
	 */
	public void refresh() {
		cargarMes();
	}

	
	
	
	 /**
	  * Builds a fresh `MyCalendar` for the month and day held in `calendar`, with this activity as
	  * its listener. It also wires a new swipe detector to the grid and refreshes the day header.
	  */
	 public void cargarMes() {

	        gridview = (GridView) findViewById(R.id.grid_calendario);

		 	TextView mnv1 = (TextView) findViewById(R.id.text_month);
			pmv1 = (TextView) findViewById(R.id.prev_month);
			nmv1 = (TextView) findViewById(R.id.next_month);
			
	        myCalendar = new MyCalendar(this, gridview, mnv1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), this, true, pmv1, nmv1);
	        
            //EVENTS.
            detector = new GestureDetector(this, new SwipeGestureDetector());
            // The touch listener returns true, so the grid consumes every touch. Swipes therefore
            // reach the detector here, and taps reach the detector set on the `MyGridView`.
            gridview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return true;
                }
            });

            ((MyGridView)gridview).setDetector(detector);

            
            ponerInfoDia();
	 	
	 }
	 
    /**
     * `Calendar.DAY_OF_WEEK` runs from Sunday = 1 to Saturday = 7, and this shifts it to a
     * Monday-first index. Sunday becomes 1-1 = 0, which is reset to 7, giving index 6, while
     * Wednesday becomes 4-1 = 3, giving index 2.
     */
    protected void ponerInfoDia(){
    	int currentWeekDay = calendarSelected.get(Calendar.DAY_OF_WEEK);
        currentWeekDay-- ; 
        if (currentWeekDay==0) currentWeekDay = 7;
        
    	dayName.setText(dayNames[currentWeekDay-1].toUpperCase());
		dayText.setText(new StringBuilder()
        .append(calendarSelected.get(Calendar.DAY_OF_MONTH)).append(" ")
        .append(monthsName[calendarSelected.get(Calendar.MONTH)].toUpperCase())
        .toString());

    }
    
    
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret=true;
			// The home (back) arrow returns the update and reload flags to the caller and closes
			// the screen.
			switch (item.getItemId()) {
				case android.R.id.home:
					Intent i = getIntent();
					
					if (hayQueActualizar)
						i.putExtra(ACTUALIZAR, true);
					
					if (hayQueRecargar)
						i.putExtra(RECARGAR, true);
					
					setResult(RESULT_OK, i);
	        			        		
					finish();
					break;
	        	default:
	        		ret= super.onOptionsItemSelected(item);
			}
			return ret;
	   }


	    /**
	     * Each grid cell's tag starts with "day-month-year", and its fourth field is the cell
	     * type. The cell matching the selected day gets the "selected" variant of its type's
	     * background, after which the day's reservations are reloaded.
	     */
	    private void seleccionarCelda(){
	    	for (int i=0; i < gridview.getChildCount(); i++){
	        	View v = gridview.getChildAt(i).findViewById(R.id.calendar_day_gridcell);
	        	String tag = new StringBuilder()
	                  .append(calendarSelected.get(Calendar.DAY_OF_MONTH)).append("-")
	                  .append(calendarSelected.get(Calendar.MONTH)).append("-")
	                  .append(calendarSelected.get(Calendar.YEAR)).toString();
	        	if (v.getTag()!=null && ((String) v.getTag()).startsWith(tag)){
	            	String theType = ((String) v.getTag()).split("-")[3];
	            	
	            	if (theType.equals(MyCalendar.NORMAL))
		        		v.setBackgroundResource(R.drawable.celda_calendario_selected);
	            	else if (theType.equals(MyCalendar.NOACTUAL))
		        		v.setBackgroundResource(R.drawable.celda_calendario_selected);
	            	else if (theType.equals(MyCalendar.HAY) || theType.equals(MyCalendar.TODOS))
		        		v.setBackgroundResource(R.drawable.celda_calendario_busy_selected);
	            	else if (theType.equals(MyCalendar.ESPERA))
		        		v.setBackgroundResource(R.drawable.celda_calendario_espera_selected);
	        	}
	        }
	    	
	    	ponerReservas();
	    	
	    }
	    /**
	     * Shows a loader, queries the reservations covering the selected day, then replaces the
	     * loader with one header per reservation or with an empty-day view.
	     */
	    private void ponerReservas(){
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View loaderView =  inflater.inflate(R.layout.loader, null, false);
	    	
	    	panelReservas.removeAllViews();
	    	panelReservas.addView(loaderView);
	    	
	    	//COGEMOS LA FECHA
	    	int day = calendarSelected.get(Calendar.DAY_OF_MONTH);
	    	// `Calendar.MONTH` is zero-based, but SQL dates are not. For example, March gives 2,
	    	// which becomes 3 in the '2024-03-05' literal.
	    	int month = calendarSelected.get(Calendar.MONTH)+1;
	    	int year = calendarSelected.get(Calendar.YEAR);
	    	
	    	DBHelper dbh = new DBHelper(this);
	    	SQLiteDatabase db = dbh.getReadableDatabase();
	    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	    	String table = Reserva.nombre_tabla;
			String table_local = Reserva.nombre_tabla_local;
	    	String[] projection = new String[] {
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
	    	
		   	// A reservation matches when it belongs to the user, its state is not 5, and the
		   	// selected day falls between the entry date and exit date. Both ends are inclusive,
		   	// and times are cut to midnight so the hours do not matter.
		   	String selection = Reserva.campoUsuarioId + " = ? "+
	                "AND " + Reserva.campoEstadoId + " <> 5 " +
	                "AND Datetime(strftime('%Y-%m-%d', "+Reserva.campoEntrada+")" +
	                " || ' 00:00:00') <= Datetime('"+year+"-"+Utils.padLeft(month, 2)+"-"+Utils.padLeft(day, 2)+" 00:00:00') " +
	                "AND " +
	                "Datetime(strftime('%Y-%m-%d', "+Reserva.campoSalida+")" +
	                " || ' 00:00:00') >= Datetime('"+year+"-"+Utils.padLeft(month, 2)+"-"+Utils.padLeft(day, 2)+" 00:00:00')";
	    	    	
		   // The ordering is applied to the whole union, sorting by entry date, then exit date,
		   // then id.
		   String order = Reserva.campoEntrada + ", " + Reserva.campoSalida + ", " + Reserva.campoId;
		   
	
	   	queryBuilder.setTables(table);
   	 	String uno = queryBuilder.buildQuery(
   	 			projection, 
   	 			selection,
   	 			null, null, null, null);

	   	queryBuilder.setTables(table_local);
 	 	String dos = queryBuilder.buildQuery(
 	 			projection, 
 	 			selection,
 	 			null, null, null, null);
 	 	
 	 	
 	 	// The same projection and filter are run on the main table and the local table and merged
 	 	// with UNION. Each subquery has one "?", which is why the user id appears twice in
 	 	// `selectionArgs`.
 	 	String[] queries = {uno, dos};
 	 	String sq = queryBuilder.buildUnionQuery(queries, order, null);
 	 	String[] selectionArgs = {UsuarioSingleton.getInstance().getId()+"", UsuarioSingleton.getInstance().getId()+""};
		Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);

	    	List<Reserva> reservas = new ArrayList<Reserva>();
	    	
			if (c.moveToFirst()) {
				 do {
					 // Rows for which no `Reserva` can be built (null) are skipped, not added.
					 Reserva r = ConcentradorConsultas.crearReservaListaCursor(this, c, db);
					 if (r!=null)
						 reservas.add(r);
				 } while(c.moveToNext());
			}
			if (!c.isClosed())
				c.close();
			db.close();
			
			//Quitamos el loader
			panelReservas.removeView(loaderView);
			
			Reserva reserva;
			if (reservas.size()>0){
				for (int i = 0; i < reservas.size(); i++) {
					reserva = reservas.get(i);
					// Each header is tagged with its reservation id, and `ClickVerReserva` reads
					// that tag to open the detail screen.
					View vr = CreateViews.crearHeaderReserva(this, reserva, true, calendarSelected.getTime());
					vr.setOnClickListener(new ClickVerReserva());
					panelReservas.addView(vr);
				}
			}
			else{
				View view =  inflater.inflate(R.layout.sin_actividad, null, false);
				panelReservas.addView(view);

			}
	    }
	    
	    
	    /**
	     * Mirror of `seleccionarCelda`: it puts back the plain background for the selected cell's
	     * type, and it must be called while `calendarSelected` still holds the old day.
	     */
	    private void deseleccionarCelda(){
	    	for (int i=0; i < gridview.getChildCount(); i++){
	        	View v = gridview.getChildAt(i).findViewById(R.id.calendar_day_gridcell);
	        	String tag = new StringBuilder()
	                  .append(calendarSelected.get(Calendar.DAY_OF_MONTH)).append("-")
	                  .append(calendarSelected.get(Calendar.MONTH)).append("-")
	                  .append(calendarSelected.get(Calendar.YEAR)).toString();
	        	if (v.getTag()!=null && ((String) v.getTag()).startsWith(tag)){
	            	String theType = ((String) v.getTag()).split("-")[3];
	            	
	            	if (theType.equals(MyCalendar.NORMAL))
	            		v.setBackgroundResource(R.drawable.celda_calendario);
	            	else if (theType.equals(MyCalendar.NOACTUAL))
	            		v.setBackgroundResource(R.drawable.celda_calendario);
	            	else if (theType.equals(MyCalendar.HAY) || theType.equals(MyCalendar.TODOS))
	            		v.setBackgroundResource(R.drawable.celda_calendario_busy);
	            	else if (theType.equals(MyCalendar.ESPERA))
	            		v.setBackgroundResource(R.drawable.celda_calendario_espera);
	        	}
	        }
	    }
	    
	    /**
	     * Opens the reservation detail screen for a request code of 1. A tag containing "#" is
	     * taken as an auxiliary id with its first character dropped, so "#12" passes "12" to
	     * `stringToInt`. Any other tag is taken as the normal reservation id.
	     */
	    public class ClickVerReserva implements View.OnClickListener{
			@Override
			public void onClick(View v) {
			  	 Intent i = new Intent(MesActivity.this, VerReservaActivity.class);
			  	 String s= (String)v.getTag();
			  	 if (s.contains("#"))
			  		 i.putExtra("reservaIdAux", Utils.stringToInt(s.substring(1)));
			  	 else
			  		 i.putExtra("reservaId", Utils.stringToInt(s));
				 startActivityForResult(i, 1);
				 overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);

			}
	    };
	    
	    //CON ESTO DETECTAMOS LOS EVENTOS
	    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        protected MotionEvent mLastOnDownEvent = null;
	

	        
	        @Override
	        public boolean onSingleTapUp(MotionEvent e) {
	            return false;
	        }

	        @Override
	        public void onShowPress(MotionEvent e) {
	        }

	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	            return super.onScroll(e1, e2, distanceX, distanceY);
	        }

	        @Override
	        public void onLongPress(MotionEvent e) {
	        }

	        @Override
	        public boolean onDown(MotionEvent e) {
               return false;
	        }

	        /**
	         * A fling to the left (start x greater than end x) moves to the next month, and a
	         * fling to the right moves to the previous one. For example, a start at 300 and an end
	         * at 250 gives dX = 50, which is above 20, so the next month is shown. Any exception
	         * is printed and the fling is reported as not handled.
	         */
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	boolean ret=false;
	            try {
	                if (e1 == null) {
	                    e1 = mLastOnDownEvent;
	                }
	                if (e1 != null && e2 != null) {
	                    float dX = e1.getX() - e2.getX();
	                    
	                    if (dX > SWIPE_MIN_DISTANCE) {
	         	           	myCalendar.onClick(nmv1);
	                        ret=true;
	                    } 
	                    else {
	                        float dX2 = e2.getX() - e1.getX();
	                        if (dX2 > SWIPE_MIN_DISTANCE) {
	         	            	myCalendar.onClick(pmv1);
	                            ret=true;
	                        }
	                    }
	                }
	            }
	            catch (Exception ex) {
	                ex.printStackTrace();
	            }
	            return ret;
	        }

	    };

	@Override
	public void onItemSelected(AdapterView<?> listView, View view, int position, long id) {
		
		// Position 0 of the list means no specific lodging, so any other position maps to entry
		// position-1 in the user's lodging list. The grid and reservations are then rebuilt on the
		// selected day, and the view scrolls back to the top.
		if (position>0)
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(UsuarioSingleton.getInstance().getAlojamientos().get(position-1));
		else
			UsuarioSingleton.getInstance().setAlojamientoSeleccionado(null);
		
		calendar.set(calendarSelected.get(Calendar.YEAR), calendarSelected.get(Calendar.MONTH), calendarSelected.get(Calendar.DAY_OF_MONTH));
		refresh();
		seleccionarCelda();
		scrollView.pageScroll(ScrollView.FOCUS_UP);
	}

	@Override
	public void onCellSelected(View v) {
    	deseleccionarCelda();

		//Sacamos el dia, mes y año de la celda.
		String t = (String)v.getTag();
		String[] f = t.split("-");
    	// The tag parts are day, month and year, while `Calendar.set` takes year, month and day,
    	// hence the reversed order. Only the selected day changes, because a tapped cell is
    	// already in the shown grid.
    	calendarSelected.set(Integer.parseInt(f[2]),Integer.parseInt(f[1]),Integer.parseInt(f[0]));

    	ponerInfoDia();
    	seleccionarCelda();
	}

	@Override
	public void onPrevMonthSelectedBefore(GridView gridView, Integer day,
			int mes, int ano) {
		// Before the month changes, both calendars are moved to the day `MyCalendar` reports so
		// the grid and the selection agree. The "After" callbacks then refresh the header and
		// highlight.
		calendarSelected.set(ano,mes,day);
		calendar.set(ano,mes,day);
	}

	@Override
	public void onPrevMonthSelectedAfter(GridView gridView, Integer day,
			int mes, int ano) {
    	ponerInfoDia();
    	seleccionarCelda();
	}


	@Override
	public void onNextMonthSelectedBefore(GridView gridView, Integer day,
			int mes, int ano) {
		calendarSelected.set(ano,mes,day);
		calendar.set(ano,mes,day);
	}

	@Override
	public void onNextMonthSelectedAfter(GridView gridView, Integer day,
			int mes, int ano) {
    	ponerInfoDia();
    	seleccionarCelda();
	}


	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	    
		 // A `VISTA` result is forwarded to the caller and closes this screen. `RECARGAR` rebuilds
		 // the whole layout, and `ACTUALIZAR` only reloads the month. In both the reload and the
		 // update case, the flag is remembered so it can be reported back on exit.
		 if (data!=null && data.getExtras()!=null){
			 if (data.getExtras().containsKey(VISTA)){
				Intent i = getIntent();
				i.putExtra("vista", data.getStringExtra(VISTA));
				setResult(RESULT_OK, i);
			    finish();
			 }
			 else if (data.getExtras().containsKey(RECARGAR)){
				 hayQueRecargar=true;
				 findViewById(R.id.panelPrincipal).invalidate();
			     setContentView(R.layout.mes_activity);
			     init();
			}
			 else if (data !=null && data.getExtras().containsKey(ACTUALIZAR)){
				 hayQueActualizar=true;
				 actualizar();
			}
		 }
		 checkBotones(false, true, false);


	}

	 
	@Override
	public void finish() {
		// Every way of closing the screen reports the accumulated update and reload flags, so the
		// caller can refresh its own data.
		Intent i = getIntent();
		
		if (hayQueActualizar)
			i.putExtra(ACTUALIZAR, true);
		
		if (hayQueRecargar)
			i.putExtra(RECARGAR, true);
		
		setResult(RESULT_OK, i);
		super.finish();
	}
 
};
