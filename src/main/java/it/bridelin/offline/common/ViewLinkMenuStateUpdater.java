/*
 * A task that shows the back and forward items in the options menu only when the web view's
 * history can go back or forward.
 */
package it.bridelin.offline.common;

import android.util.Log;

import it.bridelin.offlinepro.R;

class ViewLinkMenuStateUpdater implements Runnable {
  final ViewLink viewLink;

  ViewLinkMenuStateUpdater(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  public void run() {
    boolean canGoBack = viewLink.webView.canGoBack();
    boolean canGoForward = viewLink.webView.canGoForward();
    Log.d("OffLine", "setBackForwardMenu: back:"+canGoBack+" - fwd:"+canGoForward);
    viewLink.optionsMenu.findItem(R.id.menu_back).setVisible(canGoBack);
    viewLink.optionsMenu.findItem(R.id.menu_forward).setVisible(canGoForward);
  }
}
