/*
 * Shows the current user's active, unread news items as a vertical list, using a portrait phone
 * layout or a landscape tablet layout depending on UsuarioSingleton's getVersionMovil flag. After
 * reading the rows, getNovedades calls NovedadDB.marcarNovedadesComoLeidas on the same database
 * and sets the singleton's news notification setting to 0. init then cancels the notification with
 * ID_NOTIFICATION. The action bar shows the upper-cased news title, and the home action closes the
 * screen.
 */
package com.drasarix.appreserva.novedades;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.bd.NovedadDB;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Novedad;

import java.util.ArrayList;
import java.util.List;

public class VerNovedadesActivity extends MainActivity {
	
	/**
	 * Notification id that init cancels once the list is shown; the code posting the news
	 * notification has to use this same value for the cancel to match it.
	 */
	public static int ID_NOTIFICATION = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag picks both the layout and a locked orientation, so the tablet layout is only
		// ever shown in landscape.
		if(UsuarioSingleton.getInstance().getVersionMovil()){
			setContentView(R.layout.lista_novedades_activity);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setContentView(R.layout.lista_novedades_activity_tablet);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		init();
	}
	
	protected void init(){
		
		initialize();
		
		LinearLayout panel = (LinearLayout) findViewById(R.id.panel);
		
		// An empty list adds no rows, leaving the panel as the layout defines it.
		List<Novedad> novedades = getNovedades();
		if(novedades.size()>0){
			for(int i=0; i<novedades.size(); i++){
				
				Novedad n = novedades.get(i);
				
				// Inflated with no parent, so the row's root layout attributes are not applied and
				// addView gives it the panel's default LinearLayout parameters.
				View novView = getLayoutInflater().inflate(R.layout.novedad, null);
				
				TextView tituloNovedadTxt = (TextView)novView.findViewById(R.id.tituloNovedadTxt);
				// Title and text are treated as HTML markup, so tags in the stored strings are
				// rendered rather than shown literally.
				tituloNovedadTxt.setText(Html.fromHtml(n.getTitulo()));
				
				TextView textoNovedadTxt = (TextView)novView.findViewById(R.id.textoNovedadTxt);
				textoNovedadTxt.setText(Html.fromHtml(n.getTexto()));
				
				panel.addView(novView);
			}
		}
		
		// Cancelled after the list is built so the news notification disappears once its items
		// have been displayed.
		NotificationManager nMgr = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(ID_NOTIFICATION);
	}

	@Override
	protected void crearHeaderAlojamiento() {
		
		ActionBar actionBar = getSupportActionBar();
		View viewLayout = getLayoutInflater()
	          .inflate(R.layout.unique_alojamiento, null);
		
		TextView nombreHeaderAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		// The header shows the upper-cased news string instead of a lodging name.
		nombreHeaderAlojamiento.setText(getResources().getString(R.string.novedades).toUpperCase());
		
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
	 * Queries rows for the current user id that are active and not yet read, ordered by creation
	 * date ascending. For user 42, the ? placeholder is bound to the string "42". Column indexes 0
	 * to 2 follow the projection order.
	 */
	protected List<Novedad> getNovedades(){
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();				
		String table = Novedad.nombre_tabla;
		String[] projection = {
				Novedad.campoId,
				Novedad.campoTitulo,
				Novedad.campoTexto
		};
		String selection = Novedad.campoUsuarioId+" = ? AND "+
						   Novedad.campoActiva+" = 1 AND "+
						   Novedad.campoLeida+" = 0 ";
		String[] selectionArgs = new String[] {UsuarioSingleton.getInstance().getId()+""};
		String order = Novedad.campoFechaAlta;
		queryBuilder.setTables(table);
		
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
		
		Novedad nov;
    	List<Novedad> novedades = new ArrayList<Novedad>();
    	if(c.moveToFirst()){
    		do {
				nov = new Novedad();
				nov.setId(c.getInt(0));
				// A null column leaves that field of the Novedad unset instead of storing null.
				if(!c.isNull(1))
					nov.setTitulo(c.getString(1));
				if(!c.isNull(2))
					nov.setTexto(c.getString(2));
				novedades.add(nov); 
    		} while(c.moveToNext());
    	}
    	// The cursor is closed before the marking call and before the helper closes the database.
    	if(!c.isClosed())
    		c.close();
    	
    	// Runs only after every row has been copied into the list, while the writable database
    	// from the query is still open.
    	NovedadDB.marcarNovedadesComoLeidas(db);
    	dbh.close();
    	
    	// Reset here, so opening this screen clears the pending news notification setting even
    	// when the list is empty.
    	UsuarioSingleton.getInstance().setMostrarNotificacionNovedades(0);
    	
		return novedades;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The home arrow closes the screen; every other item goes to MainActivity.
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		finish();
    		return true;
    		default:
    			return super.onOptionsItemSelected(item);
		}
    }
	
	@Override 
	public void finish() { 
		super.finish(); 
	}

}
