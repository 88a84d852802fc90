/*
 * Click handler that forwards any click to the owner's openOnline call and ignores the clicked
 * view.
 */
package it.bridelin.offline.common.list;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    final OffLine owner;

    ActionClickListener(OffLine owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View arg0) {
        owner.openOnline();

    }

}
