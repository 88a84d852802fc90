package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the text search in the ViewLink forward, to the next match.
 */
class ViewLinkFindNextClickListener implements View.OnClickListener {
  final ViewLink viewLink;

  ViewLinkFindNextClickListener(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  /**
   * true searches forward; the previous-match listener passes false.
   */
  @Override
  public void onClick(View view) {
    viewLink.findText(true);
  }
}
