/*
 * Handles a dialog choice by its item position, storing a load mode on the controller and acting
 * on its pendingLink. Position 0 sets mode 2 and cancels the dialog; 1 sets mode 3 and queues the
 * link as deferred. Positions 2 and 3 both set mode 4 and call downloadNow, differing only in its
 * boolean argument; 4 sets mode 1 and loads the link online. Any other position does nothing, so
 * the dialog's item order must match these cases.
 */
package it.bridelin.offline.common;

import android.content.DialogInterface;
import android.widget.Toast;

class OnlineChoiceListener implements DialogInterface.OnClickListener {

    final OfflineWebView controller;

    OnlineChoiceListener(OfflineWebView controller){
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // No action
                Toast.makeText(controller.container,"No action",Toast.LENGTH_SHORT).show();
                controller.loadMode = 2;
                dialog.cancel();
                break;
            case 1:
                // Deferred mode
                Toast.makeText(controller.container,"Download next time",Toast.LENGTH_SHORT).show();
                controller.loadMode = 3;
                controller.addDeferredLink(controller.pendingLink);
                break;
            case 2:
                controller.loadMode = 4;
                controller.container.setTitle(" ONLINE - Download");
                controller.downloadNow(controller.pendingLink,false);
                break;
            case 3:
                // Carica subito
                controller.loadMode = 4;
                controller.container.setTitle(" ONLINE - Download");
                controller.downloadNow(controller.pendingLink,true);
                break;
            case 4:
                Toast.makeText(controller.container,"Go online",Toast.LENGTH_SHORT).show();
                controller.loadMode = 1;
                controller.container.setTitle(" ONLINE");
                controller.loadLink(controller.pendingLink);
                break;
            default:
                break;
        }
    }

}
