/*
 * Logs each new value and returns true, so every change is accepted and saved; the activity
 * argument is ignored.
 */
package it.bridelin.offline.common.util;

import android.preference.Preference;
import android.util.Log;

class PreferenceChangeLogger implements Preference.OnPreferenceChangeListener {
	PreferenceChangeLogger(
			PrefActivity activity) {
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.d("OffLine","onPreferenceChange: "+newValue);
		return true;
	}
}
