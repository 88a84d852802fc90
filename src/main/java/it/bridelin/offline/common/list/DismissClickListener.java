/*
 * Dialog button handler that just dismisses its dialog; the OffLine argument is not kept.
 */
package it.bridelin.offline.common.list;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener(OffLine offline) {
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
