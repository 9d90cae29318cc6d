/*
 * Wraps an AlertDialog.Builder whose title defaults to the error-message title. The title and the
 * positive and negative buttons can be changed before show(), which creates and shows a new dialog
 * on every call.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog {
    AlertDialog.Builder builder;

    public MessageDialog(Context ctx, int messageId) {
        builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.error_message_title);
        builder.setMessage(messageId);
    }

    public MessageDialog(Context ctx, String message) {
        builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.error_message_title);
        builder.setMessage(message);
    }

    public void setTitle(int titleId) {
        builder.setTitle(titleId);
    }

    /**
     * The label is a string resource id; the listener may be null.
     */
    public void setButtonOK(int id, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(id, listener);
    }

    public void setButtonCancel(int id, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(id, listener);
    }

    public void show() {
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
