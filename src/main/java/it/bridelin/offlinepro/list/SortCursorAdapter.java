/*
 * Binds each link row of the sort list. It shows the title, or the link when the title is empty,
 * and marks the row whose _id equals SortView.selectedId with a " <" marker and a blue background.
 */
package it.bridelin.offlinepro.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

class SortCursorAdapter extends SimpleCursorAdapter {

	final SortView sortView;

	public SortCursorAdapter(SortView view, Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.sortView = view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// This override fills both text views itself and does not call the superclass binding.
		TextView titleText = (TextView)view.findViewById(R.id.text1);
		TextView markerText = (TextView)view.findViewById(R.id.text2);

		String link = cursor.getString(cursor.getColumnIndex("link"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		if (StringUtils.isEmpty(title))
			titleText.setText(link);
		else
			titleText.setText(title);
		Long id = cursor.getLong(cursor.getColumnIndex("_id"));

		// Because selectedId starts at -1, no row is marked until one is clicked. The two-space
		// marker matches the length of " <".
		if (id.longValue() == sortView.selectedId)
		{
			markerText.setText(" <");
			view.setBackgroundColor(Color.BLUE);
		}
		else
		{
			markerText.setText("  ");
			// The transparent background clears the highlight on recycled row views.
			view.setBackgroundColor(Color.TRANSPARENT);
		}		

	}	

}
