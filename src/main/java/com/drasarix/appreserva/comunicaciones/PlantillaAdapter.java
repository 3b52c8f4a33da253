/*
 * Adapts a list of Plantilla objects to a spinner. ArrayAdapter inflates and recycles each row,
 * and the template name then replaces the text it wrote, in both the closed view and the
 * drop-down.
 */
package com.drasarix.appreserva.comunicaciones;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasarix.appreserva.modelo.Plantilla;

import java.util.List;

/**
 * Template spinner adapter: each row shows the template's name in the row layout's TextView.
 */
public class PlantillaAdapter extends ArrayAdapter<Plantilla> {

	public PlantillaAdapter(Context ctx, int txtViewResourceId, List<Plantilla> objects) {
		super(ctx, txtViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds only when the constructor's resource is a layout whose root is a
		// TextView, because ArrayAdapter was given no separate field id.
		TextView text = (TextView)super.getView(position, convertView, parent);
		text.setText(getItem(position).getNombre());
		return text;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Same override for the open list, so both views show the same name.
		TextView text = (TextView)super.getDropDownView(position, convertView, parent);
		text.setText(getItem(position).getNombre());
		return text;
	}
}
