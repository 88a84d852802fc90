/*
 * Receives the outcome of the licensing library's check for the activity: an error code, an allow
 * result or a don't-allow result. The error and don't-allow branches log first and then return
 * early if the activity is finishing, so a closing screen shows no message or dialog. Otherwise
 * the result is shown through OfflineAdFree.showMessage.
 */
package it.bridelin.offlinepro.list;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.licensing.j;
import com.android.vending.licensing.k;

import it.bridelin.offlinepro.R;

/**
 * Handles the result of the license check.
 */
class LicenseCallback implements k {

	final OfflineAdFree activity;

	LicenseCallback(OfflineAdFree activity, ZipFilesTask zipTask)
	{		
		this.activity = activity;
	}

	@Override		
	public void b(j errorCode) {

		Log.e("OffLine", "Application error: " + errorCode);

		if (activity.isFinishing())
			return;

		String result = String.format(activity.getString(R.string.application_error), errorCode);
		OfflineAdFree.showMessage(activity, result);	
	}

	@Override		
	public void c() {
		// The allow branch stores the current os.version system property in the default shared
		// preferences before the finishing check, so the value is saved even when nothing is
		// shown.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = p.edit();
		editor.putString("osv", System.getProperty("os.version"));
		editor.commit();

		if (activity.isFinishing())
			return;

		Log.d("OffLine", "allow");	
		OfflineAdFree.showMessage(activity, "License OK");
	}

	@Override		
	public void a() {

		Log.d("OffLine", "dontAllow");	
		if (activity.isFinishing())
			return;

		OfflineAdFree.showMessage(activity, activity.getString(R.string.unlicensed_dialog_title));
		activity.showDialog(1);		
	}
}
