/*
 * An AsyncTask started by NotificationService that queues saved sites with the shared download
 * manager and reports progress in notification 555. doInBackground takes a link id: zero or more
 * downloads that one site; a negative id downloads every site whose options choose the default
 * update or whose lastUpdate is null or zero. It first waits for Wi-Fi or any network, then adds
 * each site through addSite with a ProgressHandler. When no other run was active, it also posts
 * the starting notification, polls the manager's pending count every 30 seconds to refresh the
 * progress, and finally posts the completion message. The static counters on NotificationService
 * (started, startCount, logBuffer) are shared across runs, and onPostExecute stops the service.
 */
package it.bridelin.offline.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offlinepro.R;
import app.debug.log.util.DebugLog;

class ScheduledDownloadTask extends AsyncTask
{
    /**
     * Owning service, used for the application context, the notification manager and stopSelf.
     */
    final NotificationService service;
    /**
     * Index into NotificationService.downloadAnimFrames; it advances on each progress update and
     * wraps back to 0.
     */
    private int iconIndex = 0;
    /**
     * Passed to addSite with every queued site; it is built around this task.
     */
    protected Handler handler = new ProgressHandler(this);
    LinkDatabase siteDb = null;
    /**
     * Set by the starting notification in doInBackground and replaced by each progress update,
     * whose icon is taken from the animation frames.
     */
    private Notification notification = null;

    @Override
    protected Object doInBackground(Object[] params) {
        // params must be a Long array; element 0 is the link id, and a negative value means all
        // sites.
        long nLinkId = ((Long[]) params)[0];
        // Another run counts as active only when started is set, the manager still has pending
        // downloads and a log buffer exists. In that case this run does not reset the counters,
        // does not post the starting notification and skips the polling loop.
        boolean isOffLineRunning = NotificationService.started && OffLine.getDownloadManager().pendingCount() > 0 && NotificationService.logBuffer != null;
        Context context = this.service.getApplicationContext();
        Log.d("OffLine", DebugLog.buildMessage("doInBackground - Active Offline: ").append(OffLine.active).toString());
        if (!isOffLineRunning) {
            NotificationService.startCount = 0;
            NotificationService.logBuffer = new StringBuilder();
            Log.d("OffLine", "- inviaNotificaIniziale");
            NotificationManager notificationManager = (NotificationManager) this.service.getSystemService("notification");
            this.notification = NotificationService.buildNotification(this.service, context, context.getString(R.string.sc_downloading), "Download progress: starting", System.currentTimeMillis());
            notificationManager.notify(555, this.notification);
        }
        // Resumes the manager before any site is queued.
        OffLine.getDownloadManager().resume();
        this.siteDb = new LinkDatabase(context);
        // The schedule_wifi preference, true by default, makes waitForConnectivity require Wi-Fi
        // and is also copied into each site's offline flag.
        boolean isWifiEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("schedule_wifi", true);
        try {
            try {
                this.siteDb.open();
                if (nLinkId >= 0) {
                    downloadSingle(context, nLinkId, isWifiEnabled);
                } else {
                    downloadAll(context, isWifiEnabled);
                }
                if (!isOffLineRunning) {
                    // keep the progress notification updated until no download is left
                    int remaining  = OffLine.getDownloadManager().pendingCount();
                    // For example, with 5 pending the notification shows progress, the task sleeps
                    // 30 s and re-reads the count. Once it reaches 0, -1 posts the completion
                    // message and started is cleared.
                    while (remaining > 0) {
                        updateProgress(new Integer(remaining));
                        Thread.sleep(30000L);
                        remaining = OffLine.getDownloadManager().pendingCount();
                    }
                    updateProgress(new Integer(-1));
                    NotificationService.started = false;
                }
            } catch (Exception e) {
                try {
                    // The error notification is wrapped so that a failure while posting it does
                    // not escape doInBackground.
                    showError(context, e);
                } catch (Exception e2) {
                }
                if (this.siteDb != null) {
                    this.siteDb.close();
                }
            }
        } finally {
            if (this.siteDb != null) {
                this.siteDb.close();
            }
        }
        // onPostExecute does not read this result; it only stops the service.
        return new Integer(0);
    }

    ScheduledDownloadTask(NotificationService notificationService) {
        this.service = notificationService;
    }

    private void downloadSingle(Context context, long nLinkId, boolean isWifiEnabled) {
        Cursor cursor = null;
        Log.d("OffLine", "downloadSingle");
        // Connectivity is awaited before the record is read. A null cursor means no site is
        // queued.
        waitForConnectivity(context, isWifiEnabled);
        try {
            cursor = this.siteDb.getLinkCursor(nLinkId);
            if (cursor != null) {
                LinkRecord site = LinkDatabase.fromCursor(cursor);
                downloadSite(context, site, isWifiEnabled);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void downloadAll(Context context, boolean isWifiEnabled) {
        Cursor cursor = null;
        Log.d("OffLine", "- LoopSites");
        try {
            waitForConnectivity(context, isWifiEnabled);
            cursor = this.siteDb.queryLinks(null, null);
            // Walks every stored link and queues only those that are due, per the condition below.
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                LinkRecord site = LinkDatabase.fromCursor(cursor);
                Long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdate"));
                if (site.options.isUpdateDefault() || StringUtils.isNullOrZero(lastUpdated)) {
                    downloadSite(context, site, isWifiEnabled);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void downloadSite(Context context, LinkRecord site, boolean isWifiEnabled) {
        // Records without a URL are skipped. Each queued site sets started and raises startCount,
        // which is the denominator of the progress text.
        if (site.url != null) {
            NotificationService.started = true;
            NotificationService.startCount = NotificationService.startCount + 1;
            site.offline = isWifiEnabled;
            OffLine.getDownloadManager().addSite(context, this.handler, site);
        }
    }

    /**
     * In Wi-Fi mode it switches Wi-Fi on, starts a scan and waits 4 s. It then polls until Wi-Fi
     * is available, and again until it is connected. Each poll starts with tries at 30 and sleeps
     * 3 s per miss, so a phase throws error_no_wifi after 31 sleeps, about 93 s.
     */
    private void waitForConnectivity(Context context, boolean wifiOnly) {
        int tries;
        if (wifiOnly) {
            WifiManager wm = (WifiManager) context.getSystemService("wifi");
            if (wm != null) {
                wm.setWifiEnabled(true);
                wm.startScan();
                try {
                    Thread.sleep(4000L);
                } catch (Exception e) {
                }
            }
        }
        Log.d("OffLine", "- Wait for connectivity...");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (wifiOnly) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            for (tries = 30; wifiInfo == null || !wifiInfo.isAvailable(); tries--) {
                if (tries < 0) {
                    throw new LocalizedException(R.string.error_no_wifi);
                }
                try {
                    Thread.sleep(3000L);
                } catch (Exception ex) {
                }
                wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            for (tries = 30; wifiInfo == null || !wifiInfo.isConnected(); tries--) {
                if (tries < 0) {
                    throw new LocalizedException(R.string.error_no_wifi);
                }
                try {
                    Thread.sleep(3000L);
                } catch (Exception ex2) {
                }
                wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            return;
        }
        // Without the Wi-Fi requirement, any active network must be both available and connected,
        // with the same 31 × 3 s limit before error_no_network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        for (tries = 30; info == null || !info.isAvailable() || !info.isConnected(); tries--) {
            if (tries < 0) {
                throw new LocalizedException(R.string.error_no_network);
            }
            try {
                Thread.sleep(3000L);
            } catch (Exception ex3) {
            }
            info = cm.getActiveNetworkInfo();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Integer[]) progress);
    }

    public void showError(Context context, Exception ex) {
        String msg = ex.getMessage();
        if (ex instanceof LocalizedException) {
            LocalizedException le = (LocalizedException) ex;
            if (le.getResId() == R.id.intestazione) {
                le.setResId(R.id.italic);
            }
            // A LocalizedException builds its message from a resource through describe; other
            // exceptions use getMessage.
            msg = le.describe(context);
        }
        NotificationManager notificationManager = (NotificationManager) this.service.getSystemService("notification");
        // From API 22 the compat builder is used with auto-cancel; older devices get the shared
        // builder with FLAG_AUTO_CANCEL.
        if (Build.VERSION.SDK_INT >= 22) {
            Notification errorNotification = buildNotification(context, context.getString(R.string.sc_download_error), msg);
            notificationManager.notify(555, errorNotification);
            return;
        }
        Notification errorNotification = NotificationService.buildNotification(this.service, context, context.getString(R.string.sc_download_error), msg, System.currentTimeMillis());
        errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(555, errorNotification);
    }

    /**
     * Builds an auto-cancelling notification on a fixed channel, with the message in big-text
     * style; tapping it opens the class from ClassResolver.getOffLineClass.
     */
    private Notification buildNotification(Context context, String title, String message) {
        Log.d("OffLine", "use NotificationCompat");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "example.offline.Location.Channel");
        builder.setSmallIcon(R.drawable.stat_sys_download_anim1);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        Intent intent = new Intent(context, ClassResolver.getOffLineClass());
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        builder.setAutoCancel(true);
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        return builder.build();
    }

    /**
     * A progress value of 999 is ignored, 0 or more is the pending count, and a negative value
     * means the run has finished.
     */
    protected void updateProgress(Integer... progress) {
        StringBuilder buf;
        Context context = this.service.getApplicationContext();
        this.iconIndex++;
        if (this.iconIndex >= NotificationService.downloadAnimFrames.length) {
            this.iconIndex = 0;
        }
        int remaining = progress[0].intValue();
        Log.d("OffLine", "Progress: " + remaining + " / " + NotificationService.startCount);
        if (remaining != 999) {
            NotificationManager notificationManager = (NotificationManager) this.service.getSystemService("notification");
            this.notification.icon = NotificationService.downloadAnimFrames[this.iconIndex];
            if (remaining >= 0) {
                String title = context.getString(R.string.sc_downloading);
                this.notification.defaults = 0;
                // More pending than startCount means sites were queued after counting began, so
                // startCount is raised and the done count cannot go below zero. For example, with
                // startCount 4 and 1 pending the text reads "Download progress: 3 / 4".
                if (remaining > NotificationService.startCount) {
                    NotificationService.startCount = remaining;
                }
                buf = DebugLog.buildMessage("Download progress: ");
                buf.append(NotificationService.startCount - remaining).append(" / ").append(NotificationService.startCount);
                this.notification = NotificationService.buildNotification(this.service, context, title, buf.toString(), System.currentTimeMillis());
                notificationManager.notify(555, this.notification);
                return;
            }
            String msg;
            // On completion it shows the collected log if any; otherwise it shows "downloaded N
            // sites" with N taken from startCount.
            if (NotificationService.logBuffer.length() > 0) {
                msg = NotificationService.logBuffer.toString();
            } else {
                buf = DebugLog.buildMessage("downloaded ");
                buf.append(NotificationService.startCount).append(" sites");
                msg = buf.toString();
            }
            notificationManager.notify(555, buildNotification(context, context.getString(R.string.sc_download_completed), msg));
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        this.service.stopSelf();
    }
}
