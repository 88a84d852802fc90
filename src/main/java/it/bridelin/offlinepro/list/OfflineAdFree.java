/*
 * Main list activity of this build; it extends OffLine with a licence check, schedule handling,
 * zip archiving of saved pages and extra menu actions. onCreate runs a licence check when a
 * network is up and the stored osv value differs from the os.version property. It also prepares
 * the alarm PendingIntent and, when the list is empty, launches any app that handles the
 * EXPORT_ALL action. Archiving writes the link record into the page directory and hands the
 * directory listing to ZipFilesTask on a worker thread, which reports back through showMessage and
 * refreshList. The Scheduling screen returns through onActivityResult, which registers the alarm
 * again.
 */
package it.bridelin.offlinepro.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.list.AndroidExplorer;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.util.DialogCategory;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offlinepro.BootReceiver;
import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.Scheduling;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OfflineAdFree extends OffLine {
	
	/**
	 * On first launch only, the Lib flag in the UI preferences (default true) is cleared and a
	 * Base64-decoded message is shown as a long toast; later launches skip it.
	 */
	private void TryRoom() {
		if ((getSharedPreferences("UI", 0).getBoolean("Lib", true))) {
			getSharedPreferences("UI", 0).edit().putBoolean("Lib", false)
					.commit();
			String s = "4o+qIFRyeVJvb20g4o+p";
			CharSequence char_sequence = new String(Base64.decode(s, 0));
			Toast.makeText(this, char_sequence, Toast.LENGTH_LONG).show();
		}
	}

	public OfflineAdFree() {
		proVersion=false;
	}

	private void createArchive(long linkId, final String title) {
		Log.d("OffLine", "Create Archive");
		cancelled = false;

		// Prepara elenco files
		File dir = WebUtils.getPageDir(this, linkId);
		try {
			// The link's database row, serialized by LinkDatabase.toRecord with a trailing
			// newline, is saved as _h_.cfg beside the page files, so the listing below includes
			// it.
			String record=null;
			Cursor cursor = null;
			try {
				cursor = cacheDb.getLinkCursor(linkId);
				if (cursor != null) {
					record = LinkDatabase.toRecord(cursor)+"\n";
				}
			} finally {
				// The cursor is closed in finally so it is released even if toRecord throws.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			
			File recordFile=new File(dir,"_h_.cfg");
			CacheFiles.writeUtf8Text(recordFile, record);
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_file_not_found, Toast.LENGTH_SHORT)
					.show();
		}
		File files[] = dir.listFiles();
		// One entry or none means there is at most the record file, so there is nothing worth
		// archiving.
		if (files.length <= 1) {
			Toast.makeText(this, R.string.msg_file_not_found, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		File archiveDir = CacheFiles.getArchiveDir(this);
		String fileTitle = CacheFiles.sanitizeName(title);
		Date now=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The name is the sanitized title, an underscore, the current date as yyyy-MM-dd, and
		// .zip, so two archives of one title on the same day get the same file name.
		String fileName=fileTitle+"_"+sdf.format(now)+".zip";
		
		File zipOut = new File(archiveDir, fileName);
		Log.d("OffLine", DebugLog.buildMessage("output file: ").append(zipOut.toString()).toString());
	
		
		ProgressDialog progress=showProgress(files.length, DebugLog.buildMessage("Creating Archive in: ").append(zipOut.toString()).toString());
		
		// The progress dialog is handed to the task, which closes it and then calls refreshList.
		Thread thread=new Thread(new ZipFilesTask(this, zipOut, files, progress));
		thread.start();
	}

	/**
	 * Shows a licence-check result or an archive error; both may come from another thread.
	 */
	static void showMessage(final OfflineAdFree activity, final String message) {
		// Toasts need a thread with a Looper, so the message is posted to the UI thread and a
		// worker thread can call this method.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	final void refreshList() {
		// Posting to uiHandler lets a worker thread call this; HideProgressRunnable runs later on
		// the handler's thread.
		uiHandler.post(new HideProgressRunnable(this)); // Aggiorna la UI
	}
	
	@Override
	protected void archiveLink(long linkId, String title) {
		createArchive(linkId, title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("OffLine", "onActivityResult: "+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on requestCode and not on resultCode, so the alarm is registered from the
		// saved preferences after Confirm and after Cancel alike; a cancel just applies the old
		// values again.
		switch (requestCode) {
		case REQ_SCHEDULING:
			Log.d("OffLine", "onActivityResult Scheduling: ");
			BootReceiver.scheduleAlarm( this, scheduleIntent );
			break;
		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TryRoom();
		// Window features must be requested before setContentView, so this call comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		// The spinner stays hidden unless a licence check starts below.
		setProgressBarIndeterminateVisibility(false);
	
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Try to use more data here. ANDROID_ID is a single point of attack.

		// Library calls this when it's done.
		licenseCallback = new LicenseCallback(this, null);

		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
				new AESObfuscator(salt, getPackageName(), deviceId)),
				base64Key);

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Without connectivity the stored license, if any, is used.
		if (info != null && info.isAvailable()) {
			Log.d("OffLine", "connettivita OK");

			Log.d("OffLine", "doCheck");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String ver=prefs.getString("osv", "none");
			Log.d("OffLine", DebugLog.buildMessage("osv: ").append(ver).toString());
			// The check runs only when the stored osv differs from the current os.version; the
			// default "none" means a connected first run always checks.
			if (!ver.equals(System.getProperty("os.version")) ) {
				setProgressBarIndeterminateVisibility(true);
				licenseChecker.checkAccess(licenseCallback);
			}
		}
	
		// This handle matches the one BootReceiver builds, so the schedule can be set or cancelled
		// from here.
		scheduleIntent=BootReceiver.createAlarmIntent(this);

		ListAdapter adapter = getListAdapter();

		// This runs only when an adapter exists and is empty. If some installed activity handles
		// EXPORT_ALL with text/plain, it is launched, and any error is logged and ignored.
		if (adapter!=null && adapter.getCount() <= 0) {
			try {
				Intent intent = new Intent("it.bridelin.offline.action.EXPORT_ALL");
				intent.setType("text/plain");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager
						.queryIntentActivities(intent, 0);
				if (activities.size() > 0) {
					Log.d("OffLine", "Invoco export all");
					startActivity(intent);
				} else {
					Log.d("OffLine", "Non serve export all");
				}
			} catch (Throwable t) {
				Log.e("OffLine", DebugLog.buildMessage("ACTION_EXPORT_ALL error: ").append(t.toString()).toString());
			}

		}

	}

	// Placeholder salt; replace with your own random values.
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,

	};
	private PendingIntent scheduleIntent;

	// Contains the key.
	private static final String base64Key = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Both are created in onCreate and stay null until then, which is why onDestroy checks the
	 * checker for null.
	 */
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog id 1 is the unlicensed prompt, with the buy and quit buttons handled by
		// MarketLinkClickListener and FinishClickListener.
		case 1:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.unlicensed_dialog_title)
					.setMessage(R.string.unlicensed_dialog_body)
					.setPositiveButton(R.string.buy_button,
							new MarketLinkClickListener(this))
					.setNegativeButton(R.string.quit_button,
							new FinishClickListener(this)).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy can run without licenseChecker ever having been created, so it is checked for
		// null.
		if(licenseChecker != null)
		licenseChecker.onDestroy();
	}

	/**
	 * Request codes for startActivityForResult: 5 for the archive browser and 7 for Scheduling,
	 * while the category dialog uses 3.
	 */
	protected static final int REQ_ARCHIVE_OPEN = 5;
	private static final int REQ_SCHEDULING = 7;

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this intent; a search query becomes the
		// category filter and the list reloads.
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			DebugLog.logInfo(">Search text: ", query, "OffLine");

			categoryFilter = query;
			reloadList();
		}

	}

	@Override
	public boolean onSearchRequested() {
		// Clears any earlier search filter and reloads the full list before the search UI appears.
		categoryFilter = null;
		reloadList();
		return super.onSearchRequested();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			// Each handled item returns true and the rest fall through to super; an exception from
			// any launch is shown through showError.
			if (item.getItemId() == R.id.menu_scheduling) {
				startActivityForResult(new Intent(this, Scheduling.class),
						REQ_SCHEDULING);
				return true;
			} else  if (item.getItemId() == R.id.menu_filter_category) {

				Intent intent = new Intent(this, DialogCategory.class);
				intent.putExtra("value", "");
				intent.putExtra("title", "Select Category");
				startActivityForResult(intent, 3);
				return true;
			} else if (item.getItemId() == R.id.menu_sort) {
				Intent intent = new Intent(this, SortView.class);
				startActivity(intent);
				return true;
			} else if (item.getItemId() == R.id.menu_search) {
				onSearchRequested();
				return true;
			} else if (item.getItemId() == R.id.menu_open_archive) {
				// The browser's reply comes back under REQ_ARCHIVE_OPEN, which onActivityResult
				// here leaves to super.
				Intent intent = new Intent(this, AndroidExplorer.class);
				File dir = CacheFiles.getArchiveDir(this);
				intent.putExtra("root", dir.toString());
				intent.putExtra("filter", ".zip");
				startActivityForResult(intent, REQ_ARCHIVE_OPEN);
				return true;
			}

		} catch (Exception e) {
			showError(this, e, null);
		}

		return super.onMenuItemSelected(featureId, item);
	}

}
