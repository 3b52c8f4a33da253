/*
 * Sends one request to switch a module on or off, away from the main thread, and turns the reply
 * into error text for the user. doInBackground posts the user id, password, module id and target
 * flag as JSON through Datasource with ErrorParserJSon and expects an Integer code. onPostExecute
 * maps that code to a string resource and passes it, with the dialog still open, to the listener.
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

public class ModuloTask extends AsyncTask<Void, Integer, Integer> {
	private ProgressDialog dialog;
	private Activity activity;
	private int moduloId;
	private boolean flag;
	
	private ModuloListener listener;
	
	public ModuloTask(Activity activity, ProgressDialog dialog, ModuloListener listener, int moduloId, boolean flag){
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
		this.moduloId = moduloId;
		this.flag = flag;
	}
	
	@Override
	protected Integer doInBackground(Void... parameters) {
		Integer result = 1;

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
			jsonObject.put("modulo", moduloId);
			jsonObject.put("flag", flag);
			
			String url = "https://www.booking-portal.example/servicios/modService.php";
			ErrorParserJSon parser = new ErrorParserJSon();
			Object objeto = Datasource.getInstance().getObject(url, jsonObject, parser);
			// Any exception, including a ClassCastException when the reply is not an Integer,
			// yields code 1.
			result = (Integer)objeto;
		} catch (JSONException e) {
			result = 1;
		} catch (Exception e){
			result = 1;
		}

		return (result);
	}

	@Override
	protected void onPostExecute(Integer codError) {
		String error = "";
		// A null, zero or negative code leaves the error empty, which the listener treats as
		// success. Codes 1 to 7 select errorMod1 to errorMod7, and any other positive code falls
		// back to errorMod1.
		if(codError!=null && codError>0){
			Resources res = activity.getResources();
			switch (codError) {
				case 1:
					error = res.getString(R.string.errorMod1);
					break;
				case 2:
					error = res.getString(R.string.errorMod2);
					break;
				case 3:
					error = res.getString(R.string.errorMod3);
					break;
				case 4:
					error = res.getString(R.string.errorMod4);
					break;
				case 5:
					error = res.getString(R.string.errorMod5);
					break;
				case 6:
					error = res.getString(R.string.errorMod6);
					break;
				case 7:
					error = res.getString(R.string.errorMod7);
					break;
				default:
					error = res.getString(R.string.errorMod1);
					break;
			}
		}
				
		// The dialog is not dismissed here; the listener is responsible for closing it.
		if(listener!=null){
			listener.moduloFinalize(error, dialog);
		}
	}
}
