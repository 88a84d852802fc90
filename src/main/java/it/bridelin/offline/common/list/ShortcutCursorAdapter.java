/*
 * Binds each shortcut picker row to its title, or to its link when the title is empty.
 */
package it.bridelin.offline.common.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

class ShortcutCursorAdapter extends SimpleCursorAdapter {

	public ShortcutCursorAdapter(ShortCutActivity activity, Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	/**
	 * Replaces the default from/to binding, so only text1 is set, from title or link, whatever
	 * mapping was passed in.
	 */
	@Override
	public void bindView(View v, Context context, Cursor c) {	
		TextView titleView = (TextView) v.findViewById(R.id.text1);
		String note = c.getString(c.getColumnIndex("link"));
		String title = c.getString(c.getColumnIndex("title"));
		if (!StringUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			titleView.setText(note);
		}
	}
}
