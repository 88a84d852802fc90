/*
 * Binds a link row: the title, or the link when the title is empty, plus a status line taken from
 * the download manager or the last update time.
 */
package it.bridelin.offline.common.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

class NoteCursorAdapter extends SimpleCursorAdapter {
	final OffLine offline;

	public NoteCursorAdapter(OffLine list, Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.offline=list;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {	
		TextView titleView = (TextView) v.findViewById(R.id.text1);
		TextView statusView = (TextView) v.findViewById(R.id.text2);
		String note = c.getString(c.getColumnIndex("link"));
		String title = c.getString(c.getColumnIndex("title"));
		if (StringUtils.isEmpty(title)) {
			titleView.setText(note);
		} else {
			titleView.setText(title);
		}
		Long mod = c.getLong(c.getColumnIndex("lastUpdate"));
		Long key = c.getLong(c.getColumnIndex("_id"));
		int progress=OffLine.getDownloadManager().getSiteStatus(key);
		int files=OffLine.getDownloadManager().getFilesDone(key);
		// A non-negative progress shows percent and file count, e.g. 45 and 12 give "45%\n12
		// files"; otherwise a non-zero lastUpdate is shown as a date.
		if (progress>=0) {
			statusView.setText(progress+"%\n"+files+" files");
		} else if (mod!=null && mod!=0) {
			// Uses the list's dateFormat pattern; a new formatter is built for each row.
			SimpleDateFormat sdf=new SimpleDateFormat(offline.dateFormat);
			statusView.setText(sdf.format(new Date(mod)));
		}
		else {
			// Neither case holds: the status becomes two spaces, replacing any text a recycled row
			// held.
			statusView.setText("  ");
		}
	}
}
