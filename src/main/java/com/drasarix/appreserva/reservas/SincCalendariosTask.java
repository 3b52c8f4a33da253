/*
 * Runs a calendar sync request off the UI thread and reports the outcome to a
 * SincCalendariosListener. doInBackground sends the user's id and password from UsuarioSingleton
 * as JSON through Datasource and gets back an integer code. onPostExecute turns that code into a
 * message and passes it, together with the dialog given to the constructor, to the listener.
 */
package com.drasarix.appreserva.reservas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.settings.ErrorParserJSon;
import com.drasarix.appreserva.utils.Datasource;

import org.json.JSONException;
import org.json.JSONObject;

public class SincCalendariosTask extends AsyncTask<Void, Integer, Integer> {

	private Activity activity;
	private ProgressDialog dialog;
	private SincCalendariosListener listener;

	public SincCalendariosTask(Activity activity, ProgressDialog dialog, SincCalendariosListener listener) {
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(Void... parameters) {
		Integer result = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());

			result = (Integer) Datasource.getInstance().getObject("https://www.booking-service.example/servicios/sincCalendarios.php", jsonObject, new ErrorParserJSon());
		} catch (JSONException e) {
			// A failure to build or send the request yields code 1, the same as the generic sync
			// error.
			return 1;
		} catch (Exception e) {
			return 1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer codError) {
		
		String error = "";
		
		// Only positive codes pick a message: 1, 2 and 3 map to their own strings, and any other
		// positive code falls back to errorSincCal1. Null, zero or negative codes leave error as
		// initialized.
		if (codError != null) {
			if (codError > 0) {
				Resources res = activity.getResources();
				switch (codError) {
				case 1: {
					error = res.getString(R.string.errorSincCal1);
					break;
				}
				case 2: {
					error = res.getString(R.string.errorSincCal2);
					break;
				}
				case 3: {
					error = res.getString(R.string.errorSincCal3);
					break;
				}
				default: {
					error = res.getString(R.string.errorSincCal1);
					break;
				}
				}
			}
		}

		
		// The dialog is handed on with the message and is not closed here; nothing is reported
		// when no listener was given.
		if (listener != null) 
			listener.sincCalendariosFinalize(error, dialog);
	}


}
