/*
 * Block button of the popup prompt: it stores the block choice so later popups are refused
 * unasked, then sends the message with no WebView attached.
 */
package it.bridelin.offline.common;

import android.content.DialogInterface;
import android.os.Message;

class PopupBlockListener implements android.content.DialogInterface.OnClickListener
{
    final PopupChromeClient owner;

    final Message message;

    PopupBlockListener(PopupChromeClient client, Message msg)
    {
        this.owner = client;
        this.message = msg;

    }

    public void onClick(DialogInterface dialog, int buttonWhich)
    {
        this.owner.container.popupChoice = 0;
        this.message.sendToTarget();
    }
}
