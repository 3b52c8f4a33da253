package com.drasarix.appreserva.Views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasarix.appreserva.R;
import com.drasarix.appreserva.modelo.Alojamiento;

import java.util.List;

/**
 * Lodging picker of the reservation form. The first entry (id 0) is the prompt and the last (id -1)
 * adds all lodgings; both show only their name. Real lodgings show "identificador.- nombre".
 */
public class SelectAlojamientoAdapter extends ArrayAdapter<Alojamiento> {

	public SelectAlojamientoAdapter(Context ctx, int txtViewResourceId, List<Alojamiento> objects) {
		super(ctx, txtViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getCustomView(position, cnvtView, prnt);
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getCustomView(pos, cnvtView, prnt);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		View mySpinner = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_alojamiento, parent, false);
		TextView text_aloj = (TextView)mySpinner.findViewById(R.id.text_aloj);
		Alojamiento aloj = getItem(position);
		if (aloj.getId() > 0) {
			text_aloj.setText(Html.fromHtml("<b>" + aloj.getIdentificador() + "</b>.- " + aloj.getNombre()));
		} else {
			text_aloj.setText(aloj.getNombre());
		}
		return mySpinner;
	}
}
