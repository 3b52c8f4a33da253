/*
 * Lists the current user's charges in a table that a spinner can filter by charge state. init
 * wires the spinner and fills the table once. Each selection updates the shared field estadoCobro
 * and refills the table. rellenarTablaCobros asks getCobros for a list built from one SQLite join
 * of charge, reservation and email, newest email first. It then inflates one text row plus a
 * separator per charge. The action bar shows a custom uppercased title, and the home button closes
 * the screen.
 */
package com.drasarix.appreserva.settings;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.ConcentradorConsultas;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Cobro;
import com.drasarix.appreserva.modelo.Correo;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GestionCobrosActivity extends MainActivity {
	
	// -1: todos los estados
	protected int estadoCobro = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init runs, since init and rellenarTablaCobros look up
		// spinnerEstadoCobro and tablaCobros in it.
		setContentView(R.layout.configuracion_cobros);
	
		initialize();
		init();
	}
	
	protected void init() {
		
		Spinner spinnerEstado = (Spinner)findViewById(R.id.spinnerEstadoCobro);
		spinnerEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	// Each spinner position maps to the state code position - 1: 0 gives -1 (all
		    	// states), 1 gives 0 (pending), 2 gives 1 (possible transfer), 3 gives 2 (paid).
		    	// Any other position keeps the previous filter but still refills the table.
		    	switch(position) {
		    	case 0:
		    		estadoCobro = -1;
		    		break;
		    	case 1:		    		
		    		estadoCobro = 0;
		    		break;
		    	case 2:
		    		estadoCobro = 1;
		    		break;
		    	case 3:
		    		estadoCobro = 2;
		    		break;
		    	}
		    	
		    	rellenarTablaCobros();
			}

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		

		// The first fill uses the current estadoCobro, which starts at -1, so every state is
		// shown.
		rellenarTablaCobros();
	}
	
	protected void rellenarTablaCobros() {
		
		Resources resources = getResources();
		List<Cobro> cobros = getCobros();
		
		TableLayout tabla = (TableLayout)findViewById(R.id.tablaCobros);
		int childCount = tabla.getChildCount();
		// Child 0 of the table is kept and everything after it is removed, so earlier rows don't
		// pile up. For example, child 0 plus 3 charges at two views each makes 7 children, and 6
		// are removed.
		if(childCount > 1)
			tabla.removeViews(1, childCount - 1);
			
		if(cobros.size() > 0) {
			for(int i = 0; i < cobros.size(); i++) {
				Cobro cobro = cobros.get(i);
				View fila = getLayoutInflater().inflate(R.layout.fila_cobro, null);
				
				// The phone row is inflated first and replaced by the tablet row when
				// getVersionMovil() is false.
				if(!UsuarioSingleton.getInstance().getVersionMovil())
					fila = getLayoutInflater().inflate(R.layout.fila_cobro_tablet, null);
					
				
				TextView cobroTxt = (TextView)fila.findViewById(R.id.cobroTxt);
				
				String texto = "";
				// The text is built as HTML for Html.fromHtml, so labels render bold and each
				// field starts on its own line through <br/>.
				texto += "<b>" + resources.getString(R.string.envioEmail) + ":</b> " + Utils.dateToStringTime(cobro.getCorreoObj().getFecha());
				
				if(cobro.getFechaPago() != null)
					texto += "<br/><b>" + resources.getString(R.string.fechaPago) + ":</b> " + Utils.dateToStringTime(cobro.getFechaPago());
				
				// Only the second surname is trimmed, which drops the trailing space when it is
				// empty.
				texto += "<br/><b>" + resources.getString(R.string.nombre) + ":</b> " + cobro.getReservaObj().getNombreC1() + 
						" " + cobro.getReservaObj().getApellido1C1() + " " + cobro.getReservaObj().getApellido2C1().trim();
				
				texto += "<br/><b>" + resources.getString(R.string.reserva) + ":</b> ";
				String nombreAloj = "";
				Reserva r = cobro.getReservaObj();
				// One lodging is shown as "identifier.- name", for example "3.- Casa".
				if(r.getAlojamientosObj().size() == 1) 
					nombreAloj = r.getAlojamientosObj().get(0).getIdentificador() + ".- " 
										+ r.getAlojamientosObj().get(0).getNombre();
								else {
					// For lodgings 1 A, 2 B and 3 C this loop gives "1.- A, 2.- B <y> 3.- C",
					// where <y> is R.string.y. Commas go after every item but the last two, and
					// <y> goes before the last one. Two lodgings give "1.- A <y> 2.- B". With
					// none, the text stays empty.
					for(int j = 0; j < r.getAlojamientosObj().size(); j++) {
						//Si es el último separador es "y"
						if(j == r.getAlojamientosObj().size() - 1) {
							nombreAloj += " " + getResources().getString(R.string.y) + " ";
						} 
						
						// Pasamos al siguiente alojamiento
						nombreAloj += r.getAlojamientosObj().get(j).getIdentificador() + ".- ";
							
						nombreAloj += r.getAlojamientosObj().get(j).getNombre();
							
						// Si quedan al menos dos alojamientos, separador ","
						if(j < r.getAlojamientosObj().size() - 2) {
							nombreAloj += ", ";
						} 
					}
				}
				texto += nombreAloj;
				// The reservation's entry date follows the lodging list after " - ".
				texto += " - " + Utils.dateToString(cobro.getReservaObj().getEntrada());
				
				texto += "<br/><b>" + resources.getString(R.string.concepto) + ":</b> " + cobro.getConcepto();
				
				texto += "<br/><b>" + resources.getString(R.string.importe) + ":</b> " + Utils.doubleToString(cobro.getImporte());
				
				cobroTxt.setText(Html.fromHtml(texto));
				
				
				// Establecemos el estado del cobro
				TextView estadoTxt = (TextView)fila.findViewById(R.id.estadoTxt);
				String estado = "";
				// State codes 0, 1 and 2 each get their own label and color. Any other code leaves
				// the text empty and the layout's color unchanged.
				switch(cobro.getEstado()) {
				case 0:
					estado = resources.getString(R.string.pendiente);
					estadoTxt.setTextColor(resources.getColor(R.color.cobro_azul));
					break;
				case 1:
					estado = resources.getString(R.string.posibleTransferencia);
					estadoTxt.setTextColor(resources.getColor(R.color.cobro_rojo));
					break;
				case 2:
					
					estado = resources.getString(R.string.pagado);
					// The payment method is only looked at for paid charges and goes on a second
					// line. An unknown type shows just the paid label.
					switch(cobro.getTipoCobro()) {
					case 1:
						estado += "\n" + resources.getString(R.string.transferencia);
						break;
					case 2:
						estado += "\n" + resources.getString(R.string.paypal);
						break;
					case 3:
						estado += "\n" +  resources.getString(R.string.tpvVirtual);
						break;
					}
					estadoTxt.setTextColor(resources.getColor(R.color.cobro_verde));
					break;
				}
				estadoTxt.setText(estado.toUpperCase());
				
				// A separator view follows every charge row.
				tabla.addView(fila);
				View linea = getLayoutInflater().inflate(R.layout.fila_linea, null);
				tabla.addView(linea);
			}
			
			
		} else {
			// With no charges, one row shows the no-charges message in cobroTxt and leaves
			// estadoTxt as the layout defines it.
			View fila = getLayoutInflater().inflate(R.layout.fila_cobro, null);
			
			if(!UsuarioSingleton.getInstance().getVersionMovil())
				fila = getLayoutInflater().inflate(R.layout.fila_cobro_tablet, null);
			
			TextView cobroTxt = (TextView)fila.findViewById(R.id.cobroTxt);
			
			cobroTxt.setText(resources.getString(R.string.noHayCobros));
			tabla.addView(fila);
			
			View linea = getLayoutInflater().inflate(R.layout.fila_linea, null);
			tabla.addView(linea);
		}
	}
	
	protected List<Cobro> getCobros() {

		// A new helper is opened on each call and closed at the end, after all lodgings have been
		// loaded through the same db.
		DBHelper dbh = new DBHelper(this);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
    	List<Cobro> cobros = new ArrayList<Cobro>();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String table = Cobro.nombre_tabla + " c " +
								"JOIN " + Reserva.nombre_tabla + " r ON r." + Reserva.campoId + 
										" = c." + Cobro.campoReservaId + " " +
								"JOIN " + Correo.nombre_tabla + " cr ON cr." + Correo.campoId +
						" = c." + Cobro.campoCorreoId;
		
		// The cursor is read by position below, so this order must match the indexes 0 to 10.
		String[] projection = {"cr." + Correo.campoFecha,
								"c." + Cobro.campoConcepto,
								"c." + Cobro.campoImporte,
								"c." + Cobro.campoEstado,
								"c." + Cobro.campoTipoCobro,
								"c." + Cobro.campoFechaPago,
								"r." + Reserva.campoEntrada,
								"r." + Reserva.campoNombreC1,
								"r." + Reserva.campoApell1C1,
								"r." + Reserva.campoApell2C1,
								"c." + Cobro.campoReservaId};

		// The user id is bound as a ? argument. The state filter is added only when a specific
		// state is chosen, and it is written in as the int value of estadoCobro.
		String selection = "r." + Reserva.campoUsuarioId + " = ? ";
		
		if(estadoCobro > -1)
			selection += " AND c." + Cobro.campoEstado + " = " + estadoCobro;
		
		// The user id is turned into a String, because selectionArgs only takes strings.
		String[] selectionArgs = {UsuarioSingleton.getInstance().getId() + ""};

		String order = "cr." + Correo.campoFecha + " DESC";

		queryBuilder.setTables(table);
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, order);
		
		
		// moveToFirst returns false when there are no rows, so the method returns an empty list.
		if(c.moveToFirst()) {
			do {
				Cobro cobro = new Cobro();
				Correo correo = new Correo();
				Reserva reserva = new Reserva();
				// A null email date leaves the Correo without a date, but the Correo is still
				// attached.
				if(!c.isNull(0))
					correo.setFecha(Utils.stringToDate(c.getString(0)));
				
				cobro.setCorreoObj(correo);
				
				if(!c.isNull(1))
					cobro.setConcepto(c.getString(1));
				if(!c.isNull(2))
					cobro.setImporte(c.getDouble(2));
				cobro.setEstado(c.getInt(3));
				cobro.setTipoCobro(c.getInt(4));
				if(!c.isNull(5))
					cobro.setFechaPago(Utils.stringToDate(c.getString(5)));
				
				reserva.setEntrada(Utils.stringToDate(c.getString(6)));
				reserva.setNombreC1(c.getString(7));
				if(!c.isNull(8))
					reserva.setApellido1C1(c.getString(8));
				if(!c.isNull(9))
					reserva.setApellido2C1(c.getString(9));
				// Index 10 is the charge's reservation id, which matches r's id through the join
				// condition.
				reserva.setId(c.getInt(10));
				cobro.setReservaObj(reserva);
				
				// Colocamos sus alojamientos
				ConcentradorConsultas.ponerAlojamientosReserva(db, reserva, false);
				
				cobros.add(cobro);
			} while(c.moveToNext());
		}

		// The cursor is closed before the helper that owns its database.
		if(!c.isClosed())
			c.close();
		dbh.close();
		
		return cobros;
	}

	@Override
	protected void crearHeaderAlojamiento() {

		// The title is replaced by a custom view that shows the uppercased screen name. The icon
		// is then set to a transparent drawable.
		ActionBar actionBar = getSupportActionBar();
		
		View viewLayout = getLayoutInflater().inflate(R.layout.unique_alojamiento, null);
		TextView nombreHeaderAlojamiento = (TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento);
		
		nombreHeaderAlojamiento.setText(getResources().getString(R.string.configuracion_gestion_cobros).toUpperCase());
		actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		mostrarHome();
		
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	@Override
	protected int getIconos() {
		// Returns the menu resource that this screen uses for its icons.
		return R.menu.iconos_sin;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
    	int id = item.getItemId();
    	
		switch(id) {
		// The home button closes this screen instead of being handled by the parent's
		// onOptionsItemSelected.
		case android.R.id.home:
			finish();
			ret = true;
			break;
			
		default:
			// Every other item is left to the parent, and its return value is passed back.
			ret = super.onOptionsItemSelected(item);
			break;
    	}
    	return ret;
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
}
