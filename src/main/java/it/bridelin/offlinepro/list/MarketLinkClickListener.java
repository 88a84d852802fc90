package it.bridelin.offlinepro.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog button handler that opens this app's own market page, built from the package name.
 */
class MarketLinkClickListener implements DialogInterface.OnClickListener {


	final OfflineAdFree activity;

	MarketLinkClickListener(OfflineAdFree activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + activity.getPackageName()
				));
		activity.startActivity(intent);
	}
}
