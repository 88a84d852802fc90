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
     * values are what the list shows and labels run in parallel; both lists need matching order
     * and size.
     */
    public ChoiceDialog showChoices(ArrayList<String> values, ArrayList<String> labels,
                                    ChoiceCallback callback){
        final String[] valArray = values.toArray(new String[values.size()]);
        final String[] labelArray = labels.toArray(new String[labels.size()]);
        builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or outside taps never skip the callback.
        builder.setCancelable(false);
        builder.setItems(valArray, new ChoiceClickListener(this, callback, labelArray, valArray));
        builder.setNegativeButton("Cancel",new ChoiceCancelListener(this, callback));
        builder.setTitle(title);
        AlertDialog dialog = builder.create();
        dialog.show();
        return this;
    }
}
