/*
 * Shows one reservation read-only. onCreate checks that the launching intent carries a positive
 * server id ("reservaId") or a positive local id ("reservaIdAux"). cargar then loads the
 * reservation through ConcentradorConsultas and rebuilds the panel from CreateViews sections.
 * Edits and sent messages come back through onActivityResult, which either reloads everything or
 * swaps only the communications panel. The inherited hayQueActualizar flag is set when a child
 * screen reports a change, and finish turns it into an ACTUALIZAR result so the caller can tell
 * something changed.
 */
package com.drasarix.appreserva.reservas;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.SqlActivity;
import com.drasarix.appreserva.Views.CreateViews;
import com.drasarix.appreserva.comunicaciones.Comunicaciones;
import com.drasarix.appreserva.comunicaciones.MailActivity;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class VerReservaActivity extends MainActivity implements Comunicaciones
{
	private TextView nombreAlojamiento;
	
	/**
	 * Reservation currently shown; null until cargar finds one, and replaced on every reload. The
	 * menu, the mail action and onActivityResult all read it.
	 */
	private Reserva reserva;
	private LinearLayout panel;
	
	private ScrollView scrollView;
	
	/**
	 * The communications panel and the section it was built against are both kept, so a sent mail
	 * can rebuild just this panel in place with the same anchor.
	 */
	private View panelComunicaciones;
	private View panelPadre;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        Intent i=getIntent();
    	// Finishes at once unless at least one id extra is present and greater than zero. For
    	// example, extras {reservaId=0} with no reservaIdAux close the screen before any layout is
    	// set.
    	if(i.getExtras()==null || (!(i.getExtras().containsKey("reservaId") && i.getIntExtra("reservaId", 0)>0)
    			&& !(i.getExtras().containsKey("reservaIdAux") && i.getIntExtra("reservaIdAux", 0)>0)))
    	{
    		finish();
    	}
    	else
    	{
	        setContentView(R.layout.ver_reserva_activity);
	        initialize();
	        
	        scrollView=(ScrollView)findViewById(R.id.scrollView);
	        panel=(LinearLayout)findViewById(R.id.panel);
	        
	        int id=0;
	        boolean isAux = false;
	        
        	// The server id is used whenever its key exists; only otherwise is the local id used
        	// and the lookup flagged as local.
        	if(i.getExtras().containsKey("reservaId"))
        		id=i.getIntExtra("reservaId", 0);
        	else
        	{
        		id=i.getIntExtra("reservaIdAux", 0);
        		isAux=true;
        	}
	        
	        cargar(id, isAux);
	        mostrarHome();
    	}
	}
	
	protected void crearHeaderAlojamiento()
	{
    	ActionBar actionBar = getSupportActionBar();
    	View viewLayout;
        LayoutInflater inflater = getLayoutInflater();
        viewLayout = inflater.inflate(R.layout.unique_alojamiento, null);
        nombreAlojamiento=((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento));
	    actionBar.setCustomView(viewLayout);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    
	    actionBar.setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	@Override
	protected int getIconos()
	{
		int i=R.menu.iconos_sin;
		
		// Before a reservation is loaded, the bare menu is used. The view menu is offered only
		// when TimeUtils.diasEntre from the departure date to today gives 15 or less.
		if(reserva!=null)
		{
			Calendar calHoy=new GregorianCalendar();
			Calendar calSalida=new GregorianCalendar();
			calSalida.setTime(reserva.getSalida());
			
			if(TimeUtils.diasEntre(calSalida, calHoy)<=15)
				i= R.menu.iconos_ver;
		}
		
		return i;
	}

	/**
	 * Loads the reservation by server or local id and rebuilds the whole panel, so it serves both
	 * the first display and every reload. If the lookup returns null, the screen closes and passes
	 * ACTUALIZAR back when a change is pending. nombreAlojamiento must already be set by
	 * crearHeaderAlojamiento.
	 */
	public void cargar(int reservaId, boolean isAux)
	{
        View loaderView = findViewById(R.id.loader);
        
		reserva=ConcentradorConsultas.getReservaVer(this, reservaId, isAux);
		if(reserva!=null)
        {
			// Clearing first keeps a reload from stacking a second copy of each section.
			panel.removeAllViews();
			
			String nombreAloj="";
			if(reserva.getAlojamientosObj().size()==1)
			{
				// The identifier prefix, as in "identifier.- name", is added only when the user
				// has more than one lodging.
				if(UsuarioSingleton.getInstance().getAlojamientos().size()>1 )
					nombreAloj=reserva.getAlojamientosObj().get(0).getIdentificador()+".- "+reserva.getAlojamientosObj().get(0).getNombre();
				else
					nombreAloj=reserva.getAlojamientosObj().get(0).getNombre();
			}
			else
			{
				// Joins names as a list. With A, B, C the loop yields "A, B", then the R.string.y
				// word between spaces, then C. With two names only the conjunction is used. An
				// empty list leaves the header blank.
				for(int i=0;i<reserva.getAlojamientosObj().size();i++)
				{
					if(i==reserva.getAlojamientosObj().size()-1)
						nombreAloj+=" "+getResources().getString(R.string.y)+" ";
					
						
					if(UsuarioSingleton.getInstance().getAlojamientos().size()>1 )
						nombreAloj+=reserva.getAlojamientosObj().get(i).getIdentificador()+".- "+reserva.getAlojamientosObj().get(i).getNombre();
					else
						nombreAloj+=reserva.getAlojamientosObj().get(i).getNombre();
					
					if(i<reserva.getAlojamientosObj().size()-2)
						nombreAloj+=", ";
				}
			}

			nombreAlojamiento.setText(nombreAloj);
			
			panel.addView(CreateViews.crearHeaderReserva(this, reserva, false, null));
			panel.addView(CreateViews.crearCobroReserva(this, reserva));
			
	    	View panelContacto=CreateViews.crearContactoReserva(this, reserva);
	    	panel.addView(panelContacto);

	    	View panelObservaciones=CreateViews.crearObservacionesReserva(this, reserva);
	    	panel.addView(panelObservaciones);
	    	
	    	View panelComoNosConocieron=CreateViews.crearComoNosConocieronReserva(this, reserva);
	    	panel.addView(panelComoNosConocieron);
	    	
	    	// The communications panel exists only with that module enabled. It is anchored to the
	    	// last filled section: how-they-heard when conocer is positive, else observations when
	    	// notes or pets are non-empty, else contact.
	    	if(UsuarioSingleton.getInstance().isModComunicaciones())
			{
		    	if(reserva.getConocer()>0)
		    		panelPadre=panelComoNosConocieron;
		    	else if((reserva.getObservaciones()!=null && reserva.getObservaciones().length()>0) || (reserva.getMascotas()!=null && reserva.getMascotas().length()>0))
		    		panelPadre=panelObservaciones;
		    	else panelPadre=panelContacto;
		    	
		    	panelComunicaciones=CreateViews.crearComunicacionesReserva(this, reserva, scrollView, panelPadre, true);
		    	panel.addView(panelComunicaciones);
			}
	    	
			panel.addView(CreateViews.crearFechasReserva(this, reserva));
			
			// The loader hides and the content shows only after every section has been added.
			loaderView.setVisibility(View.GONE);
        	scrollView.setVisibility(View.VISIBLE);
        }
		else
    	{
			if(hayQueActualizar)
			{
				Intent i=getIntent();
				i.putExtra(ACTUALIZAR, true);
				setResult(RESULT_OK, i);
			}
			
			finish();
    	}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            	if(hayQueActualizar)
        		{
            		Intent i=getIntent();
        			i.putExtra(ACTUALIZAR, true);
        			setResult(RESULT_OK, i);
        		}
            	finish();
                return true;
                
            case R.id.menu_mas:
            	Intent mainIntent = new Intent().setClass(this, SqlActivity.class);
            	startActivity(mainIntent);
            	return true;
                
            case R.id.menu_edit:
            	Intent intent= new Intent().setClass(this, EditReservaActivity.class);
            	// Edit passes the server id when it is positive, otherwise the local one. Request
            	// code 1 comes back through onActivityResult.
            	if(reserva.getId()>0)
            		intent.putExtra("reservaId", reserva.getId());
            	else intent.putExtra("reservaIdAux", reserva.getIdAux());
            	startActivityForResult(intent,1);
        		overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                return true;
                
            default:
            	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void enviarCorreo(View v) 
	{
		// Uses the first contact email and hands both ids, plus 0, to the inherited enviar.
		enviar(reserva.getEmailC1(), reserva.getId(), reserva.getIdAux(), 0);
	}
	
	public class ClickEditReserva implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
        
	    // Only results with extras matter. The keys are checked in order, so VISTA takes
	    // precedence over a sent mail, which takes precedence over ACTUALIZAR.
	    if(data!=null && data.getExtras()!=null)
		{
	    	if(data.getExtras().containsKey(VISTA))
	    	{
	    		Intent i=getIntent();
		    	// The requested view is forwarded to this screen's caller, and this screen closes.
		    	i.putExtra("vista", data.getStringExtra(VISTA));
				setResult(RESULT_OK,i);
				finish();
	    	}
	    	else if(data.getExtras().containsKey(MailActivity.CORREO_ENVIADO))
			{
		    	boolean recargarReserva=false;
		    	
		    	// A reservation synced during sending gets its new server id, and the reload then
		    	// uses that id with isAux false.
		    	if(data.getExtras().containsKey(RESERVA_SINCRONIZADA))
	    		{
		    		reserva.setId(data.getIntExtra(RESERVA_SINCRONIZADA, 0));
		    		recargarReserva=true;
	    		}
		    	
		    	if(data.getExtras().containsKey(MailActivity.COBRO_ENVIADO))
		    		recargarReserva=true;
				
				if(recargarReserva)
					cargar(reserva.getId(), false);
				else
				{
					// Without a reload, only the communications panel is rebuilt and put back at
					// the same child index, so section order is kept.
					View pc=CreateViews.crearComunicacionesReserva(this, reserva, scrollView, panelPadre, true);
					
					ViewGroup parent = (ViewGroup) panelComunicaciones.getParent();
			        int index = parent.indexOfChild(panelComunicaciones);
			        parent.removeView(panelComunicaciones);
			        parent.addView(pc, index);
			        
			    	panelComunicaciones=pc;
				}
			}
	    	else if(data.getExtras().containsKey(ACTUALIZAR))
	    	{
	    		// Remembered so that finish reports ACTUALIZAR to the caller whenever this screen
	    		// later closes.
	    		hayQueActualizar=true;
	    		
	    		if(data.getExtras().containsKey(RESERVA_SINCRONIZADA))
		    		reserva.setId(data.getIntExtra(RESERVA_SINCRONIZADA, 0));
	    		
	    		// Reloads by server id when one exists, otherwise by the local id.
	    		if(reserva.getId()>0)
	    			cargar(reserva.getId(), false);
	    		else cargar(reserva.getIdAux(), true);
	    	}
		}
	}

	@Override
	public void finish() 
	{
		// Every exit path, including back, goes through here, so the pending change is always
		// reported.
		if(hayQueActualizar)
		{
			Intent i=getIntent();
			i.putExtra(ACTUALIZAR, true);
			setResult(RESULT_OK, i);
		}
		super.finish();
	}
}
