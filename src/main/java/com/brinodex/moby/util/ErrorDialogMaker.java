/*
 * Shows a message in an alert whose single OK button only dismisses it; the resource-id overload
 * resolves the text through the context first, and syncPopup forwards to that overload.
 */
package com.brinodex.moby.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in an alert with an OK button.
 */
public class ErrorDialogMaker {

    public static void popup(Context ctx, int messageId) {
        popup(ctx, ctx.getString(messageId));
    }

    public static void popup(Context ctx, String message) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void syncPopup(Context ctx, int messageId) {
        popup(ctx, messageId);
    }
}
