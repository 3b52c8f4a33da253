/*
 * Sends one of three changes for a payment type (save, delete, or switch active/inactive) to a
 * remote JSON service on a background thread. It then turns the returned integer code into a
 * localized message on the UI thread. The constructor stores every value any operation could need.
 * doInBackground picks which of them go into the request according to codCambio, and always adds
 * the user credentials, the action name and the id. onPostExecute passes the resulting message,
 * which is empty on success, together with the caller's dialog to the listener.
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

public class TipoCobroTask extends AsyncTask<Void, Integer, Integer> {

	private Activity activity;
	private ProgressDialog dialog;
	private TipoCobroListener listener;
	
	/**
	 * Selects the request: 1 saves, 2 deletes, 3 switches active state. Any other value makes
	 * doInBackground return 1 without contacting the service.
	 */
	private int codCambio;
	private int id;
	private int tipo;
	private String beneficiario;
	private String banco;
	private String iban;
	private int tiempoMaximo;
	private String emailPaypal;
	private int bancoSermepa;
	private String codigoFUC;
	private String clave;
	private String moneda;
	/**
	 * Only sent when codCambio is 3.
	 */
	private boolean flag; 

	public TipoCobroTask(Activity activity, ProgressDialog dialog,
			TipoCobroListener listener, int codCambio, int id,
			int tipo, String beneficiario, String banco, String iban,
			int tiempoMaximo, String emailPaypal, int bancoSermepa,
			String codigoFUC, String clave, String moneda, boolean flag) {
		super();
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
		this.codCambio = codCambio;
		this.id = id;
		this.tipo = tipo;
		this.beneficiario = beneficiario;
		this.banco = banco;
		this.iban = iban;
		this.tiempoMaximo = tiempoMaximo;
		this.emailPaypal = emailPaypal;
		this.bancoSermepa = bancoSermepa;
		this.codigoFUC = codigoFUC;
		this.clave = clave;
		this.moneda = moneda;
		this.flag = flag;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		// Starts at 1, so the default branch of the switch returns the same code as a failure,
		// with no network call.
		Integer resultado = 1;
		try{
			JSONObject jsonObject = new JSONObject();
			// Credentials come from UsuarioSingleton and are sent with every operation.
			jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
			jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
			String accion = "";
			
			switch(codCambio){
			case 1: //crear y modificar
				accion = "guardarTipoCobro";
				jsonObject.put("tipo", tipo);
				jsonObject.put("beneficiario", beneficiario);
				jsonObject.put("banco", banco);
				jsonObject.put("iban", iban);
				jsonObject.put("tiempoMaximo", tiempoMaximo);
				jsonObject.put("emailPaypal", emailPaypal);
				jsonObject.put("bancoSermepa", bancoSermepa);
				jsonObject.put("codigoFUC", codigoFUC);
				jsonObject.put("clave", clave);
				jsonObject.put("moneda", moneda);
				break;
			case 2: //eliminar
				accion = "eliminarTipoCobro";
				break;
			case 3: //activar-desactivar
				accion = "activarTipoCobro";
				jsonObject.put("flag", flag);
				break;
			default:
				return resultado;
			}
			// Added after the switch so all three operations share them. A delete (codCambio 2)
			// therefore sends only the credentials, accion and id.
			jsonObject.put("accion", accion);
			jsonObject.put("id", id);
			/**Llamada al datasource JSON**/
			resultado = (Integer)Datasource.getInstance().getObject("https://www.reservas.example/servicios/tipoCobroService.php", jsonObject, new ErrorParserJSon());
		}catch(JSONException ex){
			// Failures while building the JSON, making the request or casting the result all
			// collapse to code 1.
			resultado = 1;
		}catch(Exception e){
			resultado = 1;
		}
		return resultado;
	}
	
	@Override
	protected void onPostExecute(Integer codError) {
		String error = "";
		// A null, zero or negative code counts as success and leaves error as "". Codes 1 to 9
		// each get their own string, and anything above 9 falls back to the code-1 message. For
		// example, 12 shows errorTipoCobro1.
		if(codError != null && codError > 0){
			Resources res = activity.getResources();
			switch(codError){
				case 1:
					error = res.getString(R.string.errorTipoCobro1); break;
				case 2:
					error = res.getString(R.string.errorTipoCobro2); break;
				case 3:
					error = res.getString(R.string.errorTipoCobro3); break;
				case 4:
					error = res.getString(R.string.errorTipoCobro4); break;
				case 5:
					error = res.getString(R.string.errorTipoCobro5); break;
				case 6:
					error = res.getString(R.string.errorTipoCobro6); break;
				case 7:
					error = res.getString(R.string.errorTipoCobro7); break;
				case 8:
					error = res.getString(R.string.errorTipoCobro8); break;
				case 9:
					error = res.getString(R.string.errorTipoCobro9); break;
				default:
					error = res.getString(R.string.errorTipoCobro1); break;
			}
		}
		// The dialog is handed back to the listener rather than dismissed here. Nothing is
		// reported when no listener was given.
		if(listener != null) listener.tipoCobroFinalize(error, dialog);
	}
}
