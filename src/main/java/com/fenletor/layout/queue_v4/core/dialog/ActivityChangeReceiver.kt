/*
 * Calls the listener's dialogDismiss whenever a broadcast with the custom dismiss action arrives.
 * It registers itself for that action in its constructor.
 */
package com.fenletor.layout.queue_v4.core.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ActivityChangeReceiver(
        val context: Context,
        val listener: DialogDismissListener
) : BroadcastReceiver() {

    init {
        context.registerReceiver(this, IntentFilter("activity.dialog.dismiss.ACTION"))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent fails this check and is ignored.
        if (intent?.action == "activity.dialog.dismiss.ACTION") {
            listener.dialogDismiss()
        }
    }

    interface DialogDismissListener {
        fun dialogDismiss()
    }
}
