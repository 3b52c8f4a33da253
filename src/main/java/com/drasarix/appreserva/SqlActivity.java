/*
 * Debugging screen over the app's local SQLite database, all reached through one handle opened in
 * onCreate and closed in onDestroy. The query button runs a fixed query on the requests table for
 * the logged-in user, then dumps each listed table into one text view. The other buttons rebuild
 * or empty the database through fresh DBHelper instances; rebuilding also clears the stored login
 * and sends the user to the login screen. sincFinalize ends a sync by showing its error or
 * reloading the user's configuration.
 */
package com.drasarix.appreserva;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.login.LoginActivity;
import com.drasarix.appreserva.modelo.Solicitud;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;

public class SqlActivity extends ActionBarActivity {

	private SQLiteDatabase db;
	private TextView txtResultado;
	private Button btnConsultar;
	private Button btnRegenerar;
	private Button btnVaciar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One writable handle is opened per activity, reused by every press of the query button
		// and closed in onDestroy.
		db = new DBHelper(this).getWritableDatabase();

		txtResultado = (TextView) findViewById(R.id.txtResultado);
		btnConsultar = (Button) findViewById(R.id.btnConsultar);
		btnRegenerar = (Button) findViewById(R.id.btnRegenerar);
		btnVaciar = (Button) findViewById(R.id.btnVaciar);

		btnConsultar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ArrayList<String> tablasNoFijas = new ArrayList<String>();
				tablasNoFijas.add("app_usuario");
				tablasNoFijas.add("app_configuracion");
				tablasNoFijas.add("app_cobro");
				tablasNoFijas.add("app_tipo_cobro");
				tablasNoFijas.add("app_correo");
				tablasNoFijas.add("app_solicitud_alojamiento");
				tablasNoFijas.add("app_solicitud");
				tablasNoFijas.add("app_reserva");
				tablasNoFijas.add("app_cliente");
				tablasNoFijas.add("app_alojamiento");
				tablasNoFijas.add("app_usuario_conocer");
				tablasNoFijas.add("app_conocer");
				tablasNoFijas.add("app_usuario_modulo");
				tablasNoFijas.add("app_reserva_local");
				tablasNoFijas.add("app_cliente_local");
				tablasNoFijas.add("app_delete");
				
				// Only this list is walked below; each table named in it is printed in full after
				// the query results.
				ArrayList<String> tablasNoFijas1 = new ArrayList<String>();
				tablasNoFijas1.add("app_alojamiento_reserva_local");

				int d = 23;
				int m = 05;
				int y = 2014;
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				
				// Selects every column of the requests rows that belong to the current user and
				// whose departure, cut to the day at midnight, falls on or after the date built
				// from y, m and d. The user id is bound through the single ? placeholder, while
				// the date is written into the SQL text itself.
				String consulta = " SELECT " +
						  "* FROM " + Solicitud.nombre_tabla +
						  " WHERE " +
						  Solicitud.campoUsuarioId + " = ?" +
						  " AND " +
                          "Datetime(strftime('%Y-%m-%d'," + Solicitud.campoSalida + ") || ' 00:00:00') >= Datetime('" + y + "-" + Utils.padLeft(m, 2) + "-" + Utils.padLeft(d, 2) + " 00:00:00')";
				
				// One value per ? in the query, so this array holds only the user id, as text.
				String[] args = new String[]{
					  String.valueOf(UsuarioSingleton.getInstance().getId())
				};
				
				txtResultado.setText(consulta + "\n");
				
				Cursor cu = db.rawQuery(consulta, args);
				// moveToFirst returns false on an empty result, so the loop body only runs when
				// there is a row. Each column is printed after a space and a NULL prints as
				// nothing, so a row (7, NULL, abc) shows as " 7  abc".
				if(cu.moveToFirst()){
					do{
						for (int i = 0; i < cu.getColumnCount(); i++){
							String s = "";
							if (!cu.isNull(i)) s += cu.getString(i);
							txtResultado.append(" " + s);
						}
						txtResultado.append("\n");	
					}
					while (cu.moveToNext());
				}
				// Closed before the table dumps open their own cursors on the same handle.
				cu.close();
				
				for (String tabla:tablasNoFijas1) {
					txtResultado.append("\n<b>" + tabla + "</b>\n");
					// The table name is joined into the SQL, so only names from the list above
					// reach it; no arguments are bound.
					Cursor c = db.rawQuery("SELECT * FROM " + tabla, null);
					if(c.moveToFirst()){
						do{
							for (int i = 0; i < c.getColumnCount(); i++){
								String s = "";
								if (!c.isNull(i)) s += c.getString(i);
								txtResultado.append(" " + s);
							}
							txtResultado.append("\n");	
						}
						while (c.moveToNext());
					}					
					c.close();
				}
			}
		});
		
		btnRegenerar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Borrar BBDD y regenerarla
				new DBHelper(SqlActivity.this).regenerar();
				
				// Borrar Usuario/Password para que salte el Login
				UsuarioSingleton.getInstance().setId(0);
				UsuarioSingleton.getInstance().setPwd(null);
				
				// Finishing after starting the login screen takes this activity off the back
				// stack, so Back cannot return to a screen over the rebuilt database.
				Intent mainIntent = new Intent().setClass(SqlActivity.this, LoginActivity.class);
				startActivity(mainIntent);				
				SqlActivity.this.finish();		
			}
		});
		
		btnVaciar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the data changes; the text view keeps what was last printed until the query
				// button is pressed again.
				new DBHelper(SqlActivity.this).vaciar();
			}
		});
		
	}
	
    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Called with the sync's error text and its progress dialog. A non-empty error closes the
	 * dialog and shows the text in an alert whose OK button needs no handler, as the button closes
	 * the alert itself. Without an error the configuration is reloaded first and the dialog
	 * dismissed after, so progress stays visible until recargar returns.
	 */
	public void sincFinalize(String error, ProgressDialog pd){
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
		}else{
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);
			pd.dismiss();
			
		}

	}

}
