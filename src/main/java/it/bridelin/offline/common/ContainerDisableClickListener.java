package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the container's text search with false.
 */
class ContainerDisableClickListener implements View.OnClickListener {
  final ViewLinkContainer container;

  ContainerDisableClickListener(ViewLinkContainer container) {
    this.container = container;
  }
  
  @Override
  public void onClick(View arg0) {
    container.findText(false);
  }
}
