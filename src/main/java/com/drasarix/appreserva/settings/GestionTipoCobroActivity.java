/*
 * Lists the current user's payment methods from the local SQLite table and lets the user add,
 * edit, delete or toggle them. getTiposCobro and crearTipoCobroCursor read the rows, and
 * rellenarTablaTiposCobro turns them into table rows whose buttons open the edit dialog or call
 * cambiar. cambiar checks connectivity, shows a non-cancelable progress dialog and starts a
 * TipoCobroTask. That task reports to tipoCobroFinalize, which on success starts a SincTask with
 * the same progress dialog; sincFinalize then reloads accommodations, redraws the table and
 * dismisses it. Leaving the screen returns the hayQueActualizar and hayQueRecargar flags as result
 * extras.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.Views.AlertTimerTask;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.TipoCobro;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.MainUtils;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TipoCobroListener so that TipoCobroTask and SincTask report back through
 * tipoCobroFinalize and sincFinalize on this same activity instance.
 */
public class GestionTipoCobroActivity extends MainActivity implements TipoCobroListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before init, because init and rellenarTablaTiposCobro look up
		// their views by id in it.
		setContentView(R.layout.configuracion_tipos_cobro);

		initialize();
		init();

	}

    protected void init(){

		Button btnNuevo = (Button)findViewById(R.id.btnNuevoTipoCobro);
		btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument puts the dialog in create mode: it gets the nuevoTipoCobro title
                // and saves with id 0.
                mostrarEdicion(null);
            }
        });

		rellenarTablaTiposCobro();

        setupUI(findViewById(R.id.panelPrincipal));

	}

	/**
	 * Rebuilds the table from the database each time it is called, so it serves both the first
	 * display and the refresh after a successful sync.
	 */
	protected void rellenarTablaTiposCobro() {
		final Resources res = getResources();
		List<TipoCobro> tiposCobro = getTiposCobro();

		TableLayout tabla = (TableLayout)findViewById(R.id.tablaTiposCobro);
		int childCount = tabla.getChildCount();
		// Child 0 is kept as the header; every record adds two children. With three records from a
		// previous fill, childCount is 1 + 3*2 = 7 and removeViews(1, 6) leaves only the header.
		if (childCount > 1) {
			tabla.removeViews(1, childCount - 1);
		}

		for (int i = 0; i < tiposCobro.size(); i++) {

    		View fila = getLayoutInflater().inflate(R.layout.fila_tipo_cobro, null);

			// When the user is not on the mobile version, the tablet row layout replaces the phone
			// layout inflated just above.
			if(!UsuarioSingleton.getInstance().getVersionMovil()){
				fila = getLayoutInflater().inflate(R.layout.fila_tipo_cobro_tablet, null);
			}

			final TipoCobro tipoCobro = tiposCobro.get(i);

			String tipoTxt = "", datosTxt = "";

			final TextView enlaceVerCobros = (TextView)fila.findViewById(R.id.verCobroTipoCobro);
			// Tipo code 1 is bank transfer, 2 is Paypal and 3 is card; any other code leaves both
			// label texts empty and the link in its inflated state.
			switch (tipoCobro.getTipo()){
				case 1:
					tipoTxt = res.getString(R.string.transferenciaBancaria);
					// Labels are bold HTML joined with line breaks and rendered by Html.fromHtml
					// below. tiempoMaximo is in hours, with 0 meaning no limit: a value of 48
					// shows "48 horas".
					datosTxt += "<b>" + res.getString(R.string.banco) + ":</b> " + tipoCobro.getBanco() + "<br/>"
							+ "<b>" + res.getString(R.string.beneficiario) + "</b>: " + tipoCobro.getBeneficiario() + "<br/>"
							+ "<b>" + res.getString(R.string.iban) + ":</b> " + tipoCobro.getIban() + "<br/>"
							+ "<b>" + res.getString(R.string.moneda) + ":</b> " + tipoCobro.getCurrency() + "<br/>"
							+ "<b>" + res.getString(R.string.tiempoMaximoEspera) + "</b>: "
							+ (tipoCobro.getTiempoMaximo() == 0 ? res.getString(R.string.sinLimite)
							: tipoCobro.getTiempoMaximo() + " horas");

					// Transfers have no external payment listing, so the link is hidden and its
					// listener cleared.
					enlaceVerCobros.setVisibility(View.GONE);
					enlaceVerCobros.setOnClickListener(null);

					break;
				case 2:
					tipoTxt = "Paypal";
					datosTxt += "<b>" + res.getString(R.string.email) + " Paypal:</b> " + tipoCobro.getPaypalCustomer() + "<br/>"
							+ "<b>" + res.getString(R.string.moneda) + ":</b> " + tipoCobro.getCurrency();

					enlaceVerCobros.setVisibility(View.VISIBLE);
					// Opens the provider's login page in whatever app handles ACTION_VIEW for web
					// URIs.
					enlaceVerCobros.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://www.paypal.com/es/cgi-bin/webscr?cmd=_login-run"));
							startActivity(intent);
						}
					});

					break;
				case 3:
					tipoTxt = "Visa";
					// bancoSermepa codes 1 and 2 map to fixed bank names; any other value shows
					// the generic "otro" string.
					datosTxt += "<b>" + res.getString(R.string.banco) + ":</b> "
							+ ((tipoCobro.getBancoSermepa() == 1) ? "Caja Rural"
							: ((tipoCobro.getBancoSermepa() == 2) ? "La Caixa"
							: res.getString(R.string.otro))) + "<br/>"
							+ "<b>" + res.getString(R.string.numeroComercio) + ":</b> " + tipoCobro.getCodigoFUC() + "<br/>"
							+ "<b>" + res.getString(R.string.clave) + ":</b> " + tipoCobro.getClave() + "<br/>"
							+ "<b>" + res.getString(R.string.moneda) + ":</b> " + tipoCobro.getCurrency();

					enlaceVerCobros.setVisibility(View.VISIBLE);
					enlaceVerCobros.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://sis.sermepa.es/canales"));
							startActivity(intent);
						}
					});

					break;
			}

			((TextView)fila.findViewById(R.id.tipoTipoCobro)).setText(tipoTxt);
			((TextView)fila.findViewById(R.id.datosTipoCobro)).setText(Html.fromHtml(datosTxt));

			TextView activoTipoCobro = ((TextView)fila.findViewById(R.id.activoTipoCobro));
			ImageView activoImgTipoCobro = ((ImageView)fila.findViewById(R.id.activoImgTipoCobro));
			// isActivo is an int: 0 is inactive (play icon), 1 is active (pause icon), and any
			// other value is pending.
			if(tipoCobro.isActivo() == 0){
				activoTipoCobro.setText(res.getString(R.string.noactivo));
				activoImgTipoCobro.setImageResource(R.drawable.play);
				activoImgTipoCobro.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// isActivo() != 1 evaluates to true for an inactive record, so code 3 is
						// sent with activo true; the other arguments are zero or null.
						cambiar(3, tipoCobro.getId(), 0, null, null, null, 0, null, 0,
								null, null, null, (tipoCobro.isActivo()!=1));
					}
				});
			}else if(tipoCobro.isActivo() == 1){
				activoTipoCobro.setText(res.getString(R.string.activo));
				activoImgTipoCobro.setImageResource(R.drawable.pause);
				activoImgTipoCobro.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For an active record the same expression gives false, so the toggle
						// requests deactivation.
						cambiar(3, tipoCobro.getId(), 0, null, null, null, 0, null, 0,
								null, null, null, (tipoCobro.isActivo()!=1));
					}
				});
			}else{
				// Pending records show text only: the icon is hidden and has no click handler, so
				// they cannot be toggled.
				activoTipoCobro.setText(res.getString(R.string.pendiente));
				activoImgTipoCobro.setVisibility(View.GONE);
				activoImgTipoCobro.setOnClickListener(null);
			}

			Button btnEditar = (Button)fila.findViewById(R.id.btnEditar);
			btnEditar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mostrarEdicion(tipoCobro);
				}
			});

			Button btnEliminar = (Button)fila.findViewById(R.id.btnEliminar);
			btnEliminar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion needs confirmation. Only the OK button calls cambiar with code 2,
					// and the negative button does nothing.
					new AlertDialog.Builder(GestionTipoCobroActivity.this)
			        .setTitle("AppReserva")
			        .setMessage(getResources().getString(R.string.eliminarTipoCobro))
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
							cambiar(2, tipoCobro.getId(), 0, null, null, null, 0, null, 0,
									null, null, null, false);
			        	}})
			        	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				        	@Override
				        	public void onClick(DialogInterface dialog, int which) {
				        		
				        	}}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			});

			// The row and its separator line are added as a pair, which keeps the
			// two-children-per-record count that the header-preserving removal above depends on.
			tabla.addView(fila);

			View linea = getLayoutInflater().inflate(R.layout.fila_linea, null);
			
			tabla.addView(linea);
		}
	}

    /**
     * Returns every payment method stored for the current user, ordered by id; an empty table
     * gives an empty list.
     */
    private List<TipoCobro> getTiposCobro() {
    	DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		List<TipoCobro> tipos = new ArrayList<TipoCobro>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table = TipoCobro.nombre_tabla;
		// The order of this projection fixes the column indices that crearTipoCobroCursor reads, 0
		// for id through 11 for activo, so the two must change together.
		String[] projection = new String[]{TipoCobro.campoId, TipoCobro.campoTipo, TipoCobro.campoIban,
				TipoCobro.campoBanco, TipoCobro.campoBeneficiario, TipoCobro.campoTiempoMaximo,
                TipoCobro.campoPaypalCustomer, TipoCobro.campoBancoSermepa, TipoCobro.campoCodigoFUC,
                TipoCobro.campoClave, TipoCobro.campoCurrency, TipoCobro.campoActivo};
		String selection = TipoCobro.campoUsuarioId + " = ? ";
		// The user id is bound as a string selection argument instead of being concatenated into
		// the WHERE clause.
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};
		String order = TipoCobro.campoId;

		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);

		// moveToFirst returns false when there are no rows, which skips the loop.
		if (c.moveToFirst()) {
			do {
				TipoCobro tipo = crearTipoCobroCursor(c);

				tipos.add(tipo);
			} while (c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}
		// The helper is closed only after the cursor, so no open cursor outlives its database.
		dbh.close();

		return tipos;
	}

	/**
	 * Reads by position, following the projection order in getTiposCobro.
	 */
	protected TipoCobro crearTipoCobroCursor(Cursor c) {
		TipoCobro tipo = new TipoCobro();

		tipo.setId(c.getInt(0));
		// The owner comes from the session singleton, not the cursor, because the query only
		// returns rows for that user.
		tipo.setUsuario(UsuarioSingleton.getInstance().getId());
		tipo.setTipo(c.getInt(1));
		// Nullable columns are copied only when present; otherwise the field keeps the value
		// TipoCobro gives it on construction.
		if (!c.isNull(2)) tipo.setIban(c.getString(2));
		if (!c.isNull(3)) tipo.setBanco(c.getString(3));
		if (!c.isNull(4)) tipo.setBeneficiario(c.getString(4));
		if (!c.isNull(5)) tipo.setTiempoMaximo(c.getInt(5));
        if (!c.isNull(6)) tipo.setPaypalCustomer(c.getString(6));
        if (!c.isNull(7)) tipo.setBancoSermepa(c.getInt(7));
        if (!c.isNull(8)) tipo.setCodigoFUC(c.getString(8));
        if (!c.isNull(9)) tipo.setClave(c.getString(9));
        if (!c.isNull(10)) tipo.setCurrency(c.getString(10));
        // tipo and activo are read without a null check, so a NULL in either is returned as 0 by
        // getInt.
        tipo.setActivo(c.getInt(11));


		return tipo;
	}

	@Override
	protected void crearHeaderAlojamiento() {
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(getResources().getString(R.string.configuracion_tipos_cobro).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected int getIconos() {
		return R.menu.iconos_sin;
	}

	/**
	 * One dialog serves both create (null) and edit. Field visibility follows the type spinner,
	 * and Aceptar validates the input before handing it to cambiar with code 1.
	 */
	protected void mostrarEdicion(final TipoCobro tipoCobro) {
        final Dialog dialog = new Dialog(GestionTipoCobroActivity.this);
        dialog.setContentView(R.layout.dialog_tipo_cobro);
        if(tipoCobro == null){
            dialog.setTitle(R.string.nuevoTipoCobro);
        }else{
            dialog.setTitle(R.string.editarTipoCobro);
        }

        final TextView beneficiarioTxt = (TextView)dialog.findViewById(R.id.beneficiarioTipoCobro);
        final TextView bancoTxt = (TextView)dialog.findViewById(R.id.bancoTipoCobro);
        final TextView ibanTxt = (TextView)dialog.findViewById(R.id.ibanTipoCobro);
        final Spinner tiempoMaximoSpin = (Spinner) dialog.findViewById(R.id.tiempoMaximoTipoCobro);
        final TextView emailPaypalTxt = (TextView)dialog.findViewById(R.id.emailPaypalTipoCobro);
        final Spinner bancoSermepaSpin = (Spinner) dialog.findViewById(R.id.bancoSermepaTipoCobro);
        final TextView codigoFUCTxt = (TextView)dialog.findViewById(R.id.codigoFUCTipoCobro);
        final TextView claveTxt = (TextView)dialog.findViewById(R.id.claveTipoCobro);
        final Spinner monedaSpin = (Spinner) dialog.findViewById(R.id.monedaTipoCobro);

        final Spinner tipoSpinner = (Spinner) dialog.findViewById(R.id.tipoTipoCobro);
        tipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // Spinner position equals the tipo code. Position 0 means no type is chosen, so
                // every panel, including currency, is hidden and every field is reset.
                switch (position){
                    case 0:
                        dialog.findViewById(R.id.panelTipoCobro1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelTipoCobro2).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelTipoCobro3).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelMonedaTipoCobro).setVisibility(View.GONE);
                        beneficiarioTxt.setText("");
                        bancoTxt.setText("");
                        ibanTxt.setText("");
                        tiempoMaximoSpin.setSelection(0);
                        emailPaypalTxt.setText("");
                        bancoSermepaSpin.setSelection(0);
                        codigoFUCTxt.setText("");
                        claveTxt.setText("");
                        break;
                    case 1:
                        // Each typed case clears only the other types' fields, then shows its own
                        // panel plus currency. This lets values loaded for an edited record
                        // survive the selection callback.
                        dialog.findViewById(R.id.panelTipoCobro2).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelTipoCobro3).setVisibility(View.GONE);
                        emailPaypalTxt.setText("");
                        bancoSermepaSpin.setSelection(0);
                        codigoFUCTxt.setText("");
                        claveTxt.setText("");
                        dialog.findViewById(R.id.panelTipoCobro1).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.panelMonedaTipoCobro).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        dialog.findViewById(R.id.panelTipoCobro1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelTipoCobro3).setVisibility(View.GONE);
                        beneficiarioTxt.setText("");
                        bancoTxt.setText("");
                        ibanTxt.setText("");
                        tiempoMaximoSpin.setSelection(0);
                        bancoSermepaSpin.setSelection(0);
                        codigoFUCTxt.setText("");
                        claveTxt.setText("");
                        dialog.findViewById(R.id.panelTipoCobro2).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.panelMonedaTipoCobro).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        dialog.findViewById(R.id.panelTipoCobro1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.panelTipoCobro2).setVisibility(View.GONE);
                        beneficiarioTxt.setText("");
                        bancoTxt.setText("");
                        ibanTxt.setText("");
                        tiempoMaximoSpin.setSelection(0);
                        emailPaypalTxt.setText("");
                        dialog.findViewById(R.id.panelTipoCobro3).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.panelMonedaTipoCobro).setVisibility(View.VISIBLE);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        Button btnAceptar = (Button) dialog.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 marks a new record; editing sends the existing id.
                int id = 0;
                if(tipoCobro != null){
                    id = tipoCobro.getId();
                }
                int tipo = tipoSpinner.getSelectedItemPosition();
                boolean faltanDatos = true;
                String beneficiario = beneficiarioTxt.getText().toString();
                String banco = bancoTxt.getText().toString();
                String iban = ibanTxt.getText().toString();
                // The spinner is in whole days, stored as hours: position 2 gives 2*24 = 48, and
                // position 0 gives 0, shown as no limit.
                int tiempoMaximo = (tiempoMaximoSpin.getSelectedItemPosition()*24);
                String emailPaypal = emailPaypalTxt.getText().toString();
                // Stored bank codes start at 1, so spinner position 0 becomes code 1, matching the
                // codes that rellenarTablaTiposCobro displays.
                int bancoSermepa = bancoSermepaSpin.getSelectedItemPosition()+1;
                String codigoFUC = codigoFUCTxt.getText().toString();
                String clave = claveTxt.getText().toString();
                String moneda = "EUR";
                // Position 1 is USD, 2 is GBP, and any other position keeps the EUR default.
                switch (monedaSpin.getSelectedItemPosition()){
                    case 1:
                        moneda = "USD";
                        break;
                    case 2:
                        moneda = "GBP";
                        break;
                    default:break;
                }
                // Only the active type's fields are checked; Paypal also needs a valid email
                // format. Position 0 leaves faltanDatos true, so saving without a type is
                // rejected.
                if(tipo > 0){
                    switch (tipo){
                        case 1:
                            if(!StringUtils.isEmpty(beneficiario)
                                    && !StringUtils.isEmpty(banco)
                                    && !StringUtils.isEmpty(iban)){
                                faltanDatos = false;
                            }
                            break;
                        case 2:
                            if(!StringUtils.isEmpty(emailPaypal)
                                    && Utils.isValidEmail(emailPaypal)){
                                faltanDatos = false;
                            }
                            break;
                        case 3:
                            if(!StringUtils.isEmpty(codigoFUC)
                                    && !StringUtils.isEmpty(clave)){
                                faltanDatos = false;
                            }
                            break;
                    }
                }
                // On missing data only an alert is shown and the edit dialog stays open with its
                // contents, so the user can correct them.
                if(faltanDatos){
                    new AlertDialog.Builder(GestionTipoCobroActivity.this)
                            .setTitle("AppReserva")
                            .setMessage(getResources().getString(R.string.datosObligatorios))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }})
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }else{
                    hideSoftKeyboard();
                    // The edit dialog is closed before cambiar, so the progress or offline alert
                    // appears over the activity.
                    dialog.dismiss();
                    cambiar(1, id , tipo, beneficiario, banco, iban,
                            tiempoMaximo, emailPaypal, bancoSermepa, codigoFUC, clave, moneda, false);
                }
            }
        });
        Button btnCancelar = (Button) dialog.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSoftKeyboard();
                dialog.dismiss();
            }
        });
        // The dialog is shown first and then filled, so the spinner selections and texts set below
        // are applied to views that are already on screen.
        dialog.show();

        if(tipoCobro != null) {
            // Setting the type here fires the listener above, which reveals the matching panel.
            tipoSpinner.setSelection(tipoCobro.getTipo());
            // Currency maps back to spinner positions with the same table used on save; any code
            // other than USD or GBP selects EUR.
            if(tipoCobro.getCurrency().equals("USD")){
                monedaSpin.setSelection(1);
            }else if(tipoCobro.getCurrency().equals("GBP")){
                monedaSpin.setSelection(2);
            }else{
                monedaSpin.setSelection(0);
            }
            switch (tipoCobro.getTipo()){
                case 1:
                    beneficiarioTxt.setText(tipoCobro.getBeneficiario());
                    bancoTxt.setText(tipoCobro.getBanco());
                    ibanTxt.setText(tipoCobro.getIban());
                    // Converts hours back to spinner days: 48 / 24 = 2. Integer division drops any
                    // remainder.
                    int p = tipoCobro.getTiempoMaximo()/24;
                    tiempoMaximoSpin.setSelection(p);
                    break;
                case 2:
                    emailPaypalTxt.setText(tipoCobro.getPaypalCustomer());
                    break;
                case 3:
                    // Undoes the +1 applied on save: code 1 selects position 0.
                    bancoSermepaSpin.setSelection(tipoCobro.getBancoSermepa()-1);
                    codigoFUCTxt.setText(tipoCobro.getCodigoFUC());
                    claveTxt.setText(tipoCobro.getClave());
                    break;
            }
        }
	}

	/**
	 * codCambio selects the operation: 1 saves from the dialog, 2 deletes and 3 toggles
	 * activation. When online, all arguments are forwarded unchanged to TipoCobroTask.
	 */
	private void cambiar(final int codCambio, final int id, final int tipo, final String beneficiario,
						 final String banco, final String iban, final int tiempoMaximo,
						 final String emailPaypal, final int bancoSermepa, final String codigoFUC,
						 final String clave, final String moneda, final boolean activo) {

		// Changes are made on the server, so without a connection nothing is sent and only an
		// alert is shown.
		if (!MainUtils.isOnline(this)) {
			new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(getResources().getString(R.string.noOnlineConfiguracion))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {

			// The progress dialog cannot be cancelled. It stays up through both TipoCobroTask and
			// SincTask and is dismissed only in one of the finalize callbacks.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("AppReserva");
			pd.setMessage(getResources().getString(R.string.cambiando));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();

			// The activity is passed twice, once as context and once as the listener that receives
			// tipoCobroFinalize.
			new TipoCobroTask(GestionTipoCobroActivity.this, pd, GestionTipoCobroActivity.this,
					codCambio, id, tipo, beneficiario, banco, iban, tiempoMaximo,
					emailPaypal, bancoSermepa, codigoFUC, clave, moneda, activo).execute();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = getIntent();
				if (hayQueActualizar) {
					i.putExtra(ACTUALIZAR, true);
				}
				if (hayQueRecargar) {
					i.putExtra(RECARGAR, true);
				}
				setResult(RESULT_OK, i);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void tipoCobroFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			new SincTask(GestionTipoCobroActivity.this, pd, GestionTipoCobroActivity.this).execute();
		}
	}

	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if (!StringUtils.isEmpty(error)) {
			pd.dismiss();
			new AlertDialog.Builder(this)
					.setTitle("AppReserva")
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {

            // Accommodation data in the configuration singleton is reloaded from the database
            // after the sync, before the table is rebuilt.
            UsuarioConfiguracionSingleton.getInstance().recargarAlojamientos(new DBHelper(this), null);

			// Redrawn from the database, so the table shows the synced state rather than the
			// values that were sent.
			rellenarTablaTiposCobro();
			pd.dismiss();

			// The confirmation cannot be cancelled by the user; it is passed to an AlertTimerTask.
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("AppReserva");
			ad.setMessage(getResources().getString(R.string.cambioRealizado));
			ad.setCancelable(false);
			ad.show();
			TimerTask task = new AlertTimerTask(ad);
			Timer timer = new Timer();
			// 2 * 1000 = 2000 ms: the task runs once, on the Timer's thread, two seconds after it
			// is scheduled.
			timer.schedule(task, 2 * 1000);
		}
	}

	@Override
	public void finish() {
		Intent i = getIntent();
		if (hayQueActualizar) {
			i.putExtra(ACTUALIZAR, true);
		}
		if (hayQueRecargar) {
			i.putExtra(RECARGAR, true);
		}
		setResult(RESULT_OK, i);
		super.finish();
	}

}
