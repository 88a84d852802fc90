/*
 * Tests the settings screen the list opens from its menu with request 6. Backup writes one
 * timestamped .bk file. Restore picks it through AndroidExplorer with request 2, brings the export
 * text back to its earlier state and rebuilds the categories preference. A retry choice takes
 * effect only once the list receives the settings result. The root-folder preference opens a
 * DialogText with request 3, and a confirmed folder becomes the place where the next download
 * writes.
 */
package it.bridelin.offline.common.util;

import android.app.Activity;
import android.app.AlertDialog;

import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowToast;

import java.io.File;

import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.idle;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    @Test
    public void backupThenRestoreBringsBackLinksAndRetriesAreReadOnReturn() throws Exception {
        long a = saveLink("http://127.0.0.1/a", "V6;DEP2;", "A", "news");
        long b = saveLink("http://127.0.0.1/b", "V6;IMG0;", "B", "sport");
        LinkDatabase db = new LinkDatabase(context()).open();
        String before = db.exportLinks("_id");

        Activity list = startApp();
        IntentForResult settings = openSettings(list);
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, settings.intent).setup().get();
        idle();
        prefs.findViewById(R.id.backup_links).performClick();
        String[] backups = CacheFiles.getBackupDir(context()).list();
        assertEquals(1, backups.length);
        // The name is BK_, then a dashed date and a dashed time separated by an underscore, then
        // the .bk extension.
        assertTrue(backups[0].matches("BK_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.bk"));

        db.deleteLink(a);
        // Deleting a and changing b make the restore observable in both directions.
        db.updateLinkDetails(b, "http://127.0.0.1/b2", "V6;", "changed", null);
        prefs.findViewById(R.id.restore_links).performClick();
        IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(".bk", pick.intent.getStringExtra("filter"));
        AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class, pick.intent).setup().get();
        // The test relies on row 2 of this listing being the backup file just written.
        shadowOf(explorer.getListView()).performItemClick(2);
        shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        assertEquals("Links restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, db.exportLinks("_id"));
        // The categories preference is rebuilt from the restored links, with semicolons at both
        // ends.
        assertEquals(";news;sport;", CacheFiles.getStringPref(context(), "categories", null));
        db.close();

        clickPreference(prefs, R.string.pref_retry_key);
        // Choosing the option at index 4 ends as five retries. The value is read only when the
        // list receives the settings result, so the assertion follows receiveResult.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle();
        shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(5, WebUtils.maxRetries);
    }

    @Test
    public void storageFolderChosenInSettingsIsWhereTheNextDownloadWrites() throws Exception {
        try (TestSupport.Site site = new TestSupport.Site()) {
            site.pages.put("/page.html", "<html><head><title>Stored</title></head><body>here</body></html>");
            long id = saveLink(site.url("/page.html"), "V6;DEP0;", null, null);
            TestSupport.wifi();

            Activity list = startApp();
            String before = CacheFiles.getRootDir(context());
            IntentForResult settings = openSettings(list);
            PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, settings.intent).setup().get();
            idle();
            clickPreference(prefs, R.string.pref_root_folder_key);
            IntentForResult ask = shadowOf(prefs).getNextStartedActivityForResult();
            assertEquals(3, ask.requestCode);
            DialogText dialog = Robolectric.buildActivity(DialogText.class, ask.intent).setup().get();
            // The prompt opens filled with the current root, and its custom button replaces that
            // with the first external files folder.
            assertEquals(before, dialog.editText.getText().toString());
            dialog.customButton.performClick();
            String chosen = context().getExternalFilesDirs(null)[0].getAbsolutePath();
            assertEquals(chosen, dialog.editText.getText().toString());
            // Guards against a chosen folder that equals the old one, which would let the test
            // pass without any change.
            assertNotEquals(before, chosen);
            dialog.findViewById(R.id.confirm).performClick();
            shadowOf(prefs).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
            assertEquals(chosen, CacheFiles.getRootDir(context()));
            shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);

            // Context item 5 on the link starts a download. Its page must then appear under the
            // chosen root, at cache, the id, then _h_.html.
            list.onContextItemSelected(contextItem(5, 0, id));
            File page = new File(chosen, "cache/" + id + "/_h_.html");
            assertTrue(waitFor(page::exists, 15000));
        }
    }

    private static IntentForResult openSettings(Activity list) {
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(6, settings.requestCode);
        return settings;
    }

    private static void clickPreference(PrefActivity prefs, int keyId) {
        ListView view = prefs.getListView();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Finds the row by its key string from resources, so the test does not depend on row
            // positions.
            if (prefs.getString(keyId).equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf(view).performItemClick(i);
                // Runs posted work so the screen or dialog the click opens is ready for the
                // caller.
                idle();
                return;
            }
        }
        // Thrown when no preference carries the key.
        throw new AssertionError("no preference " + prefs.getString(keyId));
    }
}
