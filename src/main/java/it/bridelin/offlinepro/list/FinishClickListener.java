/*
 * Dialog button handler that finishes the OfflineAdFree activity it holds, whatever button was
 * pressed.
 */
package it.bridelin.offlinepro.list;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	final OfflineAdFree activity;

	FinishClickListener(OfflineAdFree activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
