package it.bridelin.offline.common.util;

import android.content.DialogInterface;

/**
 * Item index selects from values and labels, so both arrays must be at least as long as the list
 * shown.
 */
class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ChoiceCallback callback;
    final String[] values;
    final String[] labels;
    ChoiceClickListener(ChoiceDialog dialog, ChoiceCallback callback, String[] values, String[] labels){
        this.callback = callback;
        this.values = values;
        this.labels = labels;
    }
    public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        callback.onSelect(values[item], labels[item]);
    }
}
