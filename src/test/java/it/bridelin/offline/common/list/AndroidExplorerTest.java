/*
 * One Robolectric test drives the file explorer from the list's two open menu items. Plain open
 * starts it at the public Downloads folder with request code 2, and archive open starts it at the
 * app's archive folder with request code 5. Rows begin with the "/" and "../" entries, followed by
 * folders and zip files; other files and hidden files are not listed. The test enters a folder and
 * deletes a file through the context menu only after a positive answer. It then picks a file,
 * whose path comes back in the value extra and makes the list start a viewer with it as
 * external_link.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offlinepro.R;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.idle;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidExplorerTest {

    @Test
    public void browsesWithFilterEntersFolderDeletesAfterYesAndReturnsFile() throws Exception {
        File dir = CacheFiles.getArchiveDir(context());
        File sub = new File(dir, "sub");
        sub.mkdirs();
        for (File f : new File[] {new File(dir, "a.zip"), new File(dir, "notes.txt"), new File(dir, ".hidden.zip"),
                new File(sub, "b.zip"), new File(sub, "c.zip")}) {
            assertTrue(f.createNewFile());
        }
        Activity list = startApp();

        shadowOf(list).clickMenuItem(R.id.menu_open);
        IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);
        AndroidExplorer downloads = Robolectric.buildActivity(AndroidExplorer.class, open.intent).setup().get();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
                open.intent.getStringExtra("root"));
        // Only the folder's presence is checked, since this test does not set up what else is in
        // Downloads.
        assertTrue(rows(downloads).contains("OffBrowser/"));

        shadowOf(list).clickMenuItem(R.id.menu_open_archive);
        IntentForResult archive = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(5, archive.requestCode);
        AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class, archive.intent).setup().get();
        // notes.txt and .hidden.zip are filtered out, and a.zip is listed before the folder sub/.
        assertEquals("[/, ../, a.zip, sub/]", rows(explorer).toString());
        assertEquals("Location: " + dir, ((TextView) explorer.findViewById(R.id.path)).getText().toString());

        // Position 3 is sub/ in the rows above.
        shadowOf(explorer.getListView()).performItemClick(3);
        assertEquals("[/, ../, b.zip, c.zip]", rows(explorer).toString());

        // The same context item is used twice: the dialog is first declined and the file stays,
        // then accepted and the file is removed.
        explorer.onContextItemSelected(contextItem(2, 3, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(sub, "c.zip").exists());
        explorer.onContextItemSelected(contextItem(2, 3, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(sub, "c.zip").exists());
        assertEquals("[/, ../, b.zip]", rows(explorer).toString());

        // Position 2 is b.zip once c.zip is gone, and clicking a file finishes the explorer with
        // its path.
        shadowOf(explorer.getListView()).performItemClick(2);
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(new File(sub, "b.zip").toString(), shadowOf(explorer).getResultIntent().getStringExtra("value"));
        // Robolectric does not pass results between activities on its own, so the explorer's
        // result is given to the list directly.
        shadowOf(list).receiveResult(archive.intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(new File(sub, "b.zip").toString(), viewer.getStringExtra("external_link"));
    }

    private static List<String> rows(AndroidExplorer explorer) {
        ListAdapter adapter = explorer.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is the row's label string.
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }
}
