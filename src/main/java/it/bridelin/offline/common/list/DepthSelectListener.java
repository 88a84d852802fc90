/*
 * Depth spinner handler: the first entry hides the sublink section and the image limit, while any
 * other entry shows them and may preset the link and image limit spinners.
 */
package it.bridelin.offline.common.list;

import android.view.View;
import android.widget.AdapterView;

import it.bridelin.offlinepro.R;

class DepthSelectListener implements AdapterView.OnItemSelectedListener {
	final NoteEdit noteEdit;

	DepthSelectListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			//First choice: hide the sublink options
			NoteEdit.setVisible(noteEdit,false, noteEdit.findViewById(R.id.sublinks), 0);
			NoteEdit.setVisible(noteEdit,false, noteEdit.maxImagesSpinner, R.id.tMaxImages);
		} else {
			//Show the sublink options
			NoteEdit.setVisible(noteEdit,true, noteEdit.findViewById(R.id.sublinks), 0);
			// The image limit only appears while image download is on, the same rule
			// DownloadImagesListener applies.
			if (noteEdit.downloadImagesCheck.isChecked()) {
				NoteEdit.setVisible(noteEdit,true, noteEdit.maxImagesSpinner, R.id.tMaxImages);
			}
			//Both link limits still at their first choice: preset them
			if (noteEdit.maxLinksSpinner.getSelectedItemPosition() == 0 && noteEdit.maxLinksSiteSpinner.getSelectedItemPosition()==0) {
				// Presets apply only when both are still at entry 0, so a non-zero choice in
				// either is kept; e.g. links 0/0 becomes 3/4.
				noteEdit.maxLinksSpinner.setSelection(3);
				noteEdit.maxLinksSiteSpinner.setSelection(4);
				if (noteEdit.maxImagesSpinner.getSelectedItemPosition() == 0 && noteEdit.downloadImagesCheck.isChecked()) {
					//Preset the images limit too
					noteEdit.maxImagesSpinner.setSelection(4);
				}
			}
		}
	}
	public void onNothingSelected(AdapterView<?> arg0) {
	}


}
