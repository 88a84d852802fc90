/*
 * Runnable that turns off the activity's indeterminate title progress indicator when it is run.
 */
package it.bridelin.offlinepro.list;

class HideProgressRunnable implements Runnable {

	final OfflineAdFree activity;

	HideProgressRunnable(OfflineAdFree activity)
	{
		this.activity = activity;
	}

	public void run() {
		activity.setProgressBarIndeterminateVisibility(false);
	}
}
