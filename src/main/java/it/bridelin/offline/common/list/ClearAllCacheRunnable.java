/*
 * Background job that deletes the cache folder of each numeric link id in turn, with a progress
 * dialog showing how far it has got. When it ends it dismisses the dialog and posts a cancel
 * message to the owner's UI handler.
 */
package it.bridelin.offline.common.list;

import android.app.ProgressDialog;
import android.util.Log;

import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offlinepro.R;

 class ClearAllCacheRunnable implements Runnable {


    final OffLine owner;
    final String[] dirs;

    final ProgressDialog dialog;

    ClearAllCacheRunnable(OffLine owner, String[] dirs, ProgressDialog dialog) {
        this.owner = owner;
        this.dirs = dirs;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // Entries containing .nomedia are skipped but still count in the i/length shown, so
            // with three entries the second one reads 2/3.
            for (int i = 0; i < dirs.length; i++) {
                if (!dirs[i].contains(".nomedia")) {
                    try {
                        try {
                            dialog.setMessage(
                                    owner.getString(
                                            R.string.msg_clear_all_cache)
                                            + " " + (i + 1) + "/" + dirs.length);
                        } catch (Exception e) {
                        }
                        // A name that is not a number makes parseLong throw; that is logged below
                        // and the loop moves on to the next folder.
                        OffLine.removeFolder(owner,
                                Long.parseLong(dirs[i]), dialog);
                    } catch (Throwable e) {
                        Log.e("OffLine", e.toString());
                    }
                    // Checked after each folder, so a cancel stops the job only between deletions.
                    if (owner.cancelled) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        } finally {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        DialogHelper.sendCancelMessage(owner.uiHandler);
    }


}
