/*
 * Runs a three-step screen that writes and sends one email about a reservation or a request, then
 * returns the result to the calling screen. Step one takes the CC and BCC addresses and a
 * template. paso2 loads the object and fills the subject and body from that template, including
 * payment text. paso3 handles attachments, the payment link, a preview and the send button, which
 * builds the JSON request kept in jsonObject. A positive objetoId sends through EnviarEmailTask at
 * once; otherwise SincTask syncs first and sincFinalize looks up the new server id before sending.
 * On success the returned mail and charge are stored locally and their ids go back as result
 * extras.
 */
package com.drasarix.appreserva.comunicaciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.bd.CobroDB;
import com.drasarix.appreserva.bd.CorreoDB;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.json.MailParserJSon;
import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.MailResponse;
import com.drasarix.appreserva.modelo.Plantilla;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.modelo.SolicitudAlojamiento;
import com.drasarix.appreserva.modelo.TipoCobro;
import com.drasarix.appreserva.modelo.UsuarioPlantilla;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.Datasource;
import com.drasarix.appreserva.utils.ExplorerActivity;
import com.drasarix.appreserva.utils.FileUtils;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.MaxLengthException;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard activity built on MainActivity. It also provides the sincInitialize and sincFinalize
 * callbacks, because it passes itself to SincTask as the listener when the reservation must be
 * synced before the mail can be sent.
 */
public class MailActivity extends MainActivity {
	/**
	 * Result-extra key carrying the id of the mail the server returned.
	 * EnviarEmailTask.onPostExecute sets it only after a successful send.
	 */
	public static String CORREO_ENVIADO = "correo_enviado";
	/**
	 * Result-extra key for the charge id, added only when the server response also contains a
	 * charge.
	 */
	public static String COBRO_ENVIADO = "cobro_enviado";
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. PICK_FILE is
	 * for a system content picker, and PICK_FILE_EXPLORER is for the in-app ExplorerActivity used
	 * when no app answers the picker intent.
	 */
	protected static final int PICK_FILE = 10;
	protected static final int PICK_FILE_EXPLORER = 11;
	
	/**
	 * Server id of the reservation or request. When it is 0 or less, the reservation has not been
	 * synced: objetoIdAux names the local copy, and sending goes through SincTask first.
	 */
	protected int objetoId;
	protected int objetoIdAux;
	/**
	 * 0 means reservation and any other value means request. It chooses which object getObjeto
	 * loads and filters the templates in getPlantillas.
	 */
	protected int tipoObjeto;
	/**
	 * Main recipient from the intent. It is shown as read-only text and sent as the "para" field.
	 */
	protected String para;
	protected Resources resources = null;
	protected Reserva reserva = null;
	protected Solicitud solicitud = null;
	protected Spinner spinnerPlantilla;
	protected PlantillaAdapter adapterPlantilla;
	/**
	 * Template picked in step one. paso3 and the send button read it for the attachment name, the
	 * id and the name, so paso2 must run first to set it.
	 */
	protected Plantilla plantilla = null;
	/**
	 * Set to true when the user removes the template's attachment in step three. Nothing in this
	 * class sets it back, so the attachment name stays out of the request for the rest of the
	 * activity.
	 */
	protected boolean adjunto1Quitado = false;
	/**
	 * File the user picked as a second attachment. onActivityResult sets it, the remove button
	 * clears it to null, and it is read and Base64-encoded only when the mail is sent.
	 */
	protected File adjunto2 = null;
	/**
	 * Request body built when the user sends. It is kept as a field so that sincFinalize, which
	 * runs after the sync, can hand the same object to EnviarEmailTask.
	 */
	protected JSONObject jsonObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks the phone or tablet layout from the user setting. Both layouts must hold the same
		// view ids that this class looks up.
		if (UsuarioSingleton.getInstance().getVersionMovil())
			setContentView(R.layout.mail_activity);
		else
			setContentView(R.layout.mail_activity_tablet);

		// Without extras there is no recipient or object to write about, so the activity closes at
		// once.
		Bundle b = getIntent().getExtras();
		if (b == null)
		{
			finish();
			return;
		}
		
		// Bundle.getInt returns 0 for a missing key. An absent objetoId therefore behaves like an
		// unsynced reservation.
		objetoId = b.getInt("objetoId");
		objetoIdAux = b.getInt("objetoIdAux");
		tipoObjeto = b.getInt("tipoObjeto");
		para = b.getString("para");

		resources = getResources();
		
		((TextView)findViewById(R.id.para)).setText(para);
		// The CC/BCC panel stays hidden until the link is tapped. The link then hides itself, so
		// the panel cannot be collapsed again.
		final View enlaceCopias = findViewById(R.id.enlaceCopias);
		final View panelCopias = findViewById(R.id.panelCopias);
		enlaceCopias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enlaceCopias.setVisibility(View.GONE);
				panelCopias.setVisibility(View.VISIBLE);
			}
		});

		// Replaces the action bar title with a custom header view showing the send-email text and
		// makes the icon transparent.
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(resources.getString(R.string.enviarEmail));
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		setupUI(findViewById(R.id.panelPrincipal));
		
		// Names and orders the templates for the spinner. Template 4 gets the no-template label
		// and moves to index 0, so it is the default choice. Ids 1, 2, 3 and 5 get localized
		// built-in names, and other ids below 6 end up with an empty name. Ids 6 and above keep
		// their stored names and query order. Example: ids 1, 2, 4 from the query become 4, 1, 2
		// in the spinner.
		List<Plantilla> plantillas = getPlantillas();
		List<Plantilla> plantillasSelect = new ArrayList<Plantilla>();
		for (int i = 0; i < plantillas.size(); i++)
		{
			Plantilla p = plantillas.get(i);
			if (p.getId() == 4)
			{
				p.setNombre(resources.getString(R.string.sinPlantilla));
				plantillasSelect.add(0, p);
			}
			else
				if (p.getId() < 6)
				{
					String nombre = "";
					switch (p.getId())
					{
						case 1: nombre = resources.getString(R.string.correoConfirmacionReserva); break;
						case 2: nombre = resources.getString(R.string.correoConfirmacionPago); break;
						case 3: nombre = resources.getString(R.string.correoCancelacionReserva); break;
						case 5: nombre = resources.getString(R.string.correoNoDisponibilidad); break;
					}
					p.setNombre(nombre);
					plantillasSelect.add(p);
				}
				else
					plantillasSelect.add(p);
		}
			
		// The same item layout is used for the closed spinner and its drop-down rows.
		spinnerPlantilla = (Spinner)findViewById(R.id.spinnerPlantilla);
		adapterPlantilla = new PlantillaAdapter(this, R.layout.item_spinner, plantillasSelect);
		adapterPlantilla.setDropDownViewResource(R.layout.item_spinner);
		spinnerPlantilla.setAdapter(adapterPlantilla);
		
		// Shows the loading view before calling paso2. paso2 builds step two on the UI thread and
		// switches the visible panel back when it is done.
		Button btSiguiente1 = (Button)findViewById(R.id.btnSiguiente1);
		btSiguiente1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.paso1).setVisibility(View.GONE);
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
				paso2();
			}
		});
		// Step one becomes visible only once the templates are loaded and the listeners are set.
		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.paso1).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds step two. It checks the CC and BCC addresses, loads the reservation or request,
	 * re-inflates the step layout and fills the subject and body by template id. Ids below 4 use
	 * built-in reservation texts, 5 uses the unavailability reply, ids above 5 use a user template
	 * with placeholders, and 4 leaves the body empty. If a check fails, it returns to step one.
	 */
	protected void paso2()
	{
		LayoutInflater inflater;
		View paso2View;
		
		// Each address field may be empty. A filled field must pass Utils.isValidEmail as one
		// whole string. Only the first invalid field is reported.
		final String paraCC = ((TextView)findViewById(R.id.paraCC)).getText().toString();
		String paraBCC = ((TextView)findViewById(R.id.paraBCC)).getText().toString();
		if (!StringUtils.isEmpty(paraCC) && !Utils.isValidEmail(paraCC))
		{
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(paraCC + " " + getResources().getString(R.string.emailNoValido))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})			
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.paso1).setVisibility(View.VISIBLE);
		}
		else
			if (!StringUtils.isEmpty(paraBCC) && !Utils.isValidEmail(paraBCC))
			{
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(paraBCC + " " + getResources().getString(R.string.emailNoValido))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})			
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.paso1).setVisibility(View.VISIBLE);
			}
			else
			{
				// 0 = reserva, otherwise solicitud
				if (tipoObjeto == 0)
				{
					// If the object cannot be loaded, the activity closes instead of showing an
					// empty form.
					reserva = (Reserva) getObjeto();
					if (reserva == null)
					{
						finish();
						return;
					}
				}
				else
				{
					solicitud = (Solicitud) getObjeto();
					if (solicitud == null)
					{
						finish();
						return;
					}
				}
				// Old views are removed before inflating, so going back and forward does not stack
				// copies. Any edits to the subject or body are lost when the user returns to step
				// one and comes forward again, because both are refilled below.
				final ViewGroup paso2Panel = (ViewGroup)findViewById(R.id.paso2);
				paso2Panel.removeAllViews();
				inflater = getLayoutInflater();
				if (UsuarioSingleton.getInstance().getVersionMovil())
					paso2View = inflater.inflate(R.layout.mail_paso2, null);
				else
					paso2View = inflater.inflate(R.layout.mail_paso2_tablet, null);
				paso2Panel.addView(paso2View);
				
				// The weekday array is indexed Monday first, matching the conversion below. The
				// month array is indexed by Calendar.MONTH, which runs from 0 to 11.
				String[] weekdays = resources.getStringArray(R.array.dias_semana);
				String[] monthsName = resources.getStringArray(R.array.meses);
				
				Calendar calEntrada;
				Calendar calSalida;
				int currentWeekDay;
				String entradaStr;
				String salidaStr;
				String asunto = "";
				String mensaje = "";
				
				// The selected template is stored in the field here because paso3 and the send
				// button rely on it.
				plantilla = (Plantilla)spinnerPlantilla.getSelectedItem();
				if (plantilla.getId() < 4)
				{
					// Joins the lodging names with commas and the localized joining word before
					// the last one. Example with A, B, C: i=0 gives "A, ", i=1 adds "B" because 1
					// is not below 1, and i=2 adds the spaced joining word and "C". A single
					// lodging is used as it is, and an empty list gives an empty string.
					String nombreAlojs = "";
					List<Alojamiento> alojs = reserva.getAlojamientosObj();
					if (alojs.size() == 1)
						nombreAlojs = alojs.get(0).getNombreCliente();
					else
						for (int i = 0; i < alojs.size(); i++)
						{
							Alojamiento a = alojs.get(i);
							if (i == alojs.size()-1)
								nombreAlojs += " " + resources.getString(R.string.y) + " ";
							nombreAlojs += a.getNombreCliente();
							if (i < alojs.size()-2)
								nombreAlojs += ", ";
						}
					switch (plantilla.getId())
					{
						case 1:
						{
							calEntrada = new GregorianCalendar();
							calEntrada.setTime(reserva.getEntrada());
							calSalida = new GregorianCalendar();
							calSalida.setTime(reserva.getSalida());
							// Calendar counts Sunday as 1 to Saturday as 7. Subtracting 1 and
							// turning 0 into 7 gives Monday 1 to Sunday 7, so Sunday (1) becomes
							// 0, then 7, and picks weekdays[6].
							currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK) - 1;
							if (currentWeekDay == 0)
								currentWeekDay = 7;
							// Builds the date as weekday, day number, the localized "de" word,
							// month name, "de" again, and year.
							entradaStr = weekdays[currentWeekDay-1] + ", " + calEntrada.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calEntrada.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calEntrada.get(Calendar.YEAR);
							currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK) - 1;
							if (currentWeekDay == 0)
								currentWeekDay = 7;
							salidaStr = weekdays[currentWeekDay-1] + ", " + calSalida.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calSalida.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calSalida.get(Calendar.YEAR);
							// Children, extra beds and pets each get a line only when they are
							// nonzero or non-empty. Adults are passed to the template as a
							// separate argument.
							String ocupacionStr = "";
							if (reserva.getNinos() > 0)
								ocupacionStr += resources.getString(R.string.ninos) + ": " + reserva.getNinos() + "\n";
							if (reserva.getSupletorias() > 0)
								ocupacionStr += resources.getString(R.string.supletorias) + ": " + reserva.getSupletorias() + "\n";
							if (reserva.getMascotas() != null && reserva.getMascotas().length() > 0)
								ocupacionStr += resources.getString(R.string.mascotas) + ": " + reserva.getMascotas() + "\n";

							// The contact line lists the landline and mobile, each formatted by
							// PhoneNumberUtils and joined by " - " when both exist. The line is
							// left out when both are empty.
							String contactoStr = "";
							if ((reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0) || ((reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0)))
							{
								contactoStr += resources.getString(R.string.telefonos) + ": ";
								boolean hayFijo = false;
								if (reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0)
								{
									hayFijo = true;
									contactoStr += PhoneNumberUtils.formatNumber(reserva.getTelefonoC1());
								}
								if (reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0)
								{
									if (hayFijo)
										contactoStr += " - ";
									contactoStr += PhoneNumberUtils.formatNumber(reserva.getMovilC1());
								}
								contactoStr += "\n";
							}
							
							// Works out the payment part of the confirmation. It decides between
							// bank details written into the text and an online payment link set up
							// in step three, and which currency sign to show.
							String cobroStr = "";
							String infBancoStr = "";
							String tiempoMaximoStr = "";
							String moneda = "\u20AC";
							boolean tieneModuloCobro = false;
							boolean tieneTiposCobro = true;
							boolean tieneSoloTransferencia = true;
							UsuarioSingleton usuario = UsuarioSingleton.getInstance();
							// Without either payment module, the text gets blank bank, holder and
							// IBAN lines for the owner to fill in by hand.
							if (!usuario.isModCobrosBasico() && !usuario.isModCobrosOnline())
							{
								infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + "\n";
								infBancoStr += resources.getString(R.string.titular) + ": " + "\n";
								infBancoStr += resources.getString(R.string.iban) + ": " + "\n";
							}
							else
							{
								tieneModuloCobro = true;
								// getTiposCobro returns only bank transfers unless the online
								// module is active, so a basic-only user always lands in the
								// transfer-only branch.
								List<TipoCobro> tiposCobro = getTiposCobro(usuario.isModCobrosOnline());
								if (tiposCobro.size() > 0)
								{
									// Each USD or GBP row overwrites the sign and other codes
									// leave it unchanged, so the last USD or GBP row wins and the
									// euro sign is the default.
									for (TipoCobro tipoCobro : tiposCobro)
									{
										if ("USD".equals(tipoCobro.getCurrency()))
											moneda = "$";
										else if ("GBP".equals(tipoCobro.getCurrency()))
											moneda = "\u00A3";
										// tipo 1 = bank transfer
										if (tipoCobro.getTipo() != 1)
											tieneSoloTransferencia = false;
									}
								}
								else
								{
									// No active payment types means the same blank bank lines are
									// used. tieneSoloTransferencia stays true, so the deposit line
									// below is still added.
									tieneTiposCobro = false;
									infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + "\n";
									infBancoStr += resources.getString(R.string.titular) + ": " + "\n";
									infBancoStr += resources.getString(R.string.iban) + ": " + "\n";
								}
								
								// When every type is a transfer, each account gets its bank,
								// holder and IBAN lines. A maximum payment time is added only when
								// it is above 0.
								if (tieneTiposCobro && tieneSoloTransferencia)
									for (TipoCobro tipoCobro : tiposCobro)
									{
										infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + tipoCobro.getBanco() + "\n";
										infBancoStr += resources.getString(R.string.titular) + ": " + tipoCobro.getBeneficiario() + "\n";
										infBancoStr += resources.getString(R.string.iban) + ": " + tipoCobro.getIban() + "\n";
										if (tipoCobro.getTiempoMaximo() > 0)
											tiempoMaximoStr += "\n" + resources.getString(R.string.tiempoMaximoPago, tipoCobro.getTiempoMaximo()) + "\n";
									}
							}
							
							// With no module, or only transfers, the deposit amount line is placed
							// before the bank details. Example: a deposit of 90 with no module
							// gives the payment sentence with 90 and the euro sign, followed by
							// three blank bank lines.
							if (!tieneModuloCobro || tieneSoloTransferencia)
							{
								infBancoStr = "\n" + resources.getString(R.string.cadenaPago, Utils.doubleToString(reserva.getSenal()), moneda) + "\n" + infBancoStr;
								cobroStr = infBancoStr + tiempoMaximoStr;
							}
							// Otherwise the payment panel is shown with the checkbox already
							// checked, so a payment link is sent by default. The concept and
							// amount fields are preset to the lowercase deposit word and the
							// deposit.
							if (tieneModuloCobro && !tieneSoloTransferencia)
							{
								final LinearLayout panelCobro = (LinearLayout)findViewById(R.id.panelCobro);
								final CheckBox chkEnviarPago = (CheckBox)findViewById(R.id.chkEnviarPago);
								final LinearLayout panelDetallesCobro = (LinearLayout)findViewById(R.id.panelDetallesCobro);
								panelCobro.setVisibility(View.VISIBLE);
								chkEnviarPago.setChecked(true);
								// Unchecking only hides the details. paso3 reads the checkbox
								// state to decide whether a payment is requested.
								chkEnviarPago.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										if (isChecked)
											panelDetallesCobro.setVisibility(View.VISIBLE);
										else
											panelDetallesCobro.setVisibility(View.GONE);
									}
								});
								panelDetallesCobro.setVisibility(View.VISIBLE);
		
								final EditText conceptoPago = ((EditText)findViewById(R.id.conceptoPago));
								conceptoPago.setText(resources.getString(R.string.senal).toLowerCase());
								
								final EditText importePago = ((EditText)findViewById(R.id.importePago));
								importePago.setText(Utils.doubleToString(reserva.getSenal()));
								
								final TextView txtMonedaPago = ((TextView)findViewById(R.id.monedaPago));
								txtMonedaPago.setText(moneda);
							}
							
							asunto = resources.getString(R.string.correoConfirmacionReserva);
							// The arguments must match the order of the placeholders in the
							// confirmation string resource: names, entry, exit, nights, adults,
							// occupancy, client, contact, total, deposit, bond and payment text.
							// trim drops the trailing spaces left by empty surname parts.
							mensaje = resources.getString(R.string.plantillaConfirmacionReserva, nombreAlojs, entradaStr, salidaStr, TimeUtils.diasEntre(reserva.getEntrada(), reserva.getSalida()), reserva.getAdultos(), ocupacionStr, (reserva.getNombreC1() + " " + reserva.getApellido1C1() + " " + reserva.getApellido2C1()).trim(), contactoStr, Utils.doubleToString(reserva.getImporte()), Utils.doubleToString(reserva.getSenal()), Utils.doubleToString(reserva.getFianza()), cobroStr);
							break;
						}
						// Payment-received confirmation. It needs only the entry date, written
						// without the comma after the weekday, and the lodging names.
						case 2:
						{
							calEntrada = new GregorianCalendar();
							calEntrada.setTime(reserva.getEntrada());
							calSalida = new GregorianCalendar();
							calSalida.setTime(reserva.getSalida());
							currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK) - 1;
							if (currentWeekDay == 0)
								currentWeekDay = 7;
							entradaStr = weekdays[currentWeekDay-1] + " " + calEntrada.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calEntrada.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calEntrada.get(Calendar.YEAR);
							asunto = resources.getString(R.string.correoConfirmacionRecepcionSenal);
							mensaje = resources.getString(R.string.plantillaConfirmacionPago, entradaStr, nombreAlojs);
							break;
						}
						// Cancellation mail. It uses the same entry-date format and the lodging
						// names as the payment confirmation.
						case 3:
						{
							calEntrada = new GregorianCalendar();
							calEntrada.setTime(reserva.getEntrada());
							calSalida = new GregorianCalendar();
							calSalida.setTime(reserva.getSalida());
							currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK) - 1;
							if (currentWeekDay == 0)
								currentWeekDay = 7;
							entradaStr = weekdays[currentWeekDay-1] + " " + calEntrada.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calEntrada.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calEntrada.get(Calendar.YEAR);
							asunto = resources.getString(R.string.correoCancelacionReserva);
							mensaje = resources.getString(R.string.plantillaCancelacionReserva, entradaStr, nombreAlojs);
							break;
						}
					}
				}
				else if (plantilla.getId() == 5)
				{
					// Template 5 replies to a request. It reads the names of the lodgings linked
					// to the request, ordered by name, through the SolicitudAlojamiento join.
					String cadNombreAloj = "";
					SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
					String table = Alojamiento.nombre_tabla + " a JOIN " + SolicitudAlojamiento.nombre_tabla + " sa ON sa." + SolicitudAlojamiento.campoAlojamientoId + " = a." + Alojamiento.campoId;
					String[] projection = { "a." + Alojamiento.campoNombreCliente };
					String selection = "sa." + SolicitudAlojamiento.campoSolicitudId + " = ?";
					String[] selectionArgs = { "" + objetoId };
					String order = "a." + Alojamiento.campoNombreCliente;
					queryBuilder.setTables(table);
					SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
					Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
					List<String> nombresAloj = new ArrayList<String>();
					if (c.moveToFirst())
					{
						do {
							nombresAloj.add(c.getString(0));
						} while (c.moveToNext());
					}
					else
					{
						// If no lodging is linked and the user has exactly one, that one is named.
						// With several, the name part stays empty.
						if (UsuarioSingleton.getInstance().getAlojamientos().size() == 1)
							nombresAloj.add(UsuarioSingleton.getInstance().getAlojamientos().get(0).getNombreCliente());
					}
					c.close();
					if (nombresAloj.size() > 0)
					{
						for (int i = 0; i < nombresAloj.size(); i++)
						{
							// The size check keeps a single name from getting the joining word.
							// Two names, A and B, give A, the spaced joining word, then B.
							if (nombresAloj.size() > 1 && i == nombresAloj.size()-1)
								cadNombreAloj += " " + resources.getString(R.string.y) + " ";
							cadNombreAloj += nombresAloj.get(i);
							if (i < nombresAloj.size()-2)
								cadNombreAloj += ", ";
						}			
						// Adds a leading space and the localized "en" word, so an empty list
						// leaves the subject and body without a lodging phrase.
						cadNombreAloj = " " + getResources().getString(R.string.en) + " " + cadNombreAloj;
					}
					asunto = resources.getString(R.string.correoRespuestaSolicitud, cadNombreAloj);
					mensaje = resources.getString(R.string.plantillaNoDisponibilidad, cadNombreAloj);
				}
				else if (plantilla.getId() > 5)
				{
					// User templates start from the stored subject and body. Only the body goes
					// through the placeholder replacement below, and the subject is used as
					// stored.
					asunto = plantilla.getAsunto();
					mensaje = plantilla.getMensaje();

					String nombreAloj = "";
					String propietario = "";
					String direccion = "";
					// For a reservation with several lodgings, the owner data and address of each
					// one are listed under its name, and empty values are skipped. A single
					// lodging uses its values as they are.
					if (tipoObjeto == 0) {
						List<Alojamiento> alojs = reserva.getAlojamientosObj();
						if (alojs.size() == 1) {
							nombreAloj = alojs.get(0).getNombreCliente();
							propietario = alojs.get(0).getDatosPropietario();
							direccion = alojs.get(0).getDireccion();
						} else
							for (int i = 0; i < alojs.size(); i++) {
								Alojamiento a = alojs.get(i);
								if (i == alojs.size() - 1)
									nombreAloj += " " + resources.getString(R.string.y) + " ";
								nombreAloj += a.getNombreCliente();
								if (i < alojs.size() - 2)
									nombreAloj += ", ";
								if (!StringUtils.isEmpty(a.getDatosPropietario()))
									propietario += a.getNombreCliente() + "\n" + a.getDatosPropietario() + "\n";
								if (!StringUtils.isEmpty(a.getDireccion()))
									direccion += a.getNombreCliente() + "\n" + a.getDireccion() + "\n";
							}
						calEntrada = new GregorianCalendar();
						calEntrada.setTime(reserva.getEntrada());
						calSalida = new GregorianCalendar();
						calSalida.setTime(reserva.getSalida());
						currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK) - 1;
						if (currentWeekDay == 0)
							currentWeekDay = 7;
						entradaStr = weekdays[currentWeekDay - 1] + ", " + calEntrada.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calEntrada.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calEntrada.get(Calendar.YEAR);
						currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK) - 1;
						if (currentWeekDay == 0)
							currentWeekDay = 7;
						salidaStr = weekdays[currentWeekDay - 1] + ", " + calSalida.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calSalida.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calSalida.get(Calendar.YEAR);
						// Same phone logic as the built-in confirmation, but without the label,
						// because the template places the value itself.
						String telefonos = "";
						if ((reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0) || ((reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0))) {
							boolean hayFijo = false;
							if (reserva.getTelefonoC1() != null && reserva.getTelefonoC1().length() > 0) {
								hayFijo = true;
								telefonos += PhoneNumberUtils.formatNumber(reserva.getTelefonoC1());
							}
							if (reserva.getMovilC1() != null && reserva.getMovilC1().length() > 0) {
								if (hayFijo)
									telefonos += " - ";
								telefonos += PhoneNumberUtils.formatNumber(reserva.getMovilC1());
							}
						}
						// Same payment calculation as the built-in confirmation. Here infBancoStr,
						// with the deposit line added, is what fills the accounts placeholder.
						String infBancoStr = "";
						String tiempoMaximoStr = "";
						String moneda = "\u20AC";
						boolean tieneModuloCobro = false;
						boolean tieneTiposCobro = true;
						boolean tieneSoloTransferencia = true;
						UsuarioSingleton usuario = UsuarioSingleton.getInstance();
						if (!usuario.isModCobrosBasico() && !usuario.isModCobrosOnline()) {
							infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + "\n";
							infBancoStr += resources.getString(R.string.titular) + ": " + "\n";
							infBancoStr += resources.getString(R.string.iban) + ": " + "\n";
						} else {
							tieneModuloCobro = true;
							List<TipoCobro> tiposCobro = getTiposCobro(usuario.isModCobrosOnline());
							if (tiposCobro.size() > 0) {
								for (TipoCobro tipoCobro : tiposCobro) {
									if ("USD".equals(tipoCobro.getCurrency()))
										moneda = "$";
									else if ("GBP".equals(tipoCobro.getCurrency()))
										moneda = "\u00A3";
									if (tipoCobro.getTipo() != 1)
										tieneSoloTransferencia = false;
								}
							} else {
								tieneTiposCobro = false;
								infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + "\n";
								infBancoStr += resources.getString(R.string.titular) + ": " + "\n";
								infBancoStr += resources.getString(R.string.iban) + ": " + "\n";
							}

							if (tieneTiposCobro && tieneSoloTransferencia)
								for (TipoCobro tipoCobro : tiposCobro) {
									infBancoStr += "\n" + resources.getString(R.string.banco) + ": " + tipoCobro.getBanco() + "\n";
									infBancoStr += resources.getString(R.string.titular) + ": " + tipoCobro.getBeneficiario() + "\n";
									infBancoStr += resources.getString(R.string.iban) + ": " + tipoCobro.getIban() + "\n";
									if (tipoCobro.getTiempoMaximo() > 0)
										tiempoMaximoStr += "\n" + resources.getString(R.string.tiempoMaximoPago, tipoCobro.getTiempoMaximo()) + "\n";
								}
						}

						if (!tieneModuloCobro || tieneSoloTransferencia) {
							infBancoStr = "\n" + resources.getString(R.string.cadenaPago, Utils.doubleToString(reserva.getSenal()), moneda) + "\n" + infBancoStr;
							String cobroStr = infBancoStr + tiempoMaximoStr;
						}
						// The payment panel appears only when the template body holds the
						// payment-link marker and non-transfer payment types exist. Its checkbox
						// gets a different label, and the concept is not lowercased.
						if (mensaje.contains("[LINK_PAGO]") && tieneModuloCobro && !tieneSoloTransferencia) {
							final LinearLayout panelCobro = (LinearLayout) findViewById(R.id.panelCobro);
							final CheckBox chkEnviarPago = (CheckBox) findViewById(R.id.chkEnviarPago);
							chkEnviarPago.setText(resources.getString(R.string.enviarEnlacePago2));
							final LinearLayout panelDetallesCobro = (LinearLayout) findViewById(R.id.panelDetallesCobro);
							panelCobro.setVisibility(View.VISIBLE);
							chkEnviarPago.setChecked(true);
							chkEnviarPago.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (isChecked)
										panelDetallesCobro.setVisibility(View.VISIBLE);
									else
										panelDetallesCobro.setVisibility(View.GONE);
								}
							});
							panelDetallesCobro.setVisibility(View.VISIBLE);

							final EditText conceptoPago = ((EditText) findViewById(R.id.conceptoPago));
							conceptoPago.setText(resources.getString(R.string.senal));

							final EditText importePago = ((EditText) findViewById(R.id.importePago));
							importePago.setText(Utils.doubleToString(reserva.getSenal()));

							final TextView txtMonedaPago = ((TextView) findViewById(R.id.monedaPago));
							txtMonedaPago.setText(moneda);
						}

						// Row 0 holds the markers and row 1 holds the values at the same index, so
						// both rows must keep the same length and order. [PENDIENTE] is the total
						// minus the deposit, so 300 and 90 give 210.
						String[][] replacements =
								{
										{
												"[NOMBRE_ALOJAMIENTO]",
												"[NOCHES]",
												"[DIA_ENTRADA]",
												"[DIA_SALIDA]",
												"[ADULTOS]",
												"[NINOS]",
												"[MASCOTAS]",
												"[SUPLETORIAS]",
												"[IMPORTE]",
												"[SENAL]",
												"[FIANZA]",
												"[PENDIENTE]",
												"[NOMBRE_CLIENTE]",
												"[TELEFONOS_CLIENTE]",
												"[CUENTAS_BANCARIAS]",
												"[DIRECCION]",
												"[PROPIETARIO]"
										},
										{
												nombreAloj,
												"" + TimeUtils.diasEntre(reserva.getEntrada(), reserva.getSalida()),
												entradaStr,
												salidaStr,
												"" + reserva.getAdultos(),
												"" + reserva.getNinos(),
												reserva.getMascotas(),
												"" + reserva.getSupletorias(),
												Utils.doubleToString(reserva.getImporte()),
												Utils.doubleToString(reserva.getSenal()),
												Utils.doubleToString(reserva.getFianza()),
												Utils.doubleToString(reserva.getImporte() - reserva.getSenal()),
												(reserva.getNombreC1() + " " + reserva.getApellido1C1() + " " + reserva.getApellido2C1()).trim(),
												telefonos,
												infBancoStr,
												direccion,
												propietario
										}
								};
						// String.replace swaps every occurrence. Markers not in the table, such as
						// the payment ones, stay in the text for paso3 to handle.
						for (int i = 0; i < replacements[0].length; i++) {
							String o = replacements[0][i];
							String n = replacements[1][i];
							mensaje = mensaje.replace(o, n);
						}
					}
					else
					{
						// For a request, lodging data is filled only when the user has exactly one
						// lodging. Otherwise those placeholders become empty.
						if (UsuarioSingleton.getInstance().getAlojamientos().size() == 1) {
							Alojamiento a = UsuarioSingleton.getInstance().getAlojamientos().get(0);
							nombreAloj = a.getNombreCliente();
							propietario = a.getDatosPropietario();
							direccion = a.getDireccion();
						}
						calEntrada = new GregorianCalendar();
						calEntrada.setTime(solicitud.getEntrada());
						calSalida = new GregorianCalendar();
						calSalida.setTime(solicitud.getSalida());
						currentWeekDay = calEntrada.get(Calendar.DAY_OF_WEEK) - 1;
						if (currentWeekDay == 0)
							currentWeekDay = 7;
						entradaStr = weekdays[currentWeekDay - 1] + ", " + calEntrada.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calEntrada.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calEntrada.get(Calendar.YEAR);
						currentWeekDay = calSalida.get(Calendar.DAY_OF_WEEK) - 1;
						if (currentWeekDay == 0)
							currentWeekDay = 7;
						salidaStr = weekdays[currentWeekDay - 1] + ", " + calSalida.get(Calendar.DAY_OF_MONTH) + " " + resources.getString(R.string.de) + " " + monthsName[calSalida.get(Calendar.MONTH)] + " " + resources.getString(R.string.de) + " " + calSalida.get(Calendar.YEAR);
						String telefono = "";
						if (solicitud.getTelefono() != null && solicitud.getTelefono().length() > 0)
							telefono += PhoneNumberUtils.formatNumber(solicitud.getTelefono());

						// Requests have no amounts, pets, beds or accounts, so those placeholders
						// are replaced with empty text instead of being left as markers.
						String[][] replacements =
								{
										{
												"[NOMBRE_ALOJAMIENTO]",
												"[NOCHES]",
												"[DIA_ENTRADA]",
												"[DIA_SALIDA]",
												"[ADULTOS]",
												"[NINOS]",
												"[MASCOTAS]",
												"[SUPLETORIAS]",
												"[IMPORTE]",
												"[SENAL]",
												"[FIANZA]",
												"[PENDIENTE]",
												"[NOMBRE_CLIENTE]",
												"[TELEFONOS_CLIENTE]",
												"[CUENTAS_BANCARIAS]",
												"[DIRECCION]",
												"[PROPIETARIO]"
										},
										{
												nombreAloj,
												"" + TimeUtils.diasEntre(solicitud.getEntrada(), solicitud.getSalida()),
												entradaStr,
												salidaStr,
												"" + solicitud.getAdultos(),
												"" + solicitud.getNinos(),
												"",
												"",
												"",
												"",
												"",
												"",
												(solicitud.getNombre() + " " + solicitud.getApellido1() + " " + solicitud.getApellido2()).trim(),
												telefono,
												"",
												direccion,
												propietario
										}
								};
						for (int i = 0; i < replacements[0].length; i++) {
							String o = replacements[0][i];
							String n = replacements[1][i];
							mensaje = mensaje.replace(o, n);
						}
					}
				}
				else
					if (tipoObjeto == 0)
						asunto = resources.getString(R.string.correoSinAsunto);
					else
					{
						// For a request, the subject names the linked lodgings the same way as
						// template 5, but the body stays empty.
						String cadNombreAloj = "";
						SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
						String table = Alojamiento.nombre_tabla + " a JOIN " + SolicitudAlojamiento.nombre_tabla + " sa ON sa." + SolicitudAlojamiento.campoAlojamientoId + " = a." + Alojamiento.campoId;
						String[] projection = { "a." + Alojamiento.campoNombreCliente };
						String selection = "sa." + SolicitudAlojamiento.campoSolicitudId + " = ?";
						String[] selectionArgs = { "" + objetoId };
						String order = "a." + Alojamiento.campoNombreCliente;
						queryBuilder.setTables(table);
						SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
						Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
						List<String> nombresAloj = new ArrayList<String>();
						if (c.moveToFirst())
						{
							do {
								nombresAloj.add(c.getString(0));
							} while (c.moveToNext());
						}
						else
						{
							if (UsuarioSingleton.getInstance().getAlojamientos().size() == 1)
								nombresAloj.add(UsuarioSingleton.getInstance().getAlojamientos().get(0).getNombreCliente());
						}
						c.close();
						if (nombresAloj.size() > 0)
						{
							for (int i = 0; i < nombresAloj.size(); i++)
							{
								if (nombresAloj.size() > 1 && i == nombresAloj.size()-1)
									cadNombreAloj += " " + resources.getString(R.string.y) + " ";
								cadNombreAloj += nombresAloj.get(i);
								if (i < nombresAloj.size()-2)
									cadNombreAloj += ", ";
							}			
							cadNombreAloj = " " + getResources().getString(R.string.en) + " " + cadNombreAloj;
						}
						asunto = resources.getString(R.string.correoRespuestaSolicitud, cadNombreAloj);
					}
				
				((TextView)findViewById(R.id.asunto)).setText(asunto);
				((TextView)findViewById(R.id.mensaje)).setText(mensaje);
				// Next goes to step three through the loading view. Back only swaps the visible
				// panels, and step two is rebuilt the next time paso2 runs.
				Button btSiguiente2 = (Button)findViewById(R.id.btnSiguiente2);
				btSiguiente2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.paso2).setVisibility(View.GONE);
						findViewById(R.id.loading).setVisibility(View.VISIBLE);
						paso3();
					}
				});
				Button btAtras2 = (Button)findViewById(R.id.btnAtras2);
				btAtras2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.paso2).setVisibility(View.GONE);
						findViewById(R.id.paso1).setVisibility(View.VISIBLE);
					}
				});
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.paso2).setVisibility(View.VISIBLE);
			}
	}
	
	/**
	 * Builds step three. It checks the copy addresses again, sets up the template attachment and
	 * the user attachment, inserts the payment link or payment text, fills the HTML preview and
	 * binds the send button. A failed check returns to step two.
	 */
	protected void paso3()
	{
		LayoutInflater inflater;
		View paso3View;
		
		final String paraCC = ((TextView)findViewById(R.id.paraCC)).getText().toString();
		if (!StringUtils.isEmpty(paraCC) && !Utils.isValidEmail(paraCC))
		{
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(paraCC + " " + getResources().getString(R.string.emailNoValido))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})			
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.paso2).setVisibility(View.VISIBLE);
		}
		else
		{
			final String paraBCC = ((TextView)findViewById(R.id.paraBCC)).getText().toString();
			if (!StringUtils.isEmpty(paraBCC) && !Utils.isValidEmail(paraBCC))
			{
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(paraBCC + " " + getResources().getString(R.string.emailNoValido))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})			
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.paso2).setVisibility(View.VISIBLE);
			}
			else
			{
				final ViewGroup paso3Panel = (ViewGroup)findViewById(R.id.paso3);
				paso3Panel.removeAllViews();
				inflater = getLayoutInflater();
				if (UsuarioSingleton.getInstance().getVersionMovil())
					paso3View = inflater.inflate(R.layout.mail_paso3, null);
				else
					paso3View = inflater.inflate(R.layout.mail_paso3_tablet, null);
				paso3Panel.addView(paso3View);

				// The template attachment row is shown only when the template names a file.
				// Tapping it opens the server copy by that file name. Removing it takes the row
				// out of the layout and sets adjunto1Quitado.
				if (!StringUtils.isEmpty(plantilla.getAdjunto()))
				{
					final View panelAdj1 = findViewById(R.id.panelAdjunto1);
					panelAdj1.setVisibility(View.VISIBLE);
					
					View btVerAdjunto = findViewById(R.id.archivoAdjunto1);
					btVerAdjunto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileUtils.openExternalFile(MailActivity.this, "http://www.booking-service.example/adjuntos/" + plantilla.getAdjunto(), plantilla.getAdjunto(), plantilla.getAdjunto(), plantilla.getAdjunto());											
						}
					});
					View btQuitarAdjunto1 = findViewById(R.id.quitarAdjunto1);
					btQuitarAdjunto1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							adjunto1Quitado = true;
							((ViewGroup)panelAdj1.getParent()).removeView(panelAdj1);
						}
					});
				}
				
				final TextView txtAdjunto2 = ((TextView)findViewById(R.id.archivoAdjunto2));
				final View btAdjuntar = findViewById(R.id.btnAdjuntar);
				// The picked file comes back in onActivityResult under the request code used here.
				// The intent is replaced by the in-app explorer when no installed activity answers
				// ACTION_GET_CONTENT for this type.
				btAdjuntar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Check for a file manager.
						PackageManager packageManager = getPackageManager();
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("file/*");
						List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
						if (list.size() == 0) {
							// Show a smart file browser.
							intent = new Intent(MailActivity.this, ExplorerActivity.class);
							startActivityForResult(intent, PICK_FILE_EXPLORER);
						} else {
							startActivityForResult(intent, PICK_FILE);
						}
						
					}
				});
				
				final View btQuitarAdjunto2 = findViewById(R.id.quitarAdjunto2);
				// Removing the second attachment clears the file and its label and click handler,
				// and shows the attach button again.
				btQuitarAdjunto2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						txtAdjunto2.setVisibility(View.GONE);
						btQuitarAdjunto2.setVisibility(View.GONE);
						txtAdjunto2.setText("");
						adjunto2 = null;
						txtAdjunto2.setOnClickListener(null);
						btAdjuntar.setVisibility(View.VISIBLE);
					}
				});
				
				// The preview is built as HTML with bold labels. CC and BCC lines appear only when
				// those fields are filled.
				String txtVistaPrevia = "<b>" + resources.getString(R.string.para) + ":</b> " + para + "<br/>";
				if (!StringUtils.isEmpty(paraCC))
					txtVistaPrevia += "<b>" + resources.getString(R.string.cc) + ":</b> " + paraCC + "<br/>";
				if (!StringUtils.isEmpty(paraBCC))
					txtVistaPrevia += "<b>" + resources.getString(R.string.bcc) + ":</b> " + paraBCC + "<br/>";
				final String asunto = ((TextView)findViewById(R.id.asunto)).getText().toString();
				txtVistaPrevia += "<br/><b>" + resources.getString(R.string.asunto) + ":</b> " + asunto + "<br/>";
				String mensaje = ((TextView)findViewById(R.id.mensaje)).getText().toString();
				// Payment values are read from the step two views. Those views still exist because
				// steps are hidden, not removed, while moving forward.
				final boolean conPago = ((CheckBox)findViewById(R.id.chkEnviarPago)).isChecked();
				final String concepto = ((TextView)findViewById(R.id.conceptoPago)).getText().toString();
				final String importe = ((TextView)findViewById(R.id.importePago)).getText().toString();
				// A payment needs a concept and an amount above 0. The amount is parsed after
				// turning a comma into a dot, so "12,50" is read as 12.5.
				if (conPago)
				{
					if (StringUtils.isEmpty(concepto))
					{
						new AlertDialog.Builder(this)
						.setTitle("AppReserva")
						.setMessage(getResources().getString(R.string.requireConceptoPago))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})			
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.paso2).setVisibility(View.VISIBLE);
						return;
					}
					if (StringUtils.isEmpty(importe) || Utils.stringToDouble(importe.replace(",", ".")) <= 0)
					{
						new AlertDialog.Builder(this)
						.setTitle("AppReserva")
						.setMessage(getResources().getString(R.string.requireImportePago))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})			
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.paso2).setVisibility(View.VISIBLE);
						return;
					}
					// When the body holds the link marker, it must also hold the amount and
					// concept markers. Otherwise the user goes back to step two.
					boolean sustituirEnlace = false;
					if (mensaje.contains("[LINK_PAGO]"))
					{
						sustituirEnlace = true;
						if (!mensaje.contains("[IMPORTE_PAGO]") || !mensaje.contains("[CONCEPTO_PAGO]"))
						{
							new AlertDialog.Builder(this)
							.setTitle("AppReserva")
							.setMessage(getResources().getString(R.string.requireCamposPago))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})			
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
							findViewById(R.id.loading).setVisibility(View.GONE);
							findViewById(R.id.paso2).setVisibility(View.VISIBLE);
							return;
						}							
					}

					// The currency is an HTML entity because it goes into the HTML mail body. With
					// euro, "12.50" becomes "12,50&euro;".
					String currency = getCurrency();
					// The anchor text wraps the localized pay-now label. Its [HREF_PAGO] marker is
					// not replaced anywhere in this class.
					String link = "<a class=\"appRLinkPago\" target=\"_blank\" href=\"[HREF_PAGO]\" style=\"color:#A60009;font-size:18px;text-decoration:none;font-weight:bold;\">&nbsp;&nbsp;&gt;&gt;&gt;&nbsp;&nbsp;[" + resources.getString(R.string.realizarPago) + "]</a>";
					// With the markers present, they are replaced in place. Without them, three
					// payment sentences, the amount, the concept and the link are added to the
					// end. Example: an amount of "12.50" is shown as "12,50" followed by the
					// currency entity.
					if (sustituirEnlace)
					{
						String[][] replacements = {
								{
									"[IMPORTE_PAGO]",
									"[CONCEPTO_PAGO]",
									"[LINK_PAGO]"
								},
								{
									importe.replace(".", ",") + currency, 
									concepto,
									link
								}
						};
						for (int i = 0; i < replacements[0].length; i++)
						{
							String o = replacements[0][i];
							String n = replacements[1][i];
							mensaje = mensaje.replace(o, n);
						}
					}
					else
					{
						mensaje += "\n" + resources.getString(R.string.textoPago1) + " " + importe.replace(".", ",") + currency + " " + resources.getString(R.string.textoPago2) + " " + concepto + "." + "\n" + resources.getString(R.string.textoPago3) + "\n\n\n" + link + "\n\n\n";
					}
				}
				// The preview gets the final body. Its newlines are turned into <br> before
				// Html.fromHtml, because HTML would otherwise collapse them. mensajeDef is a final
				// copy that the send listener can capture.
				txtVistaPrevia += "<br/>" + mensaje;
				final String mensajeDef = mensaje;
				
				// Three controls toggle the same preview panel. Either hide button brings back the
				// show button.
				final View panelVistaPrevia = findViewById(R.id.panelVistaPrevia);
				final View btVerVistaPrevia = findViewById(R.id.verVistaPrevia);
				final View btOcultarVistaPrevia1 = findViewById(R.id.ocultarVistaPrevia1);
				final View btOcultarVistaPrevia2 = findViewById(R.id.ocultarVistaPrevia2);
				btVerVistaPrevia.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panelVistaPrevia.setVisibility(View.VISIBLE);
						btVerVistaPrevia.setVisibility(View.GONE);
					}
				});
				btOcultarVistaPrevia1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panelVistaPrevia.setVisibility(View.GONE);
						btVerVistaPrevia.setVisibility(View.VISIBLE);
					}
				});
				btOcultarVistaPrevia2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panelVistaPrevia.setVisibility(View.GONE);
						btVerVistaPrevia.setVisibility(View.VISIBLE);
					}
				});
				
				((TextView)findViewById(R.id.txtVistaPrevia)).setText(Html.fromHtml(txtVistaPrevia.replaceAll("\n", "<br>")));
				
				// Checking the save-as-template box shows the field for the new template name.
				final LinearLayout panelNombrePlantilla = (LinearLayout)findViewById(R.id.panelNombrePlantilla);
				CheckBox chkPlantilla = ((CheckBox)findViewById(R.id.chkPlantilla));
				chkPlantilla.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							panelNombrePlantilla.setVisibility(View.VISIBLE);
						else
							panelNombrePlantilla.setVisibility(View.GONE);
					}
				});
				// Sends the mail: it checks the template name and the connection, builds
				// jsonObject from values taken when step three was built, and then either sends
				// directly or syncs first. Each failure goes back to step three.
				Button btEnviar = (Button)findViewById(R.id.btnEnviar);
				btEnviar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.paso3).setVisibility(View.GONE);
						findViewById(R.id.loading).setVisibility(View.VISIBLE);
						
						boolean conPlantilla = ((CheckBox)findViewById(R.id.chkPlantilla)).isChecked();
						String nombrePlantilla = ((TextView)findViewById(R.id.nombrePlantilla)).getText().toString();
						// Saving as a template requires a name, but the name can be empty when the
						// box is not checked.
						if (conPlantilla && StringUtils.isEmpty(nombrePlantilla))
						{
							new AlertDialog.Builder(MailActivity.this)
							.setTitle("AppReserva")
							.setMessage(getResources().getString(R.string.requireNombrePlantilla))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})			
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
							findViewById(R.id.loading).setVisibility(View.GONE);
							findViewById(R.id.paso3).setVisibility(View.VISIBLE);
						}
						else
							if (!MainUtils.isOnline(MailActivity.this))
							{
								new AlertDialog.Builder(MailActivity.this)
								.setTitle("AppReserva")
								.setMessage(getResources().getString(R.string.noOnline))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})			
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
								findViewById(R.id.loading).setVisibility(View.GONE);
								findViewById(R.id.paso3).setVisibility(View.VISIBLE);
							}
							else
							{
								hideSoftKeyboard();
								
								// The request carries the user id and password, the recipients,
								// the subject and final body, and the template id and name. The
								// template attachment name is included unless it was removed.
								jsonObject = new JSONObject();
								try {
									jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
									jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
									jsonObject.put("objetoId", objetoId);
									jsonObject.put("tipoObjeto", tipoObjeto);
									jsonObject.put("para", para);
									jsonObject.put("paraCC", paraCC);
									jsonObject.put("paraBCC", paraBCC);
									jsonObject.put("asunto", asunto);
									jsonObject.put("mensaje", mensajeDef);
									jsonObject.put("plantillaId", plantilla.getId());
									jsonObject.put("plantillaNombre", plantilla.getNombre());
									if (!adjunto1Quitado)
										jsonObject.put("adjunto1", plantilla.getAdjunto());
									if (adjunto2 != null)
									{
										try {
											// FileUtils.readFile is given a size limit. A file
											// above it raises MaxLengthException, and a read
											// failure raises IOException. Each shows its own
											// message and stops the send.
											final String base64 = Base64.encodeToString(FileUtils.readFile(adjunto2, 3242880), Base64.DEFAULT);
											jsonObject.put("adjunto2", base64);
											// The extension is the text after the last dot, so
											// "foto.final.jpg" gives "jpg". A name without a dot
											// is sent whole.
											String[] filenameArray = adjunto2.getName().split("\\.");
										    final String extension = filenameArray[filenameArray.length - 1];
										    jsonObject.put("adjunto2Ext", extension);
										} catch (IOException e) {
											new AlertDialog.Builder(MailActivity.this)
											.setTitle("AppReserva")
											.setMessage(getResources().getString(R.string.errorArchivoAdjunto))
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})			
											.setIcon(android.R.drawable.ic_dialog_alert)
											.show();
											findViewById(R.id.loading).setVisibility(View.GONE);
											findViewById(R.id.paso3).setVisibility(View.VISIBLE);
											return;
										} catch (MaxLengthException e) {
											new AlertDialog.Builder(MailActivity.this)
											.setTitle("AppReserva")
											.setMessage(getResources().getString(R.string.errorArchivoAdjuntoGrande))
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})			
											.setIcon(android.R.drawable.ic_dialog_alert)
											.show();
											findViewById(R.id.loading).setVisibility(View.GONE);
											findViewById(R.id.paso3).setVisibility(View.VISIBLE);
											return;
										}
									}
									// The amount is sent as the user typed it, with a comma or a
									// dot.
									if (conPago)
									{
										jsonObject.put("conPago", "si");
										jsonObject.put("concepto", concepto);
										jsonObject.put("importe", importe);
									}
									if (conPlantilla)
									{
										jsonObject.put("guardarPlantilla", "si");
										jsonObject.put("nombrePlantilla", nombrePlantilla);
									}
								} catch (JSONException e) { }
								// A synced object is sent at once. An unsynced reservation is
								// synced first with a progress dialog that cannot be cancelled,
								// and SincTask then calls sincFinalize with that dialog.
								if (objetoId > 0) {
									new EnviarEmailTask(MailActivity.this, 0, jsonObject).execute("");
								} else {
									ProgressDialog pd = new ProgressDialog(MailActivity.this);
									pd.setTitle("AppReserva");
									pd.setMessage(getResources().getString(R.string.enviando));
									pd.setCancelable(false);
									pd.setIndeterminate(true);
									pd.show();
									new SincTask(MailActivity.this, pd, MailActivity.this).execute();
								}
							}
					}
				});
				// Back shows step two again with its current contents, because paso3 only hid it.
				Button btAtras3 = (Button)findViewById(R.id.btnAtras3);
				btAtras3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.paso3).setVisibility(View.GONE);
						findViewById(R.id.paso2).setVisibility(View.VISIBLE);
					}
				});
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.paso3).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that returns data is handled. A cancelled picker leaves any
		// earlier attachment as it was.
		if (resultCode == RESULT_OK && data != null) {
			boolean hayArchivo = false;
			if (requestCode == PICK_FILE) {
				if (data.getData() != null)
				{
					hayArchivo = true;
				    final Uri uri = data.getData();
				   	// The content URI is turned into a file path through FileUtils so that the
				   	// send step can read it as a File.
				   	adjunto2 = new File(FileUtils.getRealPathFromURI(this, uri));
				}
			} else if (requestCode == PICK_FILE_EXPLORER) {
				if (data.getExtras() != null && data.getExtras().containsKey(ExplorerActivity.FILE_SELECTED))
				{
					hayArchivo = true;
					// The in-app explorer returns the chosen path as a string extra under its
					// FILE_SELECTED key.
					adjunto2 = new File(data.getExtras().getString(ExplorerActivity.FILE_SELECTED));
				}
			}
			// After a pick, the attach button is hidden and the file name is shown. Tapping the
			// name opens the file, and the remove button is shown.
			if (hayArchivo)
			{
				final TextView txtAdjunto2 = ((TextView)findViewById(R.id.archivoAdjunto2));
				findViewById(R.id.btnAdjuntar).setVisibility(View.GONE);
				txtAdjunto2.setText(adjunto2.getName());
				txtAdjunto2.setVisibility(View.VISIBLE);
				txtAdjunto2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							FileUtils.openFile(MailActivity.this, adjunto2);
						} catch (IOException e) {
							new AlertDialog.Builder(MailActivity.this)
							.setTitle("AppReserva")
							.setMessage(getResources().getString(R.string.errorAbrirArchivo))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})			
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
						}
					}
				});
				findViewById(R.id.quitarAdjunto2).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Loads the user's active templates for this object type, ordered by name. If there are none,
	 * it falls back to the built-in templates with ids below 6, ordered by id.
	 */
	protected List<Plantilla> getPlantillas()
	{
		List<Plantilla> plantillas = new ArrayList<Plantilla>();
		SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Plantilla.nombre_tabla + " p JOIN " + UsuarioPlantilla.nombre_tabla + " up ON up." + UsuarioPlantilla.campoPlantillaId + " = p." + Plantilla.campoId;
		String[] projection = { Plantilla.campoId, Plantilla.campoNombre, Plantilla.campoTipoObjeto, Plantilla.campoAsunto, Plantilla.campoMensaje, Plantilla.campoAdjunto };
		// Type 2 templates match both reservations and requests, because the filter accepts the
		// current tipoObjeto or 2.
		String selection = "up." + UsuarioPlantilla.campoUsuarioId + " = ? AND up." + UsuarioPlantilla.campoBaja + " = 0 AND p." + Plantilla.campoTipoObjeto + " IN ( ?, 2)";
		String[] selectionArgs = { "" + UsuarioSingleton.getInstance().getId(), "" + tipoObjeto };
		String order = "p." + Plantilla.campoNombre;
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
		if (c.moveToFirst())
		{
			do {
				plantillas.add(crearPlantillaCursor(c));
			} while (c.moveToNext());
		}
		else
		{
			// No user templates: fall back to the built-in ones
			table = Plantilla.nombre_tabla;
			// The fallback keeps the same column order, because crearPlantillaCursor reads the
			// columns by position.
			projection = new String[]{ Plantilla.campoId, Plantilla.campoNombre, Plantilla.campoTipoObjeto, Plantilla.campoAsunto, Plantilla.campoMensaje, Plantilla.campoAdjunto };
			selection = Plantilla.campoId + " < 6 AND " + Plantilla.campoTipoObjeto + " IN ( ?, 2)";
			order = Plantilla.campoId;
			selectionArgs = new String[]{"" + tipoObjeto};
			queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(table);
			Cursor c2 = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
			if (c2.moveToFirst())
			{
				do {
					plantillas.add(crearPlantillaCursor(c2));
				} while (c2.moveToNext());
			}
			if (!c2.isClosed())
				c2.close();
		}
		// The first cursor is closed on both paths, after the fallback cursor when that one was
		// used.
		if (!c.isClosed())
			c.close();
		return plantillas;
	}
	
	/**
	 * Returns the currency as an HTML entity for the mail body, taken from the first active
	 * payment type row. Without rows, or for codes other than USD and GBP, the euro entity is
	 * returned.
	 */
	protected String getCurrency() {
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = TipoCobro.nombre_tabla;
		String[] projection = new String[]{ TipoCobro.campoCurrency };
		String selection = TipoCobro.campoUsuarioId + " = ? AND " + TipoCobro.campoActivo + " = 1";
		String[] selectionArgs = new String[]{ "" + UsuarioSingleton.getInstance().getId() };
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		String currency = "&euro;";
		if (c.moveToFirst())
		{
			if (c.getString(0).equals("USD"))
				currency = "&#36;";
			else if (c.getString(0).equals("GBP"))
				currency = "&#163;";
		}
		c.close();
		return currency;
	}
	
	/**
	 * Builds a template from a cursor whose columns are id, name, object type, subject, body and
	 * attachment, in that order. Null subject, body or attachment columns leave those fields
	 * unset.
	 */
	protected static Plantilla crearPlantillaCursor(Cursor c)
	{
		Plantilla plantilla = new Plantilla();
		plantilla.setId(c.getInt(0));
		plantilla.setNombre(c.getString(1));
		plantilla.setTipoObjeto(c.getInt(2));
		if (!c.isNull(3))
			plantilla.setAsunto(c.getString(3));
		if (!c.isNull(4))
			plantilla.setMensaje(c.getString(4));
		if (!c.isNull(5))
			plantilla.setAdjunto(c.getString(5));
		return plantilla;
	}	
	
	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}
	
	/**
	 * A separate send path that reads the step two fields directly. It combines both payment
	 * errors into one message, such as the concept error and the amount error on two lines. Its
	 * request carries no template, attachment or save-as-template fields.
	 */
	public void enviar()
	{
		String paraCC = ((TextView)findViewById(R.id.paraCC)).getText().toString();
		String paraBCC = ((TextView)findViewById(R.id.paraBCC)).getText().toString();
		if (!StringUtils.isEmpty(paraCC) && !Utils.isValidEmail(paraCC))
		{
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(paraCC + " " + getResources().getString(R.string.emailNoValido))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})			
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}
		else
			if (!StringUtils.isEmpty(paraBCC) && !Utils.isValidEmail(paraBCC))
			{
				new AlertDialog.Builder(this)
				.setTitle("AppReserva")
				.setMessage(paraBCC + " " + getResources().getString(R.string.emailNoValido))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})			
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
			else
				if (!MainUtils.isOnline(this))
				{
					new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.noOnline))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})			
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}
				else
				{
					hideSoftKeyboard();
					
					boolean conPago = ((CheckBox)findViewById(R.id.chkEnviarPago)).isChecked();
					if (conPago)
					{
						String concepto = ((EditText)findViewById(R.id.conceptoPago)).getText().toString();
						String importe = ((EditText)findViewById(R.id.importePago)).getText().toString();
						String error = "";
						if (StringUtils.isEmpty(concepto))
							error = getResources().getString(R.string.requireConceptoPago);
						if (StringUtils.isEmpty(importe) || Utils.stringToDouble(importe.replace(",", ".")) <= 0)
						{
							if (!StringUtils.isEmpty(error))
								error += "\n";
							error += getResources().getString(R.string.requireImportePago);
						}
						if (!StringUtils.isEmpty(error))
						{
							new AlertDialog.Builder(this)
							.setTitle("AppReserva")
							.setMessage(error)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})			
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
							return;
						}
					}
					jsonObject = new JSONObject();
					try {
						jsonObject.put("usuarioId", UsuarioSingleton.getInstance().getId());
						jsonObject.put("password", UsuarioSingleton.getInstance().getPwd());
						jsonObject.put("objetoId", objetoId);
						jsonObject.put("tipoObjeto", tipoObjeto);
						jsonObject.put("para", para);
						jsonObject.put("paraCC", paraCC);
						jsonObject.put("paraBCC", paraBCC);
						jsonObject.put("asunto", ((TextView)findViewById(R.id.asunto)).getText().toString());
						jsonObject.put("mensaje", ((TextView)findViewById(R.id.mensaje)).getText().toString());
						if (conPago)
						{
							jsonObject.put("conPago", "si");
							jsonObject.put("concepto", ((EditText)findViewById(R.id.conceptoPago)).getText().toString());
							jsonObject.put("importe", ((EditText)findViewById(R.id.importePago)).getText().toString());
						}
					} catch (JSONException e) { }
					// Uses the same send-or-sync rule as the send button, with sincFinalize
					// finishing the unsynced case.
					if (objetoId > 0) {
						new EnviarEmailTask(this, 0, jsonObject).execute("");
					} else {
						ProgressDialog pd = new ProgressDialog(this);
						pd.setTitle("AppReserva");
						pd.setMessage(getResources().getString(R.string.enviando));
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
						new SincTask(this, pd, this).execute();
					}
				}
	}
	
	/**
	 * Hides the keyboard before closing, so it does not stay open over the previous screen.
	 */
	public void cancelar(View v)
	{
		hideSoftKeyboard();
		finish();
	}
	
	/**
	 * For reservations, it prefers the server id and falls back to objetoIdAux with the aux flag.
	 * Requests are always loaded by objetoId.
	 */
	public Object getObjeto()
	{
		if (tipoObjeto == 0)
		{
			boolean isAux = true;
			int oId = objetoIdAux;
			if (objetoId > 0)
			{
				isAux = false;
				oId = objetoId;
			}
			return ConcentradorConsultas.getReservaVer(this, oId, isAux);
		}
		else
			return ConcentradorConsultas.getSolicitudVer(this, objetoId);
	}
	
	/**
	 * Loads the user's active payment types. Without the online module, only type 1 rows are kept.
	 * The column positions read below follow the projection order.
	 */
	protected List<TipoCobro> getTiposCobro(boolean cobrosOnline) {
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = TipoCobro.nombre_tabla;
		String[] projection = new String[]{ TipoCobro.campoId, TipoCobro.campoTipo, TipoCobro.campoIban, TipoCobro.campoBanco, TipoCobro.campoBeneficiario, TipoCobro.campoTiempoMaximo, TipoCobro.campoCurrency };
		String selection = TipoCobro.campoUsuarioId + " = ? " +
							"AND " + TipoCobro.campoActivo + " = 1 ";
		if (!cobrosOnline)
			selection += " AND " + TipoCobro.campoTipo + " = 1 ";
		String[] selectionArgs = new String[]{ "" + UsuarioSingleton.getInstance().getId() };
		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		List<TipoCobro> tiposCobro = new ArrayList<TipoCobro>();
		if (c.moveToFirst()) {
			do {
				TipoCobro tc = new TipoCobro();
				tc.setId(c.getInt(0));
				tc.setTipo(c.getInt(1));
				if (!c.isNull(2))
					tc.setIban(c.getString(2));
				if (!c.isNull(3))
					tc.setBanco(c.getString(3));
				if (!c.isNull(4))
					tc.setBeneficiario(c.getString(4));
				tc.setTiempoMaximo(c.getInt(5));
				tc.setCurrency(c.getString(6));
				tiposCobro.add(tc);
			} while (c.moveToNext());
		}
		if (!c.isClosed())
			c.close();
		return tiposCobro;
	}	
	
	/**
	 * The home button closes the screen. Other items go to MainActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideSoftKeyboard();
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}	
	
	@Override
	public void sincInitialize() { }
	
	/**
	 * Called when the sync ends. An error closes the dialog and goes back to step three. Otherwise
	 * the synced reservation's server id is looked up and the stored request is sent.
	 */
	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error))
		{
			pd.dismiss();
			new AlertDialog.Builder(this)
			.setTitle("AppReserva")
			.setMessage(error)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})			
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.paso3).setVisibility(View.VISIBLE);
		}
		else
		{
			// The id is read before the dialog closes. EnviarEmailTask then shows its own progress
			// dialog.
			int id = getIdReserva();
			pd.dismiss();
			new EnviarEmailTask(this, id, jsonObject).execute("");
		}
	}
	
	/**
	 * Finds the server id that the sync gave to the local reservation, using objetoIdAux. It
	 * returns 0 when no row matches, and then EnviarEmailTask keeps the objetoId already in the
	 * request.
	 */
	protected int getIdReserva()
	{
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = Reserva.nombre_tabla;
		String[] projection = new String[]{ Reserva.campoId };
		String selection = Reserva.campoIdAux + " = ? ";
		String[] selectionArgs = new String[]{ "" + objetoIdAux };
		queryBuilder.setTables(table);
		int id;
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
		if (c.moveToFirst())
		{
			id = c.getInt(0);
			c.close();
		}
		else
		{
			if (!c.isClosed())
				c.close();
			id = 0;
		}
		return id;
	}
	
	/**
	 * Posts the request in the background and handles the reply on the UI thread. On success it
	 * stores the mail and charge locally and closes the activity with RESULT_OK. On failure it
	 * shows a message and returns to step three.
	 */
	protected class EnviarEmailTask extends AsyncTask<String, Void, Object> {

		protected Activity activity;
		protected ProgressDialog pd;
		protected int newId;
		protected JSONObject jsonObject;
		
		public EnviarEmailTask(Activity activity, int newId, JSONObject jsonObject) {
			this.activity = activity;
			this.newId = newId;
			this.jsonObject = jsonObject;
			// A positive newId replaces objetoId in the shared request, so the server receives the
			// id from the sync instead of the unsynced value.
			if (newId > 0)
			{
				try {
					jsonObject.remove("objetoId");
					jsonObject.put("objetoId", newId);
				} catch (JSONException e) { }
			}
			// The dialog is built here and shown in onPreExecute, which runs on the UI thread
			// before the background work.
			pd = new ProgressDialog(activity);
			pd.setTitle("AppReserva");
			pd.setMessage(activity.getResources().getString(R.string.enviando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected Object doInBackground(String... urls) {
			// Posts jsonObject to the mail service, and MailParserJSon parses the reply.
			// onPostExecute casts the result to MailResponse.
			return Datasource.getInstance().getObject("https://www.booking-service.example/servicios/mailService.php", jsonObject, new MailParserJSon(), new DBHelper(activity));
		}

		@Override
		protected void onPostExecute(Object respond) {
			MailResponse respuesta = (MailResponse)respond;
			// A null reply and a reply without a mail both show the general error.
			if (respuesta != null)
			{
				if (StringUtils.isEmpty(respuesta.getError()))
				{
					if (respuesta.getCorreo() != null)
					{
						// The activity's own launch intent is reused as the result, so the caller
						// gets its original extras plus the mail, charge and synced reservation
						// ids.
						final Intent i = getIntent();
						i.putExtra(CORREO_ENVIADO, respuesta.getCorreo().getId());
						final DBHelper dbh = new DBHelper(activity);
						final SQLiteDatabase db = dbh.getWritableDatabase();
						// The returned mail, and the charge when present, are written to the local
						// database before finishing, so the calling screen can read them.
						CorreoDB.insert(db, respuesta.getCorreo());
						if (respuesta.getCobro() != null)
						{
							i.putExtra(COBRO_ENVIADO, respuesta.getCobro().getId());
							CobroDB.insert(db, respuesta.getCobro());
						}
						if (newId > 0)
							i.putExtra(RESERVA_SINCRONIZADA, newId);
						pd.dismiss();
						setResult(RESULT_OK, i);
						finish();
					}
					else
					{
						mostrarError(activity.getResources().getString(R.string.errorGeneral));
					}
				}
				else
				{
					String errorMsg = "";
					// Server error codes 0, 1 and 2 map to their messages. Any other code leaves
					// the message empty.
					final int error = Utils.stringToInt(respuesta.getError());
					final Resources res = activity.getResources();
					switch (error) {
					case 0:
						errorMsg = res.getString(R.string.errorEmail0);
						break;
					case 1:
						errorMsg = res.getString(R.string.errorEmail1);
						break;
					case 2:
						errorMsg = res.getString(R.string.errorEmail2);
						break;
					}
					mostrarError(errorMsg);
				}
			}
			else
				mostrarError(activity.getResources().getString(R.string.errorGeneral));
		}

		/**
		 * Shows the error message and moves from the loading view to step 3.
		 */
		private void mostrarError(String mensaje) {
			pd.dismiss();
			new AlertDialog.Builder(activity)
			.setTitle("AppReserva")
			.setMessage(mensaje)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			})			
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			// The loading and step three views belong to the outer activity, so the user returns
			// to the send step to try again.
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.paso3).setVisibility(View.VISIBLE);
		}
	}	
	
}
