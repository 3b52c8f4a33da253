/*
 * Binds a list of clients to list rows and filters them by name. Two references are kept:
 * origClienteList holds every client and clienteList what is shown; both start as the same list,
 * and filtering swaps only clienteList. getCount, getItem and getItemId read clienteList, so rows
 * follow the latest filter. With a ClienteClickListener, each row also shows its booking count,
 * expandable into one button per booking, and a delete control, with clicks passed back to that
 * listener.
 */
package com.drasarix.appreserva.auxiliares;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.modelo.Cliente;
import com.drasarix.appreserva.modelo.Reserva;
import com.drasarix.appreserva.settings.ClienteClickListener;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ClienteAdapter extends ArrayAdapter<Cliente> implements Filterable{

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById; telefonosView can
	 * be null, as some layouts lack it.
	 */
	private static class ClienteHolder{

		public TextView nombreView;
		public TextView lugarView;
		public TextView telefonosView;
		public TextView emailView;
		public ImageView deleteView;
		public TextView numView;
		public LinearLayout panelView;
	}
	
	private Context context;
	private List<Cliente> clienteList;
	private List<Cliente> origClienteList;
	private ClienteFilter clienteFilter;
	/**
	 * Left null by the first constructor; a non-null listener switches getView to the management
	 * layouts and enables the bookings and delete parts.
	 */
	private ClienteClickListener listener = null;

	
	public ClienteAdapter(List<Cliente> clienteList,
			                    Context ctx) {
		
		super(ctx, R.layout.cliente_row_layout, clienteList);
		this.clienteList = clienteList;
		this.context = ctx;
		this.origClienteList = clienteList;
		
	}

	public ClienteAdapter(List<Cliente> clienteList,
            Context ctx, ClienteClickListener listenerGestion) {

		super(ctx, R.layout.cliente_gestion_row_layout, clienteList);
		this.clienteList = clienteList;
		this.context = ctx;
		this.origClienteList = clienteList;
		this.listener = listenerGestion;
		
	}

	public ClienteAdapter(List<Cliente> clienteList,
            Context ctx, ClienteClickListener listenerGestion, boolean esTablet) {

		// The layout given to super is never drawn, as getView inflates its own rows and picks the
		// tablet layout from the user's getVersionMovil flag.
		super(ctx, R.layout.cliente_gestion_row_layout_tablet, clienteList);
		this.clienteList = clienteList;
		this.context = ctx;
		this.origClienteList = clienteList;
		this.listener = listenerGestion;

	}	
	
	@Override
	public void remove(Cliente object){
		// super.remove removes from the list given to the constructor, origClienteList; the second
		// call covers clienteList once a filter has made it a different list.
		super.remove(object);
		clienteList.remove(object);
	}
	
	@Override
	public int getCount() {
		return clienteList.size();
	}
	
	@Override
	public Cliente getItem(int position) {
	    return clienteList.get(position);
	 }
	 
	@Override
	public long getItemId(int position) {
	    // Uses the client's hashCode as the id, so ids are only as stable and distinct as
	    // Cliente.hashCode.
	    return clienteList.get(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ClienteHolder holder = new ClienteHolder();

		if(convertView == null) {
			
			final LayoutInflater inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (listener!=null) {
				// getVersionMovil true picks cliente_gestion_row_layout, false the tablet layout;
				// without a listener the plain row is used.
				if (UsuarioSingleton.getInstance().getVersionMovil()) {
					convertView = inflater.inflate(R.layout.cliente_gestion_row_layout, null);
				}else{
					convertView = inflater.inflate(R.layout.cliente_gestion_row_layout_tablet, null);					
				}
			} else {
				convertView = inflater.inflate(R.layout.cliente_row_layout, null);
			}

			TextView nombreView = (TextView)convertView.findViewById(R.id.nombre);
			TextView lugarView = (TextView)convertView.findViewById(R.id.lugar);
			TextView telefonosView = (TextView)convertView.findViewById(R.id.telefonos);
			TextView emailView = (TextView)convertView.findViewById(R.id.email);
			TextView numView = (TextView) convertView.findViewById(R.id.numReservas);
			ImageView deleteView = (ImageView) convertView.findViewById(R.id.deleteCliente);
			LinearLayout panelView = (LinearLayout) convertView.findViewById(R.id.panelBtnReservas);

			holder.nombreView = nombreView;
			holder.lugarView = lugarView;
			holder.telefonosView = telefonosView;
			holder.emailView = emailView;
			holder.numView = numView;
			holder.deleteView = deleteView;
			holder.panelView = panelView;
			convertView.setTag(holder);
			
		
		}else {
			
			holder = (ClienteHolder) convertView.getTag();

		}
		
		final Cliente c = clienteList.get(position);
		String nombre = "";
		String lugar = "";
		String telefonos = "";

		// Parts are joined with single spaces; string concatenation turns a null part into the
		// text null.
		nombre = c.getNombre() + " " +
				 c.getApellido1() + " " +
				 c.getApellido2();

		holder.nombreView.setText(nombre);

		// The town comes first, then the province in brackets when both exist: Ronda and Malaga
		// give "Ronda (Malaga)". With no town the province is shown alone.
		if(StringUtils.isEmpty(c.getLocalidad()))
			lugar = c.getProvincia();
		else{
            lugar = c.getLocalidad();
            if(!StringUtils.isEmpty(c.getProvincia()))
                lugar += " (" + c.getProvincia() + ")";
        }

		holder.lugarView.setText(lugar);

        // Two numbers are joined with " - "; with only the second set, no separator is added
        // because telefonos is still empty.
        if (holder.telefonosView!=null) {
            telefonos = "";
            if(!StringUtils.isEmpty(c.getTelefono1()))
                telefonos += String.valueOf(PhoneNumberUtils.formatNumber(c.getTelefono1()));
            if(!StringUtils.isEmpty(c.getTelefono2())){
                if (!StringUtils.isEmpty(telefonos))
                    telefonos += " - ";
                telefonos += String.valueOf(PhoneNumberUtils.formatNumber(c.getTelefono2()));
            }

            holder.telefonosView.setText(telefonos);
            holder.emailView.setText(c.getEmail());
        }
		
		if (listener!=null) {
			
			int numReservas = c.getReservas().size();

            holder.numView.setText(numReservas + " " + context.getResources().getString(R.string.reservas));
			// Recycled rows keep their children, so the previous client's booking buttons are
			// cleared before new ones are added.
			holder.panelView.removeAllViews();

			if (numReservas>0) {
				// A recycled row may still show another client's opened bookings.
				holder.numView.setVisibility(View.VISIBLE);
				holder.panelView.setVisibility(View.GONE);
				holder.numView.setClickable(true);
				holder.numView.setTextColor(context.getResources().getColor(R.color.azul_enlace));
				// Final copy for the click handler: tapping the count hides it and reveals this
				// row's panel of booking buttons.
				final ClienteHolder hol = holder;
				holder.numView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hol.numView.setVisibility(View.GONE);
						hol.panelView.setVisibility(View.VISIBLE);
					}
				});
				for (int i=0; i<numReservas; i++) {
					TextView btn = new TextView(context);
					btn.setClickable(true);
					btn.setGravity(Gravity.CENTER);
					btn.setBackgroundResource(R.drawable.boton);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (holder.telefonosView!=null) {
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					} else {
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					}
					// Every button but the last gets a 5 dp bottom margin, spacing them with no
					// gap under the last.
					if (i<numReservas-1) {
						params.setMargins(0, 0, 0, (int) Utils.convertDpToPixel(5, context));
					}
					btn.setLayoutParams(params);
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
					final Reserva res = c.getReservas().get(i);
					String texto = sdf.format(res.getEntrada()) + "\n" + sdf.format(res.getSalida()) + "\n" + TimeUtils.diasEntre(res.getEntrada(), res.getSalida()) + " " + context.getResources().getString(R.string.noches);
					btn.setText(texto);
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// res is fixed per button, so each opens its own booking by getId and
							// getIdAux.
							listener.verReserva(res.getId(), res.getIdAux());
						}
					});
					
					holder.panelView.addView(btn);
				}
			} else {
				// Removing the old handler stops a recycled row from opening a panel it no longer
				// has.
				holder.numView.setClickable(false);
				holder.numView.setTextColor(context.getResources().getColor(R.color.oscuro));
				holder.numView.setOnClickListener(null);
				holder.numView.setVisibility(View.VISIBLE);
				holder.panelView.setVisibility(View.GONE);
			}
			

			// Reset on every bind so the handler deletes the client shown now, not the one this
			// view showed before.
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.eliminarCliente(c);
				}
			});

		}
		
		return(convertView);

	}
	
	/**
	 * Does not call notifyDataSetChanged, so the rows change only once the adapter is notified.
	 */
	public void resetData() {
		clienteList = origClienteList;
	}

	@Override
	public Filter getFilter() {
		if (clienteFilter == null){
			clienteFilter = new ClienteFilter();
		}
		
		return clienteFilter;
	}
	
	/**
	 * A client found in the full list is swapped in place there and, if present, in the shown
	 * list, so one at index 3 stays at 3 until sorting. A client not found is only appended to the
	 * full list, which is also the shown one while no filter is active. Both lists are then sorted
	 * by Cliente's natural order; the adapter is not notified.
	 */
	public void replace(Cliente cliente, Cliente nuevoCliente) {
		int indexOrig = origClienteList.indexOf(cliente);
		if (indexOrig>=0) {
			origClienteList.remove(indexOrig);
			origClienteList.add(indexOrig, nuevoCliente);
			int index = clienteList.indexOf(cliente);
			if (index>=0) {
				clienteList.remove(index);
				clienteList.add(index, nuevoCliente);
			}
		} else {
			origClienteList.add(nuevoCliente);
		}
		
		Collections.sort(origClienteList);
		Collections.sort(clienteList);
	}
	
	private class ClienteFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();

			//Primera vez, o caracteres borrados del inicio del filtro, se recuperan todos los elementos
			if(constraint == null || constraint.length() == 0){	
				// The full list itself is returned, not a copy, so publishing it makes both
				// references the same list again.
				results.values = origClienteList;
				results.count = origClienteList.size();
			}
			else{
				List<Cliente> nClienteList = new ArrayList<Cliente>();
				// Searches the full list, so a changed or shorter constraint brings back clients an
				// earlier one left out.
				for(Cliente c: origClienteList){
		
					String nombreCliente = c.getNombre() + " " + c.getApellido1() + " " + c.getApellido2(); 
					if(nombreCliente.toUpperCase().contains(constraint.toString().toUpperCase())){
						nClienteList.add(c);
					}
				}
				results.values = nClienteList;
				results.count = nClienteList.size();
			}
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// clienteList always takes the results, so no match shows no rows.
			// performFiltering always stores a List<Cliente> here, so the unchecked cast
			// holds.
			clienteList = (List<Cliente>) results.values;
			notifyDataSetChanged();
		}
	}
}
