/*
 * Supplies the widget background spinner with a colour swatch beside each name. Both the closed
 * spinner and its drop-down rows come from the standard Android text layouts and pass through
 * withSwatch, which sets the swatch as the row's left compound drawable.
 */
package com.valdafen.autoresponder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Widget background picker: each row shows the colour Util.wdgBgRid holds at its position and its
 * name.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<String> {

	public ColorSpinnerAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return withSwatch(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return withSwatch(position, super.getDropDownView(position, convertView, parent));
	}

	private View withSwatch(int position, View v) {
		// The cast holds because both built-in layouts have a TextView as their root.
		TextView tv = (TextView) v;
		// The swatch side is 1.5 times the text size, so 20 px text gives a 30 px square with 15
		// px padding.
		int size = (int) (tv.getTextSize() * 1.5f);
		// The items list must not be longer than Util.wdgBgRid, since each position indexes that
		// array directly.
		Drawable d = getContext().getResources().getDrawable(Util.wdgBgRid[position]);
		d.setBounds(0, 0, size, size);
		tv.setCompoundDrawables(d, null, null, null);
		tv.setCompoundDrawablePadding(size / 2);
		return tv;
	}
}
