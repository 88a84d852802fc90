/*
 * Shows a modal list dialog: a tap goes through ChoiceClickListener to onSelect, and Cancel goes
 * through ChoiceCancelListener to onCancel.
 */
package it.bridelin.offline.common.util;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

public class ChoiceDialog {

    String title;
    Context context;
    AlertDialog.Builder builder;

    public ChoiceDialog(Context context, String title){
        this.context = context;
        this.title = title;
    }

    /**
     * labels are what the list shows and values run in parallel; both lists need matching order
     * and size.
     */
    public ChoiceDialog showChoices(ArrayList<String> labels, ArrayList<String> values,
                                    ChoiceCallback callback){
        final String[] labelArray = labels.toArray(new String[labels.size()]);
        final String[] valArray = values.toArray(new String[values.size()]);
        builder = new AlertDialog.Builder(context);
        // Back presses and outside taps don't close it, so the user must pick an item or press
        // Cancel.
        builder.setCancelable(false);
        // The list displays the value strings; a tap passes the value and the label at the same
        // index, so a shorter label list throws ArrayIndexOutOfBoundsException.
        builder.setItems(valArray, new ChoiceClickListener(this, callback, valArray, labelArray));
        builder.setNegativeButton("Cancel",new ChoiceCancelListener(this, callback));
        builder.setTitle(title);
        AlertDialog dialog = builder.create();
        dialog.show();
        return this;
    }
}
