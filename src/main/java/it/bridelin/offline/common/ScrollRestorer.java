/*
 * Scrolls the controller's web view to a saved x and y pair, then removes that URL's saved entry,
 * so each position is restored only once.
 */
package it.bridelin.offline.common;

class ScrollRestorer implements Runnable {
    final int[] scrollPosition;
    final OfflineWebView controller;
    final String urlKey;

    ScrollRestorer(final OfflineWebView controller, final int[] scrollPosition, final String urlKey) {
        this.controller = controller;
        this.scrollPosition = scrollPosition;
        this.urlKey = urlKey;
    }

    @Override
    public void run() {
        controller.webView.scrollTo(scrollPosition[0], scrollPosition[1]);
        controller.scrollStates.remove(urlKey);
    }
}
