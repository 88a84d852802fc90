/*
 * Button handler that hands the editor to NoteEdit.openCategoryPicker, keeping no state of its
 * own.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class CategoryClickListener implements View.OnClickListener {
	final NoteEdit noteEdit;

	CategoryClickListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onClick(View v) {
		NoteEdit.openCategoryPicker(noteEdit);
	}
}
