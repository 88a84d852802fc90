package it.bridelin.offline.common;

import android.util.Log;
import android.webkit.CookieManager;

import it.bridelin.offline.common.util.WebUtils;

import java.io.File;
import java.net.URL;

class DownloadTask implements Runnable {
    final String url;
    final File destFile;
    final String referrer;
    final OfflineWebViewClient session;

    DownloadTask(final OfflineWebViewClient page,
                 final String url, final File file, final String referrer) {
        this.session = page;
        this.url = url;
        this.destFile = file;
        this.referrer = referrer;
    }

    @Override
    public void run() {
        try {
            // The WebView's cookies for this URL are passed along so the download shares the
            // browsing session.
            final String cookie = CookieManager.getInstance().getCookie(url);

            final DownloadRequest req = new DownloadRequest(new URL(url), destFile,
                    session.page.pageOptions,session.page.recordingId.intValue(), null, 1, cookie, session.page.pendingPage,
                    session.page.currentUrl);
            // The referrer argument is stored in the request's method field.
            req.method = referrer;
            WebUtils.downloadFile(req, session.page.container);
        } catch (final Exception e) {
            Log.e("OffLine", e.toString());
        }
    }
}
