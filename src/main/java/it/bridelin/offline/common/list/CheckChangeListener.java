/*
 * On any checked change, ignores the new state it is given, inverts the editor's
 * allowDeferredCheck box from its current isChecked() value and shows the allow_deferred_check
 * message as a long toast.
 */
package it.bridelin.offline.common.list;

import android.widget.CompoundButton;
import android.widget.Toast;

import it.bridelin.offlinepro.R;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final NoteEdit noteEdit;

	CheckChangeListener(NoteEdit noteEdit) {
		this.noteEdit=noteEdit;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		noteEdit.allowDeferredCheck.setChecked(!noteEdit.allowDeferredCheck.isChecked());
		Toast toast = Toast.makeText(noteEdit, R.string.allow_deferred_check, Toast.LENGTH_LONG);
		toast.show();
	}
}
