package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the text search in the ViewLink backward, to the previous match.
 */
class ViewLinkFindPreviousClickListener implements View.OnClickListener {
  final ViewLink viewLink;

  ViewLinkFindPreviousClickListener(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  /**
   * false searches backward; the next-match listener passes true.
   */
  @Override
  public void onClick(View view) {
    viewLink.findText(false);
  }
}
