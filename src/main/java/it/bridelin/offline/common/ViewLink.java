/*
 * Shows one saved site, a local or archived file, or an online link inside a LongPressWebView, and
 * hands PDFs, media and office files to other apps. onCreate reads preferences and intent extras,
 * sets up the WebView and picks the first page to load. After that, back, forward and menu actions
 * move through pages and keep navDepth, currentUrl and currentFile in step. The LinkDatabase
 * connection is opened in onCreate or onResume and closed in onPause, and the deferred-link list
 * is saved to and read from a per-page file alongside it. Recording a browsing session is started
 * through an input dialog whose answer comes back in onResult.
 */
package it.bridelin.offline.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offline.common.util.InputCallback;
import it.bridelin.offline.common.util.LongPressWebView;
import it.bridelin.offline.common.util.UrlCodec;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ViewLink extends Activity implements InputCallback {
	static {
		new FrameLayout.LayoutParams(-1, -1);
		new FrameLayout.LayoutParams(-1, -2, 80);
	}

	/**
	 * Layout that fills the parent on both axes and centres its child.
	 */
	static final FrameLayout.LayoutParams centerLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

	/**
	 * 0 for a saved page; onCreate sets 1 when an online_link extra is present. The WebView
	 * network settings and menu visibility depend on it.
	 */
	protected int pageType = 0;

	protected SiteOptions viewOptions = null;
	private FullscreenChromeClient chromeClient;

	protected String pageTitle;

	protected ProgressDialog progressDialog = null;

	/**
	 * Count of page steps taken in this activity. loadFile, loadPage, openUrl and forward raise
	 * it, and handleBack lowers it. handleBack uses the value 1 to decide when to reload the start
	 * file instead of using WebView history.
	 */
	protected int navDepth;

	public boolean hasOnlineLink = false;
	/**
	 * Database id of the record that receives captured pages; null until a recording is created or
	 * downloadNow is called.
	 */
	protected Long recordingId;

	protected String cachePath;
	/**
	 * Directory part of the cache URL for the current record, ending before "_h_.html". toLocalUrl
	 * appends cache file names to it.
	 */
	protected String localPrefix;

	protected URL baseUrl;

	/**
	 * Orientation preference: 0 follows the device, 1 locks portrait, 2 locks landscape.
	 */
	private int linkLayout = 0;
	public boolean recording;

	protected long pageId;

	String downloadLink;

	private String volumeKeyMode = "N"; // N= normal S=scroll
										// PAge L=line by line
	private boolean rememberPosition = false;
	/**
	 * Maps a page URL to {scrollX, scrollY, scale in percent}. It is only read or written when
	 * rememberPosition is on.
	 */
	HashMap scrollPositions;
	boolean fullscreen = false;

	protected String externalLink = null;
	protected String link = null;
	protected String onlineLink = null;
	LinkDatabase linkList;
	/**
	 * URLs queued for a later download. addDeferred fills it, and onPause and onResume write it to
	 * and read it from deferred.txt.
	 */
	protected ArrayList deferredLinks;
	it.bridelin.offline.common.util.LongPressWebView webView = null;
	public boolean offlineMode;
	private String lastSearch = null;

	private EditText searchText = null;
	/**
	 * URL most recently handed to the WebView. Back handling, sharing and recording all read it.
	 */
	String currentUrl = "";
	Menu optionsMenu;

	boolean running = false;
	String currentFile = null;
	/**
	 * True while the last page of an earlier visit was reloaded at start-up. It lets handleBack
	 * return to the start file even when the WebView has no history.
	 */
	private boolean restoringPage = false;
	long lastBackTime = 0;

	View customView;

	FrameLayout fullscreenContainer;

	WebChromeClient.CustomViewCallback customViewCallback;

	String searchQuery = null;

	/**
	 * Returns true when the URL or MIME type belongs to an external viewer, even if no app could
	 * be started, so the caller must not load it in the WebView. The order of checks is PDF, then
	 * audio, video and document. For example, "a.pdf" with a null type matches the first branch.
	 */
	final boolean openWithViewer(String localUrl, String mimeType) {
		if (mimeType == null)
			mimeType = "";
		if (localUrl != null
				&& (localUrl.toLowerCase().endsWith(".pdf") || mimeType
						.toLowerCase().contains("pdf"))) {
			try {
				Log.d("OffLine", "opening PDF: " + localUrl);
				Intent wvIntent = new Intent(Intent.ACTION_VIEW);
				wvIntent.setDataAndType(Uri.parse(localUrl),
						"application/pdf");
				wvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(wvIntent);
			} catch (ActivityNotFoundException anf) {
				Log.e("OffLine", "Error opening PDF: " + anf);
				Toast.makeText(this, "No PDF Viewer Installed: " + anf.toString(),
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if (WebUtils.isAudio(localUrl)) {
			try {
				Intent wvIntent = new Intent(Intent.ACTION_VIEW);
				wvIntent.setDataAndType(Uri.parse(localUrl), "audio/*");
				wvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(wvIntent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(this, "No Mp3 player Installed",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if (WebUtils.isVideo(localUrl)) {
			try {
				Intent wvIntent = new Intent(Intent.ACTION_VIEW);
				wvIntent.setDataAndType(Uri.parse(localUrl), "video/*");
				wvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(wvIntent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(this, "No Video Viewer Installed",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if (WebUtils.isDocument(localUrl)) {
			try {
				Uri path = Uri.parse(localUrl);
				Intent wvIntent = new Intent(Intent.ACTION_VIEW);
				if (localUrl.contains(".doc")
						|| localUrl.contains(".docx")) {

					wvIntent.setDataAndType(path, "application/msword");
				} else if (localUrl.contains(".ppt")
						|| localUrl.contains(".pptx")) {
					wvIntent.setDataAndType(path, "application/vnd.ms-powerpoint");
				} else if (localUrl.contains(".xls")
						|| localUrl.contains(".xlsx")) {
					wvIntent.setDataAndType(path, "application/vnd.ms-excel");
				} else if (localUrl.contains(".zip") || localUrl.contains(".rar")) {
					wvIntent.setDataAndType(path, "application/zip");
				} else if (localUrl.contains(".rtf")) {
					wvIntent.setDataAndType(path, "application/rtf");
				} else if (localUrl.contains(".apk")) {
					wvIntent.setDataAndType(path,
							"application/vnd.android.package-archive");
				} else {
					wvIntent.setDataAndType(path, "*/*");
				}

				wvIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(wvIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Error opening: " + localUrl,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;

	}

	/**
	 * Maps a web URL to its cache file URL. If the URL equals the current file, ignoring case once
	 * both have passed through WebUtils.stripTrailingSlash, the result is the home file
	 * localPrefix + "_h_.html". Otherwise the URL is resolved against baseUrl and named by
	 * HtmlResourceParser.fileNameFor. If resolution throws, the stripped input is returned
	 * unchanged.
	 */
	final String toLocalUrl(String url) {
		if (url == null)
			return url;

		String localUrl;
		String lastPage = WebUtils.stripTrailingSlash(currentFile);
		localUrl = WebUtils.stripTrailingSlash(url);
		if (OffLine.isFlagZero(4) && localUrl.endsWith("sample-store.example")
				&& lastPage != null) {
			localUrl = lastPage;
		}
		if (localUrl.equalsIgnoreCase(lastPage)) {
			localUrl = localPrefix + "_h_.html";
		} else {
			try {
				URL nextPage = new URL(baseUrl, url);
				String fileName = HtmlResourceParser.fileNameFor(nextPage);
				localUrl = localPrefix + fileName;
			} catch (Exception e) {
				Log.e("OffLine",
						"error fromHttpToFile " + e.toString() + "uso: " + url);
			}
		}
		return localUrl;
	}

	final String toFilePath(String url) {
		if (url == null)
			return null;
		String localUrl = url.substring(7); // file://
		if (!localUrl.contains("google")) {
			localUrl = StringUtils.substringBeforeLast(localUrl, "#");
		}
		return localUrl;
	}

	/**
	 * Returns true when the back action was used here; false lets the default back handling run.
	 * navDepth is decremented before any test, even when false is returned. For example, navDepth
	 * 2 becomes 1, then the navDepth==1 branch lowers it to 0, and loadFile raises it back to 1 as
	 * it reloads currentFile.
	 */
	private boolean handleBack() {
		// A fullscreen custom view is closed first, and the page stays where it is.
		if (customView == null) {
			navDepth--;
			Log.d("OffLine", "-back: can go:" + webView.canGoBack() + " deep: "
					+ navDepth);
			// Pages opened from an online link use plain WebView history.
			if (hasOnlineLink) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			} else if (webView.canGoBack() || (restoringPage && navDepth == 1)) {
				// Never steps back from the home file "_h_.html".
				if (navDepth >= 0 && !currentUrl.contains("_h_.html")) {
					lastBackTime = System.currentTimeMillis();
					if (navDepth == 1) {
						navDepth--;

						loadFile(currentFile);
					} else {
						webView.goBack();
					}
					return true;
				}
			}
			// Refreshes the menu state before handing the key back to the framework.
			notifyPageChanged();
			return false;
		} else {
			chromeClient.onHideCustomView();
			return true;
		}
	}

	/**
	 * Loads a cached page, or the external file when externalLink is set. navDepth, currentUrl and
	 * the database's last page are updated only when the WebView actually loads something. A file
	 * passed to an external viewer returns early, and an exception is only logged.
	 */
	private void loadFile(String url) {
		try {
			currentFile=url;
			String loadUrl;
			if (externalLink == null) {
				loadUrl = WebUtils.getCacheFileUrl(this, pageId,
						currentFile);
				File destFile = WebUtils.getCacheFile(
						this, pageId, url);

				if (openWithViewer(loadUrl, null)) {
					return;
				}
				// Files over 100000 bytes get a progress dialog; something else must call
				// hideProgress once loading ends.
				if (destFile.length() > 100000) {
					showProgress("Loading big file...");

				}
				Log.d("OffLine", "load File: " + loadUrl);
				// offlineMode is copied from the options' allow-online flag in onCreate. In that
				// mode non-media URLs are loaded as given, not from the cache.
				if (offlineMode
						&& !WebUtils.isMediaFile(currentFile)) {
					webView.loadUrl(currentFile);
				} else {
					webView.loadUrl(loadUrl, WebUtils.buildHeaders(loadUrl));
				}
				linkList.updateLastPage(pageId, loadUrl);
			} else {
				loadUrl = externalLink.startsWith("file:") ? externalLink
						: "file://" + externalLink;
				Log.d("OffLine", "Load external File: " + loadUrl);
				// An external file has no cache directory, so toLocalUrl then builds URLs from the
				// file name alone.
				localPrefix = "";
				webView.loadUrl(loadUrl, WebUtils.buildHeaders(loadUrl));
			}
			navDepth++;
			currentUrl = loadUrl;

		} catch (Exception e) {
			Log.e("OffLine", e.toString());
		}
	}

	/**
	 * Does nothing until both the WebView and the options menu exist. runOnUiThread lets
	 * background callbacks call it too.
	 */
	final void notifyPageChanged() {
		if (webView != null && optionsMenu != null) {
			runOnUiThread(new ViewLinkMenuStateUpdater(this));
		}
	}

	/**
	 * Keeps at most one dialog: while one exists, later calls are ignored and its title stays. The
	 * dialog is indeterminate and cancelable.
	 */
	private void showProgress(String text) {
		if (progressDialog == null) {
			Log.d("OffLine", "Start progress Bar");
			progressDialog = ProgressDialog.show(this, text, "please wait",
					true, true);
		}

	}

	/**
	 * Clears the field so the next showProgress creates a fresh dialog; calling it with no dialog
	 * does nothing.
	 */
	final void hideProgress() {
		if (progressDialog != null) {
			Log.d("OffLine", "Stop progress Bar");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * The four items are placed in a fixed order, and DialogChoiceListener receives the chosen
	 * index. Reordering the items changes which action each choice triggers.
	 */
	static void showNotFoundDialog(final ViewLink viewLink) {
		AlertDialog.Builder builder = new AlertDialog.Builder(viewLink);
		builder.setTitle(R.string.msg_page_not_found_action);
		CharSequence items[] = new CharSequence[4];
		items[0] = viewLink.getString(R.string.dialog_no_action);
		items[1] = viewLink.getString(R.string.dialog_download_next_time);
		items[2] = viewLink.getString(R.string.dialog_download_now);
		items[3] = viewLink.getString(R.string.dialog_go_online);
		int downloadSlots = OffLine.downloadSlots;
		builder.setItems(items, new DialogChoiceListener(viewLink));
		final AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(viewLink);
		dialog.show();
	}

	/**
	 * Asks for the home file URL of record id, with a null file name, and removes "_h_.html" to
	 * get its directory. On failure localPrefix keeps its previous value.
	 */
	protected void resetLocalPrefix(long id) {
		try {
			String homeUrl = WebUtils.getCacheFileUrl(
					this, id, null);
			localPrefix = homeUrl.replace("_h_.html", "");
		} catch (Exception ex) {
			Log.e("OffLine", "Error: " + ex.toString());
		}
	}

	/**
	 * Starts recording into the page's own record, then loads the URL.
	 */
	public void downloadNow(String loadUrl) {
		recording = true;
		recordingId = pageId;
		Toast.makeText(this, "Downloading Now...", Toast.LENGTH_SHORT).show();
		this.loadPage(loadUrl);
	}

	/**
	 * For file: URLs, the path is tried as is and then without its query string, and null is
	 * returned when neither exists. For web URLs a cache File is returned only in offlineMode, and
	 * its existence is not checked. Any exception, including a null URL, yields null.
	 */
	public File findLocalFile(String url) {
		try {
			if (url.startsWith("file:")) {
				url = toFilePath(url);
				File file = new File(url);
				if (file.exists()) {
					return file;
				} else {
					url = StringUtils.substringBeforeLast(url, "?");
					file = new File(url);
					if (file.exists()) {
						return file;
					} else {
						return null;
					}
				}
			} else {
				if (offlineMode) {
					url = this.toLocalUrl(url);
					url = this.toFilePath(url);
					return new File(url);
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			Log.e("OffLine", ex.toString());
			return null;
		}
	}

	/**
	 * Reloading the URL already in currentUrl does not raise navDepth, so back still needs only
	 * one step.
	 */
	protected void loadPage(String url) {
		if (url != null) {
			if (!url.equals(currentUrl)) {
				navDepth++;
			}
			currentUrl = url;
			webView.loadUrl(url);
		}
	}

	/**
	 * A new or changed search term starts a fresh search. Repeating the same term moves to the
	 * next or previous match. Empty text does nothing.
	 */
	protected void findText(boolean forward) {
		String text = this.searchText.getText().toString();
		if (!StringUtils.isEmpty(text)) {
			if (lastSearch == null || !text.equals(lastSearch)) {
				// Before API 16 the highlights are shown by calling the WebView's private
				// setFindIsUp method through reflection. Any failure is only logged.
				if (Build.VERSION.SDK_INT < 16) {
					try {
						webView.findAll(text);
						for (Method mt : WebView.class.getDeclaredMethods()) {
							if (mt.getName().equals("setFindIsUp")) {
								mt.setAccessible(true);
								mt.invoke(webView, new Object[] { Boolean.valueOf(true) });
								break;
							}
						}
					} catch (Throwable ignored) {
						Log.d("OffLine", "setFindIsUp: " + ignored);
					}
				} else {
					try {
						webView.findAllAsync(text);
					} catch (Throwable e) {
						Log.d("OffLine", "findAllAsync: " + e);
					}
				}
				// lastSearch is not cleared elsewhere here, so retyping the same term later
				// continues from the current match.
				lastSearch = text;
			} else {
				webView.findNext(forward);
			}
		}
	}

	/**
	 * navDepth and currentUrl are updated in both branches, even when the page opens in a new
	 * activity.
	 */
	public void openUrl(String url, boolean newActivity) {
		navDepth++;
		currentUrl = url;
		Log.d("OffLine", "Open url: " + url + " - deep:: " + navDepth);
		if (newActivity) {
			// Sends the extras that onCreate reads, under the OFFLINE_ACTION_VIEW action onCreate
			// requires. viewOptions must be non-null here.
			Intent intent = new Intent(this, ClassResolver.getViewLinkClass());
			intent.putExtra("_id", pageId);
			intent.putExtra("link", link);
			intent.putExtra("title", pageTitle);
			intent.putExtra("options", viewOptions.toOptionString());
			intent.putExtra("lastpage", url);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("OFFLINE_ACTION_VIEW");
			Log.d("OffLine", "Start new task activity: " + url);
			startActivity(intent);
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Restores the saved scroll 250 ms later through ViewLinkScrollRestorer. Any error is
	 * swallowed.
	 */
	public void restorePosition(String url) {
		if (!rememberPosition)
			return;
		try {
			int[] position = (int[]) scrollPositions.get(url);
			if (position != null) {
				Log.d("OffLine", "creo post delayed...");
				new Handler().postDelayed(
						new ViewLinkScrollRestorer(this, position, url), 250);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Applies the saved percentage, e.g. 150, as the initial scale.
	 */
	public void restoreZoom(String url) {
		if (!rememberPosition)
			return;
		try {
			int[] position = (int[]) scrollPositions.get(url);
			if (position != null) {
				Log.d("OffLine", "reset zoom: " + " scale:" + position[2]);
				webView.setInitialScale(position[2]);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Stores the scale as a whole percentage: a scale of 1.5 is stored as 150, together with the
	 * scroll offsets.
	 */
	public void savePosition(String url) {
		if (!rememberPosition)
			return;
		float scale = webView.getScale();
		int s = Math.round(scale * 100);
		int x = webView.getScrollX();
		int y = webView.getScrollY();
		scrollPositions.put(url, new int[] { x, y, s });
		Log.d("OffLine", "Salvo Posizioni x: " + x + " - y:" + y + "scale:" + s
				+ " - url:" + url);
	}

	/**
	 * Request code 7 is the one the record menu passes to DialogHelper.showInput. result is the
	 * name the user entered.
	 */
	@Override
	public void onResult(int requestCode, Long id, String result) {
		if (requestCode == 7) {
			SiteOptions options = new SiteOptions();
			options.setAllowOnline(true);
			options.setExternalLinks(false);
			options.setCheckLinks(false);
			options.setCacheCookies(false);
			// depth
			options.setDepth(0);
			options.setFlashEnabled(false);
			options.setImages(true);
			options.setJavascriptEnabled(true);
			options.setUpdateDefault(false);
			// images
			options.setMaxImages(1000);
			options.setMaxPages(500);
			options.setMaxAssets(1000);
			options.setRecording(true);

			// Replaces a Google home page URL with a search URL for searchQuery. The query is
			// URL-encoded, so "a b" becomes "q=a+b".
			if (currentUrl.contains("www.google.com?complete=0")
					&& searchQuery != null) {
				try {
					currentUrl = "https://www.google.com/search?q="
							+ URLEncoder.encode(searchQuery, "UTF-8");
				} catch (Throwable ex) {
					Log.e("OffLine", ex.toString());
				}
			}
			long newId = linkList.insertLink(currentUrl,
					options.toOptionString(), result, null);
			// A positive id means the insert succeeded. Only then does recording start and the
			// menu swap the record and stop items.
			if (newId > 0) {
				recordingId = newId;
				recording = true;
				optionsMenu.findItem(R.id.menu_stop_record).setVisible(true);
				optionsMenu.findItem(R.id.menu_record).setVisible(false);
				Toast.makeText(this, R.string.msg_recording, Toast.LENGTH_SHORT)
						.show();
				currentFile = currentUrl;
				// Points localPrefix at the new record's cache directory before the page is loaded
				// again.
				this.resetLocalPrefix(recordingId);
				webView.loadUrl(currentUrl);
				webView.requestFocus();
			}
		}
	}

	protected void setSearchVisible(boolean visible) {
		View searchLayout = findViewById(R.id.searchContainer);
		if (visible) {
			searchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.search_text).requestFocus();
		} else {
			searchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the reported orientation from linkLayout, matching the lock onCreate requests, before
	 * the framework handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("OffLine", "confChanged - orient: " + newConfig.orientation
				+ " pref Orient" + linkLayout);
		if (linkLayout == 1) {
			newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (linkLayout == 2) {
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		super.onConfigurationChanged(newConfig);
	}

	// Registers http and https as local URL schemes of the WebView core.
	private void enableCrossDomainJellyBean(WebView view) {
		// On API 16 and above the core is reached through the mProvider field. The native class
		// handle from mNativeClass is passed as the first argument. On a WebView without these
		// private members the failure is only logged.
		try {
			Field providerField = WebView.class.getDeclaredField("mProvider");
			providerField.setAccessible(true);
			Object provider = providerField.get(view);
			Field coreField = provider.getClass().getDeclaredField("mWebViewCore");
			coreField.setAccessible(true);
			Object core = coreField.get(provider);
			Field nativeField = provider.getClass().getDeclaredField("mNativeClass");
			nativeField.setAccessible(true);
			Object nativeClass = nativeField.get(provider);
			Method register = core.getClass().getDeclaredMethod(
					"nativeRegisterURLSchemeAsLocal", int.class, String.class);
			register.setAccessible(true);
			register.invoke(core, nativeClass, "http");
			register.invoke(core, nativeClass, "https");
		} catch (Exception e) {
			Log.d("OffLine", "enablecrossdomain error: " + e.toString());
		}
	}

	// Registers http and https as local URL schemes of the WebView core.
	private void enableCrossDomain(WebView view) {
		// Before API 16 the core is read directly from the WebView's mWebViewCore field. Any
		// failure is only logged.
		try {
			Field coreField = WebView.class.getDeclaredField("mWebViewCore");
			coreField.setAccessible(true);
			Object core = coreField.get(view);
			Method register = core.getClass().getDeclaredMethod(
					"nativeRegisterURLSchemeAsLocal", String.class);
			register.setAccessible(true);
			register.invoke(core, "http");
			register.invoke(core, "https");
		} catch (Exception e) {
			Log.d("OffLine", "enablecrossdomain error: " + e.toString());
		}
	}

	/**
	 * Returns false for null, otherwise whether the cache file for the URL exists on disk.
	 */
	private boolean existDefFile(String url) {
		if (url == null) {
			return false;
		}
		String newUrl = toLocalUrl(url);
		Log.d("OffLine", " existDefFile newUrl: " + newUrl);
		return new File(toFilePath(newUrl)).exists();
	}

	/**
	 * The order matters: window features and fullscreen flags are set before setContentView. The
	 * extras are read before the WebView settings that depend on pageType and offlineMode. The
	 * first page is chosen last.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreate(Bundle savedInstanceState) {
		Log.d("OffLine", "ViewLink.onCreate");
		hasOnlineLink = false;
		offlineMode = false;
		recording = false;
		recordingId = null;
		this.pageTitle = "";
		this.cachePath = null;
		String lastPage = null;
		deferredLinks = new ArrayList();
		this.linkLayout = CacheFiles.getIntPref(this,
				this.getString(R.string.pref_linklayout_key), 0);
		try {
			volumeKeyMode = CacheFiles.getStringPref(this,
					this.getString(R.string.pref_usevolume_key), "N");
		} catch (Exception ignored) {
			volumeKeyMode = "N";
		}
		rememberPosition = CacheFiles.getBooleanPref(this,
				this.getString(R.string.pref_rememberposition_key), false);
		int minimumFontSize = CacheFiles.getIntPref(this,
				this.getString(R.string.pref_minfontsize_key), 8);

		if (this.linkLayout != 0) {
			if (this.linkLayout == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		lastBackTime = System.currentTimeMillis();
		scrollPositions = new HashMap();
		fullscreen = CacheFiles.getBooleanPref(this,
				this.getString(R.string.pref_fullscreen_key), false);
		ActionBar ab = null;
		try {
			ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setIcon(null);
		} catch (Throwable e) {
			Log.e("OffLine", "Error in action bar:" + e.toString());
		}
		// With no action bar available, the title bar is removed. This must happen before
		// setContentView.
		if (ab == null) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Throwable ex) {
				Log.e("error in action bar", ex.toString());
			}
		}

		if (fullscreen) {
			try {
				getActionBar().hide();
				if (Build.VERSION.SDK_INT >= 16) {
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_FULLSCREEN);
				} else {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} catch (Throwable ex) {
				Log.e("OffLine", ex.toString());
			}
		}
		this.setContentView(R.layout.main);
		findViewById(R.id.getAdFree).setVisibility(View.GONE);

		pageType = 0;

		int downloadSlots = OffLine.downloadSlots;

		// Extras are used only for the OFFLINE_ACTION_VIEW action that openUrl also sends. Other
		// intents leave pageId, link and viewOptions unset.
		Bundle extras = "OFFLINE_ACTION_VIEW".equals(this.getIntent()
				.getAction()) ? this.getIntent().getExtras() : null;
		if (extras != null) {
			pageId = extras.getLong("_id");
			this.link = extras.getString("link");

			try {
				if (this.link != null
						&& !this.link.toLowerCase().startsWith("http")
						&& !this.link.toLowerCase().startsWith("file:")) {

					this.link = "http://" + this.link;
				}
				this.baseUrl = WebUtils
						.normalizeBaseUrl(new URL(this.link));

			} catch (Exception ex) {
				Log.e("OffLine", "Error getting base url: " + ex.toString());

			}
			this.externalLink = extras.getString("external_link");
			this.onlineLink = extras.getString("online_link");
			this.pageTitle = extras.getString("title");
			if (this.pageTitle == null)
				this.pageTitle = "";

			if (onlineLink != null) {
				hasOnlineLink = true;
				pageType = 1;
			}

			this.viewOptions = new SiteOptions(
					extras.getString("options"));
			lastPage = extras.getString("lastpage");

			// The home file is not treated as a last page, so opening the record starts normally.
			if (StringUtils.isEmpty(lastPage)
					|| lastPage.contains("_h_.html")) {
				lastPage = null;
			}
			offlineMode = viewOptions.isAllowOnline();

			this.resetLocalPrefix(pageId);
		}

		webView = new LongPressWebView(this);
		WebSettings settings = webView.getSettings();
		if (Build.VERSION.SDK_INT >= 16) {
			enableCrossDomainJellyBean(webView);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowFileAccess(true);
		} else {
			enableCrossDomain(webView);
		}
		// rendering
		if (Build.VERSION.SDK_INT >= 19) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearWebView);
		layout.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		if (ab != null) {
			setTitle(" " + pageTitle);
		}
		
		webView.setWebViewClient(new ViewLinkWebClient(this));

		try {
			fullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
			chromeClient = new FullscreenChromeClient(this);
			webView.setWebChromeClient(chromeClient);
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		}
		settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		boolean builtInZoomControls = CacheFiles
				.getBooleanPref(this, getString(R.string.pref_builtinzoom_key),
						false);
		if (builtInZoomControls) {
			try {
				webView.getSettings().setDisplayZoomControls(false);
			} catch (Throwable e) {
				Log.e("OffLine", "setZoomControlGone: " + e.toString());
			}
		}
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		settings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT < 18) {
			// Before API 18, network images are blocked unless the page is online or offlineMode
			// is on.
			settings.setBlockNetworkImage(!(pageType == 1 || offlineMode));
		}
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		if (minimumFontSize != 8) {
			settings.setMinimumFontSize(minimumFontSize);
			settings.setMinimumLogicalFontSize(minimumFontSize);
		}

		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		// Saved pages with neither an online link nor offlineMode cannot reach the network at all.
		if (pageType != 1 && !offlineMode) {
			settings.setBlockNetworkLoads(true);
		}

		if (viewOptions != null) {
			webView.getSettings().setJavaScriptEnabled(
					viewOptions.isJavascriptEnabled());
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
		}

		registerForContextMenu(webView);

		// setup search form
		this.searchText = (EditText) findViewById(R.id.search_text);
		findViewById(R.id.close_search).setOnClickListener(
				new ViewLinkHideClickListener(this));
		findViewById(R.id.next).setOnClickListener(
				new ViewLinkFindNextClickListener(this));
		findViewById(R.id.prev).setOnClickListener(
				new ViewLinkFindPreviousClickListener(this));

		CookieSyncManager.createInstance(this);

		this.navDepth = 0;

		Intent intent = getIntent();
		if (intent != null) {
			Log.d("OffLine",
					"Action ViewLink: " + intent.getAction() + " - type: "
							+ intent.getType());
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				String link = intent.getDataString();
				Log.d("OffLine", "DateString:" + link);
				if (link != null && link.startsWith("content://")) {
					int idx = link.indexOf('/', 10);
					if (idx > 0) {
						link = link.substring(idx);
					}
				}

				Log.d("OffLine", "Link: " + link);
				externalLink = link;
			}
		}

		if (this.viewOptions != null && viewOptions.userAgentString() != null) {
			settings.setUserAgentString(viewOptions.userAgentString());
		}

		if (linkList == null) {
			linkList = new LinkDatabase(this);
			linkList.open();
		}
		// The first page is picked only on a fresh start; after recreation, onRestoreInstanceState
		// restores the WebView's own state.
		if (savedInstanceState == null) {
			if (!offlineMode && lastPage != null
					&& (new File(lastPage)).exists()) {
				// Restoring a last page raises navDepth twice, to 2, and sets restoringPage. One
				// back press then reaches the navDepth==1 case that reloads currentFile.
				navDepth++;
				Log.d("OffLine", "Load last page: " + lastPage);
				webView.loadUrl("file://" + lastPage,
						WebUtils.buildHeaders(lastPage));
				navDepth++;
				currentUrl = lastPage;
				restoringPage = true;

			} else if (offlineMode && existDefFile(lastPage)) {
				navDepth++;
				Log.d("OffLine", "Load last def page: " + lastPage);
				webView.loadUrl(lastPage);
				navDepth++;
				currentUrl = lastPage;
				restoringPage = true;
			} else {

				// A zip is handed to ArchiveLoader on a background thread with a progress dialog
				// showing. currentFile and externalLink are set to "_h_.html" in the temp
				// directory, so later loadFile calls use the external branch.
				if (externalLink != null && externalLink.endsWith(".zip")) {
					String destPath = externalLink.replace("file://", "");
					Log.d("OffLine", "Load archive File: " + destPath);
					showProgress("Unzipping");
					currentFile = CacheFiles.getTmpDir(this)
							+ "/_h_.html";
					Thread t = new Thread(new ArchiveLoader(this, destPath));

					t.start();
					navDepth++;
					externalLink = currentFile;
				} else {
					if (onlineLink != null) {
						try {
							String url = onlineLink;
							// downloadLink is what the download menu item passes on.
							downloadLink = onlineLink;
							currentFile = url;
							Log.d("OffLine", "Load online: " + url);
							webView.loadUrl(url);
							navDepth++;
							currentUrl = url;
						} catch (Exception e) {
							Log.e("OffLine", e.toString());
						}
					} else {
						// This passes the link field, because the local link variable is scoped to
						// the intent block above.
						loadFile(link);

					}
				}

				restoringPage = false;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_view, menu);
		if (this.hasOnlineLink) {
			if (menu.findItem(R.id.menu_download) != null) {
				menu.findItem(R.id.menu_download).setVisible(true);
				menu.findItem(R.id.menu_record).setVisible(true);
			}
		} else if (this.externalLink != null) {
			if (menu.findItem(R.id.menu_download) != null) {
				menu.findItem(R.id.menu_download).setVisible(true);
			}
		}
		// Keeping the menu lets notifyPageChanged and the record items update it later.
		optionsMenu = menu;
		// In fullscreen the action bar is hidden, so every item goes to the overflow menu.
		if (fullscreen) {
			for (int i = 0; i < optionsMenu.size(); i++) {
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d("OffLine", "ViewLink.onDestroy");
		// Stops loading and blanks the page before destroy, so the WebView is idle when it is
		// released.
		webView.stopLoading();
		webView.loadData("", "text/html", "utf-8");
		webView.destroy();
		hideProgress();
		if (linkList != null && linkList.isOpen()) {
			linkList.close();
		}

		super.onDestroy();
	}

	/**
	 * In mode "S" the volume keys page up and down. In mode "L" they scroll 20 pixels, and up
	 * moves only while scrollY is above 0. Consumed keys do not change the volume. Any other mode,
	 * such as "N", falls through to the default.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final android.view.KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = handleBack();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if ("S".equals(volumeKeyMode)) {
				webView.pageUp(false);
				result = true;
			} else if ("L".equals(volumeKeyMode)) {
				if (webView.getScrollY()>0) {
					webView.scrollBy(0, -20);
				}
				result = true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if ("S".equals(volumeKeyMode)) {
				webView.pageDown(false);
				result = true;
			} else if ("L".equals(volumeKeyMode)) {
				webView.scrollBy(0, 20);
				result = true;
			}
			break;
		}
		if (result) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Consumes the matching key-up in "S" and "L" modes so the key pair is handled only here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if ("S".equals(volumeKeyMode) || "L".equals(volumeKeyMode)) {
				result = true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if ("S".equals(volumeKeyMode) || "L".equals(volumeKeyMode)) {
				result = true;
			}
			break;
		}
		if (result) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean processed = true;
		WebSettings.ZoomDensity zoom = webView.getSettings().getDefaultZoom();
		WebSettings.TextSize size = webView.getSettings().getTextSize();
		switch (item.getItemId()) {
		case R.id.menu_search:
			setSearchVisible(true);
			break;
		case R.id.menu_zoom_in:
			// Before API 19 zoom moves one step between FAR, MEDIUM and CLOSE. From API 19 the
			// scale changes by 10 percentage points, e.g. 1.2 becomes 130, with a cap of 500 on
			// zoom in and a floor of 0 on zoom out.
			if (Build.VERSION.SDK_INT < 19) {
				if (zoom.equals(WebSettings.ZoomDensity.MEDIUM)) {
					zoom = WebSettings.ZoomDensity.CLOSE;
				} else if (zoom.equals(WebSettings.ZoomDensity.FAR)) {
					zoom = WebSettings.ZoomDensity.MEDIUM;
				}
				webView.getSettings().setDefaultZoom(zoom);
			} else {
				float scale = Math.min(webView.getScale() * 100 + 10, 500);
				webView.setInitialScale((int) scale);
			}
			break;
		case R.id.menu_zoom_out:
			if (Build.VERSION.SDK_INT < 19) {
				if (zoom.equals(WebSettings.ZoomDensity.MEDIUM)) {
					zoom = WebSettings.ZoomDensity.FAR;
				} else if (zoom.equals(WebSettings.ZoomDensity.CLOSE)) {
					zoom = WebSettings.ZoomDensity.MEDIUM;
				}
				webView.getSettings().setDefaultZoom(zoom);
			} else {
				float scale = Math.max(webView.getScale() * 100 - 10, 0);
				webView.setInitialScale((int) scale);
			}
			break;
		case R.id.menu_font_inc:
			// Moves one enum step, stopping at LARGEST or SMALLEST so the index stays in range.
			if (size != WebSettings.TextSize.LARGEST) {
				webView.getSettings().setTextSize(
						WebSettings.TextSize.values()[size.ordinal() + 1]);
			}
			break;
		case R.id.menu_font_dec:
			if (size != WebSettings.TextSize.SMALLEST) {
				webView.getSettings().setTextSize(
						WebSettings.TextSize.values()[size.ordinal() - 1]);
			}
			break;
		case R.id.menu_close:
			Log.d("OffLine", "menu_close");
			finish();
			break;

		case R.id.menu_back:

			Log.d("OffLine", "menu_back");
			handleBack();
			break;
		case R.id.menu_forward:
			Log.d("OffLine", "menu_forward");
			if (webView.canGoForward()) {
				navDepth++;
				Log.d("OffLine", "-FORWARD deep: " + navDepth);
				webView.goForward();
				notifyPageChanged();
			}
			break;
		case R.id.menu_select_text:
			// Calls selectText through reflection; if that fails, a shift key press is sent
			// instead.
			try {
				Method m = WebView.class.getMethod("selectText");
				m.invoke(webView);
			} catch (Exception ex) {
				Log.d("OffLine", "4.0.x - provo con invio key...");
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0,
						0);
				event.dispatch(this);
			}
			break;
		case R.id.menu_download:
			try {
				String url = downloadLink;
				Log.d("OffLine", "download: " + url);
				Intent intent = new Intent(this,
						ClassResolver.getNoteEditClass());
				intent.putExtra("link", url);
				// The request code is also added as the "requestcode" extra by the override below.
				// processed is false so the superclass also sees the item.
				startActivityForResult(intent, 4);
			} catch (Exception ex) {
				Log.e("OffLine", "add download error: " + ex.toString());
			}
			processed = false;
			break;
		case R.id.menu_record:
			// With no record yet, the user is asked for a name prefilled with "REC_" under request
			// code 7, which onResult handles. Otherwise recording resumes into the existing
			// record.
			if (this.recordingId == null) {
				DialogHelper.showInput(this, getString(R.string.menu_record),
						getString(R.string.msg_recording_name), "REC_", 7);
			} else {
				recording = true;
				optionsMenu.findItem(R.id.menu_stop_record).setVisible(true);
				optionsMenu.findItem(R.id.menu_record).setVisible(false);

				Toast.makeText(this, R.string.msg_recording, Toast.LENGTH_SHORT)
						.show();
			}
			processed = false;
			break;
		case R.id.menu_stop_record:
			optionsMenu.findItem(R.id.menu_stop_record).setVisible(false);
			optionsMenu.findItem(R.id.menu_record).setVisible(true);
			recording = false;
			Toast.makeText(this, R.string.msg_stop_recording,
					Toast.LENGTH_SHORT).show();
			pageType = 0;
			processed = false;
			break;
		case R.id.menu_share_page:
			String url = currentUrl;
			try {
				Log.d("OffLine", "url: " + url);
				Intent wvIntent = new Intent(Intent.ACTION_VIEW);
				wvIntent.setDataAndType(Uri.parse(url), "text/html");
				startActivity(Intent.createChooser(wvIntent, "Open link"));
			} catch (Exception ex) {
				Log.e("OffLine", "error: " + ex.toString());
				Toast.makeText(this, R.string.error_no_url, Toast.LENGTH_SHORT)
						.show();

			}
			break;
		default:
			processed = false;
			break;
		}
		// Unhandled items, and those marked processed = false, are passed on to the superclass.
		return processed ? processed : super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		hideProgress();
		running = false;
		// The connection is closed and nulled here and reopened in onResume.
		linkList.close();
		linkList = null;
		super.onPause();
		// Deferred links are written to deferred.txt in the page directory only in offlineMode,
		// the same condition onResume uses to read them back.
		if (offlineMode) {
			try {
				File defLinks = new File(
						WebUtils.getPageDir(this, pageId),
						"deferred.txt");
				CacheFiles.writeLines(defLinks, deferredLinks);
			} catch (Exception e) {
				Log.e("OffLine", e.toString(), e);
			}
		}
	}

	/**
	 * The saved scale and scroll are only logged; the WebView's own saved state does the
	 * restoring.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("OffLine", "onRestoreInstanceState init");
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("OffLine",
				"restoreWebView - s:"
						+ savedInstanceState.getInt("OFFLINE_SCALE", 0) + " x:"
						+ savedInstanceState.getInt("OFFLINE_X", 0) + " y:"
						+ savedInstanceState.getInt("OFFLINE_Y", 0));
		if (webView != null) {
			webView.restoreState(savedInstanceState);
		}
		Log.d("OffLine", "onRestoreInstanceState end");

	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		if (linkList == null) {
			linkList = new LinkDatabase(this);
			linkList.open();
		}

		if (offlineMode) {
			try {
				File defLinks = new File(
						WebUtils.getPageDir(this, pageId),
						"deferred.txt");
				if (defLinks.exists()) {
					// Replaces the in-memory list only when the file exists, so a missing file
					// keeps the current entries.
					deferredLinks = CacheFiles.readLines(defLinks);

				}
			} catch (Exception e) {
				Log.e("OffLine", e.toString(), e);
			}
		}

	}

	/**
	 * Writes the scale as a percentage, with the scroll offsets under the OFFLINE_ keys, next to
	 * the WebView's own state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("OffLine", "onSaveInstanceState...");
		super.onSaveInstanceState(outState);
		if (webView != null) {
			float scale = webView.getScale();
			int s = Math.round(scale * 100);
			int x = webView.getScrollX();
			int y = webView.getScrollY();
			Log.d("OffLine", "saveeWebView - s:" + s + " x:" + x + " y:" + y);
			outState.putInt("OFFLINE_SCALE", s);
			outState.putInt("OFFLINE_X", x);
			outState.putInt("OFFLINE_Y", y);
			webView.saveState(outState);
		}
		Log.d("OffLine", "onSaveInstanceState end");

	}

	@Override
	public void onStop() {
		super.onStop();
		hideProgress();
		if (linkList != null && linkList.isOpen()) {
			linkList.close();
		}
		webView.stopLoading();
	}

	/**
	 * Copies the request code into the intent so the started activity can read it.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("requestcode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Decodes the URL as Latin-1 before the duplicate test, so encoded and decoded forms count as
	 * one. Empty URLs and those WebUtils.isNotAdUrl rejects are skipped.
	 */
	public void addDeferred(String url) {
		url = UrlCodec.decodeLatin1(url);
		if (!StringUtils.isEmpty(url) && !deferredLinks.contains(url)) {
			if (WebUtils.isNotAdUrl(url)) {
				Log.d("OffLine", "add deferred: " + url);
				deferredLinks.add(url);
			}
		}
	}

}
