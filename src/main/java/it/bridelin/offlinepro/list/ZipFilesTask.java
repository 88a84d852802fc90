/*
 * Writes the given files into one zip archive at outputFile, skipping directories, and reports
 * progress to an optional dialog. On an exception it logs, deletes the partial output if the
 * stream was opened, and shows an error message through the activity. Whatever happens, the dialog
 * is dismissed, the streams are closed and the activity's list is refreshed at the end.
 */
package it.bridelin.offlinepro.list;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.bridelin.offlinepro.R;

class ZipFilesTask implements Runnable {

	final OfflineAdFree activity;
	final File outputFile;
	final File files[];
	final ProgressDialog progressDialog;

	ZipFilesTask(OfflineAdFree activity, File outputFile, File[] files, ProgressDialog progressDialog)
	{		
		this.activity = activity;
		this.outputFile = outputFile;
		this.files = files;
		this.progressDialog = progressDialog;
	}

	public void run() {

		ZipOutputStream out = null;				
		BufferedInputStream origin = null;

		try {
			out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(outputFile)));

			// Each file is copied in 2048-byte chunks through this one shared buffer.
			byte data[] = new byte[2048];
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					continue;
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, 2048);

				// The entry name is the part after the last '/', so /sdcard/a/page.html becomes
				// page.html; with no '/', lastIndexOf gives -1 and the whole path is kept.
				ZipEntry entry = new ZipEntry(files[i].toString().substring(files[i].toString().lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
				// Progress is set only at indexes divisible by ten, such as 0, 10 and 20, counting
				// skipped directories. The value is the array index, not a count of files written.
				if (progressDialog != null && progressDialog.isShowing() && (i % 10) == 0)
					progressDialog.setProgress(i);
			}		

		} catch (Exception e) {
			Log.e("OffLine", "errore:" ,e);
			// An incomplete archive is not kept, and the user is told.
			if (out != null)
				outputFile.delete();
			OfflineAdFree.showMessage(activity, activity.getString(R.string.error_write));
		} finally {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// The loop may already have closed origin; closing it here covers an exception in the
			// middle of a copy, and close errors are ignored.
			if (origin != null)
			{
				try { origin.close(); } catch (Exception e) {}
			}
			if (out != null)
			{
				try { out.close(); } catch (Exception e) {}
			}				
		}	
		Log.d("OffLine", "end Create Archive");
		// Runs after both success and failure, because the exception is caught above.
		activity.refreshList();
	}
}
