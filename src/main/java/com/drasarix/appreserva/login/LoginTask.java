/*
 * Signs a user in or creates an account off the UI thread and returns a Usuario carrying either an
 * id or a numeric error code. For sign-in it first looks for a matching email and password hash in
 * the local database and returns at once on a match; otherwise, and always for account creation,
 * it posts a JSON request to the login service. onPostExecute turns the error code into a
 * localized message and hands message, user and dialog to the listener.
 */
package com.drasarix.appreserva.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.utils.Datasource;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Integer, Usuario> {

	private Activity activity;
	private ProgressDialog dialog;
	private LoginListener listener;
	private String email;
	private String password;
	private String passwordRepetir;
	private String idioma;
	
	public LoginTask(Activity activity, ProgressDialog dialog, LoginListener listener, String email, String password, String passwordRepetir, String idioma)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
		this.email = email;
		this.password = password;
		this.passwordRepetir = passwordRepetir;
		this.idioma = idioma;
	}

	@Override
	protected Usuario doInBackground(Void... parameters) {

		Cursor c;
		Usuario usuario = new Usuario();
		
		// An empty passwordRepetir marks a sign-in; only then is the local table tried first.
		if(StringUtils.isEmpty(passwordRepetir)) {
			DBHelper dbh = new DBHelper(activity);
			SQLiteDatabase db = dbh.getReadableDatabase();	
			
			{
				String[] projection = { Usuario.campoId, Usuario.campoPassword };
			    String selection = Usuario.campoEmail + " = ? AND " + Usuario.campoPassword + " = ?";
			    // The password is compared as its MD5 hash, so a user saved earlier can sign in
			    // without a connection.
			    String[] selectionArgs = { email, Utils.md5(password) };
			 
			    c = db.query(Usuario.nombre_tabla, projection,
			    			 selection, selectionArgs,
			    			 null, null, null);
			}
			
			// A match returns with existe set, skipping the network check, so loginFinalize takes
			// the existing-user path.
			if(c.moveToFirst()) {
				usuario.setId(c.getInt(0));
				usuario.setPassword(c.getString(1));
				usuario.setExiste(true);
				c.close();
				dbh.close();
				
				return usuario;
			}		
			c.close();
			dbh.close();
		}
		
		// Offline with no local match gives error 3, shown as the noOnline message.
		if(!MainUtils.isOnline(activity)) {
			usuario.setError(3);
		}
		else {
			
			String url = "https://www.booking-service.example/servicios/loginService.php";
			
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("email", email);
				jsonObject.put("password", Utils.md5(password));
				// Only account creation sends the repeated password, also hashed, and the
				// language.
				if(!StringUtils.isEmpty(passwordRepetir)) {
					jsonObject.put("passwordRepetir", Utils.md5(passwordRepetir));
					jsonObject.put("idioma", idioma);
				}
				jsonObject.put("accion", "loginAPP");
				
				usuario = (Usuario)Datasource.getInstance().getObject(url, jsonObject, new LoginParserJSon());
			} catch (JSONException e) {
				usuario.setError(1);
			} catch (Exception e) {
				usuario.setError(1);
			}
		}
		
		return usuario;
	}

	@Override
	protected void onPostExecute(Usuario usuario) {
		String error = "";
		
		// A null result from the datasource is treated as error 1.
		if(usuario == null) {
			usuario = new Usuario();
			usuario.setError(1);
		}
		
		if(usuario.getError() > 0) {
			Resources res = activity.getResources();
			
			switch(usuario.getError())
			{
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
				case 7:
					error = res.getString(R.string.errorLogin7);
					break;
				case 8:
					error = res.getString(R.string.errorLogin8);
					break;
				case 9:
					error = res.getString(R.string.errorLogin9);
					break;
				// Codes outside 1 to 9 fall back to the errorLogin1 message.
				default:
					error = res.getString(R.string.errorLogin1);
					break;
			}
		}
		
		// With no error the message stays empty, which loginFinalize reads as no error and then
		// checks the id.
		if(listener!=null)
			listener.loginFinalize(error, usuario, dialog);
	}
}
