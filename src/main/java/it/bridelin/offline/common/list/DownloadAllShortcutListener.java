/*
 * Button handler that sets the download-all shortcut as the picker's result, then finishes so the
 * result is delivered.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class DownloadAllShortcutListener implements View.OnClickListener {
	final ShortCutActivity activity;

	DownloadAllShortcutListener(ShortCutActivity act) {
		this.activity=act;
	}
	public void onClick(View v) {
        ShortCutActivity.createDownloadAllShortcut(activity);
        activity.finish();
	}


}
