/*
 * Relaunches the app through App.relaunch whenever App.currentActivity is null, checked from
 * WorkManager background jobs. startPatrol enqueues sixty periodic jobs that share one tag, so
 * cancelPatrol can stop them all in one call.
 */
package com.fenletor.common

import android.content.Context
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralvato.appextensions.App
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit

class PatrolWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        Logger.t("Patrol").d("App.currentActivity ${App.currentActivity == null}")
        if (App.currentActivity == null) {
            App.relaunch()
        }

        // Success is returned on both paths, so a relaunch never marks the job as failed.
        return Result.success()
    }

    companion object {
        private const val patrolTAG: String = "keepAlive"

        fun startPatrol(context: Context) {
            Logger.t("Patrol").d("startPatrol $context")
            // Cancelling first keeps repeated startPatrol calls from stacking another sixty jobs
            // on top of the existing ones.
            cancelPatrol(context)
            // Staggered periodic requests so the patrol fires roughly every 15 seconds
            for (i in (15 * 1000L)..(15 * 60 * 1000L) step 15 * 1000L) {
                val patrolRequest =
                    PeriodicWorkRequest.Builder(PatrolWorker::class.java, 15 * 60 * 1000L, TimeUnit.MILLISECONDS)
                        .addTag(patrolTAG)
                        .setInitialDelay(i, TimeUnit.MILLISECONDS)
                        .build()
                WorkManager.getInstance(context).enqueue(patrolRequest)
            }
        }

        fun cancelPatrol(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(patrolTAG)
        }
    }

}
