package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs a text search in the ViewLink with false.
 */
class ViewLinkHideFullscreenClickListener implements View.OnClickListener {
  final ViewLink viewLink;

  ViewLinkHideFullscreenClickListener(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  @Override
  public void onClick(View arg0) {
    viewLink.findText(false);
  }
}
