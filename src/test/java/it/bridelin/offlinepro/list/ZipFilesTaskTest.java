package it.bridelin.offlinepro.list;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static it.bridelin.offlinepro.TestSupport.waitFor;
import static it.bridelin.offlinepro.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipFilesTaskTest {

    @Test
    public void archiveZipsPageFilesAndRecordAndRefusesALinkWithoutFiles() throws Exception {
        long id = saveLink("http://127.0.0.1/page", "V6;", "My page", "news");
        long empty = saveLink("http://127.0.0.1/none", null, "Nothing", null);
        File dir = WebUtils.getPageDir(context(), id);
        write(new File(dir, "_h_.html"), "<html>saved</html>");
        write(new File(dir, "_h_1.css"), "body{}");

        Activity activity = startApp();
        activity.onContextItemSelected(contextItem(13, 0, id));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        File zip = new File(CacheFiles.getArchiveDir(context()),
                "Mypage_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip");
        TreeMap<String, String> entries = new TreeMap<>();
        assertTrue(waitFor(() -> !progress.isShowing() && read(zip, entries), 10000));
        assertEquals("[_h_.cfg, _h_.html, _h_1.css]", entries.keySet().toString());
        assertEquals("<html>saved</html>", entries.get("_h_.html"));
        assertEquals("http://127.0.0.1/page||V6;||My page||news||100||" + id + "\n", entries.get("_h_.cfg"));

        activity.onContextItemSelected(contextItem(13, 1, empty));
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CacheFiles.getArchiveDir(context()).list().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anArchiveThatFailsIsRemovedAndReported() throws Exception {
        long id = saveLink("http://127.0.0.1/page", "V6;", "My page", null);
        File dir = WebUtils.getPageDir(context(), id);
        write(new File(dir, "_h_.html"), "<html>saved</html>");
        java.nio.file.Files.createSymbolicLink(new File(dir, "_h_1.css").toPath(), new File(dir, "gone.css").toPath()); // unreadable

        startApp().onContextItemSelected(contextItem(13, 0, id));
        assertTrue(waitFor(() -> "Cannot write the file.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, CacheFiles.getArchiveDir(context()).list().length);
    }

    private static boolean read(File zip, TreeMap<String, String> entries) {
        entries.clear();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
