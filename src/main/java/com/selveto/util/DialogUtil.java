/*
 * Static helpers that build an AlertDialog or Toast on the given Context and show it at once. Each
 * call returns without waiting for the user; any reaction to a button comes later through the
 * callback or listener passed in.
 */
package com.selveto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * The app's message boxes: information with an OK callback, alerts, yes/no questions and toasts.
 */
public class DialogUtil {

    /**
     * The dialog cannot be cancelled, so OK is the only way out and the callback is the one place
     * to continue. A null callback just closes the dialog.
     */
    public static void showInfo(String message, Context context, final DialogClicked clicked) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clicked != null) {
                            clicked.okClicked();
                        }
                    }
                })
                .show();
    }

    /**
     * This one can be cancelled and OK has no listener, so closing it in any way runs nothing.
     */
    public static void showAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Alert")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Both buttons share one listener, which must tell them apart by its which argument
     * (BUTTON_POSITIVE for Yes, BUTTON_NEGATIVE for No). The dialog cannot be cancelled, so one of
     * them always runs.
     */
    public static void showYesNo(String message, Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
    }

    public static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
