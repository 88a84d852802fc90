/*
 * Button click handler that logs the press and passes its stored PrefActivity to the static
 * PrefActivity.backupLinks call.
 */
package it.bridelin.offline.common.util;

import android.util.Log;
import android.view.View;

class BackupClickListener  implements View.OnClickListener {
	final PrefActivity activity;
	
	BackupClickListener(PrefActivity act) {
		activity = act;
	}
	
	@Override
	public void onClick(View view) {
		Log.d("OffLine", "Backup");
		PrefActivity.backupLinks(activity);
	
	}

}
