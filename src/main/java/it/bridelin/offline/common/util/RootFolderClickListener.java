/*
 * Replaces the root-folder preference's own dialog with DialogText. It dismisses that dialog, then
 * opens DialogText with the current root folder and the root-folder custom flag under request code
 * 3, and PrefActivity.onActivityResult stores the result.
 */
package it.bridelin.offline.common.util;

import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.Log;

import it.bridelin.offlinepro.R;

class RootFolderClickListener implements Preference.OnPreferenceClickListener {
	final PrefActivity activity;

	RootFolderClickListener(
			PrefActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d("OffLine","start intent dialogRoot");
		DialogPreference dialogPreference=(DialogPreference) preference;
		dialogPreference.getDialog().dismiss();

		Intent i=new Intent(this.activity, DialogText.class);
		i.putExtra(DialogText.EXTRA_VALUE, CacheFiles.getStringPref(this.activity, this.activity.getString(R.string.pref_root_folder_key),""));
		i.putExtra(DialogText.EXTRA_TITLE, this.activity.getString(R.string.pref_root_folder_title));
		i.putExtra(DialogText.EXTRA_CUSTOM, DialogText.EXTRA_ROOT_FOLDER);
		this.activity.startActivityForResult(i,3);
		// Returning true marks the click as handled.
		return true;
	}
}
