/*
 * Drives the scheduling form from the list's menu and checks the one alarm it leaves in the alarm
 * manager. The schedule helper opens the form, sets its checkbox, time and repeat choice, saves,
 * and hands the result back to the list; checkAlarm then asserts the alarm's type, interval,
 * receiver and trigger time. The first test also cancels the alarm, replays boot, fires the alarm
 * on Wi-Fi and follows the started NotificationService through its notifications until it stops
 * itself.
 */
package it.bridelin.offlinepro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import it.bridelin.offline.common.NotificationService;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.idle;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule set from the list's menu, the alarm, the boot, and the download the alarm starts. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    /**
     * Milliseconds in an hour; checkAlarm steps a one-shot alarm by 24 of them, a whole day.
     */
    private static final long HOUR = 3600000L;

    @After
    public void stopDownloads() {
        // The download queue is static, so a download left running would carry link ids into the
        // next test.
        TestSupport.stopDownloads();
    }

    /** Menu Scheduling on the list, the form filled in, Save, and the result back in the list. */
    private static void schedule(Activity list, boolean enabled, int hour, int minute, int repeat) {
        // The list answers the menu item by starting the form; that intent is kept to build the
        // form and to return its result against.
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_scheduling));
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity s = Robolectric.buildActivity(Scheduling.class, intent).setup().get();
        ((CheckBox) s.findViewById(R.id.cSchedule)).setChecked(enabled);
        s.findViewById(R.id.eStart).performClick();
        // Clicking the start field opens this picker, and its positive button writes the picked
        // time into the field.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected text has no zero padding: 3 and 15 must read "3:15", and 4 and 5 would read
        // "4:5".
        assertEquals(hour + ":" + minute, ((EditText) s.findViewById(R.id.eStart)).getText().toString());
        ((Spinner) s.findViewById(R.id.sRepeat)).setSelection(repeat);
        s.findViewById(R.id.confirm).performClick();
        assertTrue(s.isFinishing());
        // Form and list are built apart, so the form's result code is passed to the list by hand,
        // with no data intent.
        shadowOf(list).receiveResult(intent, shadowOf(s).getResultCode(), null);
        idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The one alarm: a wake-up for AlarmReceiver at hour:minute today plus whole intervals, the first not past. */
    private static ShadowAlarmManager.ScheduledAlarm checkAlarm(int hour, int minute, long interval) {
        List<ShadowAlarmManager.ScheduledAlarm> list = alarms().getScheduledAlarms();
        assertEquals(1, list.size());
        ShadowAlarmManager.ScheduledAlarm alarm = list.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(interval, alarm.interval);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A one-shot alarm is checked as if it repeated daily: its trigger must fall on the set
        // time plus whole days.
        long step = interval > 0 ? interval : 24 * HOUR;
        long earliest = System.currentTimeMillis() - 120000;
        // With a 6-hour step, set 10:07 and the clock at 10:15, earliest is 10:13, so the trigger
        // must be 16:07: one step after 10:07, and inside [10:13, 16:13).
        assertEquals(0, (alarm.triggerAtTime - c.getTimeInMillis()) % step);
        assertTrue(alarm.triggerAtTime >= earliest && alarm.triggerAtTime < earliest + step);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** As the system does: to each receiver the manifest registers for the intent (Robolectric registers none). */
    private static void deliver(Intent intent) throws Exception {
        // Resolved from the manifest: exactly one receiver must match, built by its no-argument
        // constructor and called on the test thread.
        List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context(), intent);
        idle();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(555);
    }

    private static String text(Notification n) {
        CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT); // completion and error: big text style
        // Gives "title|text", e.g. "Downloading|Download progress: 0 / 1".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + (big != null ? big : n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduleSetFromTheMenuFiresAndDownloadsWithNotifications() throws Exception {
        try (TestSupport.Site site = new TestSupport.Site()) {
            site.pages.put("/index.html", "<html><head><title>T</title></head><body>x</body></html>");
            long id = saveLink(site.url("/index.html"), null, null, null);
            Activity list = startApp();
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // Halving the minute keeps the set time no later than now in this hour, e.g. 10:15
            // gives 10:07, so the first trigger is whole steps later.
            int minute = now.get(Calendar.MINUTE) / 2;
            schedule(list, true, hour, minute, 2); // every 6 hours, Wi-Fi only (the default)
            checkAlarm(hour, minute, 6 * HOUR);

            // a reboot loses the alarm; BOOT_COMPLETED to the receiver the manifest registers sets it again
            AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
            // Cancelling with the alarm's own PendingIntent empties the list, so the next check
            // passes only if boot sets the alarm again.
            am.cancel(alarms().getScheduledAlarms().get(0).operation);
            deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowAlarmManager.ScheduledAlarm alarm = checkAlarm(hour, minute, 6 * HOUR);

            // on Wi-Fi the alarm goes off: AlarmReceiver starts NotificationService
            TestSupport.wifi();
            // Delivering the alarm's saved intent to its receiver reproduces the alarm going off.
            deliver(shadowOf(alarm.operation).getSavedIntent());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
            // Robolectric only records the start, so the service is created and given its command
            // here with start id 1.
            Service service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();

            // waitFor idles the main looper between polls, so queued notification updates get
            // posted; it waits up to 15, then 45, then 5 seconds.
            assertTrue(waitFor(() -> text(notification()).equals("Downloading|Download progress: 0 / 1"), 15000));
            assertTrue(waitFor(() -> text(notification()).startsWith("Download complete|"), 45000));
            assertEquals("Download complete|downloaded 1 sites", text(notification()));
            assertTrue(site.hits.containsKey("/index.html"));
            NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's channel must be registered with the manager.
            assertNotNull(nm.getNotificationChannel(notification().getChannelId()));
            assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        }
    }

    @Test
    public void onceADayIsAOneShotAlarmAndUncheckingCancelsIt() throws Exception {
        Activity list = startApp();
        // Repeat 0 is once a day: one wake-up alarm with no interval.
        schedule(list, true, 3, 15, 0);
        checkAlarm(3, 15, 0);
        // Unchecked, the form saves no alarm at all, whatever time and repeat it is given.
        schedule(list, false, 4, 0, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
