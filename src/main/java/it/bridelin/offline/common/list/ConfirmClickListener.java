/*
 * Confirm button handler: records RESULT_OK, mode and dirty on the editor, then closes it only if
 * NoteEdit.checkLink accepts the typed link; a rejected link leaves the editor open with those
 * values already set.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
	final NoteEdit noteEdit;

	ConfirmClickListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onClick(View v) {
		noteEdit.setResult(Activity.RESULT_OK);
		noteEdit.mode=Activity.RESULT_OK;
		noteEdit.dirty=true;
		
		String link = noteEdit.linkInput.getText().toString();
		if (NoteEdit.checkLink(noteEdit, link)) {
			noteEdit.finish();
		}
	}
}
