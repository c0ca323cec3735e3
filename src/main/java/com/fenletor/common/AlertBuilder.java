/*
 * Dialog builder that enlarges the message and button text of every dialog it creates. create
 * builds the dialog as usual, then attaches a show listener, because the message view and buttons
 * can be looked up only once the dialog has been shown.
 */
package com.fenletor.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AlertBuilder extends AlertDialog.Builder {

    public AlertBuilder(Context context, int theme) {
        super(context, theme);
    }

    public AlertBuilder(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        // If the caller sets another show listener on the returned dialog, it replaces this one
        // and the resizing no longer happens.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                // The message view may not be found, so it is resized only when present.
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if(tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    // The message's parent is a LinearLayout in today's dialog layout, so its own
                    // params are resized rather than replaced by FrameLayout params.
                    tv.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    tv.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    tv.requestLayout();
                }


                // Button text is set to 18sp, well below the 30sp used for the message.
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button btnNeutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                btnNeutral.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        });
        return dialog;
    }
}
