/*
 * Robolectric tests that drive the link list through its context and options menus and check the
 * effects on cache folders, database rows, started intents and cookies. Links are saved before
 * startApp so the list loads them, and cachePage fakes a finished download by writing a page into
 * the link's folder. Folder removal runs in the background, so those checks poll with waitFor for
 * up to five seconds. Started screens are popped from the shadow's queue, through chosen for
 * chooser intents and started for a given class. Dialog screens are built by hand, and their
 * result is fed back to the list.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.DialogText;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffLineTest {

    /** A saved page in the cache folder of the link, as a download leaves it. */
    static File cachePage(long id) throws Exception {
        // The folder is named after the link's id. mkdirs also creates the cache root if it is
        // absent, and its result is ignored because the folder may already exist.
        File dir = new File(CacheFiles.getCacheDir(context()), String.valueOf(id));
        dir.mkdirs();
        File page = new File(dir, "_h_.html");
        TestSupport.write(page, "<html>saved</html>");
        // Returns the folder rather than the page, because the tests check that the whole folder
        // disappears.
        return dir;
    }

    @Test
    public void deleteClearOneCacheAndClearAll() throws Exception {
        long a = saveLink("http://127.0.0.1:9/a.html", null, "A", null);
        long b = saveLink("http://127.0.0.1:9/b.html", null, "B", null);
        long c = saveLink("http://127.0.0.1:9/c.html", null, "C", null);
        File dirA = cachePage(a), dirB = cachePage(b), dirC = cachePage(c);
        OffLine list = (OffLine) TestSupport.startApp();
        // Gives b a last-update value first. The later wait for column 3 of b's row to reach zero
        // can then only pass if the context action resets it.
        list.cacheDb.updateLastUpdate(b);

        // Context item 6 on b removes only b's folder and keeps its row. The dirA check shows that
        // other links' pages stay.
        list.onContextItemSelected(contextItem(6, 1, b));
        assertTrue(TestSupport.waitFor(() -> !dirB.exists(), 5000));
        assertTrue(TestSupport.waitFor(() -> list.cacheDb.getLinkCursor(b).getLong(3) == 0, 5000));
        assertTrue(dirA.exists());

        // Context item 2 on a needs confirmation. After yes(), a's row is gone, so its cursor has
        // no rows, and the list shows two of the three links.
        list.onContextItemSelected(contextItem(2, 0, a));
        TestSupport.yes();
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(0, list.cacheDb.getLinkCursor(a).getCount());
        assertTrue(TestSupport.waitFor(() -> !dirA.exists(), 5000));

        // Clearing the whole cache is also confirmed. It removes the remaining folder C but keeps
        // every row, so the adapter count stays at 2.
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_clearCache));
        TestSupport.yes();
        assertTrue(TestSupport.waitFor(() -> !dirC.exists(), 5000));
        assertEquals(2, list.getListAdapter().getCount());
    }

    @Test
    public void shareThePageTheLinkAndReportAProblem() throws Exception {
        // As on a device, the public Downloads folder (the app's default root) lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The options string is stored so the problem report built below can quote it.
        long id = saveLink("http://127.0.0.1:9/a.html", "V6;DEP2;", "Page A", null);
        cachePage(id);
        OffLine list = (OffLine) TestSupport.startApp();
        // Drops the screens started during startup, so chosen reads only what the context items
        // start.
        shadowOf(list).clearNextStartedActivities();

        // Context item 10 opens the saved page as text/html through the app's FileProvider
        // authority. Only the end of the URI path is checked, because its prefix depends on the
        // provider's path mapping.
        list.onContextItemSelected(contextItem(10, 0, id));
        Intent page = chosen(list);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("text/html", page.getType());
        Uri uri = page.getData();
        assertEquals("it.bridelin.offlinepro.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/cache/" + id + "/_h_.html"));

        // Context item 14 shares the link's URL as the text and its title as the subject.
        list.onContextItemSelected(contextItem(14, 0, id));
        Intent link = chosen(list);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals("http://127.0.0.1:9/a.html", link.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Page A", link.getStringExtra(Intent.EXTRA_SUBJECT));

        // Context item 9 mails a report to one address. Its body opens with the link and options
        // lines and later carries the version and API line.
        list.onContextItemSelected(contextItem(9, 0, id));
        Intent mail = chosen(list);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Link: http://127.0.0.1:9/a.html\nOptions: V6;DEP2;\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nV.1.0 - API: "));
    }

    private static Intent chosen(Activity list) {
        // getNextStartedActivity removes the intent from the queue, so successive calls read
        // successive launches in order.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void passwordGatesTheList() throws Exception {
        // Stores "Secret", then types "wrong" and "secret". The first answer is refused and the
        // list starts a new prompt. The second answer differs only in case and is accepted, so the
        // check ignores case.
        CacheFiles.putStringPref(context(), context().getString(R.string.pref_password_key), "Secret");
        saveLink("http://127.0.0.1:9/a.html", null, "A", null);
        OffLine list = (OffLine) TestSupport.startApp();
        // The list has no adapter until the password is accepted.
        assertNull(list.getListAdapter());

        for (String typed : new String[]{"wrong", "secret"}) {
            Intent ask = started(list, DialogText.class);
            assertNull(list.getListAdapter());
            ActivityController<DialogText> dialog = Robolectric.buildActivity(DialogText.class, ask).setup();
            ((EditText) dialog.get().findViewById(R.id.editText)).setText(typed);
            dialog.get().findViewById(R.id.confirm).performClick();
            // Passes the dialog's result code and intent to the list, as the framework would on
            // return.
            shadowOf(list).receiveResult(ask, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
        }
        assertEquals(1, list.getListAdapter().getCount());

        // A fresh start asks again. Pressing cancel instead of confirm finishes the list.
        OffLine again = (OffLine) TestSupport.startApp();
        Intent ask = started(again, DialogText.class);
        DialogText dialog = Robolectric.buildActivity(DialogText.class, ask).setup().get();
        dialog.findViewById(R.id.cancel).performClick();
        shadowOf(again).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(again.isFinishing());
    }

    /** The last activity of this class the screen started; others started after it are passed over. */
    static Intent started(Activity activity, Class<?> cls) {
        // Pops intents in start order and returns the first one whose component names the class.
        // Intents ahead of it, including those with no component, are consumed. Intents after it
        // stay queued.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        // Reached when the queue runs empty without a match.
        throw new AssertionError("not started: " + cls);
    }

    @Test
    public void clearCookiesFromTheMenu() throws Exception {
        OffLine list = (OffLine) TestSupport.startApp();
        // The cookie is set after startup, so only the menu action can account for getCookie
        // returning null.
        CookieManager.getInstance().setCookie("http://127.0.0.1:9/", "session=1");
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_clear_cookies));
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
    }
}
