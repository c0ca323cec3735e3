package com.fenletor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fenletor.common.AlertBuilder;
import com.fenletor.signage.R;

public class CommonUtils {

    /**
     * Shows a dialog whose OK button runs positiveListener (null only dismisses). A Cancel
     * button that only dismisses is added when showCancelButton is set.
     */
    public static void openDialog(Activity activity, String title, String message, boolean cancelable,
                                  DialogInterface.OnClickListener positiveListener, boolean showCancelButton) {
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dialog_ok, positiveListener);
        if (showCancelButton) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.create().show();
    }

    /**
     * The Cancel button is shown when there is an OK action to decline.
     */
    public static void openDialog(Activity activity, int titleResId, String message, boolean cancelable,
                                  DialogInterface.OnClickListener positiveListener) {
        openDialog(activity, activity.getString(titleResId), message, cancelable, positiveListener,
                positiveListener != null);
    }

    public static void openDialog(Activity activity, int titleResId, int messageResId, boolean cancelable,
                                  DialogInterface.OnClickListener positiveListener) {
        openDialog(activity, titleResId, activity.getString(messageResId), cancelable, positiveListener);
    }

    /**
     * Shows an error dialog with a single OK button that runs listener (null only dismisses).
     */
    public static void openErrorDialog(Activity activity, String message, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        new AlertBuilder(activity)
                .setTitle(R.string.dialog_title_error)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dialog_ok, listener)
                .create()
                .show();
    }

    public static void openErrorDialog(Activity activity, String message) {
        openErrorDialog(activity, message, true, null);
    }

    public static void openErrorDialog(Activity activity, int messageResId) {
        openErrorDialog(activity, activity.getString(messageResId));
    }

    public static void printToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
