/*
 * Keeps one account's local survey, forecast and input snapshot in step with a single server copy,
 * and records each outcome as a new "survey_sync" entry in LocalStore. payload builds what is
 * sent, and canonical plus hash reduce it to a fingerprint that does not depend on key order. run
 * compares that fingerprint and the server revision with the saved state to upload, download,
 * delete, report a conflict or do nothing. enable and disable only append state; enqueue schedules
 * SurveySyncWorker per account, and cancel removes the same two work names.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit

object SurveySync {
    /**
     * Serializes run calls in this process so two syncs cannot interleave their reads and appends
     * of the sync state.
     */
    private val lock = Any()
    /**
     * Default transport sends every method to the one survey endpoint; run accepts another
     * transport in its place.
     */
    private val remote = SurveyTransport { method, body, token -> Api.request(method, "/api/v1/survey", body, token) }

    /**
     * The latest appended entry wins, and before any entry exists sync counts as disabled.
     */
    fun state(store: LocalStore): JSONObject = store.latest("survey_sync")?.payload ?: JSONObject().put("enabled", false)

    /**
     * Object keys are sorted at every depth, so {"b":1,"a":2} and {"a":2,"b":1} both give
     * {"a":2,"b":1}. Arrays keep their order, and numbers and booleans use toString.
     */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
            JSONObject.quote(it) + ":" + canonical(value.get(it))
        }

        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }

        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * SHA-256 of the UTF-8 canonical string, written as 64 lowercase hex characters.
     */
    fun hash(value: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(canonical(value).toByteArray()).joinToString("") {
            "%02x".format(it)
        }

    fun payload(store: LocalStore): JSONObject {
        val survey = store.latest("survey")?.payload
        // Only personal or baseline forecasts are sent; any other status, such as
        // needs_recalculation, counts as no forecast.
        val forecast = store.latest("forecast")?.payload?.takeIf {
            it.optString("status") in listOf("personal", "baseline")
        }
        val snapshot = forecast?.let {
            // The snapshot is found through the id stored in the forecast, so a forecast whose
            // snapshot is gone is dropped as well.
            store.entry(it.optString("input_snapshot_id"), "input_snapshot")?.payload
        }
        // The forecast is only sent together with its input snapshot, as a copy without the local snapshot id.
        val forecastCopy = if (snapshot != null && forecast != null) {
            // The string round trip makes a separate object, so removing the id leaves the stored
            // forecast untouched.
            JSONObject(forecast.toString()).also { it.remove("input_snapshot_id") }
        } else {
            null
        }
        // With no survey this yields the default schema version and empty answers; forecast and
        // input_snapshot are either both set or both null.
        return JSONObject()
            .put("schema_version", survey?.optString("schema_version", "1.9-research-context") ?: "1.9-research-context")
            .put("answers", survey?.optJSONObject("answers") ?: JSONObject())
            .put("forecast", forecastCopy ?: JSONObject.NULL)
            .put("input_snapshot", snapshot ?: JSONObject.NULL)
    }

    fun enable(store: LocalStore) {
        // Throws IllegalArgumentException without an account id; copying the old state keeps the
        // revision and hashes from earlier syncs.
        require(store.accountId().isNotBlank())
        store.append("survey_sync", JSONObject(state(store).toString()).put("enabled", true))
    }

    /**
     * Other fields are kept and scheduled work is not cancelled here.
     */
    fun disable(store: LocalStore) {
        store.append(
            "survey_sync",
            JSONObject(state(store).toString()).put("enabled", false).put("status", "disabled"),
        )
    }

    fun enqueue(context: Context, store: LocalStore) {
        // Nothing is scheduled unless sync is enabled, an account id is set and an auth entry
        // exists.
        if (!state(store).optBoolean("enabled") || store.accountId().isBlank() || store.latest("auth") == null) return
        val owner = store.accountId()
        val manager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val input = Data.Builder().apply { put("owner", owner) }.build()
        // APPEND_OR_REPLACE chains a new one-time run after a pending one for the same owner
        // instead of dropping it; the 3 second delay applies to each request.
        manager.enqueueUniqueWork(
            "survey-sync-$owner",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(SurveySyncWorker::class.java).setInputData(input)
                .setInitialDelay(3, TimeUnit.SECONDS).setConstraints(constraints).build(),
        )
        // KEEP leaves an existing 12-hour schedule untouched, so repeated enqueue calls do not
        // reset its timing.
        manager.enqueueUniquePeriodicWork(
            "survey-sync-periodic-$owner",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SurveySyncWorker::class.java, 12, TimeUnit.HOURS)
                .setInputData(input).setConstraints(constraints).build(),
        )
    }

    /**
     * The names match those built in enqueue, so owner must be the account id that was used there.
     */
    fun cancel(context: Context, owner: String) {
        WorkManager.getInstance(context).cancelUniqueWork("survey-sync-$owner")
        WorkManager.getInstance(context).cancelUniqueWork("survey-sync-periodic-$owner")
    }

    /**
     * A null choice is an automatic sync, while "upload", "download" and "delete" are explicit
     * user choices. Work is done on a copy of the state, and the returned string is the resulting
     * status.
     */
    fun run(store: LocalStore, choice: String? = null, transport: SurveyTransport = remote): String = synchronized(lock) {
        val current = JSONObject(state(store).toString())
        // Delete still runs when sync is disabled.
        if (!current.optBoolean("enabled") && choice != "delete") return "disabled"
        val auth = store.latest("auth")?.payload ?: return "signed_out"
        val token = auth.optString("token")
        // The token must belong to the current account.
        if (token.isBlank() || auth.optString("account_id") != store.accountId()) return "signed_out"
        // State and token are read again before saving, so a disable or sign-out during a request
        // discards this result. An entry is appended only when the state really changed.
        fun saveResult(status: String, message: String = ""): String {
            if (!state(store).optBoolean("enabled") && choice != "delete") return "disabled"
            if (store.latest("auth")?.payload?.optString("token") != token) return "signed_out"
            current.put("status", status).put("message", message)
            if (canonical(current) != canonical(state(store))) store.append("survey_sync", current)
            return status
        }

        try {
            val sent = payload(store)
            val sentHash = hash(sent)
            // The server's revision and data are fetched first, and every later decision is based
            // on them.
            val server = transport.request("GET", null, token)
            // Records a sync at [rev]; stays "pending" if local data no longer matches [savedHash].
            fun markSynced(savedHash: String, rev: Long): String {
                current.put("revision", rev).put("last_hash", savedHash).put("last_success", Instant.now().toString())
                return saveResult(if (hash(payload(store)) == savedHash) "synced" else "pending")
            }
            if (!state(store).optBoolean("enabled") && choice != "delete") return "disabled"
            if (store.latest("auth")?.payload?.optString("token") != token) return "signed_out"
            val rev = server.getLong("revision")
            val serverData = server.optJSONObject("data")
            // -1 means no server revision has been recorded yet.
            val previousRevision = current.optLong("server_revision", -1L)
            current.put("server_revision", rev).put("server_updated_at", server.optString("updated_at"))
            val serverAnswers = serverData?.optJSONObject("answers")
            val serverAnswered = serverAnswers?.keys()?.asSequence()?.count {
                serverAnswers.optString(it).isNotBlank()
            } ?: 0
            current.put("server_answered", serverAnswered)
            // An explicit choice is refused if the server revision moved since the last fetch, for
            // example stored 4 and now 5. The new revision is saved with the conflict, so
            // repeating the choice can go through.
            if (choice != null && previousRevision >= 0L && previousRevision != rev) {
                return saveResult("conflict", "Серверная версия изменилась после вашего выбора. Проверьте её ещё раз.")
            }
            if (choice == "delete") {
                // base_revision lets the server reject a stale delete; a 409 becomes "conflict" in
                // the catch.
                val response = transport.request(
                    "DELETE",
                    JSONObject().put("base_revision", rev),
                    token,
                )
                current.put("enabled", false)
                current.put("revision", response.getLong("revision")).put("server_revision", response.getLong("revision"))
                    .put("server_answered", 0).remove("last_success")
                return saveResult("deleted")
            }
            if (choice == "download") {
                if (serverData == null) return saveResult("empty_server")
                val database = store.writableDatabase
                // The restore and markSynced commit together. Any other return or exception before
                // setTransactionSuccessful rolls back every append.
                database.beginTransaction()
                try {
                    // The local payload changed after sentHash was taken during the GET, so
                    // restoring would overwrite newer answers. Only the conflict entry is committed.
                    if (hash(payload(store)) != sentHash) {
                        return saveResult("conflict", "Ответы изменились во время загрузки. Повторите выбор.")
                            .also { database.setTransactionSuccessful() }
                    }
                    if (store.latest("auth")?.payload?.optString("token") != token) return "signed_out"
                    val restoredPayload = JSONObject().put("schema_version", serverData.getString("schema_version"))
                        .put("answers", serverData.getJSONObject("answers")).put("restored", true)
                    store.append("survey", restoredPayload)
                    val forecast = serverData.optJSONObject("forecast")
                    val inputSnapshot = serverData.optJSONObject("input_snapshot")
                    // Without a complete forecast and snapshot pair, the forecast is marked
                    // needs_recalculation, and payload then omits it.
                    if (forecast == null || inputSnapshot == null) {
                        store.append("forecast", JSONObject().put("status", "needs_recalculation"))
                    } else {
                        store.saveForecast(JSONObject(inputSnapshot.toString()), JSONObject(forecast.toString()))
                    }
                    val restored = hash(payload(store))
                    // A disable or sign-out seen by markSynced rolls the restore back.
                    val status = markSynced(restored, rev)
                    if (status == "disabled" || status == "signed_out") return status
                    database.setTransactionSuccessful()
                    return status
                } finally {
                    database.endTransaction()
                }
            }
            // The server already holds identical data, so the sync is recorded without a PUT.
            if (serverData != null && hash(serverData) == sentHash) return markSynced(sentHash, rev)
            val localAnswersJson = sent.getJSONObject("answers")
            val localAnswered = localAnswersJson.keys().asSequence().count { localAnswersJson.optString(it).isNotBlank() }
            // An automatic sync never overwrites the server. With last synced revision 3, server
            // revision 4 and last_hash equal to sentHash, the status is server_newer; if local
            // answers changed since then, it is conflict.
            if (choice != "upload") {
                if (serverData != null && localAnswered == 0) return saveResult("server_newer")
                if (rev != current.optLong("revision", 0L)) {
                    return saveResult(if (current.optString("last_hash") == sentHash) "server_newer" else "conflict")
                }
                if (serverData == null && localAnswered == 0) return saveResult("empty")
            }
            // The copy keeps sent unchanged; base_revision is the revision just read, so a
            // concurrent write gives 409.
            val response = transport.request("PUT", JSONObject(sent.toString()).put("base_revision", rev), token)
            current.put("server_revision", response.getLong("revision")).put(
                "server_updated_at",
                response.optString("updated_at"),
            ).put("server_answered", localAnswered)
            // markSynced hashes the local payload again, so answers edited during the PUT leave
            // the status "pending".
            return markSynced(sentHash, response.getLong("revision"))
        } catch (cause: ApiFailure) {
            // A 401 asks the user to sign in again and a 409 reports a conflict; any other status
            // is a general error. The messages are shown to users.
            val (status, message) = when (cause.status) {
                401 -> "login_required" to
                    "Войдите по email заново, чтобы продолжить синхронизацию."

                409 -> "conflict" to "Анкета на сервере изменилась. Проверьте версии ещё раз."
                else -> "error" to "Не удалось связаться с сервером. Ответы сохранены на телефоне."
            }
            return saveResult(status, message)
        } catch (_: Exception) {
            return saveResult("error", "Не удалось связаться с сервером. Ответы сохранены на телефоне.")
        }
    }
}
