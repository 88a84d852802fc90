/*
 * List adapter for the file explorer that shows each entry of a list of names as one row of text.
 */
package it.bridelin.offline.common.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.bridelin.offlinepro.R;

import java.util.ArrayList;

public class ExplorerAdapter extends ArrayAdapter {
	/**
	 * The same list object is handed to the superclass, so both read entries by the same position.
	 */
	private ArrayList items;
	private Context context;
	@SuppressWarnings("unchecked")
	public ExplorerAdapter(AndroidExplorer androidExplorer, Context context, int explorerRow, ArrayList names) {
		super(context, explorerRow, names);
		this.context=context;
		this.items=names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycles convertView when given; otherwise inflates explorer_row without a parent.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.explorer_row, null);
		}
		// Entries must be Strings; a null entry leaves whatever text a recycled row already had.
		String name = (String) items.get(position);
		if (name != null) {
			TextView rowText = (TextView) v.findViewById(R.id.rowtext);
			if (rowText != null) {
				rowText.setText(name);
			}
		}
		return v;
	}
}
