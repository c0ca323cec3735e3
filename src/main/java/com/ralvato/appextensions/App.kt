package com.ralvato.appextensions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import kotlin.system.exitProcess

/**
 * Process-wide access to the Application and the resumed Activity. The Application is taken
 * from ActivityThread.currentApplication() on first use, and activity tracking starts then, so
 * the first use must come before the activities it should see (MainApplication.onCreate does
 * this through getContext()).
 */
object App {
    private var application: Application? = null

    /**
     * The activity between onResume and onPause, or null.
     */
    @JvmStatic
    var currentActivity: Activity? = null
        get() {
            getApplication()
            return field
        }
        private set

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            if (currentActivity === activity) {
                currentActivity = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    @Synchronized
    private fun getApplication(): Application {
        application?.let { return it }
        val app = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        application = app
        return app
    }

    @JvmStatic
    fun getContext(): Context = getApplication()

    /**
     * Starts the package's launch activity in a new task, clearing the existing task.
     */
    @JvmStatic
    fun relaunch() {
        val context = getContext()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(Intent.makeRestartActivityTask(launchIntent.component))
    }

    /**
     * Relaunches, finishes the current activity and ends the process, so the app comes back in a
     * new process.
     */
    @JvmStatic
    fun restart() {
        relaunch()
        currentActivity?.finish()
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }
}
