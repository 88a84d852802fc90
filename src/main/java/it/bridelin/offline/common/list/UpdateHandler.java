/*
 * Handles progress messages in which arg1 is a link id (pos) and arg2 a percent; the optional
 * bundle may add an error text, a page title and a redirected URL. The pair -2/-2 instead starts a
 * clear-all-cache job on a new thread. Other messages update the link in the owner's database,
 * reload the list and refresh the downloading state.
 */
package it.bridelin.offline.common.list;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offlinepro.R;

class UpdateHandler extends Handler {

    final OffLine owner;

    UpdateHandler(OffLine owner) {
        this.owner = owner;
    }



    @Override
    public void handleMessage(Message msg) {
        int pos = msg.arg1;
        int percent = msg.arg2;
        Bundle data = msg.getData();
        String error = data == null ? null : data.getString("error");
        String title = data == null ? null : data.getString("link_title");
        String redirectedUrl = data == null ? null : data.getString("link_redirected");
        // pos and percent both -2 is the clear-cache request; any other pair is treated as
        // progress.
        if ((pos == -2) && (percent == -2)) {
            // Cezione clear cache ----------------------------------------------
            owner.cancelled = false;
            String[] folders;
            try {
                File dir = CacheFiles.getCacheDir(owner);
                folders = dir.list();
                if (folders.length > 0) {
                    ProgressDialog alertDialog = owner.showProgress(
                            folders.length, owner.getString(R.string.msg_clear_all_cache));
                    new Thread(
                            new ClearAllCacheRunnable(owner, folders, alertDialog)).start();
                }
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
                owner.showError(owner, e, null);
            }
        } else {
            // percent -1 with an error text shows that text as a short toast.
            if ((percent == -1) && (error != null)) {
                Toast.makeText(owner, error, Toast.LENGTH_SHORT).show();
            }
            try {
                // Only stored when the link has no title yet, so an existing title is kept.
                if ((pos >= 0) && (title != null)) {
                    owner.cacheDb.updateTitleIfEmpty(pos, title);
                    owner.reloadList();
                }
                if ((pos >= 0) && (redirectedUrl != null)) {
                    owner.cacheDb.updateLink(pos, redirectedUrl);
                    owner.reloadList();
                }
                // percent -1, or 100 and above, reloads the list; only 100 and above with a real
                // id also stamps lastUpdate.
                if ((percent == -1) || (percent >= 100)) {
                    if ((percent >= 100) && (pos >= 0)) {
                        owner.cacheDb.updateLastUpdate(pos);
                    }


                    owner.reloadList();
                }
                // Recomputed after every message, so the downloading flag follows the download
                // manager rather than the message.
                if (OffLine.getDownloadManager().hasActiveSites()) {
                    owner.setDownloadingState(true);
                } else {
                    owner.setDownloadingState(false);
                }
                ((NoteCursorAdapter)owner.getListAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("OffLine", "handleMessage error: " + e);
            }
        }
    }

}
