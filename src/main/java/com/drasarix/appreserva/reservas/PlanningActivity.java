/*
 * Shows a scrollable occupancy grid of the user's accommodations over a page of consecutive
 * months, with one row per accommodation and one column per day. refresh builds the fixed left
 * column of names (and, in the mobile version, a foldable legend), then starts a PlanningTask,
 * which after a short pause rebuilds the header and grid on the UI thread through ponerPlanning.
 * firstCalendar marks the first month of the page, and calendar is the cursor ponerPlanning walks
 * forward month by month. The previous/next handlers move firstCalendar by numMeses and copy it
 * into calendar before each rebuild. The two horizontal scroll views mirror each other so month
 * headers stay over their day columns.
 */
package com.drasarix.appreserva.reservas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.MyHorizontalScrollView;
import com.drasarix.appreserva.Views.MyScrollView;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlanningActivity extends MainActivity {

	/**
	 * Month cursor: reset to firstCalendar before each rebuild and advanced one month per built
	 * month, so after ponerPlanning it sits one month past the last shown month, which ponerTitulo
	 * relies on.
	 */
	private Calendar calendar;
	/**
	 * First month of the current page, kept on day 1 so adding or subtracting months never clamps
	 * the day.
	 */
	private Calendar firstCalendar;
	private String[] months;
	private String[] weekdays;

	private MyHorizontalScrollView horizontalScrollView1;
	private MyHorizontalScrollView horizontalScrollView2;
	
	private LinearLayout panelHeader;
	private ScrollView scrollView;
	private LinearLayout panelAlojamientos;
	private LinearLayout panelTabla;
	private TextView nombreAlojamiento;
	
	private boolean estaCargando = false;
	
	/**
	 * Months per page and the step of the previous/next handlers; onCreate lowers it to 2 when
	 * there are more than 10 accommodations, and ponerPlanning reads it when the grid is actually
	 * built.
	 */
	protected int numMeses = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.planning_activity);

		crearHeaderAlojamiento();		

		init();

		if (UsuarioSingleton.getInstance().getAlojamientos().size() > 10)
			numMeses = 2;
	}

	
	
	private void init() {
		// Both cursors start at day 1 of the current month, so the first page begins with this
		// month.
		calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		firstCalendar = Calendar.getInstance(Locale.getDefault());
		firstCalendar.set(Calendar.DAY_OF_MONTH, 1);

		horizontalScrollView1 = (MyHorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		panelHeader = (LinearLayout) findViewById(R.id.panel_header);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		panelAlojamientos = (LinearLayout) findViewById(R.id.panel_alojamientos);
		horizontalScrollView2 = (MyHorizontalScrollView) findViewById(R.id.horizontalScrollView2);
		panelTabla = (LinearLayout) findViewById(R.id.panel_tabla);

		
		weekdays = getResources().getStringArray(R.array.dias_semana_inicial);
		months = getResources().getStringArray(R.array.meses);
		

		// Both horizontal scroll views stay in sync
		horizontalScrollView1.setScrollViewListener(new MyScrollView.MyScrollViewListener() {
			@Override
			public void onScrollChanged(MyHorizontalScrollView scrollView,
					int x, int y, int oldx, int oldy) {
				horizontalScrollView2.scrollTo(x, y);
			}
			@Override
			public void onBottomReached() {}
			@Override
			public void onRightReached() {}
		});

		horizontalScrollView2.setScrollViewListener(new MyScrollView.MyScrollViewListener() {
			@Override
			public void onScrollChanged(MyHorizontalScrollView scrollView,
					int x, int y, int oldx, int oldy) {
				horizontalScrollView1.scrollTo(x, y);
			}
			@Override
			public void onBottomReached() {}
			@Override
			public void onRightReached() {}
		});

		// Builds the name column and starts the first grid build.
		refresh();
	}
	
	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		nombreAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento); 
		nombreAlojamiento.setText(getResources().getString(R.string.planning));
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	private void ponerTitulo() {
		int mes = firstCalendar.get(Calendar.MONTH);
		int ano = firstCalendar.get(Calendar.YEAR);
		int mesF = calendar.get(Calendar.MONTH); // F ultimo mes que se muestra
		int anoF = calendar.get(Calendar.YEAR);
		
		// calendar ends one month past the last shown month, so step back one, wrapping January to
		// December of the previous year. Example: a 4-month page starting at month index 10 leaves
		// calendar at index 2 of the next year; mesF becomes 1, so the title runs from months[10]
		// of Y to months[1] of Y+1.
		mesF--;
		if (mesF < 0) {
			mesF = 11;
			anoF--;
		}
		Resources res = getResources();

		String título = months[mes] + " "+ res.getString(R.string.de) + " " + ano + " " + res.getString(R.string.a) + " "
				+ months[mesF] + " " + res.getString(R.string.de) + " " + anoF;
		
		// A one-month page would name the same month twice, so only that month and year are shown.
		if (mes == mesF && ano == anoF) {
			título = months[mes] + " " + res.getString(R.string.de) + " " + ano;
		}
		
		TextView titulotv = (TextView) findViewById(R.id.texto_titulo);
		titulotv.setText(título);

	}

	public void mesesAnteriores(View v) {
		// Moves the page back numMeses months and rewinds the cursor to it; the grid stays hidden
		// behind the loading view until PlanningTask rebuilds it.
		firstCalendar.add(Calendar.MONTH, - numMeses);
		calendar.setTimeInMillis(firstCalendar.getTimeInMillis());

		findViewById(R.id.panel_planning).setVisibility(View.GONE);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);

		Calendar now = Calendar.getInstance(Locale.getDefault());
		now.set(Calendar.DAY_OF_MONTH, 1);
				
		// The back link is hidden when TimeUtils.diasEntre from the new first month to the first
		// of the current month is zero or less.
		if (TimeUtils.diasEntre(firstCalendar, now) <= 0) {
			findViewById(R.id.meses_anteriores).setVisibility(View.GONE);
		}	

		new PlanningTask().execute();
	}

	public void mesesSiguientes(View v) {		
		firstCalendar.add(Calendar.MONTH, numMeses);
		calendar.setTimeInMillis(firstCalendar.getTimeInMillis());
		
		findViewById(R.id.panel_planning).setVisibility(View.GONE);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);	
		// After a forward move the back link is shown again.
		findViewById(R.id.meses_anteriores).setVisibility(View.VISIBLE);
		new PlanningTask().execute();
	}
	
	@Override
	protected int getIconos() {		
		return R.menu.iconos_sin;
	}

	
	/**
	 * Builds the left column: 150dp wide, or 40dp in the mobile version where rows carry only the
	 * identifier. The header scroll view gets the same left margin so the month headers line up
	 * above the day columns rather than above the names.
	 */
	public void refresh() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<Alojamiento> alojamientos = UsuarioSingleton.getInstance().getAlojamientos();
		int px1 = (int) Utils.convertDpToPixel(150, this);
		
		if (UsuarioSingleton.getInstance().getVersionMovil())
			px1 = (int) Utils.convertDpToPixel(40, this);
		
		panelAlojamientos.setLayoutParams(new LinearLayout.LayoutParams(px1, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) horizontalScrollView1.getLayoutParams();
		lp.setMargins(px1, 0, 0, 0);
		horizontalScrollView1.setLayoutParams(lp);

		View lineaView;
		for (int i = 0; i < alojamientos.size(); i++) {
			lineaView = inflater.inflate(R.layout.planning_linea_leyenda_tablet,
					null, false);
			Alojamiento alo = alojamientos.get(i);
			if (UsuarioSingleton.getInstance().getVersionMovil()) {
				((TextView) lineaView.findViewById(R.id.nombreIzquierda)).setText(Html.fromHtml("<b>" +alo.getIdentificador()+ "</b>"));
			} else {
				((TextView) lineaView.findViewById(R.id.nombreIzquierda)).setText(Html.fromHtml("<b>" +alo.getIdentificador()+ "</b>" + ".- " + alo.getNombre()));		
			}
			// 35dp equals px2, the row height of each accommodation in ponerPlanning, keeping
			// every name level with its grid row.
			int px35 = (int) Utils.convertDpToPixel(35, this);
			lineaView.setLayoutParams( new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, px35));
			panelAlojamientos.addView(lineaView);
		}
		
		// Short identifiers in the mobile version need a legend with full names; it is filled here
		// and toggled by the show/hide buttons.
		if (UsuarioSingleton.getInstance().getVersionMovil()) {
			LinearLayout panelLeyendaMovil = (LinearLayout) findViewById(R.id.panel_leyenda_movil);
			final LinearLayout panelLeyenda = (LinearLayout) findViewById(R.id.panel_leyenda);
			panelLeyendaMovil.setVisibility(View.VISIBLE);
			
			// Two accommodations per legend line
			for (int i = 0; i < alojamientos.size(); i = i + 2) {
				lineaView = inflater.inflate(R.layout.planning_linea_leyenda,
						null, false);
				Alojamiento alo = alojamientos.get(i);
				((TextView) lineaView.findViewById(R.id.nombreIzquierda)).setText(Html.fromHtml("<b>" +alo.getIdentificador()+ "</b>" + ".- " + alo.getNombre()));			
				// With an odd count the last line has only a left entry; e.g. 5 accommodations
				// give lines (0,1), (2,3), (4).
				if (i+1 < alojamientos.size()) {
					Alojamiento alo1 = alojamientos.get(i+1);
					((TextView) lineaView.findViewById(R.id.nombreDerecha)).setText(Html.fromHtml("<b>" +alo1.getIdentificador()+ "</b>" + ".- " + alo1.getNombre()));
				}
				panelLeyenda.addView(lineaView);
			}
			panelLeyenda.setBackgroundColor(Color.parseColor("#eeeeee"));

		    final Button btMostrar = (Button) findViewById(R.id.btnMostrarLeyenda);
		    final Button btOcultar = (Button) findViewById(R.id.btnOcultarLeyenda);
		    
		    // The two buttons swap visibility, so only the action that applies is offered.
		    btMostrar.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 btMostrar.setVisibility(View.GONE);
		    	 btOcultar.setVisibility(View.VISIBLE);
		    	 panelLeyenda.setVisibility(View.VISIBLE);
		     }
		    });
		    
		    btOcultar.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			    	 btOcultar.setVisibility(View.GONE);
			    	 panelLeyenda.setVisibility(View.GONE);
			    	 btMostrar.setVisibility(View.VISIBLE);
			     }
			    });	
		    
		    
		    findViewById(R.id.titulo_planning).setPadding(0, (int) Utils.convertDpToPixel(10, this), 0, 0);
		    
		    TextView titulotv = (TextView) findViewById(R.id.texto_titulo);
		    TextView mSiguientestv = (TextView) findViewById(R.id.meses_siguientes);
		    TextView mAnteriorestv = (TextView) findViewById(R.id.meses_anteriores);
		    
		    if (UsuarioSingleton.getInstance().getVersionMovil()) {
		    	titulotv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    	mSiguientestv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		    	mAnteriorestv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		    }		    
		}
		
		new PlanningTask().execute();

	}

	/**
	 * Pauses briefly off the UI thread, then builds the grid on the UI thread because
	 * ponerPlanning creates and adds views; the loading view is swapped for the planning panel
	 * only after the build.
	 */
	private class PlanningTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			runOnUiThread(new Runnable() {
				public void run() {
					ponerPlanning();
					estaCargando = false;
					findViewById(R.id.loading).setVisibility(View.GONE);
					findViewById(R.id.panel_planning).setVisibility(View.VISIBLE);
				}
			});

			return null;

		}

		protected void onPostExecute(Void result) {
		}
	}

	
	
	/**
	 * Rebuilds the month headers and grid from scratch for numMeses months starting at calendar,
	 * loading the reservations for the whole span in one query and then testing each
	 * day/accommodation cell against them. Sizes in dp: a day column is 25 wide, an accommodation
	 * row 35 high, a month header 50 high, a weekday cell 20 high, so a month block is 25 × days
	 * wide and 35 × accommodations high.
	 */
	private void ponerPlanning() {		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<Alojamiento> alojamientos = UsuarioSingleton.getInstance().getAlojamientos();
		
		int px4 = (int) Utils.convertDpToPixel(20, this);
		int px3 = (int) Utils.convertDpToPixel(25, this);
		int px2 = (int) Utils.convertDpToPixel(35, this);
		int px1 = (int) Utils.convertDpToPixel(50, this);

		panelHeader.removeAllViews();
		panelTabla.removeAllViews();
		
		int mes = calendar.get(Calendar.MONTH);
		int ano = calendar.get(Calendar.YEAR);
		// Called with the 1-based start month, the year and the month count.
		List<Reserva> reservas = ConcentradorConsultas.getReservasPlanning(this, mes+1, ano, numMeses);
		
		for (int m = 0; m < numMeses; m++) {
			
			mes = calendar.get(Calendar.MONTH);
			ano = calendar.get(Calendar.YEAR);
			// Calendar months are 0-based; mes is made 1-based for diasDelMes, the parsed date
			// string and months[mes - 1].
			mes += 1;
			String nombreMes = months[mes - 1].toUpperCase() + " "	+ Integer.toString(ano);
			int numDiasMes = TimeUtils.diasDelMes(mes, ano);
		
			View panelTablaView = inflater.inflate(R.layout.planning_tabla,
					null, false);
			panelTablaView.setLayoutParams(new LinearLayout.LayoutParams((px3 * numDiasMes), alojamientos.size() * px2));

			View header = inflater.inflate(R.layout.planning_header, null, false);		
			LayoutParams params = new LinearLayout.LayoutParams(px3 * numDiasMes, px1);
			header.setLayoutParams(params);
			((TextView) header.findViewById(R.id.texto)).setText(nombreMes);
			View pnm = header.findViewById(R.id.panel_nombre_meses);
			
			// Alternating backgrounds tell neighbouring months apart; free grid cells below use
			// the same choice.
			if (m % 2 == 0) {
				pnm.setBackgroundResource(R.drawable.border_light_grey);
			} else {
				pnm.setBackgroundResource(R.drawable.border_black_grey);
			}
			panelHeader.addView(header);
		
			LinearLayout panelNombreDias = (LinearLayout) header.findViewById(R.id.panel_nombre_dias);
			
			// Weekday with Monday = 1 ... Sunday = 7
			int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			// Calendar gives Sunday 1 and Monday 2, so subtracting 1 yields Monday 1 and Sunday 0,
			// remapped to 7; weekdays is then indexed with currentWeekDay - 1, Monday at 0.
			if (currentWeekDay == 0) {
				currentWeekDay = 7;
			}

			LinearLayout panelDiasAloj = ((LinearLayout) panelTablaView.findViewById(R.id.panel_dias_aloj));
			LayoutParams params1 = new LinearLayout.LayoutParams(px3 * numDiasMes, alojamientos.size() * px2);
			panelDiasAloj.setLayoutParams(params1);

			// One column per day: a weekday label in the header and a vertical stack of one cell
			// per accommodation in the grid.
			for (int d = 1; d <= numDiasMes; d++) {
				View cellDayView = inflater.inflate(R.layout.planning_cell_day, null, false);
				cellDayView.setLayoutParams(new LinearLayout.LayoutParams(px3 , px4));
				TextView tvcd = (TextView) cellDayView.findViewById(R.id.texto);
				
				tvcd.setText(weekdays[currentWeekDay-1]);
				tvcd.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
				panelNombreDias.addView(cellDayView);

				LinearLayout linear = new LinearLayout(this);
				linear.setOrientation(LinearLayout.VERTICAL);
				LayoutParams lParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linear.setLayoutParams(lParams);
				
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
					// Parsed as dd/MM/yyyy with the 1-based month; if parsing fails, that day's
					// column is added without any cells.
					Date current = sdf.parse(d + "/" + mes + "/"+ano);

					for (int a = 0; a < alojamientos.size(); a++) {				
						View cellAlojDayView = inflater.inflate(R.layout.planning_cell, null, false);
						cellAlojDayView.setLayoutParams(new RelativeLayout.LayoutParams(px3, px2));
						TextView tv = (TextView) cellAlojDayView.findViewById(R.id.texto);
						tv.setText(d + "");
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						boolean hayReservaFirme = false;
						boolean hayReservaNoFirme = false;
						
						// States 3 and 4 count as firm, and 2 as well when isPendienteSenalMarcado
						// is set; any other state on a matching reservation marks the cell as
						// non-firm.
						List<Integer> estados = new ArrayList<Integer>();
						if (UsuarioSingleton.getInstance().isPendienteSenalMarcado()) {
							estados.add(2);
						}
						estados.add(3);
						estados.add(4);
						
						// A firm match ends the scan, while a non-firm match keeps looking because
						// a later firm one takes precedence.
						for (Reserva reserva : reservas) {
							boolean esDeAloj = false;				
							// A reservation matches when any of its accommodations has this row's
							// id.
							for (Alojamiento alojamiento : reserva.getAlojamientosObj()) {
								if (alojamiento.getId() == alojamientos.get(a).getId()) {
									esDeAloj = true;
									break;
								}
							}							
							if (esDeAloj) {							
								// With isDiaSalidaMarcado the departure day counts as occupied
								// (entrada ≤ day ≤ salida); otherwise it is excluded (entrada ≤
								// day < salida). Example: entry on day 3 and departure on day 5
								// cover days 3–5 or 3–4.
								if (UsuarioSingleton.getInstance().isDiaSalidaMarcado()) {
									if ((Utils.compararSoloFecha(current, reserva.getEntrada()) >= 0 && Utils.compararSoloFecha(current, reserva.getSalida()) <= 0)) {
										if (estados.contains(reserva.getEstado())) {									
											hayReservaFirme = true;
											break;
										} else {
											hayReservaNoFirme = true;
										}	
									}				
								} else {
									if ((Utils.compararSoloFecha(current, reserva.getEntrada()) >= 0	&& Utils.compararSoloFecha(current, reserva.getSalida()) < 0)) {
										if (estados.contains(reserva.getEstado())) {
											hayReservaFirme = true;
											break;
										} else {
											hayReservaNoFirme = true;
										}
									}
								}
							}
						}

						// Firm wins over non-firm; free cells take the month's alternating
						// background.
						if (hayReservaFirme) {
							cellAlojDayView.setBackgroundResource(R.drawable.border_red);
						} else if (hayReservaNoFirme) {
							cellAlojDayView.setBackgroundResource(R.drawable.border_dark_grey);
						} else {
							if (m % 2 == 0) {
								cellAlojDayView.setBackgroundResource(R.drawable.border_light_grey);
							} else {
								cellAlojDayView.setBackgroundResource(R.drawable.border_black_grey);
							}
						}
						
						// Values 6 and 7 are Saturday and Sunday: their day number is white on a
						// firm (red) cell and red otherwise.
						if (currentWeekDay > 5) {
							if (hayReservaFirme) {
								tv.setTextColor(Color.parseColor("#FFFFFF"));	
							} else {
								tv.setTextColor(Color.parseColor("#FF0000"));
							}
						}
						linear.addView(cellAlojDayView);
					}
				} catch (ParseException e) {
						
				}
				panelDiasAloj.addView(linear);
				// Advances the weekday, wrapping Sunday 7 back to Monday 1.
				currentWeekDay++;
				if (currentWeekDay == 8) {
					currentWeekDay = 1;
				}
			}
			panelTabla.addView(panelTablaView);
			// Moves the cursor to the next month; after the loop it is one past the last shown
			// month, which ponerTitulo steps back from.
			calendar.add(Calendar.MONTH, 1);
		}
		ponerTitulo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean devolver;
		switch (item.getItemId()) {
		// The home button closes the screen; other items go to MainActivity.
		case android.R.id.home:
			this.finish();
			devolver = true;
			break;
		default:
			devolver = super.onOptionsItemSelected(item);
		}
		return devolver;
	}
}
