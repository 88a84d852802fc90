/*
 * Confirm button handler that saves the schedule preferences before finishing Scheduling with
 * RESULT_OK, so the caller reads saved values.
 */
package it.bridelin.offlinepro;

import android.app.Activity;
import android.view.View;

class ConfirmClickListener  implements View.OnClickListener {
	final Scheduling scheduling;
	
	ConfirmClickListener(Scheduling sched) {
		scheduling = sched;
	}
	
	@Override
	public void onClick(View view) {
		scheduling.saveData();
		scheduling.setResult(Activity.RESULT_OK);
		scheduling.finish();
	}

}
