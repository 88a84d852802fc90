/*
 * A WebViewClient that serves a WebView's page loads and resource requests from locally saved
 * files rather than the network, depending on the modes of the owning OfflineWebView. Both
 * shouldInterceptRequest overloads go through handleRequest, which takes one of four paths: while
 * recording it serves the cached copy or starts a background DownloadTask; file: URLs are streamed
 * through the content resolver; online mode and data: URLs are left to the WebView; any other URL
 * is mapped to a cached file or queued for a later download. shouldOverrideUrlLoading does the
 * same job for navigations, showing toasts or a dialog when nothing is saved and passing mailto:
 * and tel: links to other apps. All state lives on the shared page object: currentUrl,
 * historyDepth, baseUrl and busy, which onPageStarted sets and onPageFinished clears.
 */
package it.bridelin.offline.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;
import app.debug.log.util.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

@SuppressLint({"NewApi"})
class OfflineWebViewClient extends WebViewClient {
    // The web view whose mode flags, current URL and history counters the callbacks read and
    // write.
    final OfflineWebView page;

    OfflineWebViewClient(OfflineWebView webview) {
        this.page = webview;
    }

    // Opens a saved page. When the container does not take the URL as a downloaded file, the HTML
    // at filePath is loaded into the view and currentUrl is updated; when the container takes it,
    // the page state is left unchanged.
    private void caricaPagina(WebView view, String url, String filePath) {
        DebugLog.logValue("caricaPagina: ", url, "OffLine");
        if (!this.page.container.openDownloadedFile(url, null)) {
            this.page.loadHtml(view, filePath);
            // Reloading the same URL, or a load within 500 ms of going back, is not counted as a
            // new page; historyDepth drives the history clearing in onPageFinished.
            if (!url.equals(this.page.currentUrl) && System.currentTimeMillis() - this.page.lastBackTime > 500) {
                this.page.historyDepth++;
            }
            this.page.currentUrl = url;
        }
    }

    // From API 21 the response carries status 200 "OK" and WebUtils' default headers; the older
    // constructor accepts only mime, charset and stream.
    private WebResourceResponse newWebResponse(String mime, String charset, InputStream data) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new WebResourceResponse(mime, charset, 200, "OK", WebUtils.getDefaultHeaders(), data);
        }
        return new WebResourceResponse(mime, charset, data);
    }

    // Used while recording. It returns null, so the WebView fetches the URL itself, for POSTs and
    // for links WebUtils does not treat as followable. It serves the cached copy when the mapped
    // file exists. Otherwise it starts a DownloadTask thread to save the file and still returns
    // null, so the page loads from the network meanwhile.
    private WebResourceResponse interceptWebRequest(WebView webview, String url, String method) {
        if ("POST".equals(method)) {
            return null;
        }
        String pathTmp = this.page.mapHttpToFile(url);
        try {
            if (!WebUtils.isFollowableLink(url)) {
                return null;
            }
            // stripFilePrefix turns the file: URI from mapHttpToFile into a plain path for File;
            // the unstripped form is kept for Uri.parse and the content resolver.
            File cachedFile = new File(this.page.stripFilePrefix(pathTmp));
            if (cachedFile.exists()) {
                Uri uri = Uri.parse(pathTmp);
                return newWebResponse(WebUtils.getMimeType(pathTmp), null, webview.getContext().getContentResolver().openInputStream(uri));
            }
            new Thread(new DownloadTask(this, url, cachedFile, method)).start();
            return null;
        } catch (Exception ex) {
            // A failure returns an empty response rather than null, so the failed request is not
            // fetched over the network either.
            DebugLog.logException(ex, DebugLog.buildMessage("error shouldInterceptRequest "), "OffLine");
            return emptyWebResponse();
        }
    }

    @SuppressLint({"NewApi"})
    public WebResourceResponse handleRequest(WebView webview, String url, String method, Map headers) {
        if (this.page.destroyed) {
            return emptyWebResponse();
        }
        // Outside online mode an ad request gets an empty response, while every other request,
        // including offline pages, takes the lookup path.
        if (WebUtils.isNotAdUrl(url) || this.page.onlineMode) {
            try {
                // Recording excludes data: URLs. In loadMode 4 only URLs matching the page filters
                // are captured; the rest fall through to the empty response at the end of the
                // method.
                if (this.page.recording && this.page.recordingId != null && !url.startsWith("data:")) {
                    if (this.page.loadMode != 4) {
                        return interceptWebRequest(webview, url, method);
                    }
                    if (this.page.pageOptions.matchesFilters(url)) {
                        return interceptWebRequest(webview, url, method);
                    }
                } else if (url.startsWith("file:")) {
                    File file = new File(this.page.stripFilePrefix(url));
                    if (file.exists()) {
                        // getMimeInfo returns the mime type at index 0 and the charset at index 1.
                        String[] mimeData = this.page.getMimeInfo(url, file);
                        String mime = mimeData[0];
                        String charset = mimeData[1];
                        Uri uri = Uri.parse(url);
                        return newWebResponse(mime, charset, webview.getContext().getContentResolver().openInputStream(uri));
                    }
                    return null;
                } else if (this.page.onlineMode || url.startsWith("data:")) {
                    // In online mode, a URL containing "google" with a q parameter is taken as a
                    // search and its query text is kept in searchQuery; the request itself still
                    // goes to the network.
                    if (this.page.onlineMode && url.contains("google") && url.contains("&q=")) {
                        try {
                            this.page.searchQuery = Uri.parse(url).getQueryParameter("q");
                        } catch (Exception e) {
                            Log.e("OffLine", e.toString());
                        }
                    }
                    return null;
                } else {
                    String pathTmp = this.page.mapHttpToFile(url);
                    File cachedFile = new File(this.page.stripFilePrefix(pathTmp));
                    if (!cachedFile.exists() && url.contains("?format=")) {
                        String plainUrl = url.substring(0, url.indexOf("?"));
                        String plainPath = this.page.mapHttpToFile(plainUrl);
                        File plainFile = new File(this.page.stripFilePrefix(plainPath));
                        if (plainFile.exists()) {
                            cachedFile = plainFile;
                            pathTmp = plainPath;
                            url = plainUrl;
                        }
                    }
                    if (cachedFile.exists()) {
                        Uri uri = Uri.parse(pathTmp);
                        // ?snip=yes files are read fully into memory as text and counted in
                        // historyDepth; other cached resources are streamed.
                        if (url.contains("?snip=yes")) {
                            this.page.historyDepth++;
                            String html = CacheFiles.readFileText(new File(this.page.stripFilePrefix(pathTmp)));
                            InputStream is = new ByteArrayInputStream(html.getBytes());
                            return newWebResponse("text", "utf-8", is);
                        }
                        String[] mimeData = this.page.getMimeInfo(pathTmp, cachedFile);
                        String mime = mimeData[0];
                        String charset = mimeData[1];
                        int state = OffLine.downloadSlots;
                        return newWebResponse(mime, charset, webview.getContext().getContentResolver().openInputStream(uri));
                    } else if (this.page.loadMode == 1) {
                        return null;
                    } else {
                        // Any other uncached request is blocked. With offline saving enabled it is
                        // also queued through addDeferredLink when loadMode is 3 or the URL
                        // matches the page's filters.
                        if (this.page.offlineEnabled) {
                            URL urlObj = new URL(url);
                            if (this.page.loadMode == 3 || this.page.pageOptions.matchesFilterUrl(urlObj)) {
                                int state = OffLine.downloadSlots;
                                this.page.addDeferredLink(url);
                            }
                        }
                        return emptyWebResponse();
                    }
                }
            } catch (Exception ex) {
                DebugLog.logException(ex, DebugLog.buildMessage("error shouldInterceptRequest "), "OffLine");
                return emptyWebResponse();
            }
            return emptyWebResponse();
        } else {
            return emptyWebResponse();
        }
    }

    @SuppressLint({"NewApi"})
    WebResourceResponse emptyWebResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.page.updateMenuState();
        this.page.container.dismissProgressDialog();
        if (this.page.onlineMode) {
            return;
        }
        this.page.restoreScroll(url);
        this.page.busy = false;
        if (this.page.historyDepth == 1 && !this.page.onlineMode) {
            view.clearHistory();
        }
        // Outside recording and with no external link, the current URL is stored as the site's
        // last page in the link database. Reaching a page whose URL ends in _h_.html also clears
        // initialized.
        if (!this.page.onlineMode && !this.page.recording && this.page.externalLink == null && this.page.container.fileList != null) {
            LinkDatabase linkDb = this.page.container.fileList;
            linkDb.updateLastPage(this.page.pageId, this.page.currentUrl);
            if (this.page.initialized && this.page.currentUrl.endsWith("_h_.html")) {
                this.page.initialized = false;
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.page.lastOnlineUrl = url;
        if (!this.page.onlineMode) {
            this.page.busy = true;
            this.page.applyScale(url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webview, WebResourceRequest request) {
        // Both overloads route to handleRequest; the string-only overload assumes GET because it
        // has no method to read.
        return handleRequest(webview, request.getUrl().toString(), request.getMethod(), null);
    }

    @Override
    @SuppressLint({"NewApi"})
    public WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
        return handleRequest(webview, url, "GET", null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("mailto:") && !url.startsWith("tel:")) {
            // Online, navigation is left to the WebView, and only followable links update
            // currentUrl.
            if (this.page.onlineMode) {
                if (WebUtils.isFollowableLink(url)) {
                    this.page.currentUrl = url;
                }
                return false;
            }
            try {
                // Resolves the link against the current baseUrl, so relative links keep the site's
                // base for later navigations.
                this.page.baseUrl = WebUtils.normalizeBaseUrl(new URL(this.page.baseUrl, url));
            } catch (Exception e) {
                DebugLog.logException(e, DebugLog.buildMessage("error getting baseUrl: "), "OffLine");
            }
            // While a page is still loading, the link is handed back to the WebView without any of
            // the offline handling below.
            if (this.page.busy) {
                Log.d("OffLine", "   lo salto...");
                return false;
            }
            try {
                if (this.page.currentUrl != null) {
                    // Saves the scroll position of the page being left, so restoreScroll can bring
                    // it back later.
                    this.page.saveScroll(this.page.currentUrl);
                }
                if (url.startsWith("file:")) {
                    String filePath = this.page.stripFilePrefix(url);
                    if (new File(filePath).exists()) {
                        caricaPagina(view, url, filePath);
                    } else {
                        // A file: URL with a query string, such as page.html?x=1, is retried
                        // without the part after the last ?. If neither file exists, a not-found
                        // toast is shown and the load is blocked.
                        String plainPath = StringUtils.substringBeforeLast(filePath, "?");
                        if (!new File(plainPath).exists()) {
                            Toast.makeText(this.page.container, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        caricaPagina(view, url, plainPath);
                    }
                } else if (this.page.offlineEnabled) {
                    String pathTmp = this.page.mapHttpToFile(url);
                    File cachedFile = new File(this.page.stripFilePrefix(pathTmp));
                    if (cachedFile.exists()) {
                        String[] mimeData = this.page.getMimeInfo(pathTmp, cachedFile);
                        String mime = mimeData[0];
                        // A cached file that the container opens by its mime type is handled
                        // there. Otherwise the WebView loads the URL, and its request then reaches
                        // handleRequest, which serves it from the cache.
                        if (this.page.container.openDownloadedFile(pathTmp, mime)) {
                            return true;
                        }
                        if (!url.equals(this.page.currentUrl)) {
                            this.page.historyDepth++;
                        }
                        this.page.currentUrl = url;
                        return false;
                    }
                    Log.d("OffLine", " file non trovato: " + cachedFile);
                    // For an uncached link, mode 0 keeps it as pendingLink and asks through the
                    // not-found dialog. Modes 1 and 4 let the WebView load it from the network.
                    // Mode 3 queues it for the next download. Any other mode shows a toast and
                    // blocks it.
                    if (this.page.loadMode == 0) {
                        this.page.pendingLink = url;
                        OfflineWebView.showPageNotFoundDialog(this.page);
                    } else {
                        if (this.page.loadMode == 1) {
                            if (!url.equals(this.page.currentUrl)) {
                                this.page.historyDepth++;
                            }
                            this.page.currentUrl = url;
                            return false;
                        }
                        if (this.page.loadMode != 3) {
                            if (this.page.loadMode == 4) {
                                if (!url.equals(this.page.currentUrl)) {
                                    this.page.historyDepth++;
                                }
                                this.page.currentUrl = url;
                                return false;
                            }
                            int state = OffLine.downloadSlots;
                            Toast.makeText(this.page.container, this.page.container.getString(R.string.msg_external_no_action, ""), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        this.page.addDeferredLink(url);
                        Toast.makeText(this.page.container, R.string.msg_external_next_time, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With offline saving disabled, an http link that was not handled above just
                    // gets a not-found toast.
                    Toast.makeText(this.page.container, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            } catch (Exception e) {
                Log.e("OffLine", e.toString());
                return true;
            }
        }
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        this.page.container.startActivity(intent);
        return true;
    }
}
