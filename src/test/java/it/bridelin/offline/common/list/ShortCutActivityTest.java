/*
 * Tests the launcher shortcut flow end to end. createShortcut resolves ACTION_CREATE_SHORTCUT
 * through the manifest, can pick a link row, presses a button and returns the result intent.
 * launch starts the intent inside that result on the list class given by ClassResolver. One test
 * checks that a link shortcut makes the list start the view screen for that link. The other serves
 * a page from a local Site and waits for the download-all shortcut to save it.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;

import android.content.Intent;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import it.bridelin.offline.common.ClassResolver;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortCutActivityTest {

    /** The launcher asks the app for a shortcut, as Android's CREATE_SHORTCUT does, and gets the result. */
    private static Intent createShortcut(int button, int row) {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Resolving through the package manager proves the manifest filter reaches
        // ShortCutActivity, rather than naming the class directly.
        create.setComponent(create.resolveActivity(context().getPackageManager()));
        assertEquals(ShortCutActivity.class.getName(), create.getComponent().getClassName());
        ShortCutActivity screen = Robolectric.buildActivity(ShortCutActivity.class, create).setup().get();
        // A row of -1 skips selection, for shortcuts not tied to one link. Picking a row copies
        // the link's title into the name field; callers save a single link titled "Page A".
        if (row >= 0) {
            ListView list = screen.getListView();
            list.performItemClick(null, row, list.getAdapter().getItemId(row));
            assertEquals("Page A", ((EditText) screen.findViewById(R.id.shortcut_name)).getText().toString());
        }
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** Starts the shortcut's intent as the launcher does. */
    private static Activity launch(Intent shortcut) {
        // NEW_TASK is added because a launcher starts the shortcut outside any task of the app.
        Intent intent = ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> cls = ClassResolver.getOffLineClass();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Activity app = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs posted work so screens the list starts after creation are already queued.
        TestSupport.idle();
        return app;
    }

    @Test
    public void linkShortcutOpensThatLink() throws Exception {
        long id = saveLink("http://127.0.0.1:9/a.html", null, "Page A", null);
        OffLineTest.cachePage(id);
        Intent shortcut = createShortcut(R.id.create_shortcut, 0);
        assertEquals("Page A", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Activity app = launch(shortcut);
        // The view screen gets the link id under "_id" and its URL under "link". The -1 default
        // makes a missing id fail the comparison.
        Intent view = OffLineTest.started(app, ClassResolver.getViewLinkClass());
        assertEquals("OFFLINE_ACTION_VIEW", view.getAction());
        assertEquals(id, view.getLongExtra("_id", -1));
        assertEquals("http://127.0.0.1:9/a.html", view.getStringExtra("link"));
    }

    @Test
    public void downloadAllShortcutDownloadsAll() throws Exception {
        try (TestSupport.Site site = new TestSupport.Site()) {
            site.pages.put("/a.html", "<html><title>A</title>saved</html>");
            long id = saveLink(site.url("/a.html"), null, "Page A", null);
            // Switches the simulated network to Wi-Fi before the shortcut starts the download.
            TestSupport.wifi();
            launch(createShortcut(R.id.create_download_all, -1));
            File page = new File(new File(CacheFiles.getCacheDir(context()), String.valueOf(id)), "_h_.html");
            // Allows up to twenty seconds because the page is fetched and written on background
            // threads.
            assertTrue(TestSupport.waitFor(page::exists, 20000));
        } finally {
            // Runs even when an assertion fails. It stops the shared static manager's downloads
            // and resumes it, so later tests find it usable.
            OffLine.getDownloadManager().stopAll();
            OffLine.getDownloadManager().resume();
        }
    }
}
