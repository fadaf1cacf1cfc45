/*
 * Fetches a JSON release manifest over HTTPS and records what it offers in the "updates"
 * preferences. When the offered versionCode is above 25, it downloads the package into
 * filesDir/updates and hashes it while it streams. The preference keys phase, status and progress
 * are the state that other code reads. Phase moves through downloading and verifying to ready, or
 * goes to current or error instead. The download is written to pending.part and replaces
 * lifetime.apk only after the size, SHA-256 and Updates.verify checks all pass.
 */
package ru.welvalor.lifetime

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

private val MANIFEST_URL = System.getProperty("lifetime.update.manifest", "https://updates.example/app/releases/latest.json")

class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Holding the Updates monitor for the whole run keeps two runs, or any other code
        // synchronized on Updates, from touching the same files and preferences at once.
        synchronized(Updates) {
            if (MANIFEST_URL.isBlank()) return Result.success()
            val prefs = applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE)
            val dir = File(applicationContext.filesDir, "updates").apply { mkdirs() }
            val partial = File(dir, "pending.part")
            return try {
                val manifestConnection = NetworkPolicy.https(MANIFEST_URL).toURL().openConnection() as HttpsURLConnection
                // Redirects are not followed, so any 3xx answer fails the responseCode check below
                // and takes the error and retry path.
                manifestConnection.instanceFollowRedirects = false
                manifestConnection.connectTimeout = 15000
                manifestConnection.readTimeout = 30000
                val manifest = try {
                    require(manifestConnection.responseCode == 200)
                    val manifestBytes = manifestConnection.inputStream.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Caps the manifest at 16,384 bytes. Reads come in chunks of up to
                                // 4,096 bytes, so four full chunks fit exactly and any byte beyond
                                // that throws IllegalArgumentException, which the outer catch
                                // handles.
                                require(output.size() + read <= 16_384)
                                output.write(buffer, 0, read)
                            }
                        }.toByteArray()
                    }
                    JSONObject(manifestBytes.toString(Charsets.UTF_8))
                } finally {
                    manifestConnection.disconnect()
                }
                val version = manifest.getLong("versionCode")
                // versionName is kept only if it is 1 to 40 letters, digits or . + _ - characters.
                // Otherwise, for example when the name is empty or missing, the versionCode digits
                // are shown instead.
                val name = manifest.optString("versionName").takeIf { it.matches(Regex("[0-9A-Za-z.+_-]{1,40}")) } ?: version.toString()
                prefs.edit()
                    .putLong("available_version", version)
                    .putString("available_name", name)
                    .putString("release_date", manifest.optString("publishedAt").take(10))
                    .putString("release_notes", manifest.optJSONArray("releaseNotes")?.toString() ?: "[]")
                    .putLong("checked_at", System.currentTimeMillis())
                    .putLong("download_size", manifest.optLong("size", 0))
                    .apply()
                // Versions at or below 25 are not treated as newer, so the phase becomes current
                // and any ready marker is removed without downloading.
                if (version <= 25L) {
                    applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                        .putString("status", "У вас актуальная версия")
                        .putString("phase", "current")
                        .remove("ready_version")
                        .apply()
                    return Result.success()
                }
                val url = manifest.getString("url")
                require(NetworkPolicy.sameOrigin(MANIFEST_URL, url))
                val expectedSize = manifest.getLong("size")
                // The size must be between 1 byte and 100 MiB. Rejecting zero here also keeps the
                // progress calculation below from dividing by zero.
                require(expectedSize in 1..100L * 1024 * 1024)
                val expectedHash = manifest.getString("sha256")
                require(expectedHash.matches(Regex("[0-9a-f]{64}")))
                val target = File(dir, "lifetime.apk")
                // Skips the download when this version already finished earlier and the stored
                // file still passes Updates.verify.
                if (prefs.getLong("ready_version", 0) == version && target.isFile && Updates.verify(applicationContext, target, version)) {
                    prefs.edit().putString("phase", "ready").putString("status", "Версия $name готова к установке").apply()
                    return Result.success()
                }
                prefs.edit().remove("ready_version").putString("phase", "downloading").putInt("progress", 0).putString("status", "Скачиваем версию $name").apply()
                val connection = NetworkPolicy.https(url).toURL().openConnection() as HttpsURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    require(connection.responseCode == 200)
                    var size = 0L
                    var lastProgress = -1
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                size += read
                                // Stops as soon as the body grows past the announced size, so no
                                // more than expectedSize bytes are ever written to pending.part.
                                require(size <= expectedSize)
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                // Progress is a whole percent, so 5,000,000 of 20,000,000 bytes
                                // gives 25. The preference is written only when the percent
                                // changes, which means at most 101 writes per download.
                                val progress = (size * 100 / expectedSize).toInt()
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    prefs.edit().putInt("progress", progress).apply()
                                }
                            }
                        }
                    }
                    // A body that is too short still ends the loop normally, so the exact length
                    // is checked once the stream ends.
                    require(size == expectedSize)
                } finally {
                    connection.disconnect()
                }
                prefs.edit().putString("phase", "verifying").putString("status", "Проверяем загруженную версию $name").apply()
                // Produces lowercase hex, the same form the manifest hash was required to have, so
                // a plain string comparison is enough.
                val hash = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                require(hash == expectedHash)
                require(Updates.verify(applicationContext, partial, version))
                // The move comes after every check, so lifetime.apk is never a partly written or
                // unverified file.
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .putLong("ready_version", version)
                    .putString("phase", "ready")
                    .putString("status", "Версия $name готова к установке")
                    .apply()
                Result.success()
            } catch (e: Exception) {
                // Any exception, including a failed require, deletes the partial file and sets the
                // phase to error. Runs with runAttemptCount 0 to 2 ask WorkManager to retry, and
                // later runs fail for good.
                partial.delete()
                applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .putString("phase", "error")
                    .putString("status", "Не удалось получить обновление. Проверьте интернет и повторите попытку.")
                    .apply()
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        }
    }

}
