/*
 * Click handler that opens the file browser on the backup directory, filtered to .bk files, so the
 * chosen file returns to PrefActivity under request code 2.
 */
package it.bridelin.offline.common.util;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import it.bridelin.offline.common.list.AndroidExplorer;

class RestoreClickListener  implements  View.OnClickListener {
	final PrefActivity activity;
	RestoreClickListener(PrefActivity act) {
		activity = act;
	}
	@Override
	public void onClick(View view) {
		try {
			Log.d("OffLine", "Restore");
			
			Intent intent = new Intent(activity, AndroidExplorer.class);
			File dir = CacheFiles.getBackupDir(activity);
			intent.putExtra("root", dir.toString());
			intent.putExtra("filter", ".bk");
			activity.startActivityForResult(intent, 2);
		} catch (LocalizedException e) {
			String msg = e.describe(activity);
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		} 
	}

}
