/*
 * Dialog button handler that sets the list's cancelled flag, then dismisses the dialog, whichever
 * button was pressed.
 */
package it.bridelin.offline.common.list;

import android.content.DialogInterface;

class StopOnClickListener implements DialogInterface.OnClickListener {
	final OffLine offline;

	StopOnClickListener(OffLine offLine) {
		this.offline=offLine;
	}

	public void onClick(DialogInterface dialog, int which) {
		offline.cancelled=true;
		dialog.dismiss();
	}
}
