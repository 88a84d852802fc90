/*
 * Computes and registers the wake-up alarm that drives scheduled runs. createAlarmIntent builds
 * the broadcast PendingIntent aimed at AlarmReceiver, and scheduleAlarm reads the schedule_*
 * preferences written by the Scheduling screen to set, repeat or cancel that alarm. onReceive
 * registers the alarm again after a reboot, because AlarmManager alarms do not survive one.
 */
package it.bridelin.offlinepro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class BootReceiver  extends BroadcastReceiver {

    /**
     * Creates the pending intent that fires the alarm receiver
     */
    public static PendingIntent createAlarmIntent(Context context) {
    	 // Request code 0 and flags 0 produce matching PendingIntents on every call, so one built
    	 // later can cancel or replace the alarm set with an earlier one.
    	 Intent serviceIntent = new Intent(context, AlarmReceiver.class);
    	 return PendingIntent.getBroadcast(context, 0, serviceIntent, 0);
    
    }
  
    /**
     * pending should match the PendingIntent used before, as createAlarmIntent gives, so that set
     * replaces and cancel removes the earlier alarm; any error is only logged.
     */
    public static void scheduleAlarm(Context context, PendingIntent pending ){
try {
    	SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
    	boolean scheduleEnabled=prefs.getBoolean("schedule_enabled", false);
    	int startHour=prefs.getInt("schedule_startHour", 0);
    	int startMinute= prefs.getInt("schedule_startMinute",  0);
    	int interval= prefs.getInt("schedule_intervalHour",  0);
    	
    	Log.d("OffLine", "  schedule enabled:"+scheduleEnabled+" "+startHour+":"+startMinute+" int:"+interval);
    	
    	
    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	if (scheduleEnabled) {
    		Log.d("OffLine", "  Creo calendar");
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.set(Calendar.HOUR_OF_DAY, startHour);
	    	calendar.set(Calendar.MINUTE, startMinute);
	    	calendar.set(Calendar.SECOND, 0);
	    	calendar.set(Calendar.MILLISECOND, 0);
	    	
	    	Log.d("OffLine", "  CAL:"+calendar.get(Calendar.DAY_OF_MONTH)+" "+calendar.get(Calendar.HOUR_OF_DAY)+calendar.get(Calendar.MINUTE));
	    	Calendar now=Calendar.getInstance();
	    	
	    	// Advance time if already passed
	    	while (calendar.getTimeInMillis() + 2 * 60 * 1000 < now.getTimeInMillis())  {
	    		Log.d("OffLine", "  ...cal:"+calendar.get(Calendar.DAY_OF_MONTH)+" "+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE));
	    		if (interval<=0) calendar.add(Calendar.DAY_OF_YEAR, 1);
	    		else calendar.add(Calendar.HOUR_OF_DAY, interval);
	    	}
	    	
	    	Log.d("OffLine", "Set timer: "+calendar.getTime().toLocaleString());
	    	
	    	if (interval>0)  {
	    		// interval is in hours and is converted to milliseconds in int arithmetic; 168
	    		// hours gives 604,800,000, which still fits.
	    		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval * 60 * 60 * 1000, pending);
	    	} else {
	    		// An interval of 0 registers a single alarm instead of a repeating one.
	    		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
	    	}
    	} else  {
    		Log.d("OffLine", "  Cancell PI");
    		alarmMgr.cancel(pending);
    	}
} catch (Throwable t) {
	Log.e("OffLine", "Error scheduling: "+t);
}
    }
    
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		String actionOnReceived = intent.getAction();

		if (actionOnReceived.equals(Intent.ACTION_BOOT_COMPLETED))  {
			PendingIntent pending=createAlarmIntent(context);
			scheduleAlarm( context, pending );
		}
	}

}
