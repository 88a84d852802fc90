/*
 * Activity for editing the download schedule kept in the default SharedPreferences. onCreate wires
 * the views, the repeat adapter and the button listeners. onResume loads the schedule_* keys into
 * the widgets each time the screen shows, and saveData writes them back when Confirm is pressed.
 * The spinner position maps to hours through REPEAT_HOURS, and BootReceiver.scheduleAlarm later
 * reads the same keys.
 */
package it.bridelin.offlinepro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import it.bridelin.offline.common.util.TimePickerWatcher;

public class Scheduling  extends Activity {

	/**
	 * Hours for each spinner position, with 0 meaning a single non-repeating alarm; the order must
	 * match R.array.repeat_array because only the mapped hour value is stored.
	 */
	private static final int[] REPEAT_HOURS=new int[]{0, 3, 6, 12, 24, 7*24};
	
	/**
	 * These two are package-visible so that CheckedChangeListener can toggle them.
	 */
	EditText startTimeField;
	Spinner repeatSpinner;
		
	private CheckBox scheduleEnabledBox;
	private CheckBox wifiOnlyBox;
	private TimePickerWatcher timeHelper;

	protected void saveData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("schedule_enabled", scheduleEnabledBox.isChecked());
		editor.putBoolean("schedule_wifi", wifiOnlyBox.isChecked());
		editor.putInt("schedule_startHour", timeHelper.getHour());
		editor.putInt("schedule_startMinute", timeHelper.getMinute());
		
		// With nothing selected the position is -1, which is clamped to 0; position 3, for
		// example, stores 12.
		editor.putInt("schedule_intervalHour", REPEAT_HOURS[Math.max(0, repeatSpinner.getSelectedItemPosition())]);
		
		// commit writes synchronously, so the values are stored before ConfirmClickListener
		// finishes the activity and the caller schedules the alarm again.
		editor.commit();
		Log.d("OffLine", ">>>>>saveData fine");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scheduling);

		scheduleEnabledBox = findViewById(R.id.cSchedule);
		wifiOnlyBox = findViewById(R.id.cWiFi);
		startTimeField=findViewById(R.id.eStart);
		timeHelper=new TimePickerWatcher(startTimeField, this);
		
		repeatSpinner=findViewById(R.id.sRepeat);
		
		
		Button confirm = findViewById(R.id.confirm);
		confirm.setOnClickListener(new ConfirmClickListener(this));
		Button cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(new CancelClickListener(this));
		
		
		ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(
				this, R.array.repeat_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		repeatAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		repeatSpinner.setAdapter(repeatAdapter);
		
		
		scheduleEnabledBox.setOnCheckedChangeListener(new CheckedChangeListener(this));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		boolean scheduleEnabled=prefs.getBoolean("schedule_enabled", false);
		int startHour=prefs.getInt("schedule_startHour", 0);
		int startMinute= prefs.getInt("schedule_startMinute",  0);
		int interval= prefs.getInt("schedule_intervalHour",  0);
		
		
		scheduleEnabledBox.setChecked(scheduleEnabled);
		// Wi-Fi-only defaults to ticked, while the schedule itself defaults to off.
		wifiOnlyBox.setChecked(prefs.getBoolean("schedule_wifi", true));
		
		timeHelper.setTime(startHour, startMinute);
		
		// A stored interval not found in REPEAT_HOURS falls back to position 0.
		int selIndex=0;
		for( int i=0; i<REPEAT_HOURS.length; i++) {
			if (REPEAT_HOURS[i]==interval) {
				selIndex=i;
				break;
			}
		}
		repeatSpinner.setSelection(selIndex);
		
		// These are set explicitly because setChecked notifies the listener only when the state
		// actually changes.
		startTimeField.setEnabled(scheduleEnabled);
		repeatSpinner.setEnabled(scheduleEnabled);
	}
	
}
