/*
 * Rebuilds the local database while keeping the logged-in user. The constructor first looks for
 * the user flagged active, then falls back to one flagged "0", and loads that user's id and
 * password into UsuarioSingleton. With a user, it runs SincTask200 behind a blocking progress
 * dialog, and sincFinalize regenerates only once the sync succeeds. With no user, it regenerates
 * at once. Both paths clear the regenerate flag in shared preferences and restart the splash
 * screen.
 */
package com.drasarix.appreserva.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.SplashScreenActivity;
import com.drasarix.appreserva.bd.UsuarioDB;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.sinc.SincTask200;
import com.drasarix.appreserva.sinc.SincronizarListener;
import com.drasarix.appreserva.utils.StringUtils;

public class DBSincRegenerate200 implements SincronizarListener{

	private DBHelper dbh;
	private Activity activity;
	/**
	 * Set only from a row whose active flag is "1"; it stays null on the fallback path, so
	 * sincFinalize then reinserts no user after regenerating.
	 */
	private Usuario usuarioActivo = null;
	
	/**
	 * All work starts here: the caller's activity is finished on the no-user path and on
	 * successful sync, and on a failed sync once the user confirms the error dialog.
	 */
	public DBSincRegenerate200(Activity activity, DBHelper dbh, SQLiteDatabase db) {
		this.activity=activity;
		this.dbh = dbh;
		boolean hayUsuario = false;
		String[] projection = {Usuario.campoId, Usuario.campoPassword, Usuario.campoEmail};
		String selection = Usuario.campoActivo + " = ? ";
		String[] selectionArgs = { "1" };
		Cursor c = db.query(Usuario.nombre_tabla, projection, selection, selectionArgs, null, null, null);
		// Only the first matching row is read; columns 0, 1 and 2 follow the projection order id,
		// password, email.
		if (c.moveToFirst()) {
			UsuarioSingleton.getInstance().setId(c.getInt(0));
			UsuarioSingleton.getInstance().setPwd(c.getString(1));
			hayUsuario = true;
			usuarioActivo = new Usuario();
			usuarioActivo.setId(c.getInt(0));
			usuarioActivo.setPassword(c.getString(1));
			usuarioActivo.setEmail(c.getString(2));
		} else {
			// Same selection reused with "0", so a stored but inactive user still gets its
			// credentials loaded for the sync.
			selectionArgs[0] = "0";
			c.close();
			c = db.query(Usuario.nombre_tabla, projection, selection, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				UsuarioSingleton.getInstance().setId(c.getInt(0));
				UsuarioSingleton.getInstance().setPwd(c.getString(1));
				hayUsuario = true;
			}
		}
		c.close();
		
		if (hayUsuario) {
			ProgressDialog pd = new ProgressDialog(activity);
			pd.setTitle("AppReserva");
			pd.setMessage(activity.getResources().getString(R.string.sincronizando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			
			// This object is passed as the listener, so the outcome arrives in sincFinalize
			// together with pd.
			SincTask200 task = new SincTask200(activity, pd, this);
			task.execute();
		} else {
			// Nothing to sync, so the data is rebuilt directly; commit writes the flag removal
			// synchronously before the splash screen starts.
			dbh.regenerar();
			SharedPreferences prefs = activity.getSharedPreferences(SplashScreenActivity.prefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(SplashScreenActivity.prefSincAndRegenerate);
			editor.commit();
			Intent splashIntent = new Intent().setClass(activity, SplashScreenActivity.class);
			activity.startActivity(splashIntent);
			activity.finish();
		}
	}
	
	@Override
	public void sincInitialize() {
		
	}

	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		// A non-empty error aborts without touching local data; only the errorSinc1 and errorSinc2
		// texts switch the message to the connection variant.
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			String errorTxt = activity.getResources().getString(R.string.errorSincRegenerar);
			if (error.equals(activity.getResources().getString(R.string.errorSinc1)) || error.equals(activity.getResources().getString(R.string.errorSinc2))) {
				errorTxt = activity.getResources().getString(R.string.errorSincRegenerarConexion);
			}
			new AlertDialog.Builder(activity)
			.setTitle("AppReserva")
			.setMessage(errorTxt)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) { 
					activity.finish();
		    	   
		       }
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			//regeneramos el resto de datos
			dbh.regenerar();
			
			//borramos el usuario en memoria
			UsuarioSingleton.remove();
			
			//volvemos a añadir el usuario activo
			if (usuarioActivo != null) {
				// Inserted after regenerar so the active user survives the rebuild, using the same
				// helper's writable database.
				UsuarioDB.insert(dbh.getWritableDatabase(), usuarioActivo);
			}
			
			SharedPreferences prefs = activity.getSharedPreferences(SplashScreenActivity.prefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(SplashScreenActivity.prefSincAndRegenerate);
			editor.commit();
			Intent splashIntent = new Intent().setClass(activity, SplashScreenActivity.class);
			activity.startActivity(splashIntent);
			activity.finish();
			// The dialog is dismissed last, after the splash screen is started and this activity
			// is finishing.
			pd.dismiss();
		}
	}
}
