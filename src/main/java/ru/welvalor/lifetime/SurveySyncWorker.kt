/*
 * Runs the survey sync for one owner as background work and maps the sync's string outcome to a
 * work result.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** runs the survey sync in the background and retries it on failure. */
class SurveySyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * The outcomes "error" and "pending" retry while runAttemptCount is under 8, so the ninth run
     * fails.
     */
    override fun doWork(): Result {
        // A missing or blank owner succeeds at once, so it is never retried.
        val owner = inputData.getString("owner")?.takeIf { it.isNotBlank() } ?: return Result.success()
        // each worker run opens the store for the owner, syncs it
        // and then closes its own handle.
        LocalStore(applicationContext, profileOwner = owner).use { local ->
            return when (SurveySync.run(local)) {
                "error", "pending" -> if (runAttemptCount < 8) Result.retry() else Result.failure()
                else -> Result.success()
            }
        }
    }
}
