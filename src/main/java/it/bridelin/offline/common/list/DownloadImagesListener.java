/*
 * When image download is toggled, enables the new-images box to match and shows the image limit
 * only if images are on and depth is past entry 0.
 */
package it.bridelin.offline.common.list;

import android.widget.CompoundButton;

import it.bridelin.offlinepro.R;

class DownloadImagesListener implements CompoundButton.OnCheckedChangeListener {
	final NoteEdit noteEdit;

	DownloadImagesListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		noteEdit.newImagesCheck.setEnabled(isChecked);
		NoteEdit.setVisible(noteEdit,isChecked && noteEdit.depthSpinner.getSelectedItemPosition() > 0, noteEdit.maxImagesSpinner, R.id.tMaxImages);
	}
}
