package it.bridelin.offline.common.util;

import android.view.View;

/**
 * Exports first, then finishes, so the export runs while the screen is still alive.
 */
class DialogTextSaveListener implements View.OnClickListener {
    final DialogText dialog;
    DialogTextSaveListener(DialogText dialog){
        this.dialog = dialog;
    }
    public void onClick(View v) {
        DialogText.exportLinksToPro(dialog);
        dialog.finish();
    }
}
