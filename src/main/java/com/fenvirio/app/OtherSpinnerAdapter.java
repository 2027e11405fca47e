/*
 * ArrayAdapter for spinners that shows each item's toString. The closed spinner uses
 * R.layout.blank_spinner and the drop-down uses the platform simple_spinner_dropdown_item. Both
 * reuse convertView when one is given. With ignoreFirst set, position 0 is disabled, so it can act
 * as a non-selectable first entry.
 */
package com.fenvirio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvirio.R;

import java.util.List;

public class OtherSpinnerAdapter extends ArrayAdapter<Object> {
	private boolean ignoreFirst;

	public OtherSpinnerAdapter(Context context, int textViewResourceId, List<Object> objects) {
		// ignoreFirst defaults to false, so every row is enabled.
		this(context, textViewResourceId, objects, false);
	}

	public OtherSpinnerAdapter(Context context, int textViewResourceId, List<Object> objects, boolean ignoreFirst) {
		super(context, textViewResourceId, objects);

		this.ignoreFirst = ignoreFirst;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return fillGrayView(position, convertView);
	}

	private View fillGrayView(int position, View convertView) {
		View row = convertView;
		if (null == row) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.blank_spinner, null);
		}

		TextView spinnerText = (TextView) row.findViewById(android.R.id.text1);
		Object o = getItem(position);
		// Items must be non-null, since toString is called on each.
		spinnerText.setText(o.toString());

		return row;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return itemView(position, convertView);
	}

	private View itemView(int position, View convertView) {
		View row = convertView;
		if (null == row) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		}

		TextView projectView = (TextView) row.findViewById(android.R.id.text1);
		Object o = getItem(position);
		projectView.setText(o.toString());

		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		// With ignoreFirst true, position 0 returns false and position 1 returns true. With it
		// false, every position returns true.
		return !ignoreFirst || position != 0;
	}
}
