/*
 * Robolectric tests for the offline viewer activity, driven through its intents, the web view
 * client it installs and its long-press context menu. Helpers write pages into a link's cache
 * under the file names the client looks up, and build the same view intent the list sends. They
 * start the activity with setup, so its first page is already loaded when a test inspects it. The
 * dialog helpers read and click the latest AlertDialog, so each call acts on whatever dialog the
 * step before it raised. Tests cover serving from the cache, missing pages, zip and page files
 * opened through ACTION_VIEW, and the long-press items with and without online access.
 */
package it.bridelin.offline.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fallback viewer: ViewLink with LongPressWebView and ViewLinkWebClient. */
@RunWith(RobolectricTestRunner.class)
public class ViewLinkTest {
    static final String LINK = "http://127.0.0.1:9/site/"; // never fetched: pages come from the cache

    /** A page or file saved for link id as the downloader names it. */
    static void save(long id, String url, String text) throws Exception {
        // A null url writes the link's main cache file; any other url goes into the page directory
        // under the parser's file name for that url.
        TestSupport.write(url == null ? WebUtils.getCacheFile(context(), id, null) : cached(id, url), text);
    }

    static File cached(long id, String url) throws Exception {
        // The name comes from HtmlResourceParser.fileNameFor, so a file written here sits exactly
        // where the client reads it back; a malformed url throws from the URL constructor.
        return new File(WebUtils.getPageDir(context(), id), HtmlResourceParser.fileNameFor(new URL(url)));
    }

    /** The intent the list sends for a saved link. */
    static Intent view(long id, String link, String options) {
        // Carries the action and extras of the intent that tapRow captures from the list, so a
        // test can open the viewer without starting the list.
        return new Intent("OFFLINE_ACTION_VIEW").setClass(context(), ViewLink.class)
                .putExtra("_id", id).putExtra("link", link).putExtra("options", options);
    }

    static ViewLink open(Intent intent) {
        // setup runs create, start and resume, so the web view has already been given its first
        // url when this returns.
        return Robolectric.buildActivity(ViewLink.class, intent).setup().get();
    }

    static WebViewClient client(ViewLink v) {
        // The tests call the client's intercept and override methods directly instead of going
        // through a real page load.
        return shadowOf(v.webView).getWebViewClient();
    }

    static String loaded(ViewLink v) {
        return shadowOf(v.webView).getLastLoadedUrl();
    }

    /** Clicks the item with this label in the dialog on top (choices or long-press menu). */
    static void choose(String label) {
        // Only the newest dialog is searched, so this must follow the action that raised it.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter a = items.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Items are matched by String.valueOf, so each adapter item must render as its label
            // text.
            if (label.equals(String.valueOf(a.getItem(i)))) {
                items.performItemClick(null, i, i);
                // Running posted main-looper work here lets the next assertion see what the item
                // did.
                TestSupport.idle();
                return;
            }
        }
        // A label that is not offered fails the test instead of passing silently.
        throw new AssertionError(label + " not offered");
    }

    static String[] offered() {
        ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String[] labels = new String[a.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(a.getItem(i));
        }
        return labels;
    }

    static Intent tapRow(Activity list, long id) {
        ListView rows = list.findViewById(android.R.id.list);
        // The saved link's id goes in as the row id; the action check below confirms that the
        // click started the view intent.
        rows.performItemClick(rows, 0, id);
        // getNextStartedActivity consumes the intent, so each tap yields one intent to open.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("OFFLINE_ACTION_VIEW", intent.getAction());
        // ClassResolver names ViewLinkContainer first; this is the viewer it falls back to.
        return intent.setClass(context(), ViewLink.class);
    }

    @Test
    public void savedLinkOpensFromTheListAndIsServedFromTheCache() throws Exception {
        long id = saveLink(LINK, null, "Saved", null);
        save(id, null, "<html>home</html>");
        save(id, LINK + "style.css", "body{}");
        save(id, LINK + "page2.html", "<html>two</html>");
        Activity list = TestSupport.startApp();

        ViewLink v = open(tapRow(list, id));
        WebViewClient c = client(v);
        assertEquals(LINK, loaded(v));
        // The request for the link itself is answered with the main cache file written with a null
        // url.
        assertEquals("<html>home</html>", TestSupport.read(c.shouldInterceptRequest(v.webView, LINK).getData()));
        WebResourceResponse css = c.shouldInterceptRequest(v.webView, LINK + "style.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", TestSupport.read(css.getData()));

        // Following a saved link lets the web view load it and remembers it as the last page.
        assertFalse(c.shouldOverrideUrlLoading(v.webView, LINK + "page2.html"));
        // A fresh tap opens a new viewer that starts at page2.html, so the last page outlives the
        // first activity.
        assertEquals(LINK + "page2.html", loaded(open(tapRow(list, id))));
    }

    @Test
    public void missingPageRaisesTheChoicesAndNextTimeQueuesIt() throws Exception {
        long id = saveLink(LINK, null, null, null);
        save(id, null, "<html>home</html>");
        ActivityController<ViewLink> viewer = Robolectric.buildActivity(ViewLink.class, view(id, LINK, null)).setup();
        ViewLink v = viewer.get();

        // True means the viewer takes the navigation over and the web view does not try to load
        // the missing page.
        assertTrue(client(v).shouldOverrideUrlLoading(v.webView, LINK + "gone.html"));
        // The four choices come in this fixed order.
        assertEquals(Arrays.asList(v.getString(R.string.dialog_no_action), v.getString(R.string.dialog_download_next_time),
                v.getString(R.string.dialog_download_now), v.getString(R.string.dialog_go_online)), Arrays.asList(offered()));
        choose(v.getString(R.string.dialog_download_next_time));
        // From then on a missing page is queued without asking.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(client(v).shouldOverrideUrlLoading(v.webView, LINK + "also-gone.html"));
        assertEquals(choices, ShadowDialog.getLatestDialog());
        assertEquals(v.getString(R.string.msg_external_next_time), ShadowToast.getTextOfLatestToast());

        // The deferred pages are read only after pause, since pausing is the step this test relies
        // on to write them.
        viewer.pause();
        // The lines keep the order in which the pages were missed.
        assertEquals(Arrays.asList(LINK + "gone.html", LINK + "also-gone.html"),
                CacheFiles.readLines(new File(WebUtils.getPageDir(v, id), "deferred.txt")));
    }

    @Test
    public void zipArchiveAndPageFileOpenThroughActionView() throws Exception {
        File zip = new File(context().getCacheDir(), "saved.zip");
        TestSupport.zipWithAFolder(zip);
        ViewLink v = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)).setClass(context(), ViewLink.class));
        File page = new File(CacheFiles.getTmpDir(context()), "_h_.html");
        // The load is polled for up to 5000 ms because it happens only after the archive has been
        // unpacked into the temporary directory.
        assertTrue(TestSupport.waitFor(() -> ("file://" + page).equals(loaded(v)), 5000));
        assertEquals("<html>zipped</html>", TestSupport.read(page));
        // The stylesheet under img/ shows that the archive's folder is recreated beside the
        // extracted page.
        assertEquals("body{}", TestSupport.read(new File(page.getParentFile(), "img/a.css")));

        ViewLink html = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(page)).setClass(context(), ViewLink.class));
        // A page file opened directly is loaded at its own file URL.
        assertEquals("file://" + page, loaded(html));
        // The page's scripts get no access to other files.
        assertFalse(html.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(html.webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void longPressItemsAct() throws Exception {
        // The local site answers only new.html, which is fetched when "Download now" is chosen.
        try (TestSupport.Site site = new TestSupport.Site()) {
            String link = site.url("/site/");
            site.pages.put("/site/new.html", "<html>new</html>");
            long id = saveLink(link, null, null, null);
            save(id, null, "<html>home</html>");
            save(id, link + "page2.html", "<html>two</html>");
            ViewLink v = open(view(id, link, null));

            // A saved link: open here or in a new viewer.
            press(v, link + "page2.html");
            assertEquals(Arrays.asList("Open Link", "Open in new tab"), Arrays.asList(offered()));
            choose("Open in new tab");
            // The new tab is a separate activity, and the page is handed to it in the lastpage
            // extra instead of being loaded here.
            assertEquals(link + "page2.html", shadowOf(v).getNextStartedActivity().getStringExtra("lastpage"));
            press(v, link + "page2.html");
            choose("Open Link");
            assertEquals(link + "page2.html", loaded(v));

            // A link not saved: next time, or download now, which fetches it into the cache as it loads.
            press(v, link + "later.html");
            // For an unsaved link the items differ and come in this order.
            assertEquals(Arrays.asList("Download now", "Download next time", "Dwnl & open new tab"), Arrays.asList(offered()));
            choose("Download next time");
            // The queued link is held in deferredLinks on the activity.
            assertEquals(Arrays.asList(link + "later.html"), v.deferredLinks);
            press(v, link + "new.html");
            choose("Download now");
            assertEquals(link + "new.html", loaded(v));
            // After "Download now" the client serves the fetched page and also writes it to the
            // cache under its file name.
            assertEquals("<html>new</html>", TestSupport.read(client(v).shouldInterceptRequest(v.webView, link + "new.html").getData()));
            assertTrue(cached(id, link + "new.html").exists());
        }

        // Without online access a link not saved offers nothing.
        SiteOptions offline = new SiteOptions();
        offline.setAllowOnline(false);
        long id = saveLink(LINK, offline.toOptionString(), null, null);
        save(id, null, "<html>home</html>");
        ViewLink v = open(view(id, LINK, offline.toOptionString()));
        // Without online access the first load is the cache file URL, not the web link used in the
        // other tests.
        assertEquals(WebUtils.getCacheFileUrl(v, id, null), loaded(v));
        // showContextMenu returning false means no menu was shown for the unsaved link.
        assertFalse(press(v, "http://127.0.0.1:9/elsewhere.html"));
    }

    static boolean press(ViewLink v, String url) {
        // An anchor-type hit test result makes the press look like a long press on a link to the
        // given url.
        shadowOf(v.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        return v.webView.showContextMenu();
    }
}
