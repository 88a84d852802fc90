/*
 * Runs a background job that starts downloads of the saved sites and shows a progress
 * notification. doWork holds a partial wake lock and opens the site database. It then passes sites
 * through loopSites, or downloadSingle for one id, and each of these calls downloadSite, which
 * hands the site to the OffLine singleton. Static state on NotificationService (started,
 * startCount, logBuffer) is shared with earlier runs and decides whether this run posts the
 * starting notification and waits. When it owns the run, it polls the active download count every
 * thirty seconds until it reaches zero, then clears started.
 */
package it.bridelin.offline.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import database.SiteDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offlinepro.R;
import network.NetworkSettings;
import update.UpdateChecker;

public class NotificationWorker extends Worker {

    /**
     * Passed to every startDownload call, so download messages are handled on the main thread.
     */
    protected Handler handler = new ProgressHandler(this, Looper.getMainLooper());

    /**
     * Created and opened in doWork before downloadSingle or loopSites use it; both assume an open
     * database.
     */
    SiteDatabase siteDatabase = null;

    private Context context;

    /**
     * Keeps the context for doWork, which uses it for the wake lock, notifications and
     * preferences.
     */
    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        Log.d("OffLine", "NotificationWorker");

        // the channel the service makes in its onCreate, which never runs for the worker
        if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("example.offline.Location.Channel", appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        this.context = appContext;
    }

    /**
     * Starts one site by id with the wifi-only restriction off. If fetchSite gives a null cursor,
     * nothing starts, and the cursor is closed on every path.
     */
    private void downloadSingle(Context applicationContext, long idSite){
        Cursor cursor = null;
        Log.d("OffLine", "downloadSingle");
        NetworkSettings.configure(applicationContext, false);
        try {
            cursor = siteDatabase.fetchSite(idSite);
            if (cursor != null) {
                SiteEntry site = SiteDatabase.toSite(cursor);
                downloadSite(applicationContext, site, false);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Walks every site row. A site downloads when its schedule is forced or when isUpdateDue
     * accepts its lastUpdate. On an empty table moveToFirst is false and nothing starts.
     */
    private void loopSites(Context applicationContext, boolean wifiOnly){
        Cursor cursor = null;
        Log.d("OffLine", "- LoopSites");
        try {
            NetworkSettings.configure(applicationContext, wifiOnly);
            cursor = siteDatabase.querySites(null, null);
            boolean cursorHasElement = cursor.moveToFirst();
            while (cursorHasElement) {
                SiteEntry site = SiteDatabase.toSite(cursor);
                // If the lastUpdate column is absent, getColumnIndexOrThrow throws, and doWork's
                // catch ends the run.
                Long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdate"));
                if (site.schedule.isForced() || UpdateChecker.isUpdateDue(lastUpdate))
                    downloadSite(applicationContext, site, wifiOnly);
                cursorHasElement = cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    private void downloadSite(Context applicationContext, SiteEntry site, boolean wifiOnly){
        // A site with no url is skipped and does not raise started or startCount.
        if (site.url != null) {
            NotificationService.started = true;
            NotificationService.startCount++;
            // Stamps the run's wifi setting on the site before it is handed over.
            site.wifiOnly = wifiOnly;
            OffLine.getInstance().startDownload(applicationContext, handler, site);
        }
    }

    @NonNull
    @Override
    public final ListenableWorker.Result doWork() {
        Log.d("OffLine", "doWork");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The partial lock keeps the CPU running through the thirty-second sleeps below; the
        // finally block releases it.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NotificationWorker.class.getCanonicalName());
        wakeLock.acquire();

        Long[] params = new Long[1];
        params[0] = -1L;
        // A value of -1 selects loopSites; a non-negative id would select downloadSingle.
        Long siteId = params[0];

        NotificationManager notificationManager;
        long when;

        // a previous run is still downloading: skip the initial notification and the wait loop
        boolean gestioneInvisibile = NotificationService.started && OffLine.getInstance().getActiveDownloads() > 0 && NotificationService.logBuffer != null;
        Context applicationContext = context.getApplicationContext();
        Log.d("OffLine","doInBackground - Active Offline: " + OffLine.active);
        // Only a run that owns the work resets the counters, clears the log buffer and posts
        // notification 555.
        if (!gestioneInvisibile) {
            NotificationService.startCount = 0;
            NotificationService.logBuffer = new StringBuilder();
            Log.d("OffLine","- inviaNotificaIniziale");
            notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            when = System.currentTimeMillis();
            Notification notification = NotificationService.buildNotification(applicationContext, applicationContext,
                    applicationContext.getString(R.string.sc_downloading), "Download progress: starting", when);
            notificationManager.notify(555, notification);
        }
        // Called before any download is started on the singleton.
        OffLine.getInstance().prepare();
        siteDatabase = new SiteDatabase(applicationContext);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Defaults to wifi-only when the preference has never been set.
        boolean wifiOnly = preferences.getBoolean("schedule_wifi", true);

        try {
            siteDatabase.open();
            if (siteId >= 0) {
                downloadSingle(applicationContext, siteId);
            } else {
                loopSites(applicationContext, wifiOnly);
            }

            // When gestioneInvisibile is true the worker returns right after starting its
            // downloads and leaves started set for the earlier run.
            if (!gestioneInvisibile) {
                int numRemained = OffLine.getInstance().getActiveDownloads();
                while(numRemained>0){
                    Log.d("OffLine","  onProgressUpdate - siti rimanenti: " + numRemained);
                    // An interruption here jumps to the catch, which skips resetting started.
                    Thread.sleep(30000);
                    numRemained = OffLine.getInstance().getActiveDownloads();
                }
                Log.d("OffLine","  FINE");
                NotificationService.started = false;
            }
        }
        catch (Exception ecc){
            try {
                Log.d("OffLine","Eccexione: " + ecc);
            } catch (Exception e) {}
        }
        finally {
            // Close the database and release the wake lock on every path, including after an
            // exception.
            if (siteDatabase != null)
                siteDatabase.close();
            wakeLock.release();
        }

        // Success is returned on every path, whether or not any download started.
        return new ListenableWorker.Result.Success();
    }
}
