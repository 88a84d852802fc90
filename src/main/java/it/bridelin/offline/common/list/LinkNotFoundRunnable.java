/*
 * Shows a confirm dialog on the editor saying the link was not found, with strings from the
 * editor; SizeCheckRunnable posts it to the UI thread.
 */
package it.bridelin.offline.common.list;

import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offlinepro.R;

class LinkNotFoundRunnable implements Runnable {
	final SizeCheckRunnable sizeCheck;

	LinkNotFoundRunnable(SizeCheckRunnable sizeCheck) {
		this.sizeCheck = sizeCheck;
	}

	public void run() {
		DialogHelper.showConfirm(sizeCheck.noteEdit, sizeCheck.noteEdit.getString(R.string.link_not_found),
				sizeCheck.noteEdit.getString(R.string.dialog_search_link), 10, 11, null);
	}
}
