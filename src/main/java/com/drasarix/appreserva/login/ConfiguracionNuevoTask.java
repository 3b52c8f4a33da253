/*
 * Background request that either saves the chosen modules or creates a named accommodation. It
 * posts the UsuarioSingleton id, password and an action name as JSON to the login service. The
 * parser yields an integer error code. onPostExecute turns any positive code into a localized
 * message and hands it, with the dialog, to the listener.
 */
package com.drasarix.appreserva.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.settings.ErrorParserJSon;
import com.drasarix.appreserva.utils.Datasource;
import com.drasarix.appreserva.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracionNuevoTask extends AsyncTask<Void, Integer, Integer>{

	private String mods = null;
	private String nombre = null;
	
	private ProgressDialog dialog = null;
	private ConfiguracionNuevoListener listener = null;
	private Activity activity = null;
	
	public ConfiguracionNuevoTask(Activity activity, ProgressDialog dialog, ConfiguracionNuevoListener listener, String mods, String nombre){
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
		this.mods = mods;
		this.nombre = nombre;
	}
	
	@Override
	protected Integer doInBackground(Void... parameters) {
		Integer result = 0;
		
		try {
			JSONObject jsonObject = new JSONObject(); 
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());  
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
			// A non-empty nombre selects crearAlojamiento and mods is not sent; otherwise mods
			// goes with guardarModulos.
			if (StringUtils.isEmpty(nombre)) {
				jsonObject.put("modulos", mods); 
				jsonObject.put("accion", "guardarModulos");
			} else {
				jsonObject.put("nombre", nombre); 
				jsonObject.put("accion", "crearAlojamiento");
			}
			
			// The cast assumes the parser returns an Integer; any exception, including a failed
			// cast, ends as code 1.
			result = (Integer)Datasource.getInstance().getObject( 
					"https://www.booking-service.example/servicios/loginService.php", 
					jsonObject,   
					new ErrorParserJSon()); 
			   
		} catch (JSONException e) { 
			result = 1;
		} catch(Exception e){
			result = 1;
		}   
		
		return result;
	}

	@Override
	protected void onPostExecute(Integer codError){
		String error = "";
		// A null, zero or negative code leaves the error empty, which the listener treats as
		// success. Example: 3 maps to noOnline, and unlisted codes such as 7 fall back to
		// errorLogin1.
		if (codError != null && codError.intValue()>0) {
			Resources res = activity.getResources();
				switch (codError) {
				case 1:
					error = res.getString(R.string.errorLogin1);
					break;
					
				case 2:
					error = res.getString(R.string.errorLogin2);
					break;
					
				case 3:
					error = res.getString(R.string.noOnline);
					break;
					
				case 4:
					error = res.getString(R.string.errorLogin4);
					break;
					
				case 5:
					error = res.getString(R.string.errorLogin5);
					break;
					
				case 6:
					error = res.getString(R.string.errorLogin6);
					break;
					
				case 10:
					error = res.getString(R.string.errorLogin10);
					break;
					
				default:
					error = res.getString(R.string.errorLogin1);
					break;
				}
		}
		if (listener !=null) {
			listener.configuracionNuevoFinalize(error, dialog);
		}
	}
}
