/*
 * View click handler that dismisses the dialog given at construction, used by the help dialog's
 * Close button.
 */
package it.bridelin.offline.common.list;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {

	final Dialog dialog;

	DismissDialogListener(NoteEdit noteEdit, Dialog dialog) {
		this.dialog=dialog;
	}

	public void onClick(View v) {
		dialog.dismiss();
	}
}
