/*
 * Sends one heartbeat per run, using the auth and installation records kept in LocalStore. On its
 * first run it creates and saves an installation id. It sends the stored heartbeat token if one
 * exists, otherwise the auth token. Any token the server returns is saved for later runs.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID
import org.json.JSONObject

class PresenceWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        if ("https://api.example/app".isBlank()) return Result.success()
        val store = LocalStore(applicationContext)
        return try {
            // With no auth record there is nothing to send, so the run ends as success and is not
            // retried.
            val auth = store.latest("auth")?.payload ?: return Result.success()
            var installationId = store.latest("installation")?.payload?.optString("id")
            // This is null only when no installation record exists.
            if (installationId == null) {
                installationId = UUID.randomUUID().toString()
                // The id is saved before the request, so later runs reuse it even if the call
                // fails.
                store.append("installation", JSONObject().put("id", installationId))
            }
            val heartbeatToken = store.latest("installation")?.payload?.optString("heartbeat_token")?.takeIf { it.isNotBlank() }
            val body = JSONObject()
                .put("installation_id", installationId)
                .put("app_version", 25)
                .put("user_active", inputData.getBoolean("user_active", false))
            inputData.getString("user_action_at")?.let { body.put("user_action_at", it) }
            // Only one credential is sent: the heartbeat token when present, otherwise the auth
            // token.
            val response = Api.request("POST", "/api/v1/installations/heartbeat", body, if (heartbeatToken == null) auth.getString("token") else null, heartbeatToken)
            // Reads use only the latest record, so the new record must repeat the id.
            if (response.has("heartbeat_token")) store.append(
                "installation",
                JSONObject().put("id", installationId).put("heartbeat_token", response.getString("heartbeat_token")),
            )
            Result.success()
        } catch (e: Exception) {
            // Attempts 0 to 2 retry; at runAttemptCount 3 the work fails.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } finally {
            // This also runs after the early return for a missing auth record.
            store.close()
        }
    }
}
