/*
 * Background job that deletes the cache folder of one link id. Whatever happens, it then dismisses
 * the progress dialog if it is still showing and posts a cancel message to the owner's UI handler.
 */
package it.bridelin.offline.common.list;

import android.app.ProgressDialog;
import android.util.Log;

import it.bridelin.offline.common.util.DialogHelper;

 class LinkCacheRunnable implements Runnable {

    final OffLine owner;
    final ProgressDialog dialog;
    final long id;

    LinkCacheRunnable(OffLine owner, long rowId, ProgressDialog dialog) {
        this.owner = owner;
        id = rowId;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            OffLine.removeFolder(owner, id, dialog);
        } catch (Throwable e) {
            Log.e("OffLine", e.toString());
        } finally {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        DialogHelper.sendCancelMessage(owner.uiHandler);
    }

}
