/*
 * Click handler for the download-all action. When no download is running it only asks for
 * confirmation through a dialog and returns; otherwise it calls the owner's downloadAll directly.
 */
package it.bridelin.offline.common.list;

import android.view.View;

import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offlinepro.R;

class DownloadAllClickListener implements View.OnClickListener {

    final OffLine owner;

    DownloadAllClickListener(OffLine owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View arg0) {
        if (! (owner.downloading)) {
            /* Download all links*/
            DialogHelper.showConfirm(
                    owner,
                    owner.getString(R.string.download),
                    owner.getString(R.string.dialog_download_all),
                    8, -1,
                    null);

            return;
        }
        owner.downloadAll();

    }

}
