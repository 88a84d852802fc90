/*
 * Click handler that starts the add-link flow through OffLine.startAddLink and ignores the clicked
 * view.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class OffLineClickListener implements View.OnClickListener {

    final OffLine owner;

    OffLineClickListener(OffLine owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View arg0) {
        OffLine.startAddLink(owner);

    }

}
