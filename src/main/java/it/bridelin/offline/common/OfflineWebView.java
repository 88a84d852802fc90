/*
 * A WebView that shows a site's pages from local storage and, when its SiteOptions allow, from the
 * network. configureFromBundle must run first: it reads the page id, links, title and options from
 * a Bundle, resolves fileRoot and sets up WebSettings and the clients. loadPage then picks the
 * first content, either a remembered page, an archive, an online link or the stored start page.
 * Navigation keeps historyDepth beside the WebView's own history, and handleBack relies on that
 * count. The per-link scroll and scale map and the deferred-download list are shared state, and
 * the list is persisted as deferred.txt.
 */
package it.bridelin.offline.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.util.CacheFiles;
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
import java.util.TreeMap;

public class OfflineWebView extends WebView {
    /**
     * Row id the recording is tied to. startRecording sets it from the new inserted row, and
     * downloadNow sets it to pageId.
     */
    protected Long recordingId;
    protected String externalLink = null;
    protected String sourceLink = null;
    protected String onlineLink = null;
    protected URL baseUrl;
    /*Local Recording Mode / Online Mode*/
    protected int loadMode = 0;
    /**
     * Id of the saved page, read from the bundle's "_id" key. It locates the page's cache
     * directory and its deferred.txt.
     */
    protected long pageId;
    /**
     * URL prefix of the cache directory, made by removing _h_.html from the cache-file URL.
     * mapHttpToFile appends file names to it, and it is empty for an external local file.
     */
    protected String fileRoot;
    /**
     * URLs queued for later download, Latin-1 decoded and without duplicates. They are written to
     * deferred.txt only when offlineEnabled is set.
     */
    protected ArrayList deferredLinks;
    protected String pendingLink;
    /**
     * Loads raise this count by one and back presses lower it. handleBack reads it to decide
     * whether to reload the start page or leave the press to the caller.
     */
    protected int historyDepth;
    protected SiteOptions pageOptions = null;
    /**
     * Last URL sent online by loadPage's online branch.
     */
    public String lastOnlineUrl;
    public String currentUrl = "";
    public String receivedTitle;
    public boolean onlineMode;
    public boolean offlineEnabled;
    public boolean recording;
    public String title;
    ViewLinkContainer container;
    OfflineWebView webView;
    /**
     * Maps a link to int[]{scrollX, scrollY, scale percent}, as written by saveScroll.
     */
    HashMap scrollStates;
    /**
     * Cleared by saveDeferredList.
     */
    boolean busy = false;
    /**
     * The page treated as the site's start. mapHttpToFile maps it to _h_.html, and handleBack
     * reloads it at depth 1.
     */
    String pendingPage = null;
    /**
     * True only after loadPage opened a remembered last page. handleBack then allows one back step
     * at depth 1 even without WebView history.
     */
    private boolean loadingLocal = false;
    long lastBackTime = 0;
    private String lastPage = null;
    private boolean contextMenuRegistered;
    boolean titleMissing = false;
    String searchQuery = null;

    boolean destroyed = false;
    boolean initialized = false;

    public OfflineWebView(ViewLinkContainer container) {
        super(container);
        this.container = container;
        this.webView = this;
        destroyed = false;
        initialized = true;
    }

    /**
     * Shows a stored file. With no externalLink it resolves filename in the page's cache and lets
     * the container open it as a download first; with an externalLink it loads that local file
     * instead. When something loads, historyDepth rises by one and currentUrl becomes the file
     * URI. Any exception is only logged.
     */
    private void loadLocalPage(String filename) {
        String uri = null;

        try {


            if (externalLink == null) {

                uri = WebUtils.getCacheFileUrl(container, pageId, filename);
                File currentFile = WebUtils.getCacheFile(container, pageId, filename);

                // If the container handles the file itself, the method returns before historyDepth
                // and currentUrl change.
                if (container.openDownloadedFile(uri, null)) {

                    return;

                }


                // Files over 100000 bytes get a cancelable spinner. An existing container dialog
                // is reused rather than stacked.
                if (currentFile.length() > 100000) {
                    if(container.progressDialog==null){

                        container.progressDialog = ProgressDialog.show(container, "Loading big file...",
                                "please wait", true, true);
                    }
                }


                if (offlineEnabled && !WebUtils.isMediaFile(filename)) {
                    webView.loadUrl(filename);
                } else {

                    Log.d("OffLine", "Load File: " + uri);
                    loadHtml(webView, stripFilePrefix(uri));
                }
            } else {
                //current page is html file local (no history to load)
                fileRoot = "";

                if (!externalLink.startsWith("file:")) {
                    uri = "file://" + externalLink;
                } else {
                    uri = externalLink;
                }

                loadHtml(webView, stripFilePrefix(uri));
            }

            historyDepth++;
            currentUrl = uri;

        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }
    }

    final void loadHtml(WebView webview, String data) {

        try {

            String url = "file://" + data;

            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("Access-Control-Allow-Origin", "*");
            map.put("Content-Type", "text/html");

            webview.loadUrl(url, map);

        } catch (Exception e) {

            Log.e("OffLine", e.toString());
        }
    }

    /**
     * Builds a five-item list dialog owned by the container activity. The picked index goes to
     * OnlineChoiceListener, so the item order here decides which action each index triggers.
     */
    static void showPageNotFoundDialog(OfflineWebView offlineWebView) {

        AlertDialog.Builder builder = new AlertDialog.Builder(offlineWebView.container);
        builder.setTitle(R.string.msg_page_not_found_action);
        CharSequence[] items = new CharSequence[5];

        items[0] = offlineWebView.container.getString(R.string.dialog_no_action);
        items[1] = offlineWebView.container.getString(R.string.dialog_download_next_time);
        items[2] = offlineWebView.container.getString(R.string.dialog_download_now);
        items[3] = offlineWebView.container.getString(R.string.dialog_download_now_new_tab);
        items[4] = offlineWebView.container.getString(R.string.dialog_go_online);
        int flags = OffLine.downloadSlots;

        builder.setItems(items, new OnlineChoiceListener(offlineWebView));

        AlertDialog mDialog = builder.create();
        mDialog.setOwnerActivity(offlineWebView.container);

        mDialog.show();
    }

    /**
     * Translates a web URL into the URL of its copy in this page's cache. A URL equal to
     * pendingPage, ignoring case and a trailing slash, maps to fileRoot + _h_.html. Any other URL
     * is resolved against baseUrl and given the file name HtmlResourceParser picks. A null URL
     * returns null, and a URL that can't be resolved is logged and returned unchanged.
     */
    final String mapHttpToFile(String httpUrl) {

        if (httpUrl == null) {
            return httpUrl;
        }

        String localUrl = httpUrl;

        String siteUrl = WebUtils.stripTrailingSlash(pendingPage);

        String httpSite = WebUtils.stripTrailingSlash(httpUrl);

        // When OffLine.isFlagZero(4) holds, a URL ending in client-site.example is swapped for the
        // start page, so it maps to _h_.html.
        if (OffLine.isFlagZero(4)) {

            if (httpSite.endsWith("client-site.example") && siteUrl != null) {
                httpSite = siteUrl;
            }
        }


        //check if the current link is the home of the site

        if (httpSite.equalsIgnoreCase(siteUrl)) {

            localUrl = fileRoot + "_h_.html";

        } else {

            try {
                URL url = new URL(baseUrl, httpUrl);
                String path = HtmlResourceParser.fileNameFor(url);
                localUrl = fileRoot + path;
            } catch (Exception e) {

                Log.e("OffLine", "error fromHttpToFile " + e.toString() + "uso: " + httpUrl);
            }
        }

        return localUrl;

    }

    final String stripFilePrefix(final String filename) {

        if (filename == null) {
            return null;
        }
        String s = filename.substring(7);
        if (!s.contains("google")) {
            s = StringUtils.substringBeforeLast(s, "#");
        }
        return s;
    }

    /**
     * Perform a configuration based on Bundle supplied
     */
    @SuppressLint("NewApi")
    public void configureFromBundle(Bundle bundle) {

        // Every state field is reset first. With a null bundle the view keeps these defaults:
        // offline only, not recording, empty title.
        this.onlineMode = false;
        this.offlineEnabled = false;
        this.recording = false;
        this.recordingId = null;
        this.title = "";
        this.pendingLink = null;
        deferredLinks = new ArrayList();
        this.lastBackTime = System.currentTimeMillis();
        this.scrollStates = new HashMap();
        this.historyDepth = 0;
        // Stored minimum font size. The default of 8 means the WebView's own minimums are left
        // alone further down.
        int minFontSize = CacheFiles.getIntPref(container, container.getString(R.string.pref_minfontsize_key), 8);
        this.loadMode = 0;
        int flags = OffLine.downloadSlots;

        if (bundle != null) {
            pageId = bundle.getLong("_id");
            sourceLink = bundle.getString("link");


            try {
                if (sourceLink != null && !sourceLink.toLowerCase().startsWith("http") && !sourceLink.toLowerCase().startsWith("file:")) {
                    sourceLink = "http://" + sourceLink;
                }
                baseUrl = WebUtils.normalizeBaseUrl(new URL(sourceLink));
            } catch (Exception e) {
                Log.e("OffLine", "Error getting base url: " + sourceLink + " : " + e.toString());
            }

            externalLink = bundle.getString("external_link");
            onlineLink = bundle.getString("online_link");

            title = bundle.getString("title");
            if (title == null) {
                title = "";
                titleMissing = true;
            }

            // Any online link switches the view to online mode, which keeps network loads
            // unblocked below.
            if (onlineLink != null) {
                this.onlineMode = true;
                loadMode = 1;
            }

            pageOptions = new SiteOptions(bundle.getString("options"));
            lastPage = bundle.getString("lastpage");

            // A blank remembered page, or one pointing at the home file _h_.html, is dropped so
            // that loadPage starts from the start page.
            if (StringUtils.isBlank(lastPage) || lastPage.contains("_h_.html")) {
                lastPage = null;
            }

            // offlineEnabled follows SiteOptions.isAllowOnline(). When true, the view may fetch
            // from the network alongside the cache and keeps a deferred list.
            offlineEnabled = pageOptions.isAllowOnline();

            // fileRoot must be set before loadPage runs, because mapHttpToFile builds local URLs
            // from it.
            resolveFileRoot(pageId);

        }


        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);


        // Before Jelly Bean, private WebView internals are reached by reflection to register http
        // and https as local URL schemes. Any failure is logged and setup continues.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

            try {

                Field mWebViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
                mWebViewCoreField.setAccessible(true);
                Object mWebViewCoreInstance = mWebViewCoreField.get(webView);
                Method nativeRegisterURLSchemeAsLocalMethod = mWebViewCoreInstance.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", String.class);
                nativeRegisterURLSchemeAsLocalMethod.setAccessible(true);
                nativeRegisterURLSchemeAsLocalMethod.invoke(mWebViewCoreInstance, "http");
                nativeRegisterURLSchemeAsLocalMethod.invoke(mWebViewCoreInstance, "https");

            } catch (Exception e) {
                Log.e("OffLine", "enablecrossdomain error: " + e.toString());
            }


        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            // From Jelly Bean until Lollipop, the same native method sits one level deeper, behind
            // mProvider, and takes the native class handle as an extra first argument.
            try {

                Field mProviderField = WebView.class.getDeclaredField("mProvider");
                mProviderField.setAccessible(true);
                Object mProvider = mProviderField.get(webView);

                Field mWebViewCoreField = mProvider.getClass().getDeclaredField("mWebViewCore");
                mWebViewCoreField.setAccessible(true);
                Object mWebViewCoreInstance = mWebViewCoreField.get(mProvider);


                Field mNativeClassField = mProvider.getClass().getDeclaredField("mNativeClass");
                mNativeClassField.setAccessible(true);
                Object mNativeClassInstance = mNativeClassField.get(mProvider);


                Method nativeRegisterURLSchemeAsLocalMethod = mWebViewCoreInstance.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", int.class, String.class);
                nativeRegisterURLSchemeAsLocalMethod.setAccessible(true);
                nativeRegisterURLSchemeAsLocalMethod.invoke(mWebViewCoreInstance, mNativeClassInstance, "http");
                nativeRegisterURLSchemeAsLocalMethod.invoke(mWebViewCoreInstance, mNativeClassInstance, "https");

            } catch (Exception e) {
                Log.e("OffLine", "enablecrossdomain error: " + e.toString());
            }

            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        } else {

            // Lollipop and later: mixed content is always allowed and third-party cookies are
            // accepted. File access is on, but file URLs may not read other files or other
            // origins.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(true);
        }

        try {

            // TEXT_AUTOSIZING exists only from KitKat, so older releases get NARROW_COLUMNS. A
            // failure is logged and the default layout is kept.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

            } else {
                webSettings
                        .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            }
        } catch (Exception e) {
            Log.e("OffLine", "Failed to set layoutAlgorithm: " + e);
        }


        webSettings.setBuiltInZoomControls(true);

        // When the built-in zoom preference is true, the on-screen zoom buttons are hidden while
        // pinch zoom stays on.
        if (CacheFiles.getBooleanPref(container, container.getString(R.string.pref_builtinzoom_key), false)) {
            webSettings.setDisplayZoomControls(false);
        }

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);


        webSettings.setUseWideViewPort(true);


        // Before API 18, images are blocked unless the view is in online mode or online access is
        // allowed.
        if (android.os.Build.VERSION.SDK_INT < 18) {

            webSettings.setBlockNetworkImage(!(loadMode == 1 || offlineEnabled));
        }


        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Only a value other than the default 8 changes the minimum font sizes.
        if (minFontSize != 8) {
            webSettings.setMinimumFontSize(minFontSize);
            webSettings.setMinimumLogicalFontSize(minFontSize);
        }

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Before API 19, the database and geolocation paths must be given explicitly; here they
        // are private app directories.
        if (Build.VERSION.SDK_INT < 19) {
            String databasePath = container.getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(databasePath);
            webSettings.setGeolocationDatabasePath(container.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        }


        webSettings.setLoadWithOverviewMode(true);

        // non accettare nulla di diverso dallo storage (simula offline mode)
        if (!(loadMode == 1 || offlineEnabled)) {
            webSettings.setBlockNetworkLoads(true);
        }

        // Without SiteOptions, which happens when the bundle is null, JavaScript defaults to on.
        if (pageOptions != null) {
            webSettings.setJavaScriptEnabled(pageOptions.isJavascriptEnabled());
        } else {
            webSettings.setJavaScriptEnabled(true);
        }
        webSettings.setSupportMultipleWindows(true);

        if (pageOptions != null && pageOptions.userAgentString() != null) {
            webSettings.setUserAgentString(pageOptions.userAgentString());
        }

        // The clients are installed only after all settings are in place. The context menu is then
        // registered, which also refreshes the options menu.
        webView.setWebViewClient(new OfflineWebViewClient(this));
        webView.setWebChromeClient(container.chromeClient);

        this.registerMenu();
    }

    /**
     * Starts recording the current page. It inserts a new link row with the given options, and
     * only on a positive id does it switch to recording. It then swaps the record and stop menu
     * items, clears the cache, makes currentUrl the start page, points fileRoot at the new id and
     * reloads. Any exception shows an error toast.
     */
    public void startRecording(SiteOptions recordingOption, String baseUrl) {

        if (currentUrl.contains("www.google.com?complete=0") && searchQuery != null) {
            try {
                currentUrl = "https://www.google.com/search?q=" + URLEncoder.encode(searchQuery, "UTF-8");
            } catch (Throwable e) {
                Log.e("OffLine", e.toString());
            }
        }

        // create a new open page row
        try {
            long idOpenPage = container.fileList.insertLink(currentUrl, recordingOption.toOptionString(), baseUrl, null);
            if (idOpenPage > 0) {
                recordingId = idOpenPage;
                recording = true;

                container.optionsMenu.findItem(R.id.menu_stop_record).setVisible(true);
                container.optionsMenu.findItem(R.id.menu_record).setVisible(false);
                Toast.makeText(container, R.string.msg_recording, Toast.LENGTH_SHORT).show();

                // Clearing the WebView cache makes the reload fetch from the network instead of
                // the HTTP cache.
                webView.clearCache(true);
                pendingPage = currentUrl;
                resolveFileRoot(recordingId);

                loadUrl(currentUrl);
                requestFocus();
            }
        } catch (Exception e) {
            Toast.makeText(container, "Error init recording", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes deferredLinks to deferred.txt in the page's directory, but only when offlineEnabled
     * is set. busy is cleared either way. Write errors are logged.
     */
    public void saveDeferredList() {

        busy = false;

        if (offlineEnabled) {
            try {
                File dir = WebUtils.getPageDir(container, pageId);
                File file = new File(dir, "deferred.txt");

                //write the deferred list
                CacheFiles.writeLines(file, deferredLinks);
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }
        }
    }

    /**
     * Returns {mimeType, encoding}. The type is guessed from the URL, and for text/html the page's
     * database row for this file name overrides it: column 1 holds the type and column 0 the
     * encoding. A failure keeps what was found so far. An empty or null type falls back to
     * text/html, and encoding may stay null.
     */
    public String[] getMimeInfo(String url, File file) {
        String mimeType = null;
        String encoding = null;
        String localMimeType = null;
        try {
            localMimeType = WebUtils.getMimeType(url);

            if (localMimeType.equalsIgnoreCase("text/html")) {
                Cursor cursor = container.fileList.getUrlCursor(pageId, file.getName());
                if (cursor != null) {
                    localMimeType = cursor.getString(1);
                    encoding = cursor.getString(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }

        if ((localMimeType == null || localMimeType.length() == 0)) {
            localMimeType = "text/html";
        }

        return new String[]{localMimeType, encoding};
    }

    /**
     * With tab set, the container opens a new view for the same page, source link and options,
     * passing url, and loads it. Otherwise url loads in place and historyDepth rises by one.
     */
    public void openLink(String url, boolean tab) {
        if (tab) {
            container.addNewView(pageId, sourceLink, url, pageOptions, onlineMode).loadPage();
        } else {
            historyDepth++;
            currentUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * Returns true when the back press was consumed. A shown custom view is hidden first and
     * nothing else happens. On every other call historyDepth drops by one, even when nothing
     * navigates.
     */
    public boolean handleBack() {
        if (container.customView != null) {
            container.chromeClient.onHideCustomView();
            return true;
        }

        historyDepth--;

        Log.d("OffLine", "-back: can go:" + webView.canGoBack() + " deep: " + historyDepth);
        if (onlineMode) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // Online with no WebView history: the menu is refreshed and false lets the caller
            // handle the press.
            updateMenuState();

        } else {

            // ignore back press if el al start screen and no main page to jump
            // to
            if ((webView.canGoBack() || (loadingLocal && historyDepth == 1)) && historyDepth >= 0
                    && !currentUrl.contains("_h_.html")) {
                // Offline, back is taken only at a non-negative depth and away from the home file
                // _h_.html. It also needs either WebView history or a local start at depth 1.
                lastBackTime = System.currentTimeMillis();
                // At depth 1 the start page is reloaded instead of going back. Depth goes to 0
                // here and loadLocalPage raises it to 1 again. For example, after loadPage opened
                // lastPage at depth 2, one back press lands on the start page.
                if (historyDepth == 1 && pendingPage != null) {
                    historyDepth--;
                    loadLocalPage(pendingPage);
                } else {
                    webView.goBack();
                }
                return true;
            }
            updateMenuState();
        }

        return false;
    }

    /**
     * Mirrors handleBack: historyDepth rises only when a forward step exists, and the menu is
     * refreshed after it.
     */
    public boolean handleForward() {
        if (webView.canGoForward()) {
            historyDepth++;
            webView.goForward();
            updateMenuState();
            return true;
        }
        return false;
    }

    /**
     * Guarded by contextMenuRegistered, so an unregister without a prior register does nothing.
     */
    void unregisterMenu() {
        if (!contextMenuRegistered) {
            return;
        }
        contextMenuRegistered = false;
        container.unregisterForContextMenu(webView);
    }

    /**
     * Registers only once. It also resets loadMode to 0 outside online mode and refreshes the
     * options menu.
     */
    public void registerMenu() {
        if (contextMenuRegistered) {
            return;
        }
        container.registerForContextMenu(webView);
        if (!onlineMode) {
            loadMode = 0;
        }
        contextMenuRegistered = true;
        updateMenuState();

        webView.getSettings().setSupportMultipleWindows(true);

    }

    /**
     * Runs only when the container remembers positions. It posts a ScrollRestorer with the saved
     * {x, y, scale} for link 250 ms later on the current thread's Handler. Links with no saved
     * state are skipped and any error is swallowed.
     */
    public void restoreScroll(String link) {
        if (!container.rememberPosition) {
            return;
        }
        try {
            int[] scrollXY = (int[]) scrollStates.get(link);


            if (scrollXY != null) {
                new Handler().postDelayed(new ScrollRestorer(this, scrollXY, link), 250);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the initial scale from index 2 of the saved array, which is a percent. For example, a
     * getScale() of 1.5 was stored as 150.
     */
    public void applyScale(String link) {

        if (!container.rememberPosition) {
            return;
        }
        try {
            int[] scrollXY = (int[]) scrollStates.get(link);

            if (scrollXY != null) {
                webView.setInitialScale(scrollXY[2]);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Restores the WebView's back and forward state that saveViewState wrote into the same bundle.
     */
    public void restoreViewState(Bundle bundle) {

        int newScale = bundle.getInt("OFFLINE_SCALE", 0);
        int newX = bundle.getInt("OFFLINE_X", 0);
        int newY = bundle.getInt("OFFLINE_Y", 0);


        if (webView != null) {

            webView.restoreState(bundle);

        }
    }

    /**
     * Replaces deferredLinks with the lines of deferred.txt when offlineEnabled is set and the
     * file exists. Otherwise the current list stays.
     */
    public void loadDeferredList() {
        if (offlineEnabled) {
            try {
                File dir = WebUtils.getPageDir(container, pageId);
                File file = new File(dir, "deferred.txt");

                if (file.exists()) {
                    deferredLinks = CacheFiles.readLines(file);
                }
            } catch (Exception e) {
                Log.e("OffLine", e.toString(), e);
            }
        }
    }

    /**
     * Scale is stored as a rounded percent, so 1.234 becomes 123, next to the scroll offsets and
     * keyed by link. A later save for the same link overwrites it.
     */
    public void saveScroll(String link) {

        if (!container.rememberPosition) {
            return;
        }

        int scale = Math.round(webView.getScale() * 100);
        int scrollX = webView.getScrollX();
        int scrollY = webView.getScrollY();
        scrollStates.put(link, new int[]{scrollX, scrollY, scale});
    }

    /**
     * Writes the scale percent and scroll offsets under OFFLINE_ keys, then the WebView's own
     * state into the same bundle.
     */
    public void saveViewState(Bundle bundle) {
        if (webView != null) {

            int scale = Math.round(webView.getScale() * 100);
            int scrollX = webView.getScrollX();
            int scrollY = webView.getScrollY();

            bundle.putInt("OFFLINE_SCALE", scale);
            bundle.putInt("OFFLINE_X", scrollX);
            bundle.putInt("OFFLINE_Y", scrollY);

            webView.saveState(bundle);
        }
    }

    /**
     * Runs MenuStateUpdater on the UI thread, so callers on any thread may use it. It is skipped
     * until the options menu exists.
     */
    public void updateMenuState() {
        if (webView != null && container.optionsMenu != null) {
            container.runOnUiThread(new MenuStateUpdater(this));
        }
    }

    /**
     * Builds the long-press menu for links and images, with the target URL cut to 30 characters as
     * the header. If the target exists locally, or the view is online, it offers open and
     * open-in-tab, plus refresh items when online access is allowed. Otherwise, with online access
     * allowed, it offers download items. Item ids 1 to 5 all go to one MenuActionListener that
     * holds the URL.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        final WebView.HitTestResult webViewHitTestResult = getHitTestResult();
        final String httpUrl = webViewHitTestResult.getExtra();

        MenuActionListener menuActionListener = new MenuActionListener(this, httpUrl);

        int type = webViewHitTestResult.getType();


        if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || type == HitTestResult.ANCHOR_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE) {

            String title = webViewHitTestResult.getExtra();
            if (title == null) {
                title = "";
            } else if (title.length() > 30) {
                title = title.substring(0, 30);
            }

            menu.setHeaderTitle(title);

            String urlStr = webViewHitTestResult.getExtra();

            File fExist = null;

            try {

                // A file: target is checked on disk. If it is missing and has a query, the part
                // before the last ? is tried, so /x/a.html?v=2 becomes /x/a.html. A null target
                // throws here and is logged, leaving fExist null.
                if (urlStr.startsWith("file:")) {
                    String fName = stripFilePrefix(urlStr);
                    fExist = new File(fName);
                    if (!fExist.exists() && fName.indexOf("?") > 0) {
                        fName = StringUtils.substringBeforeLast(fName, "?");
                        fExist = new File(fName);
                        if (!fExist.exists()) {
                            fExist = null;
                        }
                    }
                } else {
                    // A web target is mapped to its cache file only when online access is allowed.
                    // Otherwise fExist stays null.
                    if (offlineEnabled) {
                        urlStr = mapHttpToFile(urlStr);
                        fExist = new File(stripFilePrefix(urlStr));
                    }

                }


            } catch (Exception e) {
                Log.e("OffLine", e.toString());
            }

            // && binds tighter than ||, so online mode offers the open items even without a local
            // file.
            if (fExist != null && fExist.exists() || onlineMode) {
                menu.add(0, 4, 0, "Open Link").setOnMenuItemClickListener(menuActionListener);
                menu.add(0, 5, 0, "Open in new tab").setOnMenuItemClickListener(menuActionListener);

                if (offlineEnabled) {
                    menu.add(0, 1, 0, "Refresh now").setOnMenuItemClickListener(menuActionListener);
                    menu.add(0, 2, 0, "Refresh next time").setOnMenuItemClickListener(menuActionListener);
                }

            } else if (offlineEnabled) {

                menu.add(0, 1, 0, "Download now").setOnMenuItemClickListener(menuActionListener);
                menu.add(0, 2, 0, "Download next time").setOnMenuItemClickListener(menuActionListener);
                menu.add(0, 3, 0, "Dwnl & open new tab").setOnMenuItemClickListener(menuActionListener);

            }
        }
    }

    /**
     * Queues a URL for later download after Latin-1 decoding. Blank URLs, URLs already queued and
     * URLs that WebUtils.isNotAdUrl rejects are skipped. It is written to disk only by
     * saveDeferredList.
     */
    public void addDeferredLink(String url) {
        String link = UrlCodec.decodeLatin1(url);
        if (!StringUtils.isBlank(link) && !deferredLinks.contains(link) && WebUtils.isNotAdUrl(link)) {
            deferredLinks.add(link);
        }
    }

    /**
     * Sets fileRoot to the cache-file URL for id with _h_.html removed, so .../dir/_h_.html
     * becomes .../dir/. An exception is logged, and fileRoot may keep its earlier value.
     */
    protected void resolveFileRoot(long id) {
        // file part of path
        String uri = null;

        try {
            uri = WebUtils.getCacheFileUrl(container, id, null);
            fileRoot = uri;
            fileRoot = uri.replace("_h_.html", "");
        } catch (Exception e) {
            Log.e("OffLine", "Error: " + e.toString());
        }
    }

    /**
     * Chooses the first content in this order: a remembered lastPage that can be shown, then a
     * .zip external link unpacked in the background, then the online link, else the start page
     * from storage. loadingLocal is true only after the lastPage branches and is reset to false by
     * every other path.
     */
    public void loadPage() {
                // loads cached page first
        //Richiesta di caricare la pagina iniziale
        pendingPage = sourceLink;

        if (!offlineEnabled) {

            // Without online access, lastPage is a file URL loaded straight from disk. Depth rises
            // by two, so after one back press handleBack still sees depth 1 and reloads the start
            // page.
            String lastFile = stripFilePrefix(lastPage);
            if (lastFile == null ? false : new File(lastFile).exists()) {
                historyDepth++;
                loadHtml(webView, stripFilePrefix(lastPage));
                historyDepth++;
                currentUrl = lastPage;
                loadingLocal = true;
                return;
            }
        }

        if (offlineEnabled) {

            // With online access, lastPage is a web URL whose cached copy is checked through
            // mapHttpToFile. While recording, it loads even without a copy.
            boolean lastPageExists = lastPage == null ? false : new File(stripFilePrefix(mapHttpToFile(lastPage))).exists();

            if (!lastPageExists && recording) {
                lastPageExists = true;
            }

            if (lastPageExists) {

                historyDepth++;
                webView.loadUrl(lastPage);
                historyDepth++;
                currentUrl = lastPage;
                loadingLocal = true;
                return;
            }
        }


        // Archive: pendingPage becomes _h_.html in the temp directory and externalLink points at
        // it, so later loadLocalPage calls show the unpacked file. ArchiveOpener runs later on the
        // view's message queue and shares the progress dialog.
        if (externalLink != null && externalLink.endsWith(".zip")) {

            String zip = externalLink.replace("file://", "");
            String page = sourceLink;

            if (container.progressDialog == null) {
                container.progressDialog = ProgressDialog.show(container, "Unzipping",
                        "please wait", true, true);
            }
            final ProgressDialog dialog = container.progressDialog;

            pendingPage = CacheFiles.getTmpDir(container) + "/_h_.html";

            Log.d("OffLine", "Unzip File: " + zip);

            webView.post(new ArchiveOpener(this,dialog, zip, page));
            historyDepth++;
            externalLink = pendingPage;
        }


        else if (onlineLink != null) {
            // no cache load online version
            try {
                // Making the online link the start page lets mapHttpToFile and handleBack treat it
                // as home.
                lastOnlineUrl = onlineLink;
                pendingPage = onlineLink;
                Log.d("OffLine", "Load online: " + onlineLink);
                webView.loadUrl(onlineLink);

                historyDepth++;
                currentUrl = onlineLink;
            } catch (Exception e) {
                Log.e("OffLine", e.toString());
            }
        } else {
            loadLocalPage(sourceLink);
        }
        // Reached by the zip, online and stored-start branches. Only the lastPage branches return
        // before it.
        loadingLocal = false;
    }

    /**
     * Marks the view destroyed, stops loading and blanks the content: clearView before Jelly Bean
     * MR2, about:blank from then on.
     */
    public void teardown() {
        Log.d("OffLine", "viewLinkFragment.Distruggi");
        destroyed = true;

        webView.stopLoading();

        boolean premium = OffLine.premium;

        Log.d("OffLine", "ClearView");
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            clearView();
        } else {
            loadUrl("about:blank");
        }

    }

    /**
     * Downloads a link by loading it with recording on under the page's own id. With newTab set, a
     * new non-online view does the recording and this view is left unchanged.
     */
    public void downloadNow(final String httpUrl, boolean newTab) {

        Toast.makeText(container, "Downloading Now...", Toast.LENGTH_SHORT).show();
        if (newTab) {
            OfflineWebView newWeb = container.addNewView(pageId, sourceLink, httpUrl, pageOptions, false);
            newWeb.recording = true;
            newWeb.recordingId = pageId;
            newWeb.loadPage();


        } else {
            recording = true;
            recordingId = pageId;
            loadLink(httpUrl);
        }
    }

    /**
     * Loading the current URL again doesn't raise historyDepth. A null URL loads nothing, but the
     * container's ads are initialized in both cases.
     */
    protected void loadLink(String httpUrl) {
        if (httpUrl != null) {
            if (!httpUrl.equals(currentUrl)) {
                historyDepth++;
            }

            currentUrl = httpUrl;

            loadUrl(httpUrl);
        }

        container.initAds();
    }

    boolean isContextMenuRegistered() {
        return contextMenuRegistered;
    }

}
