package it.bridelin.offline.common;

import it.bridelin.offline.common.util.ChoiceCallback;

/**
 * Handles the choice from the open-views list; the selected id is the view's index as a
 * decimal string.
 */
class  ViewLinkListener implements ChoiceCallback {
    final ViewLinkContainer container;

    ViewLinkListener(ViewLinkContainer container)
    {
        this.container = container;
    }

    public void onCancel()
    {
    }

    public void onSelect(String id, String name)
    {
        // Throws if the argument is not numeric or the index is past the end of openViews.
        int index = Integer.parseInt(id);
        OfflineWebView wv = container.openViews.get(index);
        container.selectView(wv);
    }
}
