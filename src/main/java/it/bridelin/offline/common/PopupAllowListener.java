package it.bridelin.offline.common;

import android.content.DialogInterface;
import android.os.Message;

 /**
  * Positive button of the popup prompt: it records the allow choice as 1 so later popups open
  * without asking, then opens this one.
  */
 class PopupAllowListener implements android.content.DialogInterface.OnClickListener
{
    final PopupChromeClient owner;
    final boolean allow;
    final Message message;

    PopupAllowListener(PopupChromeClient client, boolean b, Message msg)
    {
        this.owner = client;
        this.allow = b;
        this.message = msg;

    }

    public void onClick(DialogInterface dialog, int buttonWhich)
    {
        // The allow field is ignored; the answer is always recorded as allow.
        owner.container.savedOrientation = 1;
        owner.openPopupWindow(message);
    }
}
