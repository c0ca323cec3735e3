/*
 * Gives the intent that launches this app, or null when it has no launcher entry.
 */
package com.fenletor.receiver.extension

import android.content.Context
import android.content.Intent

val Context.launchIntent: Intent?
    get() = packageManager.getLaunchIntentForPackage(packageName)
