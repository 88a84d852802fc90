/*
 * Cancel button handler that only closes the shortcut picker, setting no result of its own.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class CancelShortcutListener implements View.OnClickListener {
	final ShortCutActivity activity;

	CancelShortcutListener(ShortCutActivity act) {
		this.activity=act;
	}
	public void onClick(View v) {
		activity.finish();
	}


}
