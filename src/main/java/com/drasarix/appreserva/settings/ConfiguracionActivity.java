/*
 * Shows the settings menu as a list of localized labels and opens the matching settings screen
 * when a row is tapped. Some rows appear only for certain users: the two payment rows need one of
 * the payment modules, and the admin row needs a specific user id. Child screens report back
 * through result extras; onActivityResult turns those extras into the inherited hayQueActualizar
 * and hayQueRecargar flags. The overridden finish() copies both flags onto the result intent, so
 * whichever way this screen closes, its caller learns whether to refresh or reload. Logout clears
 * the user locally and returns to SelectVersionActivity with CERRAR_SESION set.
 */
package com.drasarix.appreserva.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.SelectVersionActivity;
import com.drasarix.appreserva.SqlActivity;
import com.drasarix.appreserva.WebActivity;
import com.drasarix.appreserva.bd.UsuarioDB;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfiguracionActivity extends MainActivity {
	
	/**
	 * Header label inside the custom action bar view; it is set only when crearHeaderAlojamiento
	 * has run, which is why init checks it for null.
	 */
	protected TextView nombreHeaderAlojamiento;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The layout must be set before init, because init looks up R.id.listaOpciones in it.
		setContentView(R.layout.configuracion_main);

		init();
	}
	
	protected void init() {
		
		// Runs the inherited setup before the list is built.
		initialize();
		
		if (nombreHeaderAlojamiento!=null) nombreHeaderAlojamiento.setText(getResources().getString(R.string.configuracion_general).toUpperCase());
		
		// cargamos los datos en el array adapter
		Resources res = getResources();
		
		// The list's order sets the row order, and the labels themselves act as dispatch keys.
		// Positions shift with the optional rows: without a payment module, position 4 is the
		// buy-forms row; with one, position 4 is payment types.
		final List<String> listaOpciones = new ArrayList<String>();
		listaOpciones.add(res.getString(R.string.configuracion_general));		
		listaOpciones.add(res.getString(R.string.configuracion_unidades_alojamiento));
	listaOpciones.add(res.getString(R.string.configuracion_clientes));
	listaOpciones.add(res.getString(R.string.configuracion_modulos));
	// Payment types and payment management are shown only when the basic or the online payment
	// module is on.
	if (UsuarioSingleton.getInstance().isModCobrosBasico()||UsuarioSingleton.getInstance().isModCobrosOnline()) {
	    listaOpciones.add(res.getString(R.string.configuracion_tipos_cobro));
	    listaOpciones.add(res.getString(R.string.configuracion_gestion_cobros));
	}
	listaOpciones.add(res.getString(R.string.configuracion_comprar_formularios));
	listaOpciones.add(res.getString(R.string.configuracion_mas_opciones));
    listaOpciones.add(res.getString(R.string.configuracion_ayuda));
    // The admin row is added only when the current user's id equals 3.
    if (UsuarioSingleton.getInstance().getId()==3) {
        listaOpciones.add(res.getString(R.string.configuracion_admin));
    }
    listaOpciones.add(res.getString(R.string.configuracion_cerrar_sesion));

   		final ListView listview = (ListView) findViewById(R.id.listaOpciones);
		final StableArrayAdapter adapter = new StableArrayAdapter(this, listaOpciones);
		listview.setAdapter(adapter);

		// Rows are matched by comparing label text, not by index, so adding or removing the
		// optional rows never routes a tap to the wrong screen.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = null;

                String opcion = listaOpciones.get(position);
                if (opcion.equals(res.getString(R.string.configuracion_general))) {
                    intent = new Intent(ConfiguracionActivity.this, ConfiguracionGeneralActivity.class);
                    // Every child screen uses request code 1. onActivityResult ignores the code
                    // and acts only on the returned extras.
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_unidades_alojamiento))) {
                    intent = new Intent(ConfiguracionActivity.this, GestionAlojamientoActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_clientes))) {
                    intent = new Intent(ConfiguracionActivity.this, GestionClienteActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_modulos))) {
                    intent = new Intent(ConfiguracionActivity.this, GestionModuloActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_tipos_cobro))) {
                    intent = new Intent(ConfiguracionActivity.this, GestionTipoCobroActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_gestion_cobros))) {
                    intent = new Intent(ConfiguracionActivity.this, GestionCobrosActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_comprar_formularios))) {
                    intent = new Intent(ConfiguracionActivity.this, CompraFormularioActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_mas_opciones))) {
                    intent = new Intent(ConfiguracionActivity.this, MasOpcionesActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_ayuda))) {
                    // The help page opens in WebActivity with the MD5 of the user id followed by a
                    // fixed suffix, e.g. id 3 hashes "3" plus that suffix.
                    String usuarioId = ""+UsuarioSingleton.getInstance().getId();
                    String pwd = "HELP_SALT_PLACEHOLDER";
                    String pwdmd5 = Utils.md5(usuarioId + pwd);
                    intent = new Intent(ConfiguracionActivity.this, WebActivity.class);
                    intent.putExtra("url", "https://www.alojamientos-app.example/ayudaAPP.php?capp="+pwdmd5);
                    // The help page is started without asking for a result, so nothing it returns
                    // reaches onActivityResult.
                    startActivity(intent);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_admin))) {
                    Intent mainIntent = new Intent().setClass(ConfiguracionActivity.this, SqlActivity.class);
                    startActivity(mainIntent);
                    overridePendingTransition(R.anim.new_activity_in, R.anim.new_activity_out);
                } else if (opcion.equals(res.getString(R.string.configuracion_cerrar_sesion))) {
                    // Logout marks the user inactive in the local database and closes the helper
                    // before clearing the in-memory user. Only after that does it open the
                    // version-selection screen.
                    DBHelper dbh = new DBHelper(ConfiguracionActivity.this);
                    SQLiteDatabase db = dbh.getWritableDatabase();
                    UsuarioDB.desactivarUsuario(db, UsuarioSingleton.getInstance().getId());
                    dbh.close();
                    UsuarioSingleton.remove();
                    Intent mainIntent = new Intent().setClass(ConfiguracionActivity.this, SelectVersionActivity.class);
                    startActivity(mainIntent);

                    // This screen's own launch intent is reused as the result so CERRAR_SESION
                    // reaches the caller. finish() below also adds ACTUALIZAR/RECARGAR to the same
                    // intent.
                    Intent i = ConfiguracionActivity.this.getIntent();
                    i.putExtra(CERRAR_SESION, true);
                    ConfiguracionActivity.this.setResult(RESULT_OK, i);

                    ConfiguracionActivity.this.finish();
                }
			}
			
		});
		
	}
	
	/**
	 * Gives each row a stable id equal to its index in the list passed to the constructor. The ids
	 * come from a label-to-index map, so two identical labels would share the index of the later
	 * one.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {
		 
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	 
	public StableArrayAdapter(Context context, List<String> objects) {
	super(context, R.layout.item_list, objects);
	for (int i = 0; i < objects.size(); ++i) {
	    mIdMap.put(objects.get(i), i);
	}
	}
	 
	@Override
	public long getItemId(int position) {
	String item = getItem(position);
	// The map is keyed by the row text, so each row gets back the index recorded for its label in
	// the constructor.
	return mIdMap.get(item);
	}
	 
	@Override
	public boolean hasStableIds() {
	return true;
	}
	 
	/**
	 * Reuses convertView when the list supplies one and inflates item_list only otherwise; only
	 * the text1 view is refreshed.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	String text = getItem(position);
	if (convertView == null) {
	convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
	}
	TextView tv = (TextView)convertView.findViewById(R.id.text1);
	tv.setText(text);
	 
	return convertView;
	}
	 
	}
	
	/**
	 * Replaces the action bar title with the inflated header view and keeps its TextView in
	 * nombreHeaderAlojamiento, so init can give it a new title later.
	 */
	protected void crearHeaderAlojamiento() {
  		ActionBar actionBar = getSupportActionBar();
  		
  		final View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
  		nombreHeaderAlojamiento = (TextView) viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
  		nombreHeaderAlojamiento.setText(getResources().getString(R.string.configuracion).toUpperCase());
  		actionBar.setCustomView(viewLayout);
  		actionBar.setDisplayShowCustomEnabled(true);
  		actionBar.setDisplayShowTitleEnabled(false);		
  			
  		mostrarHome();

  		// A transparent drawable as the icon leaves no visible icon beside the custom header.
  		actionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
  	}
  	
  	
  	/**
  	 * Menu resource this screen supplies to the inherited menu setup.
  	 */
  	protected int getIconos() {
  		return R.menu.iconos_sin;
  	}

  	/**
  	 * Up navigation returns RESULT_OK carrying whichever refresh flags were collected from child
  	 * screens, then closes and consumes the event.
  	 */
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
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
          	return true;
           
          default:
          	return super.onOptionsItemSelected(item);
  		 }    
  	}

    /**
     * Only the first matching key is handled, in the order VISTA, RECARGAR, ACTUALIZAR. VISTA
     * closes this screen as well. RECARGAR rebuilds the screen and remembers to pass the reload
     * on. ACTUALIZAR only sets its flag.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data!=null && data.getExtras()!=null) {
            if (data.getExtras().containsKey(VISTA)) {
                finish();
            } else if (data.getExtras().containsKey(RECARGAR)) {
                hayQueRecargar = true;
                findViewById(R.id.panelPrincipal).invalidate();
                // Resetting the layout and running init again rebuilds the list, so the
                // module-dependent rows reflect the reloaded user.
                setContentView(R.layout.configuracion_main);
                init();
            } else if (data.getExtras().containsKey(ACTUALIZAR)) {
                hayQueActualizar = true;
            }

        }

    }

    /**
     * Completion callback for a sync. A non-empty error dismisses the dialog and shows an alert.
     * Otherwise it reloads the user configuration and opens the next screen.
     */
    public void sincFinalize(String error, final ProgressDialog pd) {

        if (!StringUtils.isEmpty(error)) {
            pd.dismiss();
            new AlertDialog.Builder(this)
                .setTitle("AppReserva")
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                 })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {

            // The configuration is reloaded before the module checks below, so the next screen is
            // chosen from fresh data.
            UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);

            // With the requests module on, a fresh settings screen opens. Otherwise the calendar
            // opens, or the list view when the calendar module is off.
            if (UsuarioSingleton.getInstance().isModSolicitudes()) {
                Intent mainIntent = new Intent().setClass(this, ConfiguracionActivity.class);
                startActivity(mainIntent);
                finish();
            } else {
                Class cl = CalendarioActivity.class;
                if (!UsuarioSingleton.getInstance().isModCalendario()) {
                   cl = ListaActivity.class;
                }
                Intent mainIntent = new Intent().setClass(this, cl);
                startActivity(mainIntent);
                finish();
            }

            // The progress dialog is dismissed only after the next activity has been started and
            // this one finished.
            pd.dismiss();
        }

    }

    /**
     * Every way out, including back, Up, logout and VISTA, passes through here. So the result is
     * always RESULT_OK and carries the collected refresh flags.
     */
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
