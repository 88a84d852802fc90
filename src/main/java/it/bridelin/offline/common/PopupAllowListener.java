/*
 * Allow button of the popup prompt from PopupChromeClient.onCreateWindow: it stores the allow
 * choice on the container, so later popups open without asking, then opens this popup.
 */
package it.bridelin.offline.common;

import android.content.DialogInterface;
import android.os.Message;

 class PopupAllowListener implements android.content.DialogInterface.OnClickListener
{
    final PopupChromeClient owner;
    final boolean isDialog;
    final Message message;

    PopupAllowListener(PopupChromeClient client, boolean isDialog, Message msg)
    {
        this.owner = client;
        this.isDialog = isDialog;
        this.message = msg;

    }

    public void onClick(DialogInterface dialog, int buttonWhich)
    {
        // The isDialog field is ignored; the answer is always recorded as allow.
        owner.container.popupChoice = 1;
        owner.openPopupWindow(message);
    }
}
