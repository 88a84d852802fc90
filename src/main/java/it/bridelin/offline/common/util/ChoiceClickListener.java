package it.bridelin.offline.common.util;

import android.content.DialogInterface;

/**
 * Item index selects from labels and values, so both arrays must be at least as long as the list
 * shown.
 */
class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ChoiceCallback callback;
    final String[] labels;
    final String[] values;
    ChoiceClickListener(ChoiceDialog dialog, ChoiceCallback callback, String[] labels, String[] values){
        this.callback = callback;
        this.labels = labels;
        this.values = values;
    }
    public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        callback.onSelect(labels[item], values[item]);
    }
}
