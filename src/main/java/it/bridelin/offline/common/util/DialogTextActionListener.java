/*
 * Button listener that passes the DialogText it was built with to DialogText.finishWithValue.
 */
package it.bridelin.offline.common.util;

import android.view.View;

class DialogTextActionListener implements View.OnClickListener {
    final DialogText dialog;
    DialogTextActionListener(DialogText dialog){
        this.dialog = dialog;
    }
    public void onClick(View v) {
        DialogText.finishWithValue(dialog);
    }
}
