/*
 * Runs one lodging change against a remote service off the UI thread. doInBackground builds a JSON
 * request with the logged-in user's id and password from UsuarioSingleton, the action chosen by
 * codCambio and the target id. It posts the request through Datasource with ErrorParserJSon and
 * takes the parsed result as an error code. onPostExecute turns a positive code into a localized
 * message and hands it, the dialog and codCambio to the listener; this class never dismisses the
 * dialog.
 */
package com.drasarix.appreserva.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.utils.Datasource;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlojamientoTask extends AsyncTask<Void, Integer, Integer>
{
	private ProgressDialog dialog;
	private AlojamientoListener listener;
	private Activity activity;
	
	/**
	 * Selects the action (1 to 10) in doInBackground, and is passed back unchanged so the listener
	 * knows which change finished.
	 */
	private int codCambio;

	// datos generales
	private String id;
	
	// alta -> nombre, identificador
	private String nombre;
	private String identificador;
	private String nombreCliente;
	private String datosPropietario;
	private String direccion;
	
	/**
	 * Member lodgings, sent as an id array for the create and edit actions only.
	 */
	private List<Alojamiento> alojamientos;
	
	// asociar a Rurales Data
	private String idExterno;
	/**
	 * Credentials for an external listing account, used only by the link and credential-change
	 * actions.
	 */
	private String usuario;
	private String password;

	/**
	 * Sync toggles: both are sent when linking (action 4), and each is sent alone for actions 6
	 * and 7.
	 */
	private boolean sincCalendario;
	private boolean sincSolicitud;
	
	public AlojamientoTask(Activity activity, ProgressDialog dialog, AlojamientoListener listener, 
			int codCambio, String id, String nombre, String idExterno, String usuario, String password,
			boolean sincCalendario, boolean sincSolicitud, String identificador, String nombreCliente, String datosPropietario, String direccion,
			List<Alojamiento> alojamientos)
	{
		this.activity=activity;
		this.dialog=dialog;
		this.listener=listener;
		this.codCambio=codCambio;
		this.id=id;
		this.nombre=nombre;
		this.idExterno=idExterno;
		this.usuario=usuario;
		this.password=password;
		this.sincCalendario=sincCalendario;
		this.sincSolicitud=sincSolicitud;
		
		this.identificador=identificador;
		this.nombreCliente=nombreCliente;
		this.datosPropietario=datosPropietario;
		this.direccion=direccion;
		
		this.alojamientos=alojamientos;
	}
	
	/**
	 * Returns 0 or a server error code. Any exception while building or sending, and any codCambio
	 * outside 1 to 10, becomes code 1.
	 */
	protected Integer doInBackground(Void... obj) 
	{
		Integer error;
		
		try 
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
			
			String accion="";
		
			switch(codCambio)
			{
				case 1:
					accion="nuevoAlojamiento";
					jsonObject.put("identificador", identificador);
					jsonObject.put("nombre", nombre);
					jsonObject.put("nombreCliente", nombreCliente);
					jsonObject.put("datosPropietario", datosPropietario);
					jsonObject.put("direccion", direccion);
					
					// The array goes out only for a non-empty list; a null or empty list leaves
					// the key absent.
					if(alojamientos!=null && alojamientos.size()>0)
					{
						JSONArray arr=new JSONArray();
						for(Alojamiento a : alojamientos)
						{
							arr.put(a.getId());
							jsonObject.put("alojamientos", arr);
						}
					}
					break;
					
				case 2:
					accion="editarAlojamiento";
					jsonObject.put("identificador", identificador);
					jsonObject.put("nombre", nombre);
					jsonObject.put("nombreCliente", nombreCliente);
					jsonObject.put("datosPropietario", datosPropietario);
					jsonObject.put("direccion", direccion);
					
					if(alojamientos!=null && alojamientos.size()>0)
					{
						JSONArray arr=new JSONArray();
						for(Alojamiento a : alojamientos)
						{
							arr.put(a.getId());
							jsonObject.put("alojamientos", arr);
						}
					}
					break;
					
				case 3:
					// Deletion and the two unlink actions (8 and 9) need nothing beyond the common
					// id.
					accion="eliminarAlojamiento";
					break;
					
				case 4:
					// Linking sends the external account id and credentials plus both sync
					// toggles. Action 5 links a second platform with credentials but no toggles,
					// and action 10 replaces credentials only.
					accion="asociarAlojamientoDrasaRix";
					jsonObject.put("idDrasaRix", idExterno);
					jsonObject.put("usuarioDrasaRix", usuario);
					jsonObject.put("passwordDrasaRix", password);
					
					jsonObject.put("sincCalendario", sincCalendario);
					jsonObject.put("sincSolicitud", sincSolicitud);
					break;
					
				case 5:
					accion="asociarAlojamientoMiCasaRural";
					jsonObject.put("idMiCasaRural", idExterno);
					jsonObject.put("usuarioMiCasaRural", usuario);
					jsonObject.put("passwordMiCasaRural", password);
					break;
					
				case 6:
					accion="sincCalendarioAlojamientoDrasaRix";
					jsonObject.put("sincCalendario", sincCalendario);
					break;
					
				case 7:
					accion="sincSolicitudAlojamientoDrasaRix";
					jsonObject.put("sincSolicitud", sincSolicitud);
					break;
					
				case 8:
					accion="desasociarAlojamientoDrasaRix";
					break;
					
				case 9:
					accion="desasociarAlojamientoMiCasaRural";
					break;
					
				case 10:
					accion="cambiarDatosAlojamientoDrasaRix";
					jsonObject.put("idDrasaRix", idExterno);
					jsonObject.put("usuarioDrasaRix", usuario);
					jsonObject.put("passwordDrasaRix", password);
					break;
					
				default:
					return 1;
			}
			
			// The action name and target id are added after the switch, so every accepted action
			// carries them.
			jsonObject.put("accion", accion);
			jsonObject.put("id", id);
			
			// The parser's result is cast to Integer. A null result passes through and counts as
			// success in onPostExecute.
			error=(Integer)Datasource.getInstance().getObject("https://www.bookings-service.example/servicios/alojService.php", jsonObject, new ErrorParserJSon());
		}
		catch (JSONException e) 
		{
			error=1;
		} 
		catch (Exception e) 
		{
			error=1;
		}
		
		return error;
	}

	/**
	 * Runs on the UI thread. A null, zero or negative code leaves the error empty, meaning
	 * success. Codes 1 to 17 map to errorAloj1 to errorAloj17, and any larger code falls back to
	 * errorAloj1; for example, 25 shows the same text as 1.
	 */
	protected void onPostExecute(Integer codError) 
	{
		String error="";
		
		if(codError!=null && codError>0)
		{
			Resources res=activity.getResources();
			
			switch(codError)
			{
				case 1:
					error=res.getString(R.string.errorAloj1);
					break;
					
				case 2:
					error=res.getString(R.string.errorAloj2);
					break;
					
				case 3:
					error=res.getString(R.string.errorAloj3);
					break;
					
				case 4:
					error=res.getString(R.string.errorAloj4);
					break;
					
				case 5:
					error=res.getString(R.string.errorAloj5);
					break;
					
				case 6:
					error=res.getString(R.string.errorAloj6);
					break;
					
				case 7:
					error=res.getString(R.string.errorAloj7);
					break;
					
				case 8:
					error=res.getString(R.string.errorAloj8);
					break;
					
				case 9:
					error=res.getString(R.string.errorAloj9);
					break;
					
				case 10:
					error=res.getString(R.string.errorAloj10);
					break;
					
				case 11:
					error=res.getString(R.string.errorAloj11);
					break;
					
				case 12:
					error=res.getString(R.string.errorAloj12);
					break;
					
				case 13:
					error=res.getString(R.string.errorAloj13);
					break;
					
				case 14:
					error=res.getString(R.string.errorAloj14);
					break;
					
				case 15:
					error=res.getString(R.string.errorAloj15);
					break;
					
				case 16:
					error=res.getString(R.string.errorAloj16);
					break;
					
				case 17:
					error=res.getString(R.string.errorAloj17);
					break;
					
				default:
					error=res.getString(R.string.errorAloj1);
					break;
			}
		}
		
		// With no listener, the outcome is dropped and the dialog is left as it is.
		if(listener!=null)
			listener.alojamientoFinalize(error, dialog, codCambio);
	}
}
