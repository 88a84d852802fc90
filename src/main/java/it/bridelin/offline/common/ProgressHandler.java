/*
 * Receives download progress messages, where arg1 is a record id and arg2 a progress value, with
 * an optional "error" string in the data. While the OffLine screen is active and has a handler,
 * each message is copied and forwarded there. Otherwise errors are appended to
 * NotificationService.logBuffer, and finished records are marked as updated in the owner's site
 * database. Every Throwable is swallowed, so one bad message cannot stop the handler.
 */
package it.bridelin.offline.common;

import android.os.Handler;
import android.os.Message;

import it.bridelin.offline.common.list.OffLine;

class ProgressHandler extends Handler {

    final ScheduledDownloadTask owner;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, so it
     * must be built on such a thread.
     */
    ProgressHandler(ScheduledDownloadTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            int recordId = msg.arg1;
            int progress = msg.arg2;

            if (OffLine.active && OffLine.handler != null) {
                // A fresh Message is sent because the one being dispatched is still in use and
                // cannot be queued again.
                final Message nmsg = new Message();
                nmsg.arg1 = msg.arg1;
                nmsg.arg2 = msg.arg2;
                if (msg.getData() != null) {
                    nmsg.setData(msg.getData());
                }
                OffLine.handler.sendMessage(nmsg);
            } else {
                // Gestisce log...
                if (progress == -1 && msg.getData() != null
                        && msg.getData().getString("error") != null) {
                    NotificationService.logBuffer.append('\n').append(msg.getData().getString("error"));
                }
                // Since progress is arg2, this passes only for values of 100 or more; an error
                // value of -1 on its own never triggers the update.
                if ((progress == -1 || progress >= 100) && msg.arg2 >= 100
                        && recordId >= 0) {
                    // recupera l'id del record: msg.arg1

                    owner.siteDb.updateLastUpdate(recordId);

                }
            }
        } catch (final Throwable e) {
            // catch all
        }
    }
}
