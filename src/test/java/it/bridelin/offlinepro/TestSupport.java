package it.bridelin.offlinepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the app's start as the launcher does it, saved links, and a small web
 * site served on 127.0.0.1.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a link in the app's database and returns its id. */
    public static long saveLink(String link, String options, String title, String category) {
        // Each call opens and closes its own connection, so a test can save links between activity
        // steps.
        LinkDatabase db = new LinkDatabase(context()).open();
        try {
            return db.insertLink(link, options, title, category);
        } finally {
            db.close();
        }
    }

    /** The link's lastUpdate, 0 while it was never downloaded. */
    public static long lastUpdate(long id) {
        LinkDatabase db = new LinkDatabase(context()).open();
        try (Cursor c = db.getLinkCursor(id)) {
            return c.getLong(c.getColumnIndexOrThrow("lastUpdate"));
        } finally {
            db.close();
        }
    }

    /** The titles of the list's rows, in their order. */
    public static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Column 4 of the list cursor is read as the title.
            titles.add(((Cursor) adapter.getItem(i)).getString(4));
        }
        return titles;
    }

    public static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An archive of a saved page with a folder: img/, img/a.css "body{}" and _h_.html "<html>zipped</html>". */
    public static void zipWithAFolder(File zip) throws IOException {
        // The folder entry comes first, with a trailing '/' and no data. Each putNextEntry closes
        // the previous entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("img/"));
            out.putNextEntry(new ZipEntry("img/a.css"));
            out.write("body{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("_h_.html"));
            out.write("<html>zipped</html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Reads the stream whole as UTF-8 and closes it. */
    public static String read(InputStream in) throws IOException {
        // Closes the caller's stream too, even when reading fails.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the activity the launcher intent resolves to, as the launcher does. */
    public static Activity startApp() throws ClassNotFoundException {
        return startAppController().get();
    }

    /** As startApp, keeping the controller for the lifecycle Android drives later (stop, restart, new intent). */
    public static ActivityController<? extends Activity> startAppController() throws ClassNotFoundException {
        Context context = context();
        // A new process on a device; Robolectric keeps library statics between tests, and FileProvider
        // would keep the folders of an earlier test's sandbox.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        idle();
        return controller;
    }

    /**
     * Brings a stopped activity back to the front. Android requeries the activity's managed
     * cursors on restart; Robolectric's shadow only records them, so that is done here.
     */
    public static void restart(ActivityController<? extends Activity> controller) {
        controller.restart();
        for (Cursor cursor : shadowOf(controller.get()).getManagedCursors()) {
            // Requery before start and resume, so the rows are current when the activity shows
            // again.
            cursor.requery();
        }
        controller.start().resume();
        idle();
    }

    /** A context-menu item as Android hands it to onContextItemSelected for a list row. */
    public static android.view.MenuItem contextItem(int itemId, int position, long rowId) {
        return new org.robolectric.fakes.RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                // No target view: only position and row id are set.
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, rowId);
            }
        };
    }

    /** Wi-Fi as the active network; Robolectric's default is a mobile one. */
    public static void wifi() {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // Connected and available, of type TYPE_WIFI, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The download queue is static: no download of one test may hold a link id of the next. */
    public static void stopDownloads() {
        // Stopping may leave the queue paused, and resume lets the next test's downloads run.
        OffLine.getDownloadManager().stopAll();
        OffLine.getDownloadManager().resume();
    }

    /** Presses Yes on the dialog on top and returns its title. */
    public static String yes() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read before the click runs the dialog's handlers.
        String title = String.valueOf(shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return title;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        // Polls every 50 ms and turns the main looper each time, so posted callbacks run; 15000 ms
        // gives about 300 polls.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        // A last check after the deadline, so a condition met during the final sleep still counts.
        idle();
        return condition.call();
    }

    /**
     * A web site on 127.0.0.1: paths mapped to bodies; the content type follows the extension.
     * Unknown paths answer 404. Each request is counted by path.
     */
    public static final class Site implements AutoCloseable {
        public final Map<String, String> pages = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Site() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back. Backlog 0 takes the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Counted before the lookup, so paths answered with 404 count too.
                hits.merge(path, 1, Integer::sum);
                String body = pages.get(path);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript"
                        : path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
                exchange.getResponseHeaders().set("Content-Type", type);
                // -1 sends no body. A 200 carries the exact length, but an empty page gives length
                // 0, which HttpServer takes as chunked.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                // Closing ends the exchange even for a 404, where no body stream was opened.
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once without waiting for exchanges still open.
            server.stop(0);
        }
    }
}
