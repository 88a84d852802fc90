package it.bridelin.offline.common.util;

import android.view.View;

/**
 * Exports first, then finishes once the export is sent; on an error the screen stays so its
 * message can be read.
 */
class DialogTextSaveListener implements View.OnClickListener {
    final DialogText dialog;
    DialogTextSaveListener(DialogText dialog){
        this.dialog = dialog;
    }
    public void onClick(View v) {
        if (DialogText.exportLinksToPro(dialog))
            dialog.finish();
    }
}
