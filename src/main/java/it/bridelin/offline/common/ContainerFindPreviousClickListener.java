package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the container's text search backward, to the previous match.
 */
class ContainerFindPreviousClickListener implements View.OnClickListener {
  final ViewLinkContainer container;

  ContainerFindPreviousClickListener(ViewLinkContainer container) {
    this.container = container;
  }
  
  /**
   * false selects the backward direction; the next-match listener passes true for the same
   * container.
   */
  @Override
  public void onClick(View view) {
    container.findText(false);
  }
}
