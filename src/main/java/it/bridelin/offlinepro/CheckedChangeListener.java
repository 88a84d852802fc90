/*
 * Keeps the start-time field and the repeat spinner enabled only while the schedule checkbox is
 * ticked; onResume applies the same rule on load.
 */
package it.bridelin.offlinepro;

import android.widget.CompoundButton;

class CheckedChangeListener  implements CompoundButton.OnCheckedChangeListener {
	final Scheduling scheduling;
	
	CheckedChangeListener(Scheduling sched) {
		scheduling = sched;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		scheduling.startTimeField.setEnabled(isChecked);
		scheduling.repeatSpinner.setEnabled(isChecked);
	}

}
