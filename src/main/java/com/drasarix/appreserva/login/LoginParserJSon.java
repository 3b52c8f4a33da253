/*
 * Turns the login service's JSON reply into a Usuario holding either an error code or the id,
 * email and password, and supplies fixed codes for connection and unexpected failures.
 */
package com.drasarix.appreserva.login;

import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.utils.ParserJSon;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParserJSon extends ParserJSon {

	@Override
	public Object parse(String data) {
		
		Usuario usuario = new Usuario();
		
		// A null reply or malformed JSON is swallowed and yields a blank Usuario, so parse never
		// returns null.
		try {
			if(data!=null) {
				JSONObject jsonObj = new JSONObject(data);
				
				// The error key wins; id, email and password are read only when it is absent.
				if(jsonObj.has("error")) {
					usuario.setError(Utils.stringToInt(jsonObj.getString("error")));
				}
				else {				
					if(jsonObj.has("id")) {
						usuario.setId(Utils.stringToInt(jsonObj.getString("id")));
						usuario.setEmail(jsonObj.getString("email"));
						usuario.setPassword(jsonObj.getString("password"));
					}
				}
			}
		} catch (JSONException e) {
		}
		
		return usuario;
	}

	/**
	 * Code 2, which LoginTask maps to the errorLogin2 message.
	 */
	@Override
	public Object errorConexion() {
		return 2;
	}

	@Override
	public Object errorIndeterminado() {
		// Code 1, which LoginTask maps to the errorLogin1 message.
		return 1;
	}
}
