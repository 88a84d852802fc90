package it.bridelin.offline.common.list;

import android.view.View;
import android.widget.AdapterView;

class MaxLinksSelectListener implements AdapterView.OnItemSelectedListener {
	final NoteEdit noteEdit;

	MaxLinksSelectListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	/**
	 * Example: picking position 3 moves a site spinner at 1 up to 3; a site spinner at 5 stays.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		//Keep the site links choice from being lower than the selected position
		noteEdit.maxLinksSiteSpinner.setSelection(Math.max(position, noteEdit.maxLinksSiteSpinner.getSelectedItemPosition()));
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
