/*
 * Builds a Usuario holding only the id and error code from the nested usuario object; null input
 * yields null.
 */
package com.drasarix.appreserva.json;

import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.settings.ErrorParserJSon;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioParserJSon extends ErrorParserJSon{

	@Override
	public Object parse(String json) {
		Usuario usuario = null;
		
		if (json!=null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// Created before the nested reads, so a missing key returns a Usuario with default
				// fields rather than null.
				usuario = new Usuario();
				JSONObject usu = jsonObj.getJSONObject("usuario");
				usuario.setId(Utils.stringToInt(usu.getString("usuarioId")));
				usuario.setError(Utils.stringToInt(usu.getString("error")));
			} catch (JSONException e) { }
		} 
		
		return usuario;
	}

}
