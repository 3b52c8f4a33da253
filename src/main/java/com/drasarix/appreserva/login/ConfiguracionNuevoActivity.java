/*
 * Screen for a user who lacks modules or an accommodation. It either lets them pick modules or
 * asks for a new accommodation name, then sends that through ConfiguracionNuevoTask. On success it
 * runs SincTask. The activity is the listener for both tasks and shares one ProgressDialog: the
 * click handlers show it, and whichever callback ends the flow dismisses it. After a successful
 * sync it reloads configuration and then either stays, switches to the accommodation panel, or
 * opens the list, calendar or tablet main screen.
 */
package com.drasarix.appreserva.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.sinc.SincronizarListener;
import com.drasarix.appreserva.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfiguracionNuevoActivity extends Activity implements ConfiguracionNuevoListener, SincronizarListener{

	private LinearLayout panelModulos = null;
	private LinearLayout panelNuevoAlojamiento = null;
	/**
	 * Built at the end of onCreate; the click handlers only use it once clicked, by which point it
	 * exists.
	 */
	private ProgressDialog pd;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True selects the phone layout, false the tablet one; both must contain every view id
        // looked up below.
        if (UsuarioSingleton.getInstance().getVersionMovil()) {
        	setContentView(R.layout.login_configuracion_nuevo);
        } else {
        	setContentView(R.layout.login_configuracion_nuevo_tablet);
        }
        
        panelModulos = (LinearLayout)findViewById(R.id.panelModulos);
		panelNuevoAlojamiento = (LinearLayout)findViewById(R.id.panelNuevoAlojamiento);
        
		if (!UsuarioSingleton.getInstance().isHayModulos()) {
			panelModulos.setVisibility(View.VISIBLE);
			panelNuevoAlojamiento.setVisibility(View.GONE);
			final CheckBox chkCalendario = (CheckBox)findViewById(R.id.chkCalendario);
			final CheckBox chkComunicaciones = (CheckBox)findViewById(R.id.chkComunicaciones);
			final CheckBox chkCobrosBasico = (CheckBox)findViewById(R.id.chkCobrosBasico);
			final CheckBox chkSolicitudes = (CheckBox)findViewById(R.id.chkSolicitudes);
			
			final Resources res = getResources();
			chkCobrosBasico.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking basic payments forces communications on; unchecking it leaves
					// communications unchanged.
					if (isChecked && !chkComunicaciones.isChecked()) {
						chkComunicaciones.setChecked(true);
						Toast.makeText(ConfiguracionNuevoActivity.this, res.getString(R.string.modComunicacionesActivado), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			final Button btnGuardar = (Button)findViewById(R.id.btnGuardar);
			btnGuardar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pd.show(); 
					List<Integer> mods = new ArrayList<Integer>();
                    // Module 1 is always sent, and the others are appended in this fixed order.
                    // Example: calendar and payments checked gives the list 1, 7, 6.
                    mods.add(1);
                    if (chkCalendario.isChecked()) {
                    	mods.add(7);
                    }
                    if (chkComunicaciones.isChecked()) {
                    	mods.add(5);
                    }
                    if (chkCobrosBasico.isChecked()) {
                    	mods.add(6);
                    }
                    if (chkSolicitudes.isChecked()) {
                    	mods.add(4);
                    }
                    String modsStr = "";
                    // A dash goes before every element except the first, so the list 1, 7, 6
                    // becomes "1-7-6".
                    for(int i=0; i<mods.size(); i++){
                        if (i>0){
                        	modsStr=modsStr + '-';
                        }
                        modsStr=modsStr + mods.get(i);
                    }
					// A null nombre makes the task send the modules action; the create button
					// instead passes null mods and a name.
					ConfiguracionNuevoTask task = new ConfiguracionNuevoTask(ConfiguracionNuevoActivity.this, pd, ConfiguracionNuevoActivity.this, modsStr, null);
					task.execute(); 
				}
			});
		} else {
			panelModulos.setVisibility(View.GONE);
			panelNuevoAlojamiento.setVisibility(View.VISIBLE);
		}
		
		// Registered whether or not the accommodation panel is visible, so it still works after
		// sincFinalize switches panels.
		final TextView nombreTxt = (TextView)findViewById(R.id.nombreNuevoAlojamiento);
		Button btnCrear = (Button)findViewById(R.id.btnCrear);
		btnCrear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nombre = nombreTxt.getText().toString();
				if (StringUtils.isEmpty(nombre)) {
					new AlertDialog.Builder(ConfiguracionNuevoActivity.this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.datosObligatorios))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) { 
				    	   
				       }
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					pd.show(); 
					ConfiguracionNuevoTask task = new ConfiguracionNuevoTask(ConfiguracionNuevoActivity.this, pd, ConfiguracionNuevoActivity.this, null, nombre);
					task.execute();
				}
			}
		});
		
		pd = new ProgressDialog(this);
		pd.setTitle("AppReserva");
		pd.setMessage(getResources().getString(R.string.cargando));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
    }

	@Override
	public void configuracionNuevoFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(ConfiguracionNuevoActivity.this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) { 
		       }
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			SincTask task = new SincTask(this, pd, this);
			task.execute(); 
		}
	}

	@Override
	public void sincInitialize() {

	}

	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(ConfiguracionNuevoActivity.this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) { 
		       }
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			// Reloads configuration with a fresh DBHelper before the module and accommodation
			// checks below.
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			if (!UsuarioSingleton.getInstance().isHayModulos()) {
				// Modules still absent: only the dialog closes, leaving the module panel in place.
				pd.dismiss();
			} else {
				// Modules exist but no accommodation yet, so the panels swap and the user must
				// create one.
				if (UsuarioSingleton.getInstance().getAlojamientos().size() == 0) {
					panelModulos.setVisibility(View.GONE);
					panelNuevoAlojamiento.setVisibility(View.VISIBLE);
					pd.dismiss();
				} else {
					Class<?> cl;
					// Phone with calendar module goes to CalendarioActivity, phone without it to
					// ListaActivity, and tablet to PrincipalTabletActivity.
					if(UsuarioSingleton.getInstance().getVersionMovil()){
						if(!UsuarioSingleton.getInstance().isModCalendario()){
							cl = ListaActivity.class; 
						}else{
							cl =  CalendarioActivity.class;
						}
					}else{
						cl =  PrincipalTabletActivity.class;
					}
					Intent mainIntent = new Intent().setClass(ConfiguracionNuevoActivity.this, cl); 
					startActivity(mainIntent); 
					finish();
					pd.dismiss();
				}
			}
		}
	}
}
