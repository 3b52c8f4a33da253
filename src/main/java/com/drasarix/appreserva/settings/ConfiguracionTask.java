/*
 * Sends one settings change to the server on a background thread and hands the outcome to a
 * ConfiguracionListener. The change code picks the action name that is posted along with the
 * user's credentials and the value. ErrorParserJSon turns the reply into an integer code, and any
 * exception becomes code 1. onPostExecute converts codes 1 to 9 into localized messages and passes
 * them to the listener with the original code and value.
 */
package com.drasarix.appreserva.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Datasource;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracionTask extends AsyncTask<Void, Integer, Integer> {
			
	private ProgressDialog dialog;
	private Activity activity;
	private ConfiguracionListener listener;
	// codCambios:
	// 1 idioma,
	// 2 correoAlternativo,
	// 3 diaSalidaMarcado,
	// 4 diaSalidaMarcadoSinc,
	// 5 pendienteSenalMarcado,
	// 6 pendienteSenalMarcadoSinc,
	// 7 cambiarPwd,
	// 8 subirConocer,
	// 9 bajarConocer,
	// 10 eliminarConocer,
	// 11 anadirConocer,
	// 12 anadirNuevoConocer
	// 13 nombreEmail
	private int codCambio;
	/**
	 * Sent as "valor" and handed back unchanged to the listener, so the caller can apply the
	 * change locally.
	 */
	private Object valor;
	
	/**
	 * Constructor
	 * 
	 */
	public ConfiguracionTask(
		Activity activity,
		ProgressDialog dialog,
		ConfiguracionListener listener,
		int codCambio,
		Object valor
		) {
		this.activity = activity;
		this.dialog = dialog; 
		this.listener = listener;
		this.codCambio = codCambio;
		this.valor = valor;
	    } 
    
	@Override
	protected Integer doInBackground(Void... parameters) {
		
		JSONObject jsonObject = null;
		Integer resultado;

		try {

			jsonObject = new JSONObject();
			// Every request carries the current user's id and password from the singleton.
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
			String accion = null;
			// Codes outside 1 to 13 return 1 straight away, without any network call.
			switch (codCambio) {
				case 1:
					accion = "idioma";
					break;
				case 2:
					accion = "correoAlternativo";
					break;
				case 3:
					accion = "diaSalidaMarcado";
					break;
				case 4:
					accion = "diaSalidaMarcadoSinc";
					break;
				case 5:
					accion = "pendienteSenalMarcado";
					break;
				case 6:
					accion = "pendienteSenalMarcadoSinc";
					break;
				case 7:
					accion = "cambiarPwd";
					break;
				case 8:
					accion = "subirConocer";
					break;
				case 9:
					accion = "bajarConocer";
					break;
				case 10:
					accion = "eliminarConocer";
					break;
				case 11:
					accion = "anadirConocer";
					break;
				case 12:
					accion = "anadirNuevoConocer";
					break;
                case 13:
                    accion = "nombreEmail";
                    break;
				default:
					return 1;
			}
			jsonObject.put("accion", accion);
			jsonObject.put("valor", valor);

			
			// ErrorParserJSon reads the reply. A reply without "error" yields 0, and a reply that
			// fails to parse yields 1.
			Object respuesta = Datasource.getInstance().getObject("https://www.alojamientos-app.example/servicios/confService.php", jsonObject, new ErrorParserJSon());
			// A reply object that is not an Integer throws on this cast, and the generic catch
			// below turns that into 1.
			resultado = (Integer)respuesta;
			
		} catch (JSONException e)  {
			resultado = 1;
		} catch (Exception e) {
			resultado = 1;
		}
		
		return resultado;		
		
	}

	@Override
	protected void onPostExecute(final Integer codError) {
		
		String error = "";
		
		// Zero means success and leaves error empty. Codes above 9 match no case, so they also
		// reach the listener with an empty message.
		if (codError!=null && codError>0) {
			Resources res = activity.getResources();
			switch (codError) {
            	case 1:
            		error =  res.getString(R.string.errorConf1);
            		break;
            	case 2:
            		error =  res.getString(R.string.errorConf2);
            		break;
            	case 3:
            		error =  res.getString(R.string.errorConf3);
            		break;
            	case 4:
            		error =  res.getString(R.string.errorConf4);
            		break;
            	case 5:
            		error =  res.getString(R.string.errorConf5);
            		break;
            	case 6:
            		error =  res.getString(R.string.errorConf6);
            		break;
            	case 7:
            		error =  res.getString(R.string.errorConf7);
            		break;
            	case 8:
            		error =  res.getString(R.string.errorConf8);
            		break;
            	case 9:
            		error =  res.getString(R.string.errorConf9);
            		break;
			}
		}
		
		// The dialog is handed to the listener rather than dismissed here, so the listener decides
		// when to close it.
		if (listener != null) {
			listener.confFinalize(error, dialog, codCambio, valor);
		}		
	}
	
}
