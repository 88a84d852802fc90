/*
 * Thread that runs NoteEdit.updateCacheSize and logs any Throwable instead of letting it end the
 * thread.
 */
package it.bridelin.offline.common.list;

import android.util.Log;

class ProgressStarter extends Thread {
	final NoteEdit noteEdit;

	ProgressStarter(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void run() {
		try {
			NoteEdit.updateCacheSize(noteEdit);
		} catch (Throwable t) {
			Log.e("OffLine",t.toString());
		}
	}
}
