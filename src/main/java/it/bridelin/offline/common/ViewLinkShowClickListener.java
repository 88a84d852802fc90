package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs a text search in the ViewLink with true.
 */
class ViewLinkShowClickListener implements View.OnClickListener {
  final ViewLink viewLink;

  ViewLinkShowClickListener(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  @Override
  public void onClick(View arg0) {
    viewLink.findText(true);
  }
}
