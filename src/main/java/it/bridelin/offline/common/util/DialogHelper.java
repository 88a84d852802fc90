/*
 * Static helpers showing alert dialogs: a message with OK, a text prompt and a yes/no
 * confirmation, plus a cancel signal sent to a Handler. The prompt and confirmation cast their
 * InputCallback to build the dialog, so it must be a Context, and an Activity for confirmation;
 * results come back through listener objects that hold the callback and the caller's index.
 */
package it.bridelin.offline.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import it.bridelin.offlinepro.R;

public class DialogHelper {

    /**
     * Sends a message whose arg1 and arg2 are both -1 as the cancel marker.
     */
    public static void sendCancelMessage(Handler handler) {
        Message msg = new Message();
        msg.arg1 = -1;
        msg.arg2 = -1;
        handler.sendMessage(msg);
    }

    public static void showMessage(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton("OK", new DismissDialogListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showInput(InputCallback callback, String title, String message,
                                 String initVal, int index){
        // A callback that is not a Context throws ClassCastException here.
        Context self = (Context)callback;
        AlertDialog.Builder alert = new AlertDialog.Builder(self);
        alert.setTitle(title);
        alert.setMessage(message);
        // Set an EditText view to get user input
        final EditText input = new EditText(self);
        input.setText(initVal);
        alert.setView(input);

        alert.setPositiveButton("Ok",new InputOkListener(input, callback, index));
        // Cancel closes the prompt without calling back, so the callback hears nothing on cancel.
        alert.setNegativeButton("Cancel", new NoOpClickListener());
        alert.show();
    }
    public static void showConfirm(InputCallback callback, String title, String message,
                                   int okIndex, int cancelIndex, Long id){
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)callback);
        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(R.string.yes,new ItemConfirmListener(callback, okIndex, id))
                .setNegativeButton(R.string.no, new CancelItemListener(callback, cancelIndex, id));
        AlertDialog alert = builder.create();
        // Throws ClassCastException if the callback is not an Activity.
        alert.setOwnerActivity((Activity)callback);
        // An exception from show is swallowed, so no dialog appears and no callback runs.
        try {
            alert.show();
        }catch(Exception e){
            //empty
        }
    }
}
