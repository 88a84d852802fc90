package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the container's text search with true.
 */
class ContainerEnableClickListener implements View.OnClickListener {
  final ViewLinkContainer container;

  ContainerEnableClickListener(ViewLinkContainer container) {
    this.container = container;
  }
  
  @Override
  public void onClick(View arg0) {
    container.findText(true);
  }
}
