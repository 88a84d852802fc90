package it.bridelin.offline.common;

import android.view.View;

/**
 * Runs the container's text search forward, to the next match.
 */
class ContainerFindNextClickListener implements View.OnClickListener {
  final ViewLinkContainer container;

  ContainerFindNextClickListener(ViewLinkContainer container) {
    this.container = container;
  }
  
  /**
   * true selects the forward direction; the previous-match listener passes false for the same
   * container.
   */
  @Override
  public void onClick(View view) {
    container.findText(true);
  }
}
