/*
 * Runs the main screen of a link-saving offline reader: it lists stored links from a LinkDatabase
 * and lets the user add, edit, copy, delete, download, clear, share and open them. onCreate opens
 * the database and fills the list through reloadList. Context-menu item ids built in
 * onCreateContextMenu are dispatched in onContextItemSelected. Answers to DialogHelper confirm
 * dialogs come back through onResult as command numbers, and sub-activities report through
 * onActivityResult by request code. Downloads go through one static DownloadQueue, and while the
 * screen is alive its UI handler is published through the static handler and active fields.
 */
package it.bridelin.offline.common.list;

import android.Manifest;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.ActivityHelper;
import it.bridelin.offline.common.ClassResolver;
import it.bridelin.offline.common.DownloadQueue;
import it.bridelin.offline.common.LinkRecord;
import it.bridelin.offline.common.PageSize;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offline.common.util.DialogText;
import it.bridelin.offline.common.util.InputCallback;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.PrefActivity;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

import java.io.File;

import javax.net.ssl.SSLContext;

public class OffLine extends ListActivity implements InputCallback {

  /**
   * Process-wide flags and shared objects; proVersion hides the category container in onCreate
   * and, together with stopped, decides isProEnabled.
   */
  public static String packageName = "it.bridelin.offline.common.common";
  public static boolean premium = false;
  public static boolean proVersion = false;
  public static int downloadSlots;
  /**
   * Shared download queue; getDownloadManager recreates it if it has been set to null.
   */
  public static DownloadQueue downloadManager = new DownloadQueue();
  /**
   * Set to true in onCreate and false in onDestroy; handler is published and cleared at the same
   * points, so other code reaches this screen only while it exists.
   */
  public static boolean active = false;
  public static Handler handler = null;
  /**
   * Filled with screen width, height and density in onCreate.
   */
  public static PageSize globals = new PageSize();
  protected static boolean stopped = false;

  /**
   * Opens the link editor with request code 0, so onActivityResult reloads the list when the
   * editor returns. A null activity raises NullPointerException through throw null.
   */
  static void startAddLink(OffLine offline) {
    if (offline == null) {
      throw null;
    }
    Intent intent = new Intent(offline, ClassResolver.getNoteEditClass());
    offline.startActivityForResult(intent, 0);
  }

  /**
   * Deletes every file in the link's page directory, then the directory itself, then resets the
   * link's download bookkeeping in the database. Any exception is logged and swallowed.
   */
  static void removeFolder(OffLine offline, long id, ProgressDialog pd) {
    if (offline == null) {
      throw null;
    }
    try {
      File pageDir = WebUtils.getPageDir(offline, id);
      if (pageDir.exists()) {
        String[] files = pageDir.list();
        // The dialog's maximum becomes the file count, so progress counts files deleted.
        if (pd != null && files.length > 0 && pd.isShowing()) {
          pd.setMax(files.length);
        }

        for (int i = 0; i < files.length; ++i) {
          String fileName = files[i];
          (new File(pageDir, fileName)).delete();
          // A cancel from the progress dialog returns at once, which skips the directory delete
          // and the database reset below.
          if (offline.cancelled) {
            return;
          }

          // Under 100 files every step updates the bar; otherwise only every tenth does. For
          // example, with 250 files it updates at i = 0, 10, …, 240.
          if (pd != null && (files.length < 100 || i % 10 == 0) && pd.isShowing()) {
            pd.setProgress(i);
          }
        }

        // A directory can only be deleted once it is empty, so this runs after the loop.
        pageDir.delete();
      }

      // These resets run only after a complete pass that was not cancelled.
      offline.cacheDb.resetLastUpdate(id);
      offline.cacheDb.updateLastPage(id, (String) null);
      offline.cacheDb.deleteUrls(id);
    } catch (Exception e) {
      DebugLog.logException(e, DebugLog.buildMessage("removeFolder:"), "OffLine");
    }
  }

  /**
   * Switches the list screen between side-by-side and stacked layouts. This happens only below API
   * 24, and only when layout02 carries LinearLayout.LayoutParams. If the view or its params are
   * missing, paramsClass stays empty and nothing changes.
   */
  private void applyOrientation(int orientation) {
    LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.list_container);
    LinearLayout textLayout = (LinearLayout) this.findViewById(R.id.layout02);

    String paramsClass = "";

    try {
      paramsClass = textLayout.getLayoutParams().getClass().getName();
    } catch (Exception e) {
    }

    if (Build.VERSION.SDK_INT < 24) {
      if (paramsClass.equals("android.widget.LinearLayout$LayoutParams")) {
        Log.d("OffLine", "LayoutOK");
        ListView list = (ListView) this.findViewById(android.R.id.list);
        // In landscape the container lays out horizontally and the list takes content width and
        // full height. In portrait this is reversed.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
          textLayout.setOrientation(LinearLayout.VERTICAL);
          textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
          list.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
          list.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
          buttonLayout.setOrientation(LinearLayout.VERTICAL);
          textLayout.setOrientation(LinearLayout.HORIZONTAL);
          textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          list.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
          list.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

      }
    }
  }

  /**
   * Every download call in this class goes through this getter, so a nulled queue is rebuilt
   * before use.
   */
  public static DownloadQueue getDownloadManager() {
    if (downloadManager == null) {
      downloadManager = new DownloadQueue();
    }

    return downloadManager;
  }

  /**
   * Returns true only for 0. Callers pass 4, which gives false, so their "!adVisible" branches
   * always show the download and online buttons.
   */
  public static boolean isFlagZero(int s) {
    return s == 0;
  }

  /**
   * Opens the viewer activity with the link under "external_link". It is used for file: links and
   * for values returned under request codes 2 and 5.
   */
  private void openExternalLink(String link) {
    Log.d("OffLine", "open external: " + link);
    Intent intent = new Intent(this, ClassResolver.getViewLinkClass());
    intent.putExtra("external_link", link);
    intent.setAction("OFFLINE_ACTION_VIEW");
    this.startActivity(intent);
  }

  protected ImageButton addLinkButton = null;
  protected ImageButton downloadButton = null;
  protected ImageButton viewOnlineButton = null;
  private TextView categoryView = null;
  /**
   * Opened in onCreate before any list query and closed in onDestroy; every method that reads
   * links depends on it being open.
   */
  protected LinkDatabase cacheDb;
  /**
   * Null or "..." means no category filter; reloadList turns "..." into null.
   */
  protected String category = null;
  protected String categoryFilter = null;
  private boolean autoDownload;
  /**
   * Marked volatile because the progress dialog sets it on the UI thread, while the deletion
   * started by clearCache runs on another thread.
   */
  protected volatile boolean cancelled = false;
  /**
   * Pattern read from preferences in onCreate and refreshed in onResume when set.
   */
  protected String dateFormat = "dd MMM";
  /**
   * Reload flag stored by startDownload, so retries from onResult commands 1 and 3 repeat the same
   * mode; queueDownload and downloadAll clear it.
   */
  protected boolean reloadPending;
  /**
   * Stays true unless checkPassword finds a stored password; onCreate loads the list only while it
   * is true.
   */
  protected boolean passwordChecked;
  /**
   * Tracks whether downloadAll is running, which decides whether the download button starts or
   * stops all downloads.
   */
  protected boolean downloading;
  protected ActivityHelper activityHelper;
  /**
   * Passed to the queue with each queued site and published as the static handler.
   */
  protected Handler uiHandler;

  public OffLine() {
    this.reloadPending = false;
    this.passwordChecked = true;
    this.uiHandler = new UpdateHandler(this);
  }

  /**
   * Starts downloading one link. It resumes the queue, checks connectivity, reads the link row and
   * queues it. A failed check, such as a LocalizedException for missing Wi-Fi, goes to showError
   * with this id. The confirm dialog that follows then reaches onResult carrying the same id for a
   * retry.
   */
  private void startDownload(long id, boolean reload) {
    Cursor cursor = null;
    // Stored before the connectivity check, so a retry after a failed check still knows whether it
    // was a reload.
    reloadPending = reload;
    try {
      getDownloadManager().resume();
      WebUtils.checkConnectivity(this, autoDownload);
      Toast.makeText(OffLine.this, R.string.msg_starting_download, Toast.LENGTH_SHORT).show();
      cursor = cacheDb.getLinkCursor(id);
      String options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
      queueDownload(id, link, options, reload);
    } catch (Exception e) {
      showError(OffLine.this, e, id);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Builds a LinkRecord from the row and hands it to the queue. A null link is ignored. The record
   * is marked cached when reloading and offline while autoDownload is false. The link's last page
   * is cleared before queueing.
   */
  private void queueDownload(long id, String link, String options, boolean reload) {
    if (link == null) {
      return;
    }
    SiteOptions opt = new SiteOptions(options);
    LinkRecord linkRec = new LinkRecord(id, link, opt);
    linkRec.cached = reload;
    linkRec.offline = !this.autoDownload;
    cacheDb.updateLastPage(id, null);
    getDownloadManager().addSite(OffLine.this, uiHandler, linkRec);
    reloadPending = false;
  }

  /**
   * Swaps the download button between the cancel and download icons and records the state that
   * downloadAll reads.
   */
  final void setDownloadingState(boolean active) {
    if (active) {
      downloadButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
    } else {
      downloadButton.setImageResource(R.drawable.ic_menu_download);
    }
    downloading = active;
  }

  /**
   * True only when proVersion is set and stopped is not.
   */
  public static boolean isProEnabled() {
    if (proVersion && !stopped) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resets cancelled so that a cancel left from an earlier dialog does not stop this run. The
   * runnable gets the link id and the dialog and runs on a new thread, off the UI thread.
   */
  private void clearCache(long idLink) {
    cancelled = false;

    final ProgressDialog pd = showProgress(1, this.getString(R.string.msg_clear_all_cache));

    new Thread(new LinkCacheRunnable(OffLine.this, idLink, pd)).start();
  }

  /**
   * Handles answers from the confirm dialogs raised in this class: 1 and 2 come from the no-Wi-Fi
   * dialog, 3 from the no-storage dialog, 4 from delete, 5 from download offers, 8 means download
   * all, and 9 comes from clear-all-cache. A negative number marks a retry of downloadAll. For
   * example, downloadAll fails its check and passes -1L, the user confirms, command 1 arrives with
   * -1, and downloadAll runs again.
   */
  @Override
  public void onResult(int cmd, Long number, String text) {
    switch (cmd) {
      case 1:
        autoDownload = true;
        if (number != null && number < 0) {
          downloadAll();
        } else if (number != null) {
          startDownload(number, reloadPending);
        }
        break;
      case 2:
        autoDownload = false;
        break;
      case 3:
        // Stores the internal files directory as the cache directory before the retry.
        CacheFiles.putStringPref(this, "cache_dir", getFilesDir().getAbsolutePath());
        if (number != null && number < 0) {
          downloadAll();
        } else if (number != null) {
          startDownload(number, reloadPending);
        }
        break;
      case 4:
        // Removes the row, refreshes the list, and then clears the link's files in the background.
        cacheDb.deleteLink(number);
        reloadList();
        clearCache(number);
        break;
      case 5:
        startDownload(number, false);
        break;
      case 8:
        downloadAll();
        break;
      case 9:
        // Posts a message with arg1 and arg2 set to -2 to this screen's handler.
        android.os.Message msg = new android.os.Message();
        msg.arg1 = -2;
        msg.arg2 = -2;
        uiHandler.sendMessage(msg);
        break;
      default:
        break;
    }
  }

  /**
   * Does nothing here; context-menu item 13 calls it, and a subclass can override it.
   */
  protected void archiveLink(long idLink, String title) {

  }

  /**
   * When a password preference is stored, marks the screen unchecked and asks for the password
   * with request code 8. With no stored password nothing changes and passwordChecked stays true.
   */
  public void checkPassword() {
    String pass = CacheFiles.getStringPref(this, this.getString(R.string.pref_password_key), "");
    if (!pass.isEmpty()) {
      passwordChecked = false;
      Intent intent = new Intent(this, DialogText.class);
      Log.d("OffLine", "check password...");
      intent.putExtra("value", "");
      intent.putExtra("title", "Enter the password:");
      startActivityForResult(intent, 8);
    }
  }

  /**
   * Builds a horizontal progress dialog. The negative button and back-cancel set cancelled, which
   * stops the work. The positive button only dismisses the dialog, so the work keeps running
   * without it.
   */
  protected ProgressDialog showProgress(int max, String msg) {
    final ProgressDialog pd = new ProgressDialog(OffLine.this);
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setMessage(msg);
    pd.setCancelable(true);
    pd.setMax(max);
    pd.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        cancelled = true;
      }
    });
    pd.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.run_background), new OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        pd.dismiss();

      }
    });
    pd.setOnCancelListener(new OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {

        cancelled = true;
      }
    });
    Log.d("OffLine", "Show progress bar");
    pd.show();
    return pd;
  }

  /**
   * Works as a toggle. When idle, it queues the links of the current category. When downloads are
   * running, it stops them all and resets the button. Errors go to showError with -1L, so that
   * confirming the dialog retries downloadAll rather than a single link.
   */
  protected void downloadAll() {

    reloadPending = false;
    if (!downloading) {
      getDownloadManager().resume();
      Cursor cursor = null;
      try {
        WebUtils.checkConnectivity(this, autoDownload);
        Toast.makeText(OffLine.this, R.string.msg_starting_download, Toast.LENGTH_SHORT).show();
        String category = null;
        // "..." stands for all categories, so the query runs with no category.
        if (this.category != null && !this.category.equals("...")) {
          category = this.category;
        }
        cursor = cacheDb.queryLinks(category, categoryFilter);
        boolean ok = cursor.moveToFirst();
        // Set before the loop, so the button shows cancel even when no row matches.
        setDownloadingState(true);
        while (ok) {
          long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          String options = cursor.getString(cursor.getColumnIndexOrThrow("options"));

          SiteOptions opt = new SiteOptions(options);
          Long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdate"));
          // Queues a link when its options use the default update or it has never been updated.
          // For example, a row with lastUpdate 0 is queued whatever its options say.
          if (opt.isUpdateDefault() || StringUtils.isNullOrZero(lastUpdate)) {
            queueDownload(id, link, options, false);
          }
          ok = cursor.moveToNext();
        }
      } catch (Exception e) {
        showError(OffLine.this, e, -1L);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } else {
      Toast.makeText(OffLine.this, R.string.msg_stop_downloading, Toast.LENGTH_SHORT).show();
      getDownloadManager().stopAll();
      setDownloadingState(false);
    }
  }

  /**
   * Rebuilds the list adapter from a fresh query of the current category and filter. categoryView
   * and cacheDb must already be set, which onCreate does before calling this.
   */
  protected void reloadList() {
    if (category != null && !category.equals("...")) {
      TextView empty = (TextView) findViewById(android.R.id.empty);
      // With a category chosen, the empty-list text is blanked and a "Category: …" label is shown.
      empty.setText("");
      categoryView.setVisibility(View.VISIBLE);
      categoryView.setText(getString(R.string.category) + ": " + category);
    } else {
      category = null;
      categoryView.setVisibility(View.GONE);
    }

    Cursor cursor = cacheDb.queryLinks(category, categoryFilter);
    // The activity manages the cursor's lifecycle, so it is not closed here.
    startManagingCursor(cursor);
    // Each row shows the link and its last update time through the notes_row layout.
    String[] from = new String[]{"link", "lastUpdate"};
    int[] to = new int[]{R.id.text1, R.id.text2};

    // Show the links using the row layout
    NoteCursorAdapter notes = new NoteCursorAdapter(OffLine.this, this, R.layout.notes_row, cursor, from, to);

    setListAdapter(notes);
  }

  /**
   * Shows an error. Two LocalizedException cases become confirm dialogs: no Wi-Fi uses commands
   * 1/2, and no storage uses command 3 with the internal files path. Other localized errors use
   * describe(context); any other exception shows its getMessage().
   */
  public void showError(Context context, Exception error, Long ownerId) {
    String message = error.getMessage();
    if (error instanceof LocalizedException) {
      LocalizedException localized = (LocalizedException) error;
      // The owner id travels with the dialog to onResult; a null ownerId keeps the exception's own
      // id.
      if (ownerId != null) {
        localized.setOwnerId(ownerId);
      }
      if (localized.getResId() == R.string.error_no_wifi) {
        DialogHelper.showConfirm(
            OffLine.this,
            "No Wi-Fi",
            getString(localized.getResId()),
            1,
            2,
            localized.getOwnerId());
        return;
      } else if (localized.getResId() == R.string.error_no_sdcard) {
        File f = getFilesDir();
        DialogHelper.showConfirm(
            OffLine.this,
            (String) null,
            getString(localized.getResId(), f.getAbsolutePath()),
            3,
            -1,
            localized.getOwnerId());
        return;
      } else {
        message = localized.describe(context);
      }
    }

    DialogHelper.showMessage(context, "Error", message);
  }

  /**
   * Opens the viewer on a fixed search page under "online_link", titled with the menu_online
   * string.
   */
  protected void openOnline() {
    Log.d("OffLine", "Online!");
    String link = "https://www.google.com?complete=0";
    Intent intent = new Intent(OffLine.this, ClassResolver.getViewLinkClass());
    intent.putExtra("online_link", link);
    intent.putExtra("title", this.getString(R.string.menu_online));
    intent.setAction("OFFLINE_ACTION_VIEW");
    OffLine.this.startActivity(intent);
  }

  /**
   * Routes sub-activity results by request code. 0 and 4 reload the list, 2 and 5 open the
   * returned link, 3 selects a category, 6 rereads the retry count, 8 checks the password and 9
   * starts a download after credentials are set. Any other code does nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 0:
        reloadList();
        break;
      case 2:
        String link = null;
        if (intent != null) {
          link = intent.getStringExtra("value");
          openExternalLink(link);
        }
        break;
      case 3:
        String cat = null;
        if (intent != null) {
          cat = intent.getStringExtra("value");
        } else {
          // A missing result selects "...", which reloadList treats as no category filter.
          cat = "...";
        }
        DebugLog.logValue("select category: ", cat, "OffLine");
        category = cat;
        reloadList();
        break;
      case 4:
        reloadList();
        break;
      case 5:
        if (intent != null) {
          link = intent.getStringExtra("value");
          openExternalLink(link);
        }
        break;
      case 6:
        int maxRetries = CacheFiles.getIntPref(this, this.getString(R.string.pref_retry_key), WebUtils.maxRetries);
        WebUtils.maxRetries = maxRetries;
        break;
      case 8:

        String pass = CacheFiles.getStringPref(this, this.getString(R.string.pref_password_key), "");
        String text = null;
        if (intent != null) {
          text = intent.getStringExtra("value");
        }
        DebugLog.logValue("entered pwd: ", text == null ? null : "***", "OffLine");

        // A missing value closes the screen; a wrong value opens the prompt again; a
        // case-insensitive match loads the list.
        if (text == null) {
          this.finish();
        } else if (pass.equalsIgnoreCase(text)) {
          passwordChecked = true;
          this.reloadList();
        } else {
          checkPassword();
        }
        break;
      case 9:
        // The default of -1 when the extra is absent fails the idLink > 0 test, so no download
        // starts.
        long idLink = intent.getLongExtra("value", -1);
        if (resultCode == RESULT_OK) {
          if (idLink > 0) {
            Log.d("OffLine", "START download");
            startDownload(idLink, false);
          }
        }
        break;
      default:
        // no action
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    int orientation = newConfig.orientation;

    // Applies the layout rules of applyOrientation to the new orientation.
    applyOrientation(orientation);

    if (activityHelper != null && activityHelper == null) {
      throw null;
    }
  }

  /**
   * Handles the item ids added in onCreateContextMenu; info.id is the row id of the long-pressed
   * link. Cursor-based cases close the cursor in their finally blocks.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Cursor cursor = null;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case 2: {
        String title;
        title = cacheDb.getTitle(info.id);
        // Falls back to the URL when the title is blank, so the delete prompt always names the
        // link. The confirm sends command 4 with the id.
        if (StringUtils.isBlank(title)) {
          title = cacheDb.getLinkUrl(info.id);
        }
        DialogHelper.showConfirm(OffLine.this, "Delete Link", this.getString(R.string.dialog_delete, title), 4, -1,
            info.id);
        return true;
      }
      case 4: {
        Intent intent = new Intent(OffLine.this, ClassResolver.getNoteEditClass());
        intent.putExtra("_id", info.id);
        // Request code 1 has no case in onActivityResult, so returning from the editor does not
        // reload here.
        startActivityForResult(intent, 1);
        return true;
      }
      case 5: {
        String title = cacheDb.getTitle(info.id);
        if (activityHelper != null && title != null && activityHelper == null) {
          throw null;
        }
        startDownload(info.id, false);
        return true;
      }
      case 6:
        Toast.makeText(OffLine.this, R.string.msg_clear_cache, Toast.LENGTH_SHORT).show();
        clearCache(info.id);
        // The list reloads at once, while the deletion thread may still be running.
        reloadList();
        return true;
      case 7:
        openLink(info.id);
        return true;
      case 8:
        getDownloadManager().cancelDownload((int) (info.id));
        return true;
      case 9: {
        String versionInfo = "";
        try {
          long id = info.id;
          String link = null;
          String options = null;
          try {
            cursor = cacheDb.getLinkCursor(id);
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
            try {
              // A failed version lookup is ignored, and versionInfo keeps whatever was added
              // before the failure.
              PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
              versionInfo += "V." + pinfo.versionName;
              versionInfo += " - API: " + Build.VERSION.SDK_INT;
              if (proVersion) {
                versionInfo += " - Free";
              } else {
                versionInfo += " - PRO";
              }
            } catch (Exception ex) {
            }

            // The message body carries the link, its options, the app version and the API level,
            // followed by a prompt for the problem description.
            String msg = "Link: " + link + "\nOptions: " + options + "\n" + versionInfo + "\nLink problem:";

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("plain/text");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            send.putExtra(Intent.EXTRA_SUBJECT, "Link problem");
            send.putExtra(Intent.EXTRA_TEXT, msg);
            this.startActivity(Intent.createChooser(send, "Send email"));
          } catch (Exception e1) {
            showError(this, e1, null);
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return true;
      }
      case 10: {
        String link = null;
        String title = null;
        long id = info.id;
        try {
          cursor = cacheDb.getLinkCursor(id);
          link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          // When a cached page exists, it is offered to other apps as text/html. Otherwise the
          // user is offered a download through command 5.
          if (WebUtils.hasCachedFile(this, id, link)) {
            Log.d("OffLine", "link: " + link);
            Intent send = new Intent(Intent.ACTION_VIEW);
            send.setDataAndType(WebUtils.getCacheUri(this, id, link), "text/html");
            // From API 24 the receiving app needs an explicit read grant for the cache URI.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Log.d("OffLine", "Type: " + send.getType());
            this.startActivity(Intent.createChooser(send, "Open page"));
          } else {
            DialogHelper.showConfirm(
                OffLine.this,
                this.getString(R.string.empty_cache),
                this.getString(R.string.dialog_download_link, title != null ? title : link),
                5,
                -1,
                id);
          }

        } catch (Exception e) {
          showError(this, e, null);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        return true;
      }
      case 11: {
        String link = null;
        String options = null;
        String title = null;
        long id = info.id;
        try {
          cursor = cacheDb.getLinkCursor(id);
          options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
          link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          Log.d("OffLine", "Export link: " + link);
          // Sends the link, options and title to another app through a custom action. Any failure,
          // including no app handling the action, shows the same not-found message.
          Intent share = new Intent("it.bridelin.offline.action.EXPORT");
          share.setType("text/plain");
          share.addCategory(Intent.CATEGORY_DEFAULT);
          share.putExtra("link", link);
          share.putExtra("options", options);
          share.putExtra("title", title);

          Log.d("OffLine", "Export url: " + link + " - type:" + share.getType() + "action: " + share.getAction());
          this.startActivity(share);
        } catch (Exception e) {
          Log.e("OffLine", "Export Pro error: " + e.toString());
          DialogHelper.showMessage(this, "No Offline Pro", "OffLine PRO not found");
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return true;
      }
      case 12: {
        String link = null;
        String options = null;
        String title = null;
        String category = null;
        long id = info.id;
        try {
          cursor = cacheDb.getLinkCursor(id);
          options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
          link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
          Log.d("OffLine", "Copy link: " + link);
          Intent intent = new Intent(this, ClassResolver.getNoteEditClass());
          intent.putExtra("link", link);
          intent.putExtra("options", options);
          intent.putExtra("title", title);
          intent.putExtra("category", category);
          // Opens the editor pre-filled with this link's fields; request code 4 reloads the list
          // on return.
          this.startActivityForResult(intent, 4);
        } catch (Exception e) {
          Log.e("OffLine", "createACopy error: " + e.toString());
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return true;
      }
      case 13: {
        String title = cacheDb.getTitle(info.id);
        if (StringUtils.isBlank(title)) {
          title = cacheDb.getLinkUrl(info.id);
          title = title.replace("http", "").replace("www", "");
        }
        archiveLink(info.id, title);
        return true;
      }
      case 14: {
        String link = null;
        String title = null;
        long id = info.id;
        try {
          cursor = cacheDb.getLinkCursor(id);
          link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          if (StringUtils.isBlank(link)) {
            // A blank link is reported through showError as a LocalizedException.
            throw new LocalizedException(R.string.error_no_url);
          }
          title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          String lowLink = link.toLowerCase();
          if (!lowLink.startsWith("http") && !lowLink.startsWith("file:")) {
            link = "http://" + link;
          }

          Intent send = new Intent(Intent.ACTION_SEND);
          send.setDataAndType(null, "text/plain");
          send.putExtra(Intent.EXTRA_SUBJECT, title);
          send.putExtra(Intent.EXTRA_TEXT, link);
          this.startActivity(Intent.createChooser(send, "Open link"));

        } catch (Exception e) {
          showError(this, e, null);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        return true;
      }
      case 15: {
        long id = info.id;
        String link = cacheDb.getLinkUrl(id);
        // A row without a URL only shows a toast.
        if (link == null) {
          Toast.makeText(OffLine.this, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
          return true;
        }
        if (!link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("file:")) {
          link = "http://" + link;
        }
        Log.d("OffLine", "Open Online:" + link);
        Intent intent = new Intent(OffLine.this, ClassResolver.getViewLinkClass());
        intent.putExtra("online_link", link);
        intent.putExtra("title", "Online Browsing");
        intent.setAction("OFFLINE_ACTION_VIEW");
        OffLine.this.startActivity(intent);
        return true;
      }
      case 16:
        // The same single-link download as item 5, but with the reload flag set.
        startDownload(info.id, true);
        return true;
      case 17: {
        long id = info.id;
        String link = cacheDb.getLinkUrl(id);
        if (link == null) {
          Toast.makeText(OffLine.this, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
          return true;
        }
        if (!link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("file:")) {
          link = "http://" + link;
        }
        Log.d("OffLine", "Credentials: :" + link);
        Intent intent = new Intent(OffLine.this, ClassResolver.getViewLinkClass());
        intent.putExtra("online_link", link);
        intent.putExtra("title", "Set credentials");
        intent.putExtra("_id", info.id);
        intent.setAction("OFFLINE_ACTION_VIEW_CREDENTIALS");
        // Opens the viewer in credentials mode with request code 9; onActivityResult starts a
        // download when it returns RESULT_OK with an id above 0.
        OffLine.this.startActivityForResult(intent, 9);
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Order matters here. checkPassword runs first, so a stored password stops the list loading.
   * categoryView and cacheDb are set before reloadList, and the buttons are bound before shortcut
   * handling, because downloadAll calls setDownloadingState, which uses downloadButton.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    Log.d("OffLine", "Offline.onCreate");
    this.checkPassword();
    try {
      CookieSyncManager.createInstance(this);
    } catch (Exception e) {
      DebugLog.logException(e, DebugLog.buildMessage("error on cookies;"), "OffLine");
    }

    setContentView(R.layout.notes_list);

    categoryView = (TextView) this.findViewById(R.id.tCategory);

    // Date pattern from preferences, "dd MMM" when unset.
    String dataDate = CacheFiles.getStringPref(this, this.getString(R.string.pref_listdata_key), "dd MMM");
    dateFormat = dataDate;

    try {
      globals.width = getResources().getDisplayMetrics().widthPixels;
      globals.height = getResources().getDisplayMetrics().heightPixels;
      globals.scale = getResources().getDisplayMetrics().density;
    } catch (Exception ex) {
      DebugLog.logException(ex, DebugLog.buildMessage("errore updating global param: "), "OffLine");
    }

    cacheDb = new LinkDatabase(this);
    cacheDb.open();

    if (passwordChecked) {
      reloadList();
    }

    addLinkButton = (ImageButton) findViewById(R.id.addLink);
    addLinkButton.setOnClickListener(new OffLineClickListener(this));
    downloadButton = (ImageButton) findViewById(R.id.download);
    downloadButton.setOnClickListener(new DownloadAllClickListener(this));
    viewOnlineButton = (ImageButton) findViewById(R.id.view_online);
    viewOnlineButton.setOnClickListener(new ActionClickListener(this));
    if (proVersion) {
      View categoryContainer = this.findViewById(R.id.category_container);
      categoryContainer.setVisibility(View.GONE);
    }

    // Stays false until the user accepts the no-Wi-Fi confirmation (command 1).
    autoDownload = false;

    registerForContextMenu(getListView());

    downloading = false;

    View getAdFree = this.findViewById(R.id.getAdFree);
    getAdFree.setVisibility(View.GONE);

    active = true;
    // Publishes this screen's handler for the rest of the process until onDestroy clears it.
    handler = uiHandler;

    category = null;
    categoryFilter = null;

    // Loads the retry count, keeping the current value when the preference is unset.
    WebUtils.maxRetries = CacheFiles.getIntPref(this, this.getString(R.string.pref_retry_key), WebUtils.maxRetries);

    // On API 24 and above, when write access is missing, read and write storage are requested with
    // code 1000, which onRequestPermissionsResult handles.
    if (Build.VERSION.SDK_INT >= 24) {
      Log.d("OffLine", "Check write permission");
      int hasPerm = checkPermission(
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          android.os.Process.myPid(),
          android.os.Process.myUid());
      if (hasPerm != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            1000);
      }
    }

    try {
      File cacheDir = CacheFiles.getCacheDir(this);
      // A .nomedia file in the cache directory keeps cached files out of the media scanner.
      CacheFiles.createNoMediaFile(cacheDir);
    } catch (Exception e) {
      DebugLog.logException(e, DebugLog.buildMessage("errore creating .nomedia:"), "OffLine");
    }

    try {
      SSLContext.getInstance("TLS");
    } catch (Exception e) {
      Log.e("OffLine", "Error in HackSSL", e);
    }

    Intent intent = getIntent();

    if (intent != null) {
      // An export intent is only logged; nothing is imported here.
      if ("it.bridelin.offline.action.EXPORT".equals(intent.getAction())) {
        Log.d("OffLine", DebugLog.buildMessage("Import: ").append(intent.getStringExtra("link")).toString());
      } else {
        if (intent.getStringExtra("it.bridelin.offline.shortcut") != null) {
          String shortcut = intent.getStringExtra("it.bridelin.offline.shortcut");
          Log.d("OffLine", "Shortcut: " + shortcut);
          // "download-all" starts all downloads. Any other value is parsed as a link id and
          // opened.
          if ("download-all".equals(shortcut)) {
            downloadAll();
          } else {
            Long linkId = Long.valueOf(shortcut);
            openLink(linkId);
          }
        }
      }
    }

    try {
      Configuration newConfig = getResources().getConfiguration();
      int currentOrientation = newConfig.orientation;

      applyOrientation(currentOrientation);
    } catch (Exception e1) {

    }
  }

  /**
   * Builds the long-press menu. A link already in the queue gets stop (8) instead of reload (5),
   * and loses the deferred download entry (16).
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    menu.add(0, 7, 0, R.string.open_link);
    boolean siteQueued = getDownloadManager().isSiteQueued(info.id);
    if (siteQueued) {
      menu.add(0, 8, 0, R.string.menu_stop);
    } else {
      menu.add(0, 5, 0, R.string.reload_url);
    }
    menu.add(0, 4, 0, R.string.edit_link);
    menu.add(0, 12, 0, R.string.copy_link);
    menu.add(0, 2, 0, R.string.menu_delete);
    menu.add(0, 6, 0, R.string.menu_clear);
    menu.add(0, 9, 0, R.string.menu_report_problems);
    menu.add(0, 17, 0, R.string.menu_enter_credentials);
    menu.add(0, 10, 0, R.string.menu_share);
    menu.add(0, 14, 0, R.string.menu_share_link);
    menu.add(0, 13, 0, R.string.menu_archive);
    menu.add(0, 15, 0, R.string.menu_browse_online);
    if (!siteQueued) {
      menu.add(0, 16, 0, R.string.menu_download_only_deferred);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);

    return true;
  }

  /**
   * Stops all downloads unless the stop-on-exit preference is off; the default is on. It then
   * clears the static fields and closes the database, logging any close error.
   */
  @Override
  protected void onDestroy() {
    Log.d("OffLine", "OnDestroy Offline");
    boolean stopOnExit = CacheFiles.getBooleanPref(this, this.getString(R.string.pref_stoponexit_key), true);
    if (stopOnExit) {
      getDownloadManager().stopAll();
    }

    active = false;
    handler = null;
    if (cacheDb != null) {
      try {
        cacheDb.close();
      } catch (Throwable t) {
        Log.e("OffLine", t.toString());
      }
    }

    if (activityHelper != null && activityHelper == null) {
      throw null;
    }
    super.onDestroy();
  }

  /**
   * The clicked row id is the link id, so a tap opens it like context item 7.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    openLink(id);
  }

  /**
   * Handles the options menu. Clear-all asks for confirmation with command 9 and no id. The file
   * browser is rooted at the public Downloads directory with request code 2, and settings returns
   * through code 6.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (item.getItemId() == R.id.menu_addLink) {
      Intent intent = new Intent(OffLine.this, ClassResolver.getNoteEditClass());
      startActivityForResult(intent, 0);
    } else if (item.getItemId() == R.id.menu_clearCache) {
      DialogHelper.showConfirm(OffLine.this, this.getString(R.string.menu_clear), this.getString(R.string.dialog_clear_all), 9, -1, null);
    } else if (item.getItemId() == R.id.menu_download_all) {
      downloadAll();
    } else if (item.getItemId() == R.id.menu_open) {
      Intent intent = new Intent(OffLine.this, AndroidExplorer.class);
      String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
      intent.putExtra("root", path);
      startActivityForResult(intent, 2);
    } else if (item.getItemId() == R.id.menu_settings) {
      Intent intent = new Intent(getApplicationContext(), PrefActivity.class);
      startActivityForResult(intent, 6);
    } else if (item.getItemId() == R.id.menu_online) {
      openOnline();
    } else if (item.getItemId() == R.id.menu_clear_cookies) {
      // API 21 and above clear cookies asynchronously; older versions remove them and then sync.
      if (Build.VERSION.SDK_INT >= 21) {
        CookieManager.getInstance().removeAllCookies(null);
      } else {
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
      }
    } else {
      return super.onMenuItemSelected(featureId, item);
    }

    return true;
  }

  /**
   * Hides the floating buttons while a menu is open; onOptionsMenuClosed, onPanelClosed and
   * onResume show them again.
   */
  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {

    downloadButton.setVisibility(View.INVISIBLE);
    addLinkButton.setVisibility(View.INVISIBLE);

    if (viewOnlineButton != null) {
      viewOnlineButton.setVisibility(View.INVISIBLE);
    }

    return super.onMenuOpened(featureId, menu);
  }

  /**
   * Only logs. Shortcut extras are handled in onCreate alone, so a new intent for a running screen
   * does nothing more.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    Log.d("OffLine", "onNewIntent: " + intent);
  }

  @Override
  public void onOptionsMenuClosed(Menu menu) {
    // isFlagZero(4) is false, so both the download and online buttons are shown again.
    boolean adVisible = isFlagZero(4);
    if (!adVisible) {
      downloadButton.setVisibility(View.VISIBLE);
    }
    addLinkButton.setVisibility(View.VISIBLE);

    if (!adVisible) {
      if (viewOnlineButton != null) {
        viewOnlineButton.setVisibility(View.VISIBLE);
      }
    }

    super.onOptionsMenuClosed(menu);
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    // Same restore as onOptionsMenuClosed, for panels closed without that callback.
    boolean adVisible = isFlagZero(4);
    if (!adVisible) {
      downloadButton.setVisibility(View.VISIBLE);
    }
    addLinkButton.setVisibility(View.VISIBLE);

    if (!adVisible) {
      if (viewOnlineButton != null) {
        viewOnlineButton.setVisibility(View.VISIBLE);
      }
    }
    super.onPanelClosed(featureId, menu);
  }

  @Override
  protected void onPause() {
    if (activityHelper != null && activityHelper == null) {
      throw null;
    }
    super.onPause();
  }

  /**
   * Only code 1000 from onCreate is handled. The toast depends on the first result, and an empty
   * result array counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1000:

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          Toast.makeText(getApplicationContext(), "You grant write external storage permission.", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getApplicationContext(), "You denied write external storage permission. I'll use internal storage", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    // Refreshes the date pattern only when the preference is set, keeping the current one
    // otherwise.
    String displayData = CacheFiles.getStringPref(this, this.getString(R.string.pref_listdata_key), null);
    if (displayData != null) {
      dateFormat = displayData;
    }
    Log.d("OffLine", "Offline.resume ");
    super.onResume();
    // The helper is created once, on the first resume.
    if (this.activityHelper == null) {
      this.activityHelper = new ActivityHelper(this);
    }
    if (activityHelper != null && activityHelper == null) {
      throw null;
    }
    if (!isFlagZero(4)) {
      downloadButton.setVisibility(View.VISIBLE);
    }
    addLinkButton.setVisibility(View.VISIBLE);

    if (!isFlagZero(4)) {
      if (viewOnlineButton != null) {
        viewOnlineButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Writes nothing to the bundle and skips the base call, so no view state is saved for
   * recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {

    // Every launch from this screen, including startAddLink and checkPassword, carries its request
    // code as a "requestcode" extra. A failed launch shows a toast instead of propagating.
    intent.putExtra("requestcode", requestCode);
    try {
      super.startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      Toast.makeText(this, DebugLog.buildMessage("Error: ").append(e.toString()).toString(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens a link in one of three ways. A cached page opens in the viewer in its own task. An
   * uncached file: link opens as an external link. Anything else offers a download through confirm
   * command 5, which onResult turns into startDownload(id, false).
   */
  protected void openLink(long id) {
    Cursor cursor = null;

    try {
      cursor = cacheDb.getLinkCursor(id);
      String options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
      String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
      String lastPage = cursor.getString(cursor.getColumnIndexOrThrow("lastpage"));
      // The cursor is closed as soon as the row is read, since the rest needs only the copied
      // values.
      cursor.close();

      if (activityHelper != null && activityHelper == null) {
        throw null;
      }

      boolean hasCache = WebUtils.hasCachedFile(this, id, link);
      if (hasCache) {

        Intent intent = new Intent(OffLine.this, ClassResolver.getViewLinkClass());
        intent.putExtra("_id", id);
        intent.putExtra("link", link);
        intent.putExtra("title", title);
        intent.putExtra("options", options);
        intent.putExtra("lastpage", lastPage);
        // NEW_TASK with MULTIPLE_TASK starts each opened page in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setAction("OFFLINE_ACTION_VIEW");
        OffLine.this.startActivity(intent);
      } else if (link != null && link.startsWith("file:")) {
        openExternalLink(link);
      } else {
        DialogHelper.showConfirm(
            OffLine.this,
            this.getString(R.string.empty_cache),
            this.getString(R.string.dialog_download_link, title != null ? title : link),
            5,
            -1,
            id);
      }
    } catch (Exception e) {
      showError(OffLine.this, e, null);
    }

  }
}
