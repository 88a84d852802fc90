/*
 * Cycles a DialogText's text field through the app's external files directories, using the last
 * character of the button label as the current one-based slot.
 */
package it.bridelin.offline.common.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import java.io.File;

class StorageDirCycleListener implements View.OnClickListener {
    final DialogText dialog;
    StorageDirCycleListener(DialogText dialog){
        this.dialog = dialog;
    }
    @SuppressLint("NewApi")
    public void onClick(View v) {
        try {
            String buttonText = dialog.customButton.getText().toString();
            Log.d("OffLine", "  getExternalFilesDirs...");
            File[] files = dialog.getExternalFilesDirs(null);
            Log.d("OffLine", "  getExternalFilesDirs size: " + files.length);
            int slot = 1;
            try {
                // A label ending in '2' with three directories fills the field with the path of
                // files[1]; a slot above the count falls back to the last directory.
                slot = Integer.parseInt(buttonText.substring(buttonText.length() - 1, buttonText.length()));
                Log.d("OffLine", "  progress:" + slot);
                Log.d("OffLine", "  files size:" + files.length);
                if (slot > files.length) {
                    slot = files.length;
                }
                dialog.editText.setText(files[slot - 1].getAbsolutePath());
            } catch (Exception ex) {
                Log.e("OffLine", " Errore prog: " + ex);
            }
            // Moves to the next slot and wraps to 1 after the count, so with three directories 3
            // becomes 1; the label's last character is then replaced with it.
            slot++;
            if (slot > files.length) {
                slot = 1;
            }
            dialog.customButton.setText(buttonText.substring(0, buttonText.length() - 1) + slot);
        }catch(Throwable t){
            Log.e("OffLine","  progress:"+t);
        }
    }
}
