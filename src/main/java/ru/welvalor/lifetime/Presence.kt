/*
 * Queues presence reports through WorkManager as two jobs that both need a network connection. One
 * is a daily periodic job. The other is a one-off job flagged as user activity and stamped with
 * the current time. Unique names with KEEP mean repeated calls never stack duplicate jobs.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.util.concurrent.TimeUnit

object Presence {
    fun schedule(context: Context) {
        if ("https://api.example/app".isBlank()) return
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // This job carries no input data, so the worker reports user_active as false.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "lifetime-daily-presence",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PresenceWorker>(24, TimeUnit.HOURS).setConstraints(network).build(),
        )
        // With KEEP, a one-off job already queued under this name keeps its earlier timestamp, and
        // the new request is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "lifetime-user-presence",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PresenceWorker>().setConstraints(network).setInputData(
                workDataOf(
                    "user_active" to true,
                    "user_action_at" to Instant.now().toString(),
                ),
            ).build(),
        )
    }
}
