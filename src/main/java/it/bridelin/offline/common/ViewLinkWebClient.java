/*
 * Routes the ViewLink web view's page loads and resource requests between the local cache, the
 * network and other apps. shouldOverrideUrlLoading decides on each clicked link. Mail and phone
 * links go to another activity, and online-link mode lets the web view load them. Otherwise a link
 * opens from its cache file, is queued for later download, or is refused, depending on pageType.
 * shouldInterceptRequest serves resources from cache files, downloads them while recording, or
 * answers with an empty body. These callbacks share state on ViewLink: navDepth counts forward
 * steps, currentUrl tracks the shown page, running is true between page start and finish, and
 * baseUrl resolves relative links.
 */
package it.bridelin.offline.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

  class ViewLinkWebClient extends WebViewClient {
    final ViewLink viewLink;

    ViewLinkWebClient(ViewLink viewLink) {
      this.viewLink = viewLink;
    }

    /**
     * Unless openWithViewer takes the url, loads it with the headers WebUtils builds and may count
     * it as a new navigation step. Without an online link, a page deeper than the first is then
     * stored as the last page in linkList under cachePath.
     */
    private void loadUrlAndTrack(WebView view, String url, String cachePath) {
      if (!viewLink.openWithViewer(url, null)) {
        view.loadUrl(url, WebUtils.buildHeaders(url));

        // A url equal to currentUrl, or one loaded within 500 ms of lastBackTime, does not raise
        // navDepth. For example, with lastBackTime 10000 and a current time of 10300, the gap is
        // 300 ms, so navDepth stays the same.
        if (!url.equals(viewLink.currentUrl) && (System.currentTimeMillis() - viewLink.lastBackTime) > 500) {
          viewLink.navDepth++;
        }

        viewLink.currentUrl = url;
        if (!viewLink.hasOnlineLink) {
          // The first page, at navDepth 1, is never stored as the last page.
          if (viewLink.navDepth > 1) {
            viewLink.linkList.updateLastPage(viewLink.pageId, cachePath);
          }
        }
      }
    }

    /**
     * While recording, serves a resource from its cache file, downloading it into that file first
     * if it is absent. Ad urls, failed downloads and exceptions get the empty body. Links that are
     * not followable return null, which leaves the web view to fetch them itself.
     */
    private WebResourceResponse interceptOfflineRequest(WebView view, String url) {
      if (!WebUtils.isNotAdUrl(url))
        return emptyResponse();

      String localUrl = viewLink.toLocalUrl(url);
      try {
        // se non e' un collegamento apribile dal webview (js/css/img) lo salto subito!
        if (!WebUtils.isFollowableLink(url)) {
          return null;
        }

        File cachedFile = new File(viewLink.toFilePath(localUrl));

        // recordingId is unboxed here, so it must be non-null; shouldInterceptRequest checks this
        // before calling.
        if (cachedFile.exists() || WebUtils.downloadFile(new DownloadRequest(new URL(url), cachedFile, viewLink.viewOptions, viewLink.recordingId.intValue(), null, 1, null, viewLink.currentFile, viewLink.currentUrl), viewLink)) {
          Uri uri = Uri.parse(localUrl);
          String mime = WebUtils.getMimeType(localUrl);
          // The local url is opened through the content resolver, and the charset is left null.
          return new WebResourceResponse(mime, null, view.getContext().getContentResolver().openInputStream(uri));
        } else {
          return emptyResponse();
        }

      } catch (Exception e) {
        DebugLog.logException(e, DebugLog.buildMessage("error shouldInterceptRequest "), "OffLine");
      }
      return emptyResponse();
    }

    /**
     * Stores the url's q parameter in searchQuery. For example, a url ending in &q=cats sets
     * searchQuery to cats. On an error the earlier value stays and the error is logged.
     */
    private void extractGoogleQuery(String url) {
      try {
        Uri uri = Uri.parse(url);
        viewLink.searchQuery = uri.getQueryParameter("q");
        Log.d("OffLine", "- google query: " + viewLink.searchQuery);
      } catch (Exception e) {
        Log.e("OffLine", e.toString());
      }
    }

    /**
     * A non-null, empty text/plain response stops the web view from fetching the resource itself.
     */
    @SuppressLint("NewApi")
    WebResourceResponse emptyResponse() {
      return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Only logs, and sends neither message, so the form is not resubmitted.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
       Log.d("OffLine", "onFormResubmission: "+dontResend);
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
      super.onPageFinished(view, url);
      // notifyPageChanged runs for every finished page, including online ones, before the
      // online-link check returns early.
      viewLink.notifyPageChanged();
        if (viewLink.hasOnlineLink) {
          return;
        }

        // Restores any scroll position saved for this url. Clearing running afterwards lets
        // shouldOverrideUrlLoading handle links again.
        viewLink.restorePosition(url);
        viewLink.hideProgress();
        viewLink.running = false;

        // se e' il primo collegamento aperto e non abbiamo
        // un collegamento online allora e' una pagine locale:
        // ripulisco la cronologia di navigazione
        if (viewLink.navDepth == 1 && !viewLink.hasOnlineLink) {
          view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // downloadLink follows every page start, whether online or not.
      viewLink.downloadLink = url;

      if (viewLink.hasOnlineLink) {
        return;
      }

      // While running is true, shouldOverrideUrlLoading hands every link straight to the web view
      // without handling it.
      viewLink.running = true;
      viewLink.restoreZoom(url);
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

      // An ad request gets an empty body at once.
      if (!WebUtils.isNotAdUrl(url))
        return emptyResponse();

      if (url.endsWith("@2x.jpg")) {
        url = url.substring(0, url.length()-7)+".jpg";
      }
      try {
        // intercetta le richieste offline
        if (viewLink.recording && viewLink.recordingId != null && !url.startsWith("data:")) {
          // With pageType 4, only urls that match the view options' filters are recorded; any
          // other url falls through to the empty body at the end.
          if (viewLink.pageType == 4) {
            if (viewLink.viewOptions.matchesFilters(url)) {
              return interceptOfflineRequest(view, url);
            }
          } else {
            return interceptOfflineRequest(view, url);
          }
        } else if (viewLink.hasOnlineLink || url.startsWith("file:") || url.startsWith("data:")) {
          // In online-link mode, a request that looks like a Google search records its q parameter
          // first.
          if (viewLink.hasOnlineLink && url.contains("google") && url.contains("&q="))
            extractGoogleQuery(url);
          // The default handling returns null, so the web view loads online, file: and data: urls
          // itself.
          return super.shouldInterceptRequest(view, url);
        } else {

          // Otherwise the url is mapped to its cache file, and the response comes only from that
          // file.
          String localUrl = viewLink.toLocalUrl(url);
          File cachedFile = new File(viewLink.toFilePath(localUrl));
          if (cachedFile.exists()) {
            Uri uri = Uri.parse(localUrl);
            String mime = WebUtils.getMimeType(localUrl);
            // A ?snip=yes url counts as a navigation step and is read whole as text. Any other
            // cached file is streamed with its mime type.
            if (url.contains("?snip=yes")) {
              viewLink.navDepth++;
              String text = CacheFiles.readFileText(new File(viewLink.toFilePath(localUrl)));
              return new WebResourceResponse("text", "utf-8", new ByteArrayInputStream(text.getBytes()));
            } else {
              int downloadSlots = OffLine.downloadSlots;
              return new WebResourceResponse(mime, null,
                   view.getContext().getContentResolver().openInputStream(uri));
            }
           
          } else {
            Log.d("OffLine", "  NOT FOUND: " + localUrl);
            // pageType 1 returns null, so a resource missing from the cache is fetched from the
            // network.
            if (viewLink.pageType == 1) {
              return null;
            }
  
            // In offline mode, a missing url is queued for later download when pageType is 3, or
            // when it passes the filter url and is on the same site as baseUrl. The request itself
            // still gets the empty body.
            if (viewLink.offlineMode) {
              URL linkUrl = new URL(url);
              if (viewLink.pageType == 3 
                  || (viewLink.viewOptions.matchesFilterUrl(linkUrl) && WebUtils.isSameSite(viewLink.baseUrl, linkUrl, viewLink.viewOptions))) {
                
                // in questo caso aggiungo alla coda di download il link e ritorno subito
                int downloadSlots = OffLine.downloadSlots;
                viewLink.addDeferred(url);
              }
            }
          }
        }
      } catch (Exception e) {
        // Errors, including a malformed url from new URL, are logged and end in the empty body.
        DebugLog.logException(e, DebugLog.buildMessage("error shouldInterceptRequest "), "OffLine");
      }

      return emptyResponse();
    }


    /**
     * Returns true when it has loaded the url itself or refused it, and false to let the web view
     * load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // se non e' un collegamento http lo apro subito
      if (url.startsWith("mailto:") || url.startsWith("tel:")) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        viewLink.startActivity(intent);
        return true;
        // se si tratta di un collegamento online lascio che
        // il web view gestisca il redirect
      } else {
        // In online-link mode, every link goes to the web view, and only followable ones update
        // currentUrl.
        if (viewLink.hasOnlineLink) {
          if (WebUtils.isFollowableLink(url)) {
            viewLink.currentUrl = url;
          }
          return false;
        } else {
          try {
            viewLink.baseUrl = WebUtils.normalizeBaseUrl(new URL(viewLink.baseUrl, url));
          } catch (Exception e) {
            DebugLog.logException(e, DebugLog.buildMessage("error getting baseUrl: "), "OffLine");
          }
        }

        if (viewLink.running) {
          Log.d("OffLine", "   lo salto...");
          return false;
        }

        try {
          // memorizza la posizione di scroll corrente in modo da poterla
          // riaprire quando si tornano indietro
          if (viewLink.currentUrl != null) {
            viewLink.savePosition(viewLink.currentUrl);
          }
          
          // A file: link opens only if its cache file exists. If it doesn't, the path is tried
          // once more, cut before its last "?", so a path ending page.html?id=2 is checked as
          // page.html.
          if (url.startsWith("file:")) {

            String cachePath = viewLink.toFilePath(url);
            if (new File(cachePath).exists()) {
              // loadUrlAndTrack starts the load itself, so the method goes on to return true at
              // the end.
              loadUrlAndTrack(view, url, cachePath);
            } else {
             
              // se il file contiene una query (?...) la ripulisco e riaprile
              cachePath = StringUtils.substringBeforeLast(cachePath, "?");
              Log.d("OffLine", "  > " + url);
              if (new File(cachePath).exists()) {
                loadUrlAndTrack(view, url, cachePath);
               } else {
                 Toast.makeText(viewLink, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
                 return true;
               }
             }
          } else {

            // collegamento online
            if (viewLink.offlineMode)  {

              Log.d("OffLine", " Open allowDeferred: " + url);

              String localUrl = viewLink.toLocalUrl(url);
              File cachedFile = new File(viewLink.toFilePath(localUrl));
              // When a cached copy exists, the method returns false so the web view loads the url,
              // and shouldInterceptRequest can then answer from the cache.
              if (cachedFile.exists()) {

                // imposto il tipo mime dell' url da aprire
                String mime = null;
                // If the mime lookup fails, mime stays null and openWithViewer is called without
                // it.
                try {
                  mime = WebUtils.getMimeType(localUrl);
                } catch (Exception e) {
                }

                // If a viewer outside the web view takes the file, the web view does not load it.
                if (viewLink.openWithViewer(localUrl, mime)) return true;

                if (!url.equals(viewLink.currentUrl))
                  viewLink.navDepth++;
                viewLink.currentUrl = url;
                Log.d("OffLine", " Update last page: " + viewLink.currentUrl);

                // aggiunge il collegamento solo se non e' un collegamento online
                if (!viewLink.hasOnlineLink && viewLink.navDepth > 1) {
                  viewLink.linkList.updateLastPage(viewLink.pageId, viewLink.currentUrl);
                }

                return false;
              } else {

                Log.d("OffLine", " file non trovato: " + cachedFile);
                // Page type 0 hands a link missing from the cache to showNotFoundDialog and
                // blocks the load.
                if (viewLink.pageType == 0) {
                  viewLink.cachePath = url;
                  ViewLink.showNotFoundDialog(viewLink);
                  return true;
                  // mantiene aperto il collegamento online
                } else if (viewLink.pageType == 1) {
                  Log.d("OffLine", " Open online: " + url);
                  if (!url.equals(viewLink.currentUrl))
                    viewLink.navDepth++;
                  viewLink.currentUrl = url;
                  return false;
                  // salvataggio collegamento in download 
                } else if (viewLink.pageType == 3) {
                  // pageType 3 queues the link for later download, and the return true at the end
                  // blocks the load.
                  viewLink.addDeferred(url);
                  Toast.makeText(viewLink, R.string.msg_external_next_time, Toast.LENGTH_SHORT).show();
                  
                } else if (viewLink.pageType == 4) {
                  // pageType 4 counts the step and lets the web view load the url online.
                  Log.d("OffLine", " Download: " + url);
                  if (!url.equals(viewLink.currentUrl))
                    viewLink.navDepth++;
                  viewLink.currentUrl = url;
                  return false;
                } else {
                  int downloadSlots = OffLine.downloadSlots;
                  // Any other pageType shows a no-action message and blocks the load.
                  Toast.makeText(viewLink, viewLink.getString(R.string.msg_external_no_action, ""), Toast.LENGTH_SHORT).show();
                  return true;
                }
              }
            } else {
              // Without offline mode, an online link shows a file-not-found message and the load
              // is blocked by the return true below.
              Toast.makeText(viewLink, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
            }
          }
          return true;
        } catch (Exception e) {
          // An exception is only logged, and the method still returns true, so the link is not
          // loaded.
          Log.e("OffLine", e.toString());
        }

        // ritorna sempre true
        return true;
      }
    }

}
