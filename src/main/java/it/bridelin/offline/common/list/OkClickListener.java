/*
 * Dialog button listener whose click does nothing; the explorer argument is not kept.
 */
package it.bridelin.offline.common.list;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
	OkClickListener(AndroidExplorer explorer) {
	}

	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
