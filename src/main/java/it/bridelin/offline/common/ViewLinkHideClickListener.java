/*
 * A click handler that turns off search visibility on the ViewLink it was given.
 */
package it.bridelin.offline.common;

import android.view.View;

class ViewLinkHideClickListener implements View.OnClickListener {
  final ViewLink viewLink;

  ViewLinkHideClickListener(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

  @Override
  public void onClick(View v) {
    viewLink.setSearchVisible(false);
  }
}
