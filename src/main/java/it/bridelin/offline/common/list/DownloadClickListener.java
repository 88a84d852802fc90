/*
 * Download button handler: like confirm but with result and mode 2, and it closes the editor only
 * if NoteEdit.checkLink accepts the typed link.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {
	final NoteEdit noteEdit;

	DownloadClickListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onClick(View v) {
		noteEdit.setResult(2);
		noteEdit.mode=2;
		noteEdit.dirty=true;
		String link = noteEdit.linkInput.getText().toString();
		if (NoteEdit.checkLink(noteEdit, link)) {
			noteEdit.finish();
		}
	}
}
