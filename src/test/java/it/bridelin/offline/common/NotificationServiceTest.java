/*
 * Drives NotificationService under Robolectric against a local test site. The checks cover which
 * saved links a scheduled run fetches, which last-update stamps it sets, the notification it posts
 * and the wake lock it holds. Each test first sets schedule_wifi to false, then starts the service
 * with an intent and polls notification 555 until its title shows how the run ended. Downloads
 * still running are stopped after every test, so the next test starts with an idle queue and an
 * unused server.
 */
package it.bridelin.offline.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;
import it.bridelin.offlinepro.list.OfflineAdFree;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.lastUpdate;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scheduled run while the list is closed: which links are due, what the handler keeps, the notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @After
    public void stopDownloads() {
        // This runs after every test, so a run still downloading cannot write to the database or
        // hit the server that the next test uses.
        TestSupport.stopDownloads();
    }

    private static long updatedLink(String url, String options) {
        // The link is saved and its last update is stamped at once, so it looks already fetched.
        // The id is returned for the later lastUpdate checks.
        long id = saveLink(url, options, null, null);
        LinkDatabase db = new LinkDatabase(context()).open();
        db.updateLastUpdate(id);
        db.close();
        return id;
    }

    private static String text() {
        // Reads notification 555 through the shadow NotificationManager. The title and the big
        // text are joined with a bar, so one string comparison checks both.
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(555);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    private static void start(Intent intent) {
        // Each call builds a new service instance and delivers a single start command with start
        // id 1. The run finishes later, so callers poll for its notification.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void dueLinksAreDownloadedAndFailuresReported() throws Exception {
        try (TestSupport.Site s = new TestSupport.Site()) {
            for (String p : new String[] {"/default.html", "/never.html", "/notdue.html"}) {
                s.pages.put(p, "<html><body>" + p + "</body></html>");
            }
            long byDefault = updatedLink(s.url("/default.html"), null); // UTD is on by default
            long never = saveLink(s.url("/never.html"), "V6;UTD0;", null, null);
            long notDue = updatedLink(s.url("/notdue.html"), "V6;UTD0;");
            // gone.html is never put into the site's pages, so the server has nothing to serve for
            // it. The run reports it with the no-url message.
            long gone = saveLink(s.url("/gone.html"), null, null, null);
            long before = lastUpdate(byDefault);
            // the list was open and is closed again; any network will do
            Robolectric.buildActivity(OfflineAdFree.class).setup().pause().stop().destroy();
            PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("schedule_wifi", false).commit();

            start(new Intent(context(), NotificationService.class));
            // Waits up to 45 s for the title to become Download complete. The big text then holds
            // the no-url message followed by each failed link, here only gone.html.
            assertTrue(waitFor(() -> text().startsWith("Download complete|"), 45000));
            assertEquals("Download complete|\n" + context().getString(R.string.error_no_url) + s.url("/gone.html"), text());
            assertTrue(s.hits.containsKey("/default.html") && s.hits.containsKey("/never.html") && s.hits.containsKey("/gone.html"));
            // notdue.html was stamped just before the run, so it is not due and the server is
            // never asked for it. The never-updated link and the link on default options are
            // fetched.
            assertFalse(s.hits.containsKey("/notdue.html"));
            // The stamp on the default link must move forward, which shows it was downloaded again
            // and not skipped. gone.html keeps 0 because its download failed.
            assertTrue(lastUpdate(byDefault) > before && lastUpdate(never) != 0);
            assertEquals(0, lastUpdate(gone));

            // "save and download" of a link deleted meanwhile: the run fails with the error notification
            LinkDatabase db = new LinkDatabase(context()).open();
            db.deleteLink(never);
            db.close();
            // The _id extra names the link that was just deleted. With no row to load, the run
            // posts Download error instead of Download complete.
            start(new Intent(context(), NotificationService.class).putExtra("_id", never));
            assertTrue(waitFor(() -> text().startsWith("Download error|"), 10000));
        }
    }

    @Test
    public void aSecondStartLeavesOneWakeLockThatDestroyReleases() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("schedule_wifi", false).commit();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // a link that is not there: each run ends at once with the error notification
        ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class,
                new Intent(context(), NotificationService.class).putExtra("_id", 999L)).create().startCommand(0, 1);
        // This is read right after the first start command, so it is the wake lock that start
        // acquired.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(waitFor(() -> text().startsWith("Download error|"), 10000));
        // Cancelling clears notification 555, so the next wait can only match the notification
        // posted by the second run.
        nm.cancelAll();
        c.startCommand(0, 2);
        // The second start command on the same service must release the first wake lock before it
        // takes a new one, so only one lock is held at a time.
        assertFalse(first.isHeld());
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(555) != null && text().startsWith("Download error|"), 10000));
        c.destroy();
        // Destroying the service must release the wake lock that the second start took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
