/*
 * Builds two kinds of AlertDialog for callers. The first is a two-button confirmation, returned
 * unshown so the caller decides when to show it. The second is a one-field text prompt that is
 * shown at once and hands the typed text to an InputCallback.
 */
package com.BrasaLor.The_8051_Simulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class DialogHelper {
    /**
     * Either listener may be null, in which case that button only dismisses the dialog;
     * SavedPrograms passes null for its cancel button.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message,
                                           String okText, DialogInterface.OnClickListener okClickCallback,
                                           String cancelText, DialogInterface.OnClickListener cancelClickCallback) {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okText,okClickCallback);
        builder.setNegativeButton(cancelText,cancelClickCallback);
        return builder.create();
    }

    public static void showInputDialog(
            Activity activity,
            String title,
            String message,
            final InputCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(title);
        alert.setMessage(message);

// Set an EditText view to get user input
        final EditText input = new EditText(activity);
        alert.setView(input);

        // Only an Enter button is set, so closing the dialog any other way never calls the
        // callback. The text is passed exactly as typed and may be empty.
        alert.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                callback.onInput(value);
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public interface InputCallback {
        void onInput(String result);
    }
}
