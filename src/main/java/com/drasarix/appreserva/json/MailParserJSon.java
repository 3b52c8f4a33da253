/*
 * Parses a mail service response into a MailResponse holding optional correo and cobro objects and
 * an optional error text. As a side effect it inserts every element of the plantilla and
 * usuario_plantilla arrays into the local database. A JSONException silently ends parsing, so the
 * result can be partly filled and rows inserted before the failure remain. A null json returns an
 * empty MailResponse.
 */
package com.drasarix.appreserva.json;

import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.bd.PlantillaDB;
import com.drasarix.appreserva.bd.UsuarioPlantillaDB;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Cobro;
import com.drasarix.appreserva.modelo.Correo;
import com.drasarix.appreserva.modelo.MailResponse;
import com.drasarix.appreserva.modelo.Plantilla;
import com.drasarix.appreserva.modelo.UsuarioPlantilla;
import com.drasarix.appreserva.utils.ParserJSon;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailParserJSon extends ParserJSon {

	@Override
	public Object parse(String json, DBHelper dbh) {
		MailResponse respuesta = new MailResponse();
		try {
			if (json!=null) {
				JSONObject jsonObj = new JSONObject(json);
				
				if (jsonObj.has(MailResponse.campoCorreo)) {
					respuesta.setCorreo(new Correo(jsonObj.getJSONObject(MailResponse.campoCorreo)));
				}
				
				if (jsonObj.has(MailResponse.campoCobro)) {
					respuesta.setCobro(new Cobro(jsonObj.getJSONObject(MailResponse.campoCobro)));
				}
		
				// Opened only after the top-level JSON has parsed; dbh must be non-null whenever
				// json is non-null.
				SQLiteDatabase db = dbh.getWritableDatabase();
				
				JSONArray jsonArray = null;
				if (jsonObj.has("plantilla")) {
					jsonArray = jsonObj.getJSONArray("plantilla");
					for (int i=0; jsonArray != null && i < jsonArray.length(); i++) {
						PlantillaDB.insert(db, new Plantilla(jsonArray.getJSONObject(i)));
					}
				}
				
				if (jsonObj.has("usuario_plantilla")) {
					jsonArray = jsonObj.getJSONArray("usuario_plantilla");
					for (int i=0; jsonArray != null && i < jsonArray.length(); i++) {
						UsuarioPlantillaDB.insert(db, new UsuarioPlantilla(jsonArray.getJSONObject(i)));
					}
				}
				
				// Read last, so the error is set only if every earlier step completed without
				// throwing.
				if (jsonObj.has(MailResponse.campoError)) {
					respuesta.setError(Utils.JSONString(jsonObj.getString(MailResponse.campoError)));
				}
			} 
		} catch (JSONException e) { }
		
		return respuesta;
	}

}
