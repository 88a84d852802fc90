/*
 * Robolectric tests for the link editor activity and how it writes links into the list's database:
 * add, edit and copy; refusing an empty link; a rotation during saving; shared and exported text;
 * save-and-download; and the help dialog. Helpers start the editor from the intent the list
 * started last, click a button, wait for the editor to finish and hand its result to the list by
 * hand, so the list only sees what that hand-off delivers. form reads every text field, checkbox
 * and spinner in a fixed order, so two whole forms can be compared as one list. Tests that fetch
 * pages use TestSupport.Site as a local server.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.bridelin.offline.common.NotificationService;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.util.DialogCategory;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    /**
     * These eight checkboxes and five spinners are read by form after the five text fields; a
     * control left out here is not covered by the form comparisons.
     */
    private static final int[] CHECKS = {R.id.cDownloadImages, R.id.cCheckNewImages, R.id.cDownloadFlash, R.id.cKeepUpToDate,
            R.id.cJavascript, R.id.cClearCache, R.id.cExternal, R.id.cAllowDeferred};
    private static final int[] SPINNERS = {R.id.sDepth, R.id.sMaxLinks, R.id.sMaxLinksSite, R.id.sMaxImages, R.id.sUserAgent};

    /** Starts the editor the list asked for, as Android does. */
    static ActivityController<NoteEdit> editor(Activity list) {
        // The editor must be the activity the list started last, and any other activity fails the
        // class check.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteEdit.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoteEdit.class, intent).setup();
    }

    /** Clicks a button of the editor, waits for it to close and hands its result to the list. */
    static void finish(ActivityController<NoteEdit> editor, int button, Activity list) throws Exception {
        NoteEdit note = editor.get();
        note.findViewById(button).performClick();
        // The editor may finish only after background work, so finishing is polled for up to 5000
        // ms.
        assertTrue(TestSupport.waitFor(note::isFinishing, 5000));
        // The editor is paused, stopped and destroyed before its result is handed on, so any
        // saving done on pause has already happened when the list receives the result.
        editor.pause().stop().destroy();
        shadowOf(list).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
    }

    static String rowText(OffLine list, int position) {
        // The row is built fresh from the adapter, so it shows the current data rather than what
        // is on screen.
        View row = list.getListAdapter().getView(position, null, list.getListView());
        return ((TextView) row.findViewById(R.id.text1)).getText().toString();
    }

    private static String[] form(NoteEdit note) {
        // Five text fields, eight checkboxes and five spinners make 18 entries.
        String[] values = new String[5 + CHECKS.length + SPINNERS.length];
        int i = 0;
        for (int id : new int[]{R.id.link, R.id.title, R.id.includes_link, R.id.excludes_link, R.id.bCategory}) {
            // bCategory is read as a TextView, so its label gives the chosen category.
            values[i++] = ((TextView) note.findViewById(id)).getText().toString();
        }
        for (int id : CHECKS) {
            values[i++] = String.valueOf(((CheckBox) note.findViewById(id)).isChecked());
        }
        for (int id : SPINNERS) {
            // Spinners compare by String.valueOf of the selected item.
            values[i++] = String.valueOf(((Spinner) note.findViewById(id)).getSelectedItem());
        }
        return values;
    }

    @Test
    public void addEditAndCopyKeepEveryOption() throws Exception {
        try (TestSupport.Site site = new TestSupport.Site()) {
            site.pages.put("/a.html", "<html><title>A</title></html>");
            ActivityController<? extends Activity> app = TestSupport.startAppController();
            OffLine list = (OffLine) app.get();

            list.findViewById(R.id.addLink).performClick();
            ActivityController<NoteEdit> add = editor(list);
            NoteEdit note = add.get();
            ((EditText) note.findViewById(R.id.link)).setText(site.url("/a.html"));
            ((EditText) note.findViewById(R.id.title)).setText("Page A");
            ((EditText) note.findViewById(R.id.includes_link)).setText("news sport");
            ((EditText) note.findViewById(R.id.excludes_link)).setText("ads;login");
            // Flipping every checkbox moves each away from its default, so an option the editor
            // failed to keep would show in the later comparisons.
            for (int id : CHECKS) {
                CheckBox check = note.findViewById(id);
                check.setChecked(!check.isChecked());
            }
            ((Spinner) note.findViewById(R.id.sDepth)).setSelection(0); // this page only: no link options
            // Depth position 0 hides the sublinks panel.
            assertEquals(View.GONE, note.findViewById(R.id.sublinks).getVisibility());
            int[] positions = {3, 2, 5, 6, 2}; // depth 3, 20 per page, 200 in all, 500 images, Firefox
            for (int i = 0; i < SPINNERS.length; i++) {
                ((Spinner) note.findViewById(SPINNERS[i])).setSelection(positions[i]);
            }
            note.findViewById(R.id.bCategory).performClick();
            Intent pick = shadowOf(note).getNextStartedActivity();
            assertEquals(DialogCategory.class.getName(), pick.getComponent().getClassName());
            // The category picker's result is given to the editor directly, as Robolectric does
            // not deliver it.
            shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("value", "Work"));
            // The panel is visible again because the loop above set the depth spinner to position
            // 3.
            assertEquals(View.VISIBLE, note.findViewById(R.id.sublinks).getVisibility());
            String[] entered = form(note);
            entered[3] = "ads,login"; // ';' separates the options, so the filter keeps ',' in its place
            finish(add, R.id.confirm, list);

            // One row shows that the confirm added the link once.
            assertEquals(1, list.getListAdapter().getCount());
            assertEquals("Page A", rowText(list, 0));
            long id = list.getListAdapter().getItemId(0);

            // This context item opens the editor on the saved link, with its fields filled from
            // the row.
            list.onContextItemSelected(contextItem(4, 0, id));
            // The list is paused and stopped as if the editor covered it, and it is restarted
            // below to show the change.
            app.pause().stop();
            ActivityController<NoteEdit> edit = editor(list);
            // The edit form must match every entered value, including the excludes filter
            // rewritten with ','.
            assertEquals(java.util.Arrays.asList(entered), java.util.Arrays.asList(form(edit.get())));
            ((EditText) edit.get().findViewById(R.id.title)).setText("Page A2");
            finish(edit, R.id.confirm, list);
            // Restarting the list reloads its rows, so the new title appears.
            TestSupport.restart(app);
            assertEquals(1, list.getListAdapter().getCount());
            assertEquals("Page A2", rowText(list, 0));

            // This other context item opens a copy of the link, filled from the current row.
            list.onContextItemSelected(contextItem(12, 0, id));
            ActivityController<NoteEdit> copy = editor(list);
            // The copy carries the edited title.
            entered[1] = "Page A2";
            assertEquals(java.util.Arrays.asList(entered), java.util.Arrays.asList(form(copy.get())));
            finish(copy, R.id.confirm, list);
            assertEquals(2, list.getListAdapter().getCount());
            Cursor rows = list.cacheDb.queryLinks(null, null);
            rows.moveToFirst();
            String options = rows.getString(rows.getColumnIndexOrThrow("options"));
            rows.moveToNext();
            // The copy's row has the same options string as the original, and the category chosen
            // earlier is kept.
            assertEquals(options, rows.getString(rows.getColumnIndexOrThrow("options")));
            assertEquals("Work", rows.getString(rows.getColumnIndexOrThrow("category")));
            rows.close();
        }
    }

    @Test
    public void emptyLinkIsRefused() throws Exception {
        OffLine list = (OffLine) TestSupport.startApp();
        list.findViewById(R.id.addLink).performClick();
        ActivityController<NoteEdit> add = editor(list);
        // The link field is left empty.
        add.get().findViewById(R.id.confirm).performClick();
        // online, the empty link is looked up, not found, and the user is asked to search for it
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && list.getString(R.string.dialog_search_link).equals(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Declining the search finishes the editor.
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();
        // The result goes to the list with no data intent.
        shadowOf(list).receiveResult(add.get().getIntent(), shadowOf(add.get()).getResultCode(), null);
        // No row was added for the empty link.
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void aNewLinkSavedBeforeARotationIsUpdatedNotAddedTwice() throws Exception {
        OffLine list = (OffLine) TestSupport.startApp();
        list.findViewById(R.id.addLink).performClick();
        ActivityController<NoteEdit> add = editor(list);
        ((EditText) add.get().findViewById(R.id.link)).setText("http://127.0.0.1:9/r.html");
        // The flag makes the coming pause save the link.
        add.get().dirty = true; // confirmed, the link check still running
        // The activity is rebuilt from the state it saved on pause.
        add.recreate(); // rotated: saved on pause, then created again from its saved state
        // Recreation made a new activity, so the flag has to be set again on it.
        add.get().dirty = true;
        add.pause();
        Cursor rows = list.cacheDb.queryLinks(null, null);
        // A single row shows that the second save updated the row the first save made.
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void sharedTextBecomesOneLinkAndIsReusedAndAnExportedLinkIsAdded() throws Exception {
        OffLine list = (OffLine) TestSupport.startApp();
        for (String text : new String[]{"My page - http://127.0.0.1:9/p.html#top more", "Again: http://127.0.0.1:9/p.html"}) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // Resolving through the package manager checks that text/plain ACTION_SEND is routed
            // to NoteEdit.
            send.setComponent(send.resolveActivity(list.getPackageManager()));
            assertEquals(NoteEdit.class.getName(), send.getComponent().getClassName());
            ActivityController<NoteEdit> shared = Robolectric.buildActivity(NoteEdit.class, send).setup();
            // Only the url is kept from the text, without the #top fragment and without the words
            // around it.
            assertEquals("http://127.0.0.1:9/p.html", ((EditText) shared.get().findViewById(R.id.link)).getText().toString());
            shared.get().findViewById(R.id.confirm).performClick();
            shared.pause().stop().destroy();
        }
        Intent export = new Intent("it.bridelin.offline.action.EXPORT").setType("text/plain")
                .putExtra("link", "http://127.0.0.1:9/q.html").putExtra("options", "V6;DEP2;MAX20;").putExtra("title", "Q");
        export.setComponent(export.resolveActivity(list.getPackageManager()));
        ActivityController<NoteEdit> exported = Robolectric.buildActivity(NoteEdit.class, export).setup();
        exported.get().findViewById(R.id.confirm).performClick();
        exported.pause().stop().destroy();

        Cursor rows = list.cacheDb.queryLinks(null, null);
        // The two shares give one row because the second reuses the link already saved, and the
        // exported link adds the second row.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // The text before the url becomes the title of the shared link.
        assertEquals("My page -", rows.getString(rows.getColumnIndexOrThrow("title")));
        rows.moveToNext();
        assertEquals("Q", rows.getString(rows.getColumnIndexOrThrow("title")));
        SiteOptions options = new SiteOptions(rows.getString(rows.getColumnIndexOrThrow("options")));
        // The exported options DEP2 and MAX20 read back as depth 2 and at most 20 pages.
        assertEquals(2, options.getDepth());
        assertEquals(20, options.getMaxPages());
        rows.close();
    }

    @Test
    public void saveAndDownloadDownloadsTheNewLink() throws Exception {
        try (TestSupport.Site site = new TestSupport.Site()) {
            site.pages.put("/a.html", "<html><title>A</title>saved</html>");
            TestSupport.startAppController().destroy(); // leaving the list stops all downloads
            // with no list running, a link shared in goes to the download service
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, site.url("/b.html"));
            ActivityController<NoteEdit> shared = Robolectric.buildActivity(NoteEdit.class, send).setup();
            // The save-and-download button is clicked while no list is running.
            shared.get().findViewById(R.id.confirm_dwnl).performClick();
            shared.pause();
            // The service start is recorded on the application's shadow.
            Intent service = shadowOf(shared.get().getApplication()).getNextStartedService();
            assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
            // The shared link is the first one saved, with id 1.
            assertEquals(1, service.getLongExtra("_id", -1));

            OffLine list = (OffLine) TestSupport.startApp();
            list.findViewById(R.id.addLink).performClick();
            ActivityController<NoteEdit> add = editor(list);
            ((EditText) add.get().findViewById(R.id.link)).setText(site.url("/a.html"));
            // The same button, pressed from an editor the list started, downloads through the
            // list.
            finish(add, R.id.confirm_dwnl, list);
            // Row 1 is taken to be the link just added, after the one shared earlier.
            long id = list.getListAdapter().getItemId(1);
            java.io.File page = new java.io.File(it.bridelin.offline.common.util.WebUtils.getPageDir(list, id), "_h_.html");
            // The download is polled for up to 20000 ms, until its main page file exists.
            assertTrue(TestSupport.waitFor(page::exists, 20000));
        } finally {
            // Downloads are stopped and the shared manager is resumed, so later tests start with a
            // running manager and none of this test's downloads.
            OffLine.getDownloadManager().stopAll();
            OffLine.getDownloadManager().resume();
        }
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        OffLine list = (OffLine) TestSupport.startApp();
        list.findViewById(R.id.addLink).performClick();
        NoteEdit note = editor(list).get();
        note.findViewById(R.id.help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // The help opens as an EscapeDismissDialog that is showing.
        assertTrue(help instanceof EscapeDismissDialog && help.isShowing());
        // The web view is found by searching the dialog's view tree. Its parent panel holds the
        // page at index 0 and the close button at index 1.
        ViewGroup panel = (ViewGroup) ((WebView) find(help.getWindow().getDecorView(), WebView.class)).getParent();
        // The help page is loaded as data, so the text check reads the last loaded data.
        String page = shadowOf((WebView) panel.getChildAt(0)).getLastLoadData().data;
        assertTrue(page.contains("Link depth"));
        ((Button) panel.getChildAt(1)).performClick();
        // The panel's button closes the dialog.
        assertFalse(help.isShowing());
    }

    private static View find(View view, Class<?> cls) {
        // A depth-first search that returns the first view of the class, the view itself included,
        // or null if none is found.
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
