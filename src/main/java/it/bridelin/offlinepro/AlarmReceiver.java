/*
 * Broadcast receiver fired by the scheduled alarm; it starts NotificationService as a foreground
 * service on API 26 and later and as a plain service before that. Any failure is logged and
 * swallowed, so the broadcast does not crash the app.
 */
package it.bridelin.offlinepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.NotificationService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OffLine", "AlarmReceiver.onReceive");

        Intent serviceIntent = new Intent(context, NotificationService.class);
        Log.d("OffLine", ">>startService");
        try
        {
            // From API 26, starting a service from the background is restricted, so
            // startForegroundService is used; the started service must then call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= 26)
            {
                // do things for phones running Android 8 and above
                Log.d("OffLine", ">>startForegroundService");
                context.startForegroundService(serviceIntent);
            }
            else
            {
                // do things for phones running an SDK before Android 8
                context.startService(serviceIntent);
            }

        }
        catch (Exception e) {
            DebugLog.logException(e, DebugLog.buildMessage("Error starting service:"), "OffLine");

        }
    }
}
