/*
 * Dialog button listener that only dismisses the dialog and reports no result.
 */
package it.bridelin.offline.common.util;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener() {	
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}

	
}
