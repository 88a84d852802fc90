/*
 * Click listener that calls finish() on its DialogText, the same as DialogTextCloseListener.
 */
package it.bridelin.offline.common.util;

import android.view.View;

class DialogTextDismissListener implements View.OnClickListener {
    final DialogText dialog;
    DialogTextDismissListener(DialogText dialog){
        this.dialog = dialog;
    }
    public void onClick(View v) {
        dialog.finish();
    }
}
