/*
 * Cancel button handler that closes the Scheduling screen with RESULT_CANCELED and does not save
 * the edits.
 */
package it.bridelin.offlinepro;

import android.app.Activity;
import android.view.View;

class CancelClickListener  implements View.OnClickListener {
	final Scheduling scheduling;
	
	CancelClickListener(Scheduling sched) {
		scheduling = sched;
	}
	
	@Override
	public void onClick(View view) {
		scheduling.setResult(Activity.RESULT_CANCELED);
		scheduling.finish();
	}

}
