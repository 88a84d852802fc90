/*
 * Handles the prompt's Ok button by sending the EditText's text to the callback, with the stored
 * index as id and a null argument. When getText returns null, no callback runs.
 */
package it.bridelin.offline.common.util;

import android.content.DialogInterface;
import android.widget.EditText;

final class InputOkListener implements DialogInterface.OnClickListener {
    final EditText input;
    final InputCallback callback;
    final int index;
    InputOkListener(EditText input, InputCallback callback, int index){
        this.input = input;
        this.callback = callback;
        this.index = index;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        if (input.getText() != null) {
            String result = input.getText().toString();
            callback.onResult(index, null, result);
        }
    }
}
