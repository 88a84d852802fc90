/*
 * Exercises the list-driven download path end to end under Robolectric. A link is saved to the
 * database, the list activity is started, and a download is triggered by a row tap, a context
 * item, the download button or the menu. A local HTTP server, TestSupport.Site or a JDK
 * HttpServer, records the paths requested. Results are read from the page folder, the link's
 * columns, the list row and toasts, and the asynchronous outcomes are polled with waitFor. Two
 * tests call LinkWorker and WebUtils.downloadFile directly to reach failure paths, and every test
 * ends by stopping all downloads.
 */
package it.bridelin.offline.common;

import android.app.Activity;

import android.content.Context;
import android.database.Cursor;

import android.os.Handler;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.lastUpdate;
import static it.bridelin.offlinepro.TestSupport.read;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static it.bridelin.offlinepro.TestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links downloaded from the list by DownloadQueue, SiteDownloader and LinkWorker. */
@RunWith(RobolectricTestRunner.class)
public class SiteDownloaderTest {

    /**
     * A link saved with this option string fetches index, page2, page3 and all the resources of
     * index, as savedLinkIsDownloadedFromTheList shows.
     */
    private static final String OPTIONS = "V6;IMG1;MAX10;DEP2;MAS10;MAI10;ALO0;";

    @After
    public void stopDownloads() {
        TestSupport.stopDownloads();
    }

    /** A page with a stylesheet, a script, an image and a link to a second page that links to a third. */
    private static TestSupport.Site site() throws Exception {
        TestSupport.Site s = new TestSupport.Site();
        // The &amp; in the title lets the tests check that the stored title is decoded to Home &
        // Co.
        s.pages.put("/index.html", "<html><head><title>Home &amp; Co</title><link rel=\"stylesheet\" href=\"style.css\">"
                + "<script src=\"app.js\"></script></head><body><img src=\"pic.png\"><a href=\"page2.html\">2</a></body></html>");
        s.pages.put("/page2.html", "<html><body><a href=\"page3.html\">3</a></body></html>");
        s.pages.put("/page3.html", "<html><body>end</body></html>");
        s.pages.put("/style.css", "body{color:red}");
        s.pages.put("/app.js", "var a=1;");
        s.pages.put("/pic.png", "PNG");
        // Tests may overwrite /index.html after this returns; the other pages stay in place.
        return s;
    }

    /** Selects a context-menu item on the first row. */
    private static void contextItem(Activity a, int item) {
        ListView list = a.findViewById(android.R.id.list);
        // Builds a menu item that carries the adapter id of the first row, as a long press on that
        // row would, and hands it to the activity's context-item handler.
        a.onContextItemSelected(TestSupport.contextItem(item, 0, list.getAdapter().getItemId(0)));
    }

    /** Reloads the site's /index.html with these options from the list and gives the paths the server was asked for. */
    private static TreeSet<String> downloadedPaths(TestSupport.Site s, String options) throws Exception {
        long id = saveLink(s.url("/index.html"), options, null, null);
        Activity a = startApp();
        TestSupport.wifi();
        // Starts the download with context item 5, the same item stopAllAndStopOneCancel uses for
        // Reload.
        contextItem(a, 5);
        // A nonzero last update marks the end of the download. Only after that is the set of
        // requested paths complete.
        assertTrue(waitFor(() -> lastUpdate(id) != 0, 20000));
        // The TreeSet sorts the paths, so the comparison does not depend on the order of the
        // requests.
        return new TreeSet<>(s.hits.keySet());
    }

    /** The first row's two texts, as the list draws them. */
    private static String row(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        // Measuring and laying out the list at a fixed 480x800 makes it build and bind its first
        // row, so getChildAt(0) shows the texts the adapter gives at this moment.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View v = list.getChildAt(0);
        return ((TextView) v.findViewById(R.id.text1)).getText() + "|" + ((TextView) v.findViewById(R.id.text2)).getText();
    }

    private static String column(long id, String name) {
        LinkDatabase db = new LinkDatabase(context()).open();
        // The cursor is closed by try-with-resources and the database by finally, even when
        // getColumnIndexOrThrow throws for an unknown column.
        try (Cursor c = db.getLinkCursor(id)) {
            return c.getString(c.getColumnIndexOrThrow(name));
        } finally {
            db.close();
        }
    }

    private static String local(TestSupport.Site s, String path) throws Exception {
        // Gives the file name under which a fetched page or resource is stored in the page folder.
        // Saved pages use the same name in their rewritten links.
        return HtmlResourceParser.fileNameFor(new URL(s.url(path)));
    }

    @Test
    public void savedLinkIsDownloadedFromTheList() throws Exception {
        try (TestSupport.Site s = site()) {
            long id = saveLink(s.url("/index.html"), OPTIONS, null, null);
            Activity a = startApp();
            TestSupport.wifi();
            ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, 0, id);
            // Tapping a link that has no cache asks before it downloads. The dialog answered by
            // yes() must carry the empty_cache text.
            assertEquals(context().getString(R.string.empty_cache), yes());

            // While a download runs, the row's second text holds a percentage followed by a
            // newline. Matching "%\n" proves that progress reaches the list before the download
            // ends.
            assertTrue(waitFor(() -> row(a).contains("%\n"), 10000));
            assertTrue(waitFor(() -> lastUpdate(id) != 0, 40000));
            File dir = WebUtils.getPageDir(context(), id);
            // _h_.html is the name the start page is saved under in the link's page folder.
            String home = read(new File(dir, "_h_.html"));
            for (String path : new String[] {"/style.css", "/app.js", "/pic.png", "/page2.html"}) {
                // Each resource and the linked page must be referenced by its local name, quoted,
                // in the saved start page, and must also exist on disk.
                assertTrue(path, home.contains("\"" + local(s, path) + "\""));
                assertTrue(path, new File(dir, local(s, path)).exists());
            }
            assertEquals("body{color:red}", read(new File(dir, local(s, "/style.css"))));
            // page3 is two links away from the start page. Its file, together with page2's
            // rewritten reference to it, shows the second level was followed.
            assertTrue(read(new File(dir, local(s, "/page2.html"))).contains("\"" + local(s, "/page3.html") + "\""));
            assertTrue(new File(dir, local(s, "/page3.html")).exists());

            assertEquals("Home & Co", column(id, "title"));
            // The row shows the last update as a two-digit day and a short month name in the
            // default locale, formatted here the same way.
            String date = new SimpleDateFormat("dd MMM").format(new Date(lastUpdate(id)));
            // Once the download is recorded, the row switches from progress to the decoded title
            // and that date.
            assertTrue(waitFor(() -> row(a).equals("Home & Co|" + date), 5000));
        }
    }

    @Test
    public void imagesOffExcludeFilterDepthOneAndMaxLinksAreHonoured() throws Exception {
        try (TestSupport.Site s = site()) {
            // the excluded link comes first, so a broken filter would also use up the one allowed link
            s.pages.put("/index.html", "<img src=\"pic.png\"><a href=\"secret.html\">s</a>"
                    + "<a href=\"page2.html\">2</a><a href=\"more.html\">m</a>");
            s.pages.put("/secret.html", "s");
            s.pages.put("/more.html", "m");
            // Only the start page and page2 may be requested. pic.png is not fetched, secret.html
            // is skipped by the exclude filter, and more.html is never reached although index
            // links to it.
            assertEquals(new TreeSet<>(Arrays.asList("/index.html", "/page2.html")), downloadedPaths(s, "V6;IMG0;MAX1;DEP1;MAS10;MAI10;ALO0;EXCsecret;"));
        }
    }

    @Test
    public void stopAllAndStopOneCancel() throws Exception {
        try (TestSupport.Site s = site()) {
            long id = saveLink(s.url("/index.html"), OPTIONS, null, null);
            String interrupted = "Interrupted download: " + s.url("/index.html");
            Activity a = startApp();
            TestSupport.wifi();
            View download = a.findViewById(R.id.download);

            // Download-all button, Yes; a second press stops all before the next level
            download.performClick();
            assertEquals(context().getString(R.string.download), yes());
            // A request for page2 shows the download has reached the links of the start page. The
            // second press must then stop it before page3.
            assertTrue(waitFor(() -> s.hits.containsKey("/page2.html"), 10000));
            download.performClick();
            assertTrue(waitFor(() -> ShadowToast.showedToast(interrupted), 10000));
            // The interrupted toast names the start url. page3 is never requested, and a stopped
            // download records no last update.
            assertNull(s.hits.get("/page3.html"));
            assertEquals(0, lastUpdate(id));

            // Reload (5), then Stop (8) on the row
            ShadowToast.reset();
            contextItem(a, 5);
            // The count for page2 reaches 2 because the stopped run already fetched it once, so
            // this proves Reload has got back to the links.
            assertTrue(waitFor(() -> s.hits.get("/page2.html") == 2, 10000));
            contextItem(a, 8);
            assertTrue(waitFor(() -> ShadowToast.showedToast(interrupted), 10000));
            // After Stop, the site must also leave the download manager's queue, not only end its
            // current fetch.
            assertTrue(waitFor(() -> !OffLine.getDownloadManager().isSiteQueued(id), 5000));
            assertEquals(0, lastUpdate(id));
        }
    }

    @Test
    public void noWifiDialogYesGoesOnOverMobileAndA404IsReported() throws Exception {
        try (TestSupport.Site s = site()) {
            long id = saveLink(s.url("/index.html"), null, null, null);
            long gone = saveLink(s.url("/gone.html"), null, null, null);
            Activity a = startApp(); // Robolectric's network: mobile
            a.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_download_all));
            // Nothing may be fetched until the No Wi-Fi dialog is answered.
            assertTrue(s.hits.isEmpty());
            assertEquals("No Wi-Fi", yes());

            assertTrue(waitFor(() -> lastUpdate(id) != 0, 20000));
            String error = context().getString(R.string.error_no_url) + s.url("/gone.html");
            // gone.html has no page on the site. It fails with the no-url message shown as a toast
            // and keeps a zero last update, while index.html is saved.
            assertTrue(waitFor(() -> ShadowToast.showedToast(error), 10000));
            assertEquals(0, lastUpdate(gone));
        }
    }

    @Test
    public void userInfoGoesAsBasicAuthorizationAndARedirectUpdatesTheLink() throws Exception {
        Map<String, String> auth = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Stores the Authorization header of each request by path, as the string "null" when the
        // header is absent. /a.html is answered with a 302 to /b.html, and every other path with
        // 200 and no body.
        server.createContext("/", exchange -> {
            auth.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().set("Location", "/b.html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/a.html") ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            String host = "127.0.0.1:" + server.getAddress().getPort();
            // The credentials me:secret are placed as user info in the saved URL, not in any
            // header.
            long id = saveLink("http://me:secret@" + host + "/a.html", null, null, null);
            Activity a = startApp();
            TestSupport.wifi();
            contextItem(a, 5);
            assertTrue(waitFor(() -> lastUpdate(id) != 0, 10000));
            // The user info must arrive as a Basic header holding the Base64 of me:secret.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("me:secret".getBytes()), auth.get("/a.html"));
            // After the redirect, the saved link holds the target URL without the user info.
            assertEquals("http://" + host + "/b.html", column(id, "link"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSiteThreadStoppedByStopAllTakesNoSiteQueuedAfterIt() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets several requests sleep at the same time. Without an executor,
        // HttpServer handles exchanges on its single dispatcher thread, one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // first fetch of a page 1 s, the second 6 s
            int n = hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            try { Thread.sleep(n == 1 ? 1000 : 6000); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            long[] ids = new long[4];
            for (int i = 0; i < 4; i++) {
                // Four links, 0.html to 3.html, all saved with the same options.
                ids[i] = saveLink("http://127.0.0.1:" + server.getAddress().getPort() + "/" + i + ".html", "V6;DEP0;", null, null);
            }
            Activity a = startApp();
            TestSupport.wifi();
            // three site threads and one site waiting; stop all while the three fetch; Reload all four again
            for (long id : ids) a.onContextItemSelected(TestSupport.contextItem(5, 0, id));
            // hits counts distinct paths, so 3 means three sites have made their first fetch, each
            // of which sleeps 1 s.
            assertTrue(waitFor(() -> hits.size() == 3, 5000));
            // stopAll is called while those three fetches are still sleeping.
            OffLine.getDownloadManager().stopAll();
            for (long id : ids) a.onContextItemSelected(TestSupport.contextItem(5, 0, id));
            // the stopped threads end; the waiting site goes to a thread of the new start when it is free
            assertFalse(waitFor(() -> hits.containsKey("/3.html"), 4000));
            // Within 20 s the fourth site must be fetched on a thread of the new start, answered
            // after 1 s on its first hit, and stamped.
            assertTrue(waitFor(() -> lastUpdate(ids[3]) != 0, 20000));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void outOfMemoryOnAPageStopsTheWorkerAndIsReported() throws Exception {
        String[] error = new String[1];
        // The handler keeps the error string from the message's data, which is what the worker
        // reports for display.
        Handler h = new Handler(Looper.getMainLooper(), m -> { error[0] = m.getData().getString("error"); return true; });
        // getContext is overridden to throw OutOfMemoryError, so any call the worker makes into
        // the downloader's context raises it.
        SiteDownloader site = new SiteDownloader(context(), h, new LinkRecord(1, "http://127.0.0.1/", new SiteOptions())) {
            @Override
            public Context getContext() {
                throw new OutOfMemoryError();
            }
        };
        File f = new File(context().getCacheDir(), "p.html");
        // The worker runs directly on the test thread. The test expects it to catch the error and
        // send the out-of-memory message instead of letting the error escape.
        new LinkWorker(new DownloadRequest(new URL("http://127.0.0.1/"), f, new SiteOptions(), 1, site, 1, null, null, null), OffLine.getDownloadManager()).run();
        // Idling the main looper delivers the handler's message before the assertion.
        TestSupport.idle();
        assertEquals(context().getString(R.string.error_out_of_memory), error[0]);
    }

    @Test
    public void aDroppedTransferLeavesNoPartOfTheFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes HttpServer use chunked encoding. Throwing after the flush cuts
            // the transfer after three bytes, with no final chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("PNG".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        try {
            File f = new File(context().getCacheDir(), "pic.png");
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
            // downloadFile must return false for the broken transfer, and no partial pic.png may
            // remain in the cache folder.
            assertFalse(WebUtils.downloadFile(new DownloadRequest(url, f, new SiteOptions(), 1, null, 1, null, null, null), context()));
            assertFalse(f.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLinkAfterHreflangAndAScriptLocationAreFollowed() throws Exception {
        try (TestSupport.Site s = site()) {
            // The href comes after an hreflang attribute in the same tag, and c.html can only be
            // reached through a script assignment to location.
            s.pages.put("/index.html", "<a hreflang=\"en\" href=\"b.html\">b</a><script>location = \"c.html\";</script>");
            s.pages.put("/b.html", "b");
            s.pages.put("/c.html", "c");
            // Both b.html and c.html must be requested, along with the start page.
            assertEquals(new TreeSet<>(Arrays.asList("/index.html", "/b.html", "/c.html")), downloadedPaths(s, "V6;IMG1;MAX10;DEP1;MAS10;MAI10;ALO0;"));
        }
    }
}
