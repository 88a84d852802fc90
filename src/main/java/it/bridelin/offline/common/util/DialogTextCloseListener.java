/*
 * Click listener that calls finish() on its DialogText, closing it with no other work.
 */
package it.bridelin.offline.common.util;

import android.view.View;

class DialogTextCloseListener implements View.OnClickListener {
    final DialogText dialog;
    DialogTextCloseListener(DialogText dialog){
        this.dialog = dialog;
    }
    public void onClick(View v) {
        dialog.finish();
    }
}
