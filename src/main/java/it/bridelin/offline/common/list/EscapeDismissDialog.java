/*
 * Dialog that dismisses on any key except D-pad left and consumes every key press, including that
 * one; the editor argument is not kept.
 */
package it.bridelin.offline.common.list;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

class EscapeDismissDialog extends Dialog {
	
	EscapeDismissDialog(NoteEdit noteEdit, Context arg0) {
		super(arg0);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
			this.dismiss();
		}
		return true;
	}
}
