/*
 * A task that scrolls the web view to a saved x,y position and then drops that position's key from
 * scrollPositions, so each saved position is applied once.
 */
package it.bridelin.offline.common;

import android.util.Log;

import app.debug.log.util.DebugLog;

class ViewLinkScrollRestorer implements Runnable {
  final ViewLink viewLink;
  /**
   * Index 0 holds the horizontal offset and index 1 the vertical one.
   */
  final int[] scrollPosition;
  final String key;

  ViewLinkScrollRestorer(ViewLink viewLink, int[] scrollPosition, String key) {
    this.viewLink = viewLink;
    this.scrollPosition = scrollPosition;
    this.key = key;
  }

  public void run() {
    Log.d("OffLine", DebugLog.buildMessage("posiziono scroll: x: ").append(scrollPosition[0])
         .append(" - y: ").append(scrollPosition[1]).toString());
    viewLink.webView.scrollTo(scrollPosition[0], scrollPosition[1]);
    viewLink.scrollPositions.remove(key);
  }

}
