/*
 * Click listener that does nothing, so its button just closes the dialog.
 */
package it.bridelin.offline.common.util;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int whichButton) {}
}
