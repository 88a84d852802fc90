/*
 * Puts the given text into the editor's size view and shows it; as it touches views, it needs to
 * run on the UI thread.
 */
package it.bridelin.offline.common.list;

import android.util.Log;
import android.view.View;

class SizeUpdater implements Runnable {
	final NoteEdit editor;
	final String text;

	SizeUpdater(NoteEdit noteEdit, String text) {
		this.editor=noteEdit;
		this.text=text;
	}

	public void run() {
		try {
			editor.sizeView.setText(text);
			editor.sizeView.setVisibility(View.VISIBLE);
		} catch (Throwable t) {
			Log.e("OffLine",t.toString());
		}
	}
}
