/*
 * Cancel button handler: marks the editor canceled and not dirty, then closes it with
 * RESULT_CANCELED as its result.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final NoteEdit noteEdit;

	CancelClickListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onClick(View v) {
		noteEdit.setResult(Activity.RESULT_CANCELED);
		noteEdit.mode=Activity.RESULT_CANCELED;
		noteEdit.dirty=false;
		noteEdit.finish();
	}
}
