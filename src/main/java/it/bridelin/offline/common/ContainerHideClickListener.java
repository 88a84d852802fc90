/*
 * A click handler that hides the search UI by calling showSearch with false on the container it
 * was given.
 */
package it.bridelin.offline.common;

import android.view.View;

class ContainerHideClickListener implements View.OnClickListener {
  final ViewLinkContainer container;

  ContainerHideClickListener(ViewLinkContainer container) {
    this.container = container;
  }

  @Override
  public void onClick(View v) {
    container.showSearch(false);
  }
}
