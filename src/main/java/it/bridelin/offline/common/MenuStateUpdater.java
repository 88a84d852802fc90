/*
 * Shows the Back and Forward menu items only when the controller's web view has history in that
 * direction; the options menu must already exist.
 */
package it.bridelin.offline.common;

import it.bridelin.offlinepro.R;

class MenuStateUpdater implements Runnable {
    final OfflineWebView controller;

    MenuStateUpdater(final OfflineWebView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        final boolean enableBack = controller.webView.canGoBack();
        final boolean enableForward = controller.webView.canGoForward();
        controller.container.optionsMenu.findItem(R.id.menu_back).setVisible(enableBack);
        controller.container.optionsMenu.findItem(R.id.menu_forward).setVisible(enableForward);
    }
}
