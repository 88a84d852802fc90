/*
 * Tests ViewLinkContainer, which shows pages in WebViews. The viewer is started from the list,
 * from another activity's request or from a VIEW intent, and then its WebViewClient callbacks,
 * menu items and views are called directly. Saved pages are written straight into a link's page
 * folder, so no download is needed, and a TestSupport.Site serves the pages that are not saved.
 * The checks cover the URL each view loads, intercepted responses and their types, results
 * returned to the caller, recording, archives, search, history, tabs and sharing.
 */
package it.bridelin.offline.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;
import it.bridelin.offlinepro.TestSupport.Site;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.idle;
import static it.bridelin.offlinepro.TestSupport.read;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static it.bridelin.offlinepro.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewLinkContainerTest {

    /**
     * The option string given to savePage for links that are viewed only from files the test
     * writes.
     */
    private static final String OFFLINE_ONLY = "V6;IMG1;JAV1;ALO0;";

    /** A saved link whose page files are written straight into the app's cache folder. */
    private static long savePage(String link, String options, String... nameAndText) throws Exception {
        // The title Saved is also the prefix of the archive name that the archive test looks for
        // in the explorer.
        long id = saveLink(link, options, "Saved", null);
        File dir = WebUtils.getPageDir(context(), id);
        // The arguments come in pairs, a file name followed by its text. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameAndText.length; i += 2) {
            write(new File(dir, nameAndText[i]), nameAndText[i + 1]);
        }
        return id;
    }

    private static ViewLinkContainer start(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible. idle() then runs
        // the queued main-thread work so the first load has been requested before the checks.
        ViewLinkContainer viewer = Robolectric.buildActivity(ViewLinkContainer.class, intent).setup().get();
        idle();
        return viewer;
    }

    /** Taps the list's first row and starts the viewer it asks for. */
    private static ViewLinkContainer tapRow(Activity list) {
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        // The tap only records the intent for the viewer. That intent is captured and used here to
        // build the viewer.
        return start(shadowOf(list).getNextStartedActivity());
    }

    private static WebViewClient client(ViewLinkContainer viewer) {
        // The shadow exposes the client set on the current view. Tests call its callbacks by hand
        // in place of real page loads.
        return shadowOf(viewer.currentWebView).getWebViewClient();
    }

    private static String loaded(ViewLinkContainer viewer) {
        // The last URL passed to the current view for loading, as the shadow records it.
        return shadowOf(viewer.currentWebView).getLastLoadedUrl();
    }

    private static void select(ViewLinkContainer viewer, int menuId) {
        // Goes through the activity's own options menu, so the item is the real one with its real
        // id and visibility.
        viewer.onMenuItemSelected(0, viewer.optionsMenu.findItem(menuId));
    }

    @Test
    public void rowTapShowsSavedPageAndServesItsFilesWithTheirTypes() throws Exception {
        // _h_.html is the start page the viewer opens. The other files are the names that page and
        // the test refer to.
        long id = savePage("http://127.0.0.1:9/", OFFLINE_ONLY, "_h_.html", "<link href=fstyle.css><img src=fpic.png>",
                "fstyle.css", "body{}", "fpic.png", "PNG", "fdata", "{}");
        LinkDatabase db = new LinkDatabase(context()).open();
        // The MIME type and encoding for fdata are stored in the database, so the viewer can serve
        // a file that has no extension.
        db.saveUrl(id, "fdata", "application/json", "utf-8");
        db.close();

        ViewLinkContainer viewer = tapRow(startApp());
        File dir = WebUtils.getPageDir(context(), id);
        // The start page is loaded from the link's page folder as a file URL.
        assertEquals("file://" + new File(dir, "_h_.html").getAbsolutePath(), loaded(viewer));

        WebView web = viewer.currentWebView;
        // A file URL inside the page folder is answered with that file's bytes. For .css and .png
        // files the type comes from the extension.
        WebResourceResponse css = client(viewer).shouldInterceptRequest(web, "file://" + new File(dir, "fstyle.css"));
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", read(css.getData()));
        assertEquals("image/png", client(viewer).shouldInterceptRequest(web, "file://" + new File(dir, "fpic.png")).getMimeType());
        // A file saved without an extension is served with the type the download recorded.
        WebResourceResponse data = client(viewer).shouldInterceptRequest(web, "file://" + new File(dir, "fdata"));
        assertEquals("application/json", data.getMimeType());
        assertEquals("utf-8", data.getEncoding());
        // The page's files come through the client; its scripts get no other file access.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
    }

    /** Opens the saved link from the list, follows a link to a page not saved and picks a choice. */
    private static ViewLinkContainer choose(Activity list, String unsaved, int choice) {
        ViewLinkContainer viewer = tapRow(list);
        // Returning true means the viewer takes the URL itself instead of letting the WebView load
        // it, here by raising the choice dialog.
        assertTrue(client(viewer).shouldOverrideUrlLoading(viewer.currentWebView, unsaved));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists five entries, and the choice is clicked by its index.
        assertEquals(5, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(choice);
        // Idling lets the click's effects, such as a new load or a new tab, run before the caller
        // checks.
        idle();
        return viewer;
    }

    @Test
    public void pageNotSavedRaisesChoicesThatDoWhatTheySay() throws Exception {
        try (Site site = new Site()) {
            site.pages.put("/b.html", "<html>page b</html>");
            String home = site.url("/");
            String saved = site.url("/a.html");
            String unsaved = site.url("/b.html");
            // The options are null, and the page folder holds the start page and a.html under the
            // parser's name for its URL. Nothing is saved for b.html.
            long id = savePage(home, null, "_h_.html", "<a href=a.html>a</a>",
                    HtmlResourceParser.fileNameFor(new URL(saved)), "<html>a</html>");
            Activity list = startApp();

            // With online links allowed, the site's own urls are answered from the cache.
            ViewLinkContainer viewer = tapRow(list);
            assertEquals("<a href=a.html>a</a>", read(client(viewer).shouldInterceptRequest(viewer.currentWebView, home).getData()));
            // a.html is saved, so the WebView may load it without the dialog.
            assertFalse(client(viewer).shouldOverrideUrlLoading(viewer.currentWebView, saved));

            viewer = choose(list, unsaved, 0); // no action
            // The current view still shows the home URL, so nothing new was loaded.
            assertEquals(home, loaded(viewer));

            viewer = choose(list, unsaved, 1); // next time
            // The viewer is paused before the file is read, by which time deferred.txt must list
            // the link. trim removes the line ending.
            viewer.onPause();
            assertEquals(unsaved, read(new File(WebUtils.getPageDir(context(), id), "deferred.txt")).trim());

            viewer = choose(list, unsaved, 4); // go online
            assertEquals(unsaved, loaded(viewer));

            viewer = choose(list, unsaved, 3); // now, in a new tab
            // A second entry in openViews, with the current view showing b.html, means a tab was
            // opened and made current.
            assertEquals(2, viewer.openViews.size());
            assertEquals(unsaved, loaded(viewer));

            viewer = choose(list, unsaved, 2); // now: loaded and saved into the link's cache as it loads
            assertEquals(unsaved, loaded(viewer));
            // This intercept call stands in for the WebView's own request, which is what saves the
            // page into the link's cache.
            client(viewer).shouldInterceptRequest(viewer.currentWebView, unsaved);
            File page = new File(WebUtils.getPageDir(context(), id), HtmlResourceParser.fileNameFor(new URL(unsaved)));
            // The save completes in the background, so the test polls until the file exists and
            // has content.
            assertTrue(waitFor(() -> page.exists() && page.length() > 0, 5000));
            assertEquals("<html>page b</html>", read(page));
        }
    }

    @Test
    public void searchModeReturnsTheChosenUrlToTheEditor() throws Exception {
        try (Site site = new Site()) {
            Activity list = startApp();
            list.findViewById(R.id.addLink).performClick();
            IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
            // The editor class comes from ClassResolver, so the cast to an Activity class is
            // unchecked.
            Activity editor = Robolectric.buildActivity((Class<? extends Activity>) ClassResolver.getNoteEditClass(), add.intent).setup().get();
            EditText link = editor.findViewById(R.id.link);
            // /missing has no page on the site. Confirming it leads, after the progress dialog, to
            // a dialog whose positive button starts the viewer for a result.
            link.setText(site.url("/missing"));
            editor.findViewById(R.id.confirm).performClick();
            assertTrue(waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            IntentForResult search = shadowOf(editor).getNextStartedActivityForResult();
            ViewLinkContainer viewer = start(search.intent);
            String found = site.url("/found.html");
            // In this mode a followed link is loaded normally and becomes the URL the viewer
            // returns when it closes.
            assertFalse(client(viewer).shouldOverrideUrlLoading(viewer.currentWebView, found));
            select(viewer, R.id.menu_close);
            assertTrue(viewer.isFinishing());

            // The result is handed to the editor by hand, since Robolectric does not pass it
            // between the two activities.
            shadowOf(editor).receiveResult(search.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            assertEquals(found, link.getText().toString());
        }
    }

    @Test
    public void credentialsModeReturnsOkWithTheLinkId() throws Exception {
        long id = saveLink("http://127.0.0.1:9/login", null, "Site", null);
        Activity list = startApp();
        list.onContextItemSelected(contextItem(17, 0, id));
        IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // Context item 17 starts the viewer for a result, and the request code must be 9.
        assertEquals(9, request.requestCode);

        ViewLinkContainer viewer = start(request.intent);
        assertEquals("http://127.0.0.1:9/login", loaded(viewer));
        // The download item is visible in this mode. Choosing it finishes the viewer with
        // RESULT_OK and the link id in the value extra.
        assertTrue(viewer.optionsMenu.findItem(R.id.menu_download).isVisible());
        select(viewer, R.id.menu_download);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(id, shadowOf(viewer).getResultIntent().getLongExtra("value", -1));
    }

    @Test
    public void recordMakesALinkAndStoresThePagesBrowsedUntilStopped() throws Exception {
        try (Site site = new Site()) {
            site.pages.put("/", "<html>home</html>");
            site.pages.put("/b.html", "<html>b</html>");
            site.pages.put("/c.html", "<html>c</html>");
            long id = saveLink(site.url("/"), null, "Site", null);
            Activity list = startApp();
            list.onContextItemSelected(contextItem(15, 0, id)); // browse online
            ViewLinkContainer viewer = start(shadowOf(list).getNextStartedActivity());
            assertEquals(site.url("/"), loaded(viewer));

            select(viewer, R.id.menu_record);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Recording makes a new link, whose id the current view holds. Its URL is the page
            // being browsed and its title is REC_.
            long recording = viewer.currentWebView.recordingId;
            assertNotEquals(id, recording);
            LinkDatabase db = new LinkDatabase(context()).open();
            assertEquals(site.url("/"), db.getLinkUrl(recording));
            assertEquals("REC_", db.getTitle(recording));
            db.close();

            File dir = WebUtils.getPageDir(context(), recording);
            WebView web = viewer.currentWebView;
            // While recording, each intercepted request is saved into the new link's folder: the
            // root as _h_.html and b.html under its parser name.
            client(viewer).shouldInterceptRequest(web, site.url("/"));
            client(viewer).shouldInterceptRequest(web, site.url("/b.html"));
            File b = new File(dir, HtmlResourceParser.fileNameFor(new URL(site.url("/b.html"))));
            assertTrue(waitFor(() -> new File(dir, "_h_.html").length() > 0 && b.length() > 0, 5000));
            assertEquals("<html>b</html>", read(b));

            select(viewer, R.id.menu_stop_record);
            // After stopping, c.html is intercepted but not saved. The short sleep gives any
            // background save time to appear, and the folder must still hold only the two earlier
            // files.
            client(viewer).shouldInterceptRequest(web, site.url("/c.html"));
            Thread.sleep(300);
            assertEquals(2, dir.list().length);
        }
    }

    @Test
    public void archiveOfASavedLinkOpensFromTheMenuAndShowsItsPage() throws Exception {
        long id = savePage("http://127.0.0.1:9/", OFFLINE_ONLY, "_h_.html", "<html>archived</html>", "fstyle.css", "body{}");
        Activity list = startApp();
        // Context item 13 produces the archive that is later found in the explorer. The test waits
        // until its dialog is no longer showing.
        list.onContextItemSelected(contextItem(13, 0, id));
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));

        // Open archive starts the file explorer for a result.
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_open_archive));
        IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        Activity explorer = Robolectric.buildActivity(AndroidExplorer.class, pick.intent).setup().get();
        ListAdapter files = ((ListView) explorer.findViewById(android.R.id.list)).getAdapter();
        int zip = 0;
        // Looks for the first entry whose name starts with Saved_, the link's title. The loop has
        // no bound, so the archive must be listed for it to end.
        while (!String.valueOf(files.getItem(zip)).startsWith("Saved_")) {
            zip++;
        }
        shadowOf((ListView) explorer.findViewById(android.R.id.list)).performItemClick(zip);
        // The explorer's result is handed back to the list by hand, and the list then starts the
        // viewer.
        shadowOf(list).receiveResult(pick.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());

        ViewLinkContainer viewer = start(shadowOf(list).getNextStartedActivity());
        String page = loaded(viewer);
        // The archive is unpacked under the temporary folder, and its start page is shown from
        // there.
        assertTrue(page, page.startsWith("file://" + CacheFiles.getTmpDir(context())) && page.endsWith("/_h_.html"));
        assertEquals("<html>archived</html>", read(new File(Uri.parse(page).getPath())));
    }

    @Test
    public void zipWithAFolderOpensWhole() throws Exception {
        File zip = new File(context().getCacheDir(), "folders.zip");
        TestSupport.zipWithAFolder(zip);
        // A VIEW intent on a zip file opens the start page unpacked from it.
        File page = new File(Uri.parse(loaded(start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))
                .setClass(context(), ViewLinkContainer.class)))).getPath());
        assertEquals("<html>zipped</html>", read(page));
        // The stylesheet under img/ must be unpacked beside that page, which shows folders inside
        // the zip are kept.
        assertEquals("body{}", read(new File(page.getParentFile(), "img/a.css")));
    }

    @Test
    public void launchWithoutAnActionClosesOnClose() {
        // With no action and no data, the viewer still starts, and its close item finishes it.
        ViewLinkContainer viewer = start(new Intent(context(), ViewLinkContainer.class));
        select(viewer, R.id.menu_close);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void actionViewOnAnHtmlFileShowsIt() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "page.html");
        write(file, "<html>x</html>");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/html");
        // The manifest must register the viewer for VIEW on text/html, which is checked through
        // the package manager.
        assertTrue(context().getPackageManager().queryIntentActivities(view, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(ViewLinkContainer.class.getName())));
        // The file URL from the intent is loaded as given.
        assertEquals(Uri.fromFile(file).toString(), loaded(start(view)));
    }

    @Test
    public void searchBackForwardScrollAndNewTabActOnTheViews() throws Exception {
        long id = savePage("http://127.0.0.1:9/", OFFLINE_ONLY, "_h_.html", "<a href=fb.html>b</a>",
                "fb.html", "<a href=fc.html>c</a>", "fc.html", "c");
        // Turns on remember position in the preferences file the viewer reads. The scroll restore
        // checked below depends on it.
        context().getSharedPreferences("it.bridelin.offline.common.common", 0).edit()
                .putBoolean(context().getString(R.string.pref_rememberposition_key), true).commit();
        ViewLinkContainer viewer = tapRow(startApp());
        OfflineWebView web = viewer.currentWebView;
        String dir = "file://" + WebUtils.getPageDir(context(), id).getAbsolutePath() + "/";

        // Search in page: the typed text is searched, then stepped through both ways.
        List<String> finds = new ArrayList<>();
        // Replaces the WebView's provider with a proxy that logs each find call with its first
        // argument and forwards every call to the real provider.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            if (m.getName().startsWith("find")) {
                finds.add(m.getName() + " " + a[0]);
            }
            return m.invoke(provider, a);
        }));
        select(viewer, R.id.menu_search);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.searchContainer).getVisibility());
        ((EditText) viewer.findViewById(R.id.search_text)).setText("c");
        viewer.findViewById(R.id.next).performClick();
        viewer.findViewById(R.id.next).performClick();
        viewer.findViewById(R.id.prev).performClick();
        viewer.findViewById(R.id.close_search).performClick();
        // The first press on next gives findAllAsync on the typed text. After that, next gives
        // findNext true and prev gives findNext false.
        assertEquals("[findAllAsync c, findNext true, findNext false]", finds.toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.searchContainer).getVisibility());

        // Links followed, then back and forward; the scroll position of a page comes back with it.
        // (Robolectric's WebView keeps a history only of the entries pushed to it.)
        shadowOf(web).pushEntryToHistory(loaded(viewer));
        Thread.sleep(600); // a link followed within 500 ms of opening or of a Back is not counted
        client(viewer).shouldOverrideUrlLoading(web, dir + "fb.html");
        shadowOf(web).pushEntryToHistory(loaded(viewer));
        // The scroll to 300 happens while fb.html is current, so it is stored for fb.html. fc.html
        // is then left at 0.
        web.scrollTo(0, 300);
        client(viewer).shouldOverrideUrlLoading(web, dir + "fc.html");
        shadowOf(web).pushEntryToHistory(loaded(viewer));
        web.scrollTo(0, 0);
        assertEquals(dir + "fc.html", loaded(viewer));
        select(viewer, R.id.menu_back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The finished load of fb.html after Back makes the viewer restore its stored scroll
        // later. Idling the main looper for 300 ms lets that happen.
        client(viewer).onPageFinished(web, dir + "fb.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(300, web.getScrollY());
        select(viewer, R.id.menu_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // Long-press on a link: "Open in new tab" opens a second view on that page.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, dir + "fb.html"));
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        web.createContextMenu(menu);
        // Runs item id 5 from the menu the WebView built for the anchor hit on fb.html.
        menu.performIdentifierAction(5, 0);
        assertEquals(2, viewer.openViews.size());
        assertNotEquals(web, viewer.currentWebView);
        assertEquals(dir + "fb.html", loaded(viewer));
        // With two tabs open, close removes only the current view and makes the first view current
        // again.
        select(viewer, R.id.menu_close); // closes the tab
        assertEquals(1, viewer.openViews.size());
        assertEquals(web, viewer.currentWebView);
    }

    @Test
    public void sharePageHandsASavedFileOutThroughTheFileProvider() throws Exception {
        // As on a device, the public Downloads folder (the app's default root) lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The page is written as _h_.html in the saved link's folder, which the test can read back
        // through the shared URI.
        savePage("http://127.0.0.1:9/", OFFLINE_ONLY, "_h_.html", "<html>x</html>");
        ViewLinkContainer viewer = tapRow(startApp());
        select(viewer, R.id.menu_share_page);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared intent inside the chooser must carry a content URI from the app's file
        // provider with read permission granted. Opening it through the content resolver must give
        // the file's text.
        assertEquals("content", share.getData().getScheme());
        assertEquals("it.bridelin.offlinepro.fileprovider", share.getData().getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("<html>x</html>", read(context().getContentResolver().openInputStream(share.getData())));
    }
}
