/*
 * Checks whether the link exists with WebUtils, then dismisses the editor's progress and either
 * closes the editor or posts a not-found dialog to the UI thread.
 */
package it.bridelin.offline.common.list;

import android.util.Log;

import it.bridelin.offline.common.util.WebUtils;

class SizeCheckRunnable implements Runnable {
	final NoteEdit noteEdit;
	final String link;

	SizeCheckRunnable(NoteEdit noteEdit, String link) {
		this.noteEdit = noteEdit;
		this.link = link;
	}

	public void run() {
		try {
			boolean exist = WebUtils.checkUrlExists(link);
			noteEdit.dismissProgress();
			if (!exist) {
				noteEdit.runOnUiThread(new LinkNotFoundRunnable(this));
			} else {
				noteEdit.finish();
			}
		} catch (Exception e) {
			Log.e("OffLine", "Error: " + e);
		}
	}
}
