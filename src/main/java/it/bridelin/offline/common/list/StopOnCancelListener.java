/*
 * On dialog cancel, raises the list's cancelled flag and dismisses the dialog; StopOnClickListener
 * does the same for a button.
 */
package it.bridelin.offline.common.list;

import android.content.DialogInterface;

class StopOnCancelListener implements DialogInterface.OnCancelListener {
	final OffLine offline;

	StopOnCancelListener(OffLine offLine) {
		this.offline = offLine;
	    }

	@Override
	public void onCancel(DialogInterface dialog) {
		offline.cancelled=true;
		dialog.dismiss();

	}

}
