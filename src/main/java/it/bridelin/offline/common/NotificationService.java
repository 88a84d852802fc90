/*
 * Service that runs a scheduled download for the site id in each start intent while holding a
 * partial wake lock. On API 26 and later onCreate registers the notification channel and moves the
 * service to the foreground; buildNotification makes ongoing notifications on that channel that
 * open the class ClassResolver.getOffLineClass resolves. Each start, through onStartCommand or
 * onStart, hands the id to a new ScheduledDownloadTask.
 */
package it.bridelin.offline.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import it.bridelin.offlinepro.R;

public class NotificationService extends Service
{
    /**
     * The class's full name serves as the wake lock tag.
     */
    private static final String wakeLockTag = NotificationService.class.getName();

    static volatile int startCount;
    static volatile StringBuilder logBuffer;
    static volatile boolean started;

    private PowerManager.WakeLock wakeLock;
    /**
     * Five frames of a download icon; buildNotification uses only the first.
     */
    static final int[] downloadAnimFrames = { R.drawable.stat_sys_download_anim1,
            R.drawable.stat_sys_download_anim2, R.drawable.stat_sys_download_anim3,
            R.drawable.stat_sys_download_anim4, R.drawable.stat_sys_download_anim5 };

    static Notification buildNotification(
        Context service,
        Context ctx, 
        String title, 
        String message,
        long when)
    {
        // Tapping the notification starts the resolved class; request code and flags are both 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            ctx,
            0,
            new Intent(ctx,ClassResolver.getOffLineClass()),
            0
        );
        // Same channel id that onCreate registers on API 26 and later.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
            service, "example.offline.Location.Channel");
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.stat_sys_download_anim1);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setWhen(when);
        return builder.build();
    }

    /**
     * Each start takes a new wake lock in place of the one before, held until onDestroy; an id of
     * -1 is passed when the intent has no "_id" extra.
     */
    private void handleIntent(Intent intent)
    {
        Log.d("OffLine","handleIntent");
        long idsite = intent.getLongExtra("_id", -1);
        // "power" is the value of Context.POWER_SERVICE.
        PowerManager pm = (PowerManager) getSystemService("power");
        // The wake lock field is overwritten on every start, so the earlier lock is released first
        // and onDestroy releases the last.
        if (this.wakeLock != null) this.wakeLock.release();
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, wakeLockTag);
        this.wakeLock.acquire();
        // The task runs in the background; the wake lock stays held after this returns, until the
        // next start or onDestroy.
        new ScheduledDownloadTask(this).execute(new Long[] { Long.valueOf(idsite) });
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        Log.d("OffLine","NotificationService->onCreate");
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationChannel channel = new NotificationChannel("example.offline.Location.Channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                channel.setDescription("Channel desc");
                Notification.Builder builder =new  Notification.Builder(this, "example.offline.Location.Channel")
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Scheduled download")
                        .setAutoCancel(true);
                Notification notification = builder.build();

                // On failure the exception is only logged and the service keeps running without
                // foreground status.
                startForeground(555,notification);
            } catch (Exception ex) {
                Log.e("OffLine",ex.toString());
            }
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Expects at least one start to have set wakeLock before the service is destroyed.
        this.wakeLock.release();
    }

    /**
     * Because onStartCommand is overridden without calling super, starts arrive there; both paths
     * end in handleIntent.
     */
    public void onStart(Intent intent, int startId)
    {
        handleIntent(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("OffLine","onStartCommand");
        handleIntent(intent);
        // Not sticky, so the system does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }
}
