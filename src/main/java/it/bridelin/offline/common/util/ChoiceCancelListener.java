/*
 * Handles a choice list's Cancel button by dismissing the dialog and then calling onCancel; the
 * ChoiceDialog argument is not kept.
 */
package it.bridelin.offline.common.util;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnClickListener {
    final ChoiceCallback callback;
    ChoiceCancelListener(ChoiceDialog dialog, ChoiceCallback callback){
        this.callback = callback;
    }
    public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        callback.onCancel();
    }
}
