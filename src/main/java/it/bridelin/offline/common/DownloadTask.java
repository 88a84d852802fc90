/*
 * Runs one download: it reads the cookies the web view holds for the URL and builds a
 * DownloadRequest from the page's options, recording id, pending page and current URL. It then
 * sets the HTTP method and passes the request to WebUtils.downloadFile with the page's container.
 * Any failure, such as a malformed URL, is logged and dropped.
 */
package it.bridelin.offline.common;

import android.util.Log;
import android.webkit.CookieManager;

import it.bridelin.offline.common.util.WebUtils;

import java.io.File;
import java.net.URL;

class DownloadTask implements Runnable {
    final String url;
    final File destFile;
    final String method;
    final OfflineWebViewClient client;

    DownloadTask(final OfflineWebViewClient client,
                 final String url, final File file, final String method) {
        this.client = client;
        this.url = url;
        this.destFile = file;
        this.method = method;
    }

    @Override
    public void run() {
        try {
            final String cookie = CookieManager.getInstance().getCookie(url);

            final DownloadRequest req = new DownloadRequest(new URL(url), destFile,
                    client.page.pageOptions,client.page.recordingId.intValue(), null, 1, cookie, client.page.pendingPage,
                    client.page.currentUrl);
            req.method = method;
            WebUtils.downloadFile(req, client.page.container);
        } catch (final Exception e) {
            Log.e("OffLine", e.toString());
        }
    }
}
