package com.drasarix.appreserva.settings;

import com.drasarix.appreserva.utils.ParserJSon;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the configuration service's reply into an Integer error code for ConfiguracionTask.
 */
public class ErrorParserJSon extends ParserJSon {

	@Override
	public Object parse(String response) {
		
		JSONObject jsonObj;
		
		try {
			jsonObj = new JSONObject(response);
			// A reply without "error" counts as 0, i.e. no error; one that fails to parse counts as 1.
			if (jsonObj.has("error")) {
				return Utils.stringToInt(jsonObj.getString("error"));
			}
		} catch (JSONException e) {
			return errorIndeterminado();
		}  catch (Exception e) {
			return errorIndeterminado();
		}
		
		return 0;
	}
	

	@Override
	public Object errorConexion() {
		// A connection failure maps to 2; undetermined failures map to 1.
		return 2;
	}


	@Override
	public Object errorIndeterminado() {
		return 1;
	}

}
