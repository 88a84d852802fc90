/*
 * Runs as a task that unpacks a zip archive into its own folder under the cache temp directory and
 * then shows the unpacked page in the controller's web view. Extraction is skipped when the folder
 * already holds at least as many items as the archive has entries. The progress dialog is then
 * dismissed. If the folder has _h_.cfg, its options decide between loading the recorded link
 * online and opening _h_.html; without the config, _h_.html is opened directly. It writes
 * pageOptions, offlineEnabled, baseUrl, pendingPage and fileRoot on the shared OfflineWebView.
 */
package it.bridelin.offline.common;

import android.app.ProgressDialog;
import android.util.Log;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class ArchiveOpener implements Runnable {
    final ProgressDialog progressDialog;
    final OfflineWebView controller;
    final String archivePath;
    final String originalUrl;

    ArchiveOpener(final OfflineWebView controller,
                  final ProgressDialog progressDialog, final String archivePath,
                  final String originalUrl) {
        this.controller = controller;
        this.progressDialog = progressDialog;
        this.archivePath = archivePath;
        this.originalUrl = originalUrl;
    }

    @Override
    public void run() {
        // The dialog is optional, and progress is set only while one is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(5);
        }
        final ViewLinkContainer container = controller.container;
        final File extFile = new File(archivePath);
        String dirFolder = null;
        try {
            final File dir = CacheFiles.getTmpDir(container);
            // Folder name example: "travelguide_archive.zip" gives baseName "travelguide_archive",
            // which is cut to "travelguide_", so the folder is "z_travelguide__" plus
            // baseName.hashCode(). The hash tells apart archives whose names share the same first
            // 12 characters.
            final String baseName = extFile.getName().replace(".zip", "");
            String folderName = baseName;
            if (folderName.length() > 12) {
                folderName = folderName.substring(0, 12);
            }
            folderName = "z_" + folderName + "_" + baseName.hashCode();
            final File archiveDir = new File(dir, folderName);
            // The reuse test compares the folder's direct children against all zip entries, nested
            // files and folder entries included. A freshly made folder counts 0, so any non-empty
            // archive is unpacked.
            int dirItems = 0;
            if (!archiveDir.exists()) {
                archiveDir.mkdirs();
            } else {
                dirItems = archiveDir.listFiles().length;
            }
            // The ZipFile is opened only to count entries and is closed at once; extraction reads
            // the file again as a stream.
            final ZipFile zipFile = new ZipFile(extFile);
            final int zipItems = zipFile.size();
            zipFile.close();
            // This is set before extraction, so a failure while unpacking still leaves the folder
            // path to load from.
            dirFolder = archiveDir.getAbsolutePath();
            if (dirItems < zipItems) {
                Log.d("OffLine", "Unzip...");
                ZipEntry entry;
                final ZipInputStream zin = new ZipInputStream(new FileInputStream(
                        extFile));
                final byte[] buffer = new byte[2048];
                // The trailing separator makes the prefix test exact: with target ".../z_a/", an
                // entry resolving into a sibling ".../z_ab/x" does not match.
                final String dirPath = archiveDir.getCanonicalPath() + File.separator;
                while ((entry = zin.getNextEntry()) != null) {
                    // A file's parent folders are made before it is written, so folder entries
                    // themselves are skipped.
                    final String outPath = archiveDir.toString() + "/" + entry.getName();
                    // skip entries that would be written outside the target folder
                    if (entry.isDirectory() || !new File(outPath).getCanonicalPath().startsWith(dirPath)) {
                        zin.closeEntry();
                        continue;
                    }
                    new File(outPath).getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(outPath);
                    int count = 0;
                    while ((count = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    zin.closeEntry();
                    out.close();
                }
                zin.close();
            }
        } catch (final Exception e) {
            // Any I/O error is only logged, and the loading below still runs with whatever was
            // unpacked.
            Log.e("OffLine", e.toString());
        }
        Log.d("OffLine", "Dir folder: " + dirFolder);
        final File toOpen = new File(dirFolder + "/_h_.html");
        final File fileConf = new File(dirFolder + "/_h_.cfg");
        controller.container.dismissProgressDialog();
        if (fileConf.exists()) {
            Log.d("OffLine", "cfgFile exists");
            final TreeMap<String, String> conf = LinkDatabase
                    .parseRecord(CacheFiles.readFileText(fileConf));
            String lnk = conf.get("link");
            controller.pageOptions = new SiteOptions(conf.get("options"));
            // offlineEnabled takes the archive's ALO flag. When ALO is absent or 0, the local
            // _h_.html is shown instead of the link.
            controller.offlineEnabled = controller.pageOptions.isAllowOnline();
            if (controller.offlineEnabled) {
                try {
                    if (lnk != null && !lnk.toLowerCase().startsWith("http")
                            && !lnk.toLowerCase().startsWith("file:")) {
                        lnk = "http://" + lnk;
                    }
                    controller.baseUrl = WebUtils.normalizeBaseUrl(new URL(lnk));
                } catch (final Exception e) {
                    // A malformed link only logs the error; baseUrl keeps its earlier value and
                    // loading continues.
                    Log.e("OffLine", "Error getting base url: " + lnk + " : " + e);
                }
                Log.d("OffLine", "load deferred File: " + lnk);
                controller.pendingPage = lnk;
                controller.fileRoot = "file://" + dirFolder + "/";
                controller.webView.loadUrl(lnk);
            } else {
                Log.d("OffLine", "load File: " + toOpen.toString());
                controller.loadHtml(controller.webView, toOpen.toString());
            }
        } else {
            Log.d("OffLine", "Open first archive File: " + toOpen.toString()
                    + "defer:" + controller.offlineEnabled + "url: " + originalUrl);
            controller.loadHtml(controller.webView, toOpen.toString());
        }
    }
}
