package it.bridelin.offline.common;

import android.util.Log;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the archive into the temp directory, then loads viewLink.currentFile into the web view.
 */
class ArchiveLoader implements Runnable {
  final ViewLink viewLink;
  final String archivePath;

  ArchiveLoader(ViewLink viewLink, String archivePath) {
    this.viewLink = viewLink;
    this.archivePath = archivePath;
  }

  public void run() {

    File archive = new File(archivePath);
    try {
      File temp = CacheFiles.getTmpDir(viewLink);
      // The directory is emptied first so no file from an earlier archive survives.
      CacheFiles.clearDirectory(temp);

      ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
      ZipEntry entry;
      byte[] buffer = new byte[2048];
      int count;
      // The trailing separator stops a sibling like "tmp2" from passing the prefix test for "tmp".
      String tempPath = temp.getCanonicalPath() + File.separator;
      while ((entry = zis.getNextEntry()) != null) {

        // An entry whose canonical path falls outside the temp directory, such as one named with
        // "../", is skipped rather than written, and so is a folder entry: a file's parent folders
        // are made before it is written.
        File outFile = new File(temp.toString() + "/" + entry.getName());
        if (entry.isDirectory() || !outFile.getCanonicalPath().startsWith(tempPath)) {
          zis.closeEntry();
          continue;
        }
        outFile.getParentFile().mkdirs();
        FileOutputStream fout = new FileOutputStream(outFile);
        while ((count = zis.read(buffer)) > 0) {
          fout.write(buffer, 0, count);
        }
        zis.closeEntry();
        fout.close();

      }
      zis.close();

    } catch (Exception e) {
      Log.e("OffLine", e.toString());
    }

    File homePage = new File(CacheFiles.getTmpDir(viewLink), "_h_.html");
    Log.d("OffLine", DebugLog.buildMessage("Load archive File: file://").append(homePage.toString()).toString());
    Log.d("OffLine", "FirstUrl: file://" + viewLink.currentFile);
    viewLink.hideProgress();
    // The web view is only used from the UI thread; this runs on a thread of its own.
    viewLink.runOnUiThread(new Runnable() {
      public void run() {
        viewLink.webView.loadUrl(DebugLog.buildMessage("file://").append(viewLink.currentFile).toString(),
             WebUtils.buildHeaders(viewLink.currentFile));
      }
    });
  }

}
