/*
 * Tests DialogText's export and import of the whole link list, with every intent reaching the
 * screen through manifest filters via deliver. Confirming EXPORT_ALL sends an IMPORT_ALL intent
 * carrying exportLinks text and the root folder. After the rows are deleted, delivering that
 * intent again restores them and moves the root to the given folder when it is the app's own
 * external files folder. A foreign folder is refused with a message naming it. The second test
 * removes the receiving screen so the send fails, and expects the dialog to stay open with an
 * error.
 */
package it.bridelin.offline.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.idle;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogTextTest {

    @Test
    public void exportAllSendsEveryRecordAndImportAllInsertsThem() throws Exception {
        long a = saveLink("http://127.0.0.1/a", "V6;DEP1;", "A", "news");
        long b = saveLink("http://127.0.0.1/b", null, null, null);
        LinkDatabase db = new LinkDatabase(context()).open();
        // Baseline export text. The same call after import must give identical text.
        String records = db.exportLinks("_id");

        DialogText export = deliver(new Intent("it.bridelin.offline.action.EXPORT_ALL"));
        assertEquals(context().getString(R.string.dlg_import_link_list_message), message(export));
        export.findViewById(R.id.confirm).performClick();
        // Confirming starts the send and finishes the dialog.
        Intent sent = shadowOf(export).getNextStartedActivity();
        assertTrue(export.isFinishing());
        assertEquals("it.bridelin.offline.action.IMPORT_ALL", sent.getAction());
        assertEquals(records, sent.getStringExtra("link"));
        assertEquals(CacheFiles.getRootDir(context()), sent.getStringExtra("root_folder"));

        db.deleteLink(a);
        db.deleteLink(b);
        Activity list = startApp();
        // With the table empty, starting the list starts an EXPORT_ALL screen; this line checks it
        // and drains it from the queue.
        assertEquals("it.bridelin.offline.action.EXPORT_ALL", shadowOf(list).getNextStartedActivity().getAction());
        File moved = context().getExternalFilesDirs(null)[0];
        // Clearing the component makes deliver resolve the intent by its filter. The root is
        // pointed at the first external files folder.
        DialogText imported = deliver(sent.setComponent(null).putExtra("root_folder", moved.toString()));
        assertEquals(context().getString(R.string.dlg_import_link_list_message_imported), message(imported));
        assertEquals(records, db.exportLinks("_id"));
        assertEquals(moved.toString(), CacheFiles.getRootDir(context()));
        // Lets the list reload, so it shows both restored rows.
        idle();
        assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());

        // A folder outside the app's own storage. The message formats it twice along with the
        // current root, and the root stays unchanged.
        String foreign = "/storage/it.bridelin.offline/files";
        DialogText refused = deliver(sent.putExtra("root_folder", foreign));
        assertEquals(context().getString(R.string.dlg_import_link_list_message_no_root, foreign, foreign, moved.toString()),
                message(refused));
        assertEquals(moved.toString(), CacheFiles.getRootDir(context()));
        db.close();
    }

    @Test
    public void aFailedExportStaysOnScreenWithItsError() {
        DialogText export = deliver(new Intent("it.bridelin.offline.action.EXPORT_ALL"));
        // no app takes the list
        shadowOf(context().getPackageManager()).removeActivity(new ComponentName(context(), DialogText.class));
        shadowOf((Application) context()).checkActivities(true);
        export.findViewById(R.id.confirm).performClick();
        assertFalse(export.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Delivers the intent as Android does: resolved through the manifest's filters. */
    private static DialogText deliver(Intent intent) {
        // The filter match needs the text/plain type and the default category; without them
        // resolveActivity finds no screen.
        intent.setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT);
        String cls = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(DialogText.class.getName(), cls);
        return Robolectric.buildActivity(DialogText.class, intent).setup().get();
    }

    private static String message(DialogText dialog) {
        return ((TextView) dialog.findViewById(R.id.custom_txt)).getText().toString();
    }
}
