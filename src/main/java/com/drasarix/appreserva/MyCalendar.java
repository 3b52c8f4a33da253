/*
 * Renders one month of reservations into a GridView and, when prev/next views are given, moves
 * between months. initialized() first runs cargarReservas, which fills busyDays with an occupancy
 * level per day from the reservation tables (or from one given Reserva), and then builds a
 * GridCellAdapter whose printMonth encodes every grid cell as a dash-separated string that getView
 * reads back. Months are 0-based throughout and are converted to 1-based only for SQL, date
 * parsing and TimeUtils. Navigation shifts month and year, moves the selected day and rebuilds
 * everything, calling the CalendarListener before and after; day clicks go to the same listener.
 */
package com.drasarix.appreserva;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyCalendar implements View.OnClickListener{
	
	private Activity activity;
	private Reserva reserva;
	private GridView gridView;
	private TextView prevMonthView;
	private TextView nextMonthView;
	private TextView monthNameView;
	/**
	 * Selected day of the shown month; null means no selection, and it stays null across month
	 * changes because onClick only rewrites it when non-null.
	 */
	private Integer day;
	/**
	 * 0-based month, as in java.util.Calendar (0 = January, 11 = December).
	 */
	private int month;
	private int year;
	/**
	 * Tags written into the encoded cell strings, HOY and SELECTED as suffixes and the rest as the
	 * leading type; cells are split on "-", so none of them may contain a dash.
	 */
	public static String HOY = "HOY";
	public static String DIASSEMANA = "DIASSEMANA";
	public static String SELECTED = "SELECTED";
	public static String NORMAL = "NORMAL";
	public static String NOACTUAL = "NOACTUAL";
	public static String HAY = "HAY";
	public static String TODOS = "TODOS";
	public static String ESPERA = "ESPERA";
	/**
	 * Picks the calendario_cell_high layout over calendario_cell in getView; only the two listener
	 * constructors can set it.
	 */
	private boolean isHight = false;
	private GridCellAdapter adapter;
	private HashMap<Integer, Integer> busyDays = new HashMap<Integer, Integer>();
	/**
	 * Null for the first two constructors; every use checks for null first.
	 */
	private CalendarListener listener;
	
	/**
	 * Shows only the given reservation: cargarReservas skips the database, so days get level 0 or
	 * 1. No listener or navigation views are set.
	 */
	public MyCalendar(Activity act, GridView gv, TextView monthNameView, Integer day, int month, int year, Reserva resv){
		activity = act;
		gridView = gv;
		this.monthNameView = monthNameView;
		this.day = day;
		this.month = month;
		this.year = year;
		reserva = resv; 
		initialized();
	}
	
	/**
	 * Loads the user's reservations from the database; with no listener or prev/next views, cell
	 * clicks and month navigation do nothing.
	 */
	public MyCalendar(Activity act, GridView gv, TextView monthNameView, Integer day, int month, int year){
		activity = act;
		gridView = gv;
		this.monthNameView = monthNameView;
		this.day = day;
		this.month = month;
		this.year = year;
		initialized();
	}
	
	/**
	 * Adds a listener and layout choice but no prev/next views, so the shown month stays fixed.
	 */
	public MyCalendar(Activity act, GridView gv, TextView monthNameView, Integer day, int month, int year, CalendarListener listener,boolean isHight){
		activity = act;
		gridView = gv;
		this.monthNameView = monthNameView;
		this.day = day;
		this.month = month;
		this.year = year;
		this.listener = listener;
		this.isHight = isHight;
		initialized();
	}
	
	/**
	 * Only constructor that enables navigation: prev and next must be non-null, since they are
	 * dereferenced to register this object as their click listener.
	 */
	public MyCalendar(Activity act, GridView gv, TextView monthNameView, Integer day, int month, int year,CalendarListener listener,boolean isHight, TextView prev, TextView next){
		activity = act;
		gridView = gv;
		this.monthNameView = monthNameView;
		this.day = day;
		this.month = month;
		this.year = year;
		this.listener = listener;
		prevMonthView = prev;
		nextMonthView = next;
		prevMonthView.setOnClickListener(this);
		nextMonthView.setOnClickListener(this);
		this.isHight = isHight;
		initialized();
	}
	
	/**
	 * Order matters: busyDays must hold the current month before the adapter is built, because
	 * printMonth unboxes busyDays.get(day) for each day and a missing key would throw. A fresh
	 * adapter is made on each call, which is how navigation redraws the grid.
	 */
	protected void initialized(){
		cargarReservas(month,year);
		adapter = new GridCellAdapter(activity,R.id.calendar_day_gridcell, month,year);
		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v == prevMonthView){
		    // Going back from January (0) wraps to December (11) of the previous year.
		    if (month <= 0){
		        month = 11;
		        year--;
		    }else{
		        month--;
		    }
		    
		    // A selected day moves to the last day of the new month, e.g. going back from March of
		    // a leap year selects 29; TimeUtils takes a 1-based month, hence month+1.
		    if (day != null){
		    	day = TimeUtils.diasDelMes(month+1,year);
		    }
		    
		    // The Before callback sees the new month and day while the grid still shows the old
		    // one; the After callback runs once the new adapter is set.
		    if(listener != null){
		    	listener.onPrevMonthSelectedBefore(gridView,day,month,year);
		    }
		    
		    initialized();
		    
		    if(listener != null){
		    	listener.onPrevMonthSelectedAfter(gridView,day,month,year);
		    }
		}
		
		if (v == nextMonthView){
		    // December (11) moves to January (0) of the next year, and a selected day resets to 1.
		    month++;
		    if (month > 11){
		        month = 0;
		        year++;
		    }
		    
		    if (day != null){
		    	day=1;
		    }
		    
		    if(listener != null){
		    	listener.onNextMonthSelectedBefore(gridView,day,month,year);
		    }
		    
		    initialized();
		    
		    if(listener != null){
		    	listener.onNextMonthSelectedAfter(gridView,day,month,year);
		    }
		    
		}
	}
	
	/**
	 * With no fixed reserva, queries both reservation tables for the current user's rows that
	 * overlap the month, keeps those for which ponerAlojamientosReserva returns true, and then
	 * scores each day by the alojamientos its overlapping reservations occupy and by their estado
	 * values.
	 */
	private void cargarReservas(int month, int year){
		// How many alojamientos a day must fill to count as fully occupied: all of the user's, or
		// 1 when one alojamiento is selected.
		int numAlojamientos = UsuarioSingleton.getInstance().getAlojamientos().size();
		
		if (UsuarioSingleton.getInstance().getAlojamientoSeleccionado() != null){
			numAlojamientos = 1;
		}
		
		// mes is the 1-based month and mesAux/anyoAux the start of the next month, the exclusive
		// end of the window; for month 11 of year Y the window runs from Y-12-01 to (Y+1)-01-01.
		int mes = month + 1;
		int anyoAux = year;
		int mesAux = mes + 1;
		if (mesAux > 12){
			mesAux = 1;
			anyoAux++;
		}
		
		List<Reserva> reservas = new ArrayList<Reserva>();
		if (reserva == null){
			DBHelper dbh = new DBHelper(activity);
		    SQLiteDatabase db = dbh.getReadableDatabase();
		    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		    
		    String table = Reserva.nombre_tabla + " r";
		    String table_local = Reserva.nombre_tabla_local + " r ";
		    String[] projection = {"r."+Reserva.campoId, 
		    		"r."+Reserva.campoIdAux, 
		    		"r."+Reserva.campoEstadoId, 
		    		"r."+Reserva.campoEntrada,
		    		"r."+Reserva.campoSalida};
		    
		    // Each date is cut to midnight of its day; a row matches if it enters in the month,
		    // leaves in the month, or enters before it and leaves on or after the next month's
		    // start, so any overlap is caught. Estado 5 is excluded.
		    String selection = "r."+Reserva.campoUsuarioId + " = ? AND r." + Reserva.campoEstadoId + " <> 5 AND ((" +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') >= Datetime('"+year+"-"+Utils.padLeft(mes,2)+"-01 00:00:00') AND " +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') < Datetime('"+anyoAux+"-"+Utils.padLeft(mesAux,2)+"-01 00:00:00')) OR (" +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida  + ") || ' 00:00:00') >= Datetime('"+year+"-"+Utils.padLeft(mes,2)+"-01 00:00:00') AND " +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida  + ") || ' 00:00:00') < Datetime('"+anyoAux+"-"+Utils.padLeft(mesAux,2)+"-01 00:00:00')) OR (" +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoEntrada + ") || ' 00:00:00') < Datetime('"+year+"-"+Utils.padLeft(mes,2)+"-01 00:00:00') AND " +
				       "Datetime(strftime('%Y-%m-%d',r." + Reserva.campoSalida  + ") || ' 00:00:00') >= Datetime('"+anyoAux+"-"+Utils.padLeft(mesAux,2)+"-01 00:00:00')))";
		    
		    if(UsuarioSingleton.getInstance().getEstadoSeleccionado() != null){
		    	selection += " AND r."+Reserva.campoEstadoId + " = "+ UsuarioSingleton.getInstance().getEstadoSeleccionado().getId();
		    }
		    
		    queryBuilder.setTables(table);
		    // Both tables get the same projection and selection and are joined with UNION, so the
		    // selection's one ? occurs twice and needs two copies of the user id.
		    String uno = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		    queryBuilder.setTables(table_local);
		    String dos = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		    
		    String sq = queryBuilder.buildUnionQuery(new String[]{uno,dos}, null, null);
		    String[] selectionArgs = {""+UsuarioSingleton.getInstance().getId(),
		    						  ""+UsuarioSingleton.getInstance().getId()};
		    		
		    Cursor c = db.rawQueryWithFactory(null, sq, selectionArgs, null);
		    if (c.moveToFirst()) {
		    	do {
		    		Reserva r = new Reserva();
		    		r.setId(c.getInt(0));
		    		r.setIdAux(c.getInt(1));
		    		r.setEstado(c.getInt(2));
		    		r.setEntrada(Utils.stringToDate(c.getString(3)));
		    		r.setSalida(Utils.stringToDate(c.getString(4)));
		    		
		    		// Only reservations for which ponerAlojamientosReserva returns true are kept;
		    		// getAlojamientosObj is iterated for each kept one below.
		    		if(ConcentradorConsultas.ponerAlojamientosReserva(db, r, true)){
		    			reservas.add(r);
		    		}
		    	}while(c.moveToNext());
		    }
		    
		    // Cursor and database close before the per-day pass, which needs only the in-memory
		    // list.
		    if (!c.isClosed())
		    	c.close();
		    db.close();
		    
		}else{
			reservas.add(reserva);
		}
	    
	    // Scores days 1 through the month's length; diasDelMes takes the 1-based mes.
	    for(int dia=1;dia<=TimeUtils.diasDelMes(mes, year);dia++){
	    	boolean hayReserva;
	    	List<Integer> alojsOcupados = new ArrayList<Integer>();
	    	List<Integer> estadosReservas = new ArrayList<Integer>(); 
	    	
	    	int value = 0;
	    	if (reservas.size() > 0){
				for (Reserva r : reservas){
					
					try {
						hayReserva = false;
						// Builds the day's date from text with the 1-based mes; a ParseException
						// is swallowed, leaving that reservation uncounted for the day.
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
						Date current = sdf.parse(dia+"/"+mes+"/"+year);
						
						// With the checkout day marked, a reservation covers entrada through
						// salida inclusive; otherwise salida is excluded, e.g. entering on the 3rd
						// and leaving on the 5th covers days 3 to 5, or only 3 and 4.
						if(UsuarioSingleton.getInstance().isDiaSalidaMarcado()) {
							if (Utils.compararSoloFecha(current,r.getEntrada()) >= 0 && Utils.compararSoloFecha(current,r.getSalida()) <= 0){
								hayReserva = true;
							}
						}else{
							if (Utils.compararSoloFecha(current,r.getEntrada()) >= 0 && Utils.compararSoloFecha(current,r.getSalida()) < 0){
								hayReserva = true;
							}
						}
						
						if(hayReserva)
						{
							// Level 1 marks at least one overlapping reservation; its estado and
							// the distinct alojamiento ids are collected for the checks below.
							if (value == 0){
								value = 1;
							}
							estadosReservas.add(r.getEstado());
							
							for(Alojamiento aloj: r.getAlojamientosObj()){
								if(!alojsOcupados.contains(aloj.getId())){
									alojsOcupados.add(aloj.getId());
								}
							}
						}

					} catch (ParseException e) {}
				}
	    	}
	    	
	    	// Levels 2 and 3 apply only to database loads; with a fixed reserva a day stays 0 or
	    	// 1.
	    	if (reserva == null){
	    		// Level 2 when the distinct occupied alojamientos equal numAlojamientos, e.g. a
	    		// user with 3 alojamientos and reservations covering all 3 that day.
	    		if (numAlojamientos > 0 && numAlojamientos == alojsOcupados.size()){
	    			value = 2;
	    		}
	    		
	    		// With one alojamiento any occupancy sets level 3, raised to 2 if an overlapping
	    		// estado is 3 or 4, or also 2 when isPendienteSenalMarcado; e.g. only estado 2
	    		// gives 3 with that flag off and 2 with it on.
	    		if (numAlojamientos == 1 && alojsOcupados.size() > 0){
	    			value = 3;
	    			for (Integer estado: estadosReservas){
	    				if(UsuarioSingleton.getInstance().isPendienteSenalMarcado()){
	    					if(estado.equals(2) || estado.equals(3) || estado.equals(4)){
	    						value = 2;
	    					}
	    				}else{
		    				if(estado.equals(3) || estado.equals(4)){
		    					value = 2;
		    				}
	    				}
	    			}
	    		}
	    	}
	    		
	    	// Each day of the month gets an entry, level 0 included, which printMonth relies on.
	    	busyDays.put(dia, value);
	    }
		
	}
	
	/**
	 * Turns the month into a flat list of encoded strings, one per grid cell, and draws them; it
	 * reads the outer busyDays, day, isHight, monthNameView and listener, so it belongs to one
	 * MyCalendar.
	 */
	public class GridCellAdapter extends BaseAdapter implements View.OnClickListener{
	    private static final String  tag = "GridCellAdapter";
	    private final Context _context;
	    private final List<String> list;
	    /**
	     * Day 1 of the month, used to build the first-of-month calendar and to turn 0-based
	     * indices into day numbers.
	     */
	    private static final int DAY_OFFSET = 1;
	    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
	    private int daysInMonth;
	    private int todayDay;
	    private int todayMonth;
	    private int todayYear;
	    private int currentWeekDay;
	    /**
	     * Field initializers read the outer activity, which each MyCalendar constructor assigns
	     * before initialized() creates this adapter.
	     */
	    private String[] weekdays = activity.getResources().getStringArray(R.array.dias_semana_inicial);
	    // These are the names of the months
	    private String[] months = activity.getResources().getStringArray(R.array.meses);
	    /**
	     * Holds only the cell most recently bound in getView.
	     */
	    private TextView gridcell;
	    
		/**
		 * Captures today's date once, with a 0-based month to match mm in printMonth, then fills
		 * the list; the list is not rebuilt later, a new adapter is made instead.
		 */
		public GridCellAdapter(Context context, int textViewResourceId,int month,int year){
	        super();
	        this._context = context;
	        this.list = new ArrayList<String>();
	        Calendar calendar = Calendar.getInstance();
	        setTodayDay(calendar.get(Calendar.DAY_OF_MONTH));
	        setTodayMonth(calendar.get(Calendar.MONTH));
	        setTodayYear(calendar.get(Calendar.YEAR));
	        printMonth(month, year);
	    }
	    
	    private String getMonthAsString(int i){
	        return months[i];
	    }
	    
	    private String getWeekDayAsString(int i){
	        return weekdays[i];
	    }
	    
	    /**
	     * Takes a 0-based month and passes the 1-based one TimeUtils uses.
	     */
	    private int getNumberOfDaysOfMonth(int m, int y){
	    	return TimeUtils.diasDelMes(m + 1, y);
	    }
	    
	    @Override
	    public String getItem(int position){
	        return list.get(position);
	    }
	    
	    @Override
	    public int getCount(){
	        return list.size();
	    }
	    
	    /**
	     * Cells are appended in grid order: weekday headers, previous-month days before the 1st,
	     * the month's days, next-month days to finish the last row, then in most months one more
	     * next-month row. Each cell is TYPE-day-month-year with a 0-based month; current-month
	     * cells add a HOY-or-blank part and an optional SELECTED part.
	     */
	    private void printMonth(int mm, int yy){
	        String currentMonthName = getMonthAsString(mm);
	        monthNameView.setText(currentMonthName + " " + yy);
	        daysInMonth = getNumberOfDaysOfMonth(mm, yy);
	    	
	        GregorianCalendar cal = new GregorianCalendar(yy, mm, DAY_OFFSET);
	        int prevMonth;
	        int nextMonth;
	        int prevYear;
	        int nextYear;
	        
	        // Neighbouring months wrap around the year: mm 0 gives previous month 11 of yy-1, and
	        // mm 11 gives next month 0 of yy+1.
	        if (mm == 11){
	            prevMonth = mm - 1;
	            nextMonth = 0;
	            prevYear = yy;
	            nextYear = yy + 1;
	        }else if(mm == 0){
	            prevMonth = 11;
	            nextMonth = 1;
	            prevYear = yy - 1;
	            nextYear = yy;
	        }else{
	            prevMonth = mm - 1;
	            nextMonth = mm + 1;
	            prevYear = yy;
	            nextYear = yy;
	        }
	        
	        int daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, prevYear);
	        /*** Trailing spaces ***/
	        // Weeks start on Monday: Sunday counts as day 7
	        int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
	        if(currentWeekDay == 0){
	        	currentWeekDay = 7;
	        }
	        
	        // Cells before the 1st: a month starting on Wednesday gives DAY_OF_WEEK 4, so
	        // currentWeekDay 3 and 2 cells, numbered 30 and 31 when the previous month has 31
	        // days.
	        int trailingSpaces = currentWeekDay - DAY_OFFSET;
	        
	        // One header cell per dias_semana_inicial entry; these count in list.size(), so the
	        // row arithmetic below includes them.
	        for (int i = 0; i < weekdays.length; i++){
	        	list.add(DIASSEMANA + "-" + getWeekDayAsString(i) + "-" + mm + "-" + yy);
	        }
	        
	        for (int i = 0; i < trailingSpaces; i++){
	            list.add(NOACTUAL +"-" + String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i)+ "-" + prevMonth + "-" + prevYear);
	        }
	    	
	        int icont;
	        for (icont = 1; icont <= daysInMonth; icont++){
	        	String cadDay;
	        	if (busyDays.get(icont) == 1){
	        		cadDay = HAY;
	        	}else if(busyDays.get(icont) == 2){
	        		cadDay = TODOS;
		        }else if(busyDays.get(icont) == 3){
		        	cadDay = ESPERA;
		        }else{
		    		cadDay = NORMAL;
		        }
	        	
	        	cadDay += "-" + String.valueOf(icont) + "-" + mm + "-" + yy;
	        
	        	// Non-today cells get a lone space as fifth part, so SELECTED, when present, stays
	        	// the sixth part that getView counts.
	        	if (icont == getTodayDay() && mm == getTodayMonth() && yy == getTodayYear()){
	            	cadDay += "-" + HOY;
	            }else{
	            	cadDay += "- ";
	            }
	        	
	        	if (day != null && (day.intValue() == icont)){
	        		cadDay += "-" + SELECTED;
	        	}
	            
	            list.add(cadDay);
	        }
	        
	        int dayDayNextMonth = 0;
	        // list.size() grows inside the loop and the bound is re-read each pass; with r = size
	        // % 7 the loop adds 7 - r cells, or none when r is 0. E.g. size 40 (r 5): 0 < 5, size
	        // 41; 1 < 6, size 42; 2 < 0 stops after 2 cells.
	        for (int i = 0; i < list.size() % 7; i++){
	        	dayDayNextMonth = i;
	            list.add(NOACTUAL + "-" +String.valueOf(i + DAY_OFFSET)+ "-" + nextMonth+"-"+nextYear);
	        }
	        
	        // Now holds the count of padding cells when any were added (1 when none were); the
	        // extra row continues numbering after it.
	        dayDayNextMonth++;
	        boolean hay6 = false;
	        // 30-day months starting Sunday and 31-day months starting Saturday or Sunday already
	        // span six week rows; other months get 7 more next-month cells. E.g. a 31-day month
	        // starting Wednesday: 7 + 2 + 31 = 40 cells, padded to 42, then 49.
	        if(daysInMonth == 30 && currentWeekDay == 7){
	        	hay6 = true;
	        }else if(daysInMonth == 31 && (currentWeekDay == 7 || currentWeekDay == 6)){
	        	hay6 = true;
	        }
	        
	        if(!hay6){
		        for (int i = 1; i <= 7; i++){
		        	list.add(NOACTUAL + "-" +String.valueOf(dayDayNextMonth + i)+ "-" + nextMonth+"-"+nextYear);
		        }
	        }
	    }
	    
	    @Override
	    public long getItemId(int position){
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView,ViewGroup parent){
	        // Reuses convertView when offered; only when it is null is a row inflated, with the
	        // layout chosen by isHight.
	        View row = convertView;
	        if (row == null){
	            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if(isHight){
	            	 row = inflater.inflate(R.layout.calendario_cell_high, parent, false);
	            }else{
	            	 row = inflater.inflate(R.layout.calendario_cell, parent, false);
	            }
	        }
	        
	        gridcell = (TextView)row.findViewById(R.id.calendar_day_gridcell);
	        gridcell.setOnClickListener(this);
	        
	        // Parts: type, day, 0-based month, year, then for current-month days HOY or a space
	        // and optionally SELECTED. Header and neighbouring-month cells have 4 parts, so only
	        // current-month days can be selected.
	        String[] day_data = list.get(position).split("-");
	        String theType = day_data[0];
	        String theDay = day_data[1];
	        String theMonth = day_data[2];
	        String theYear = day_data[3];
	        boolean isToday = false;
	        boolean isSelected = false;
	        
	        if((day_data.length >= 5) && day_data[4].equals(HOY)){
	        	isToday = true;
	        }
	        
	        if(day_data.length == 6){
	        	isSelected = true;
	        }
	        
	        gridcell.setText(theDay);
	        // The tag reorders the parts as day-month-year-type, month still 0-based; listeners
	        // reach it through the view passed to onCellSelected.
	        gridcell.setTag(theDay + "-" + theMonth + "-" + theYear + "-" + theType);
	        
	        if(theType.equals(NORMAL)){
	        	gridcell.setTextColor(activity.getResources().getColor(R.color.gris_oscuro));
	        	
	        	if(isSelected){
	        		gridcell.setBackgroundResource(R.drawable.celda_calendario_selected);
	        	}
	        }else if(theType.equals(NOACTUAL)){
	        	gridcell.setTextColor(activity.getResources().getColor(R.color.gris_claro));
	        	
	        	if(isSelected){
	        		gridcell.setBackgroundResource(R.drawable.celda_calendario_selected);
	        	}
	        }else if(theType.equals(HAY) || theType.equals(TODOS)){
	        	if(isSelected){
	    			gridcell.setBackgroundResource(R.drawable.celda_calendario_busy_selected);
	    		}else{
	    			gridcell.setBackgroundResource(R.drawable.celda_calendario_busy);
	    		}
	    		gridcell.setTextColor(activity.getResources().getColor(R.color.white));
	        }else if(theType.equals(ESPERA)){
	    		if(isSelected){
	    			gridcell.setBackgroundResource(R.drawable.celda_calendario_espera_selected);
	    		}else{
	    			gridcell.setBackgroundResource(R.drawable.celda_calendario_espera);
	    		}
	    	}else if(theType.equals(DIASSEMANA)){
	    		gridcell.setTextColor(activity.getResources().getColor(R.color.oscuro));
				gridcell.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
				gridcell.setBackgroundColor(activity.getResources().getColor(R.color.azul_claro));
				// Must follow setOnClickListener above, which makes the view clickable again.
				gridcell.setClickable(false);
	    	}
	        
	        if (isToday) {
	        	gridcell.setTypeface(null, Typeface.BOLD);
	        }
	        
	        return row;
	    }
	    
	    @Override
	    public void onClick(View view){
	    	// Forwards the clicked cell, whose tag identifies the date; without a listener a click
	    	// does nothing.
	    	if(listener != null){
	    		listener.onCellSelected(view);
	    	}
	    }

		public int getTodayDay() {
			return todayDay;
		}

		private void setTodayDay(int todayDay) {
			this.todayDay = todayDay;
		}

		public int getTodayMonth() {
			return todayMonth;
		}

		public void setTodayMonth(int todayMonth) {
			this.todayMonth = todayMonth;
		}

		public int getTodayYear() {
			return todayYear;
		}

		public void setTodayYear(int todayYear) {
			this.todayYear = todayYear;
		}

		public void setCurrentWeekDay(int currentWeekDay) {
			this.currentWeekDay = currentWeekDay;
		}

		public int getCurrentWeekDay() {
			return currentWeekDay;
		}
		
	}
	
}
