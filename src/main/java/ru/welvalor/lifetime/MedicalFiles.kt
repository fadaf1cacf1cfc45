/*
 * Imports a picked image or PDF, encrypts it into filesDir/medical and records its metadata in
 * LocalStore. import streams the content URI under a 12 MiB cap and takes the display name, then
 * hands off to save. save validates, Base64-encodes, encrypts through PayloadCipher and writes
 * <uuid>.enc before appending a medical_document record. That UUID, stored as file_id, is how open
 * and erase find the file. open writes a decrypted plaintext copy into cacheDir/medical_view,
 * which stays there until cleanViewerCache or erase removes it.
 */
package ru.welvalor.lifetime

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONObject

object MedicalFiles {
    /**
     * 12,582,912 bytes, enforced while streaming in import and again in save.
     */
    const val MAX_BYTES = 12 * 1024 * 1024

    fun `import`(
        context: Context,
        uri: Uri,
        store: LocalStore,
        cipher: PayloadCipher = DeviceCipher(),
    ): String {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // When the provider reports no type, the octet-stream fallback fails this check.
        require(mime.startsWith("image/") || mime == "application/pdf") { "Поддерживаются изображения и PDF" }
        // A null stream ends in error(), which throws IllegalStateException.
        val bytes = resolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never passes the cap: 12,550,000 held
                    // plus a 65,536-byte read gives 12,615,536, which is over 12,582,912 and
                    // throws.
                    require(output.size() + read <= MAX_BYTES) { "Файл больше 12 МБ" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } ?: error("Не удалось открыть файл")

        // Kept when the query gives no cursor, no row or a null name; real display names are cut to
        // 150 characters.
        var name = "Медицинский документ"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it.take(150) } }
        return save(context, bytes, mime, name, store, cipher)
    }

    internal fun save(
        context: Context,
        bytes: ByteArray,
        mime: String,
        name: String,
        store: LocalStore,
        cipher: PayloadCipher = DeviceCipher(),
    ): String {
        // Repeats import's checks because save can be called directly with bytes from elsewhere.
        require(mime.startsWith("image/") || mime == "application/pdf") { "Поддерживаются изображения и PDF" }
        require(bytes.isNotEmpty()) { "Файл пустой" }
        require(bytes.size <= MAX_BYTES) { "Файл больше 12 МБ" }
        if (mime == "application/pdf") {
            // Fewer than five bytes decode to a shorter string and fail too.
            require(String(bytes, 0, minOf(5, bytes.size), Charsets.US_ASCII) == "%PDF-") { "Файл не является PDF" }
        }
        // The same random UUID names the file and becomes file_id in the record.
        val id = UUID.randomUUID().toString(); val dir = File(context.filesDir, "medical").also(File::mkdirs)
        val file = File(dir, "$id.enc")
        // NO_WRAP yields one line for the string cipher; open decodes with the same flag.
        val encoded = Base64.encodeToString(
            bytes,
            Base64.NO_WRAP
        )
        // If encryption, writing or append throws, the file is deleted and the exception is
        // rethrown.
        try {
            file.writeText(cipher.encrypt(encoded))
            store.append("medical_document", JSONObject().put("file_id", id).put("name", name)
                .put("mime", mime).put("size", bytes.size).put("status", "attached_not_interpreted"))
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return name
    }

    fun open(context: Context, document: JSONObject) {
        // Round-tripping through UUID.fromString rejects any file_id that is not a UUID, so the
        // name cannot carry path separators.
        val id = UUID.fromString(document.getString("file_id")).toString()
        val file = File(context.filesDir, "medical/$id.enc")
        require(file.isFile) { "Документ не найден" }
        val bytes = android.util.Base64.decode(DeviceCipher().decrypt(file.readText()), android.util.Base64.NO_WRAP)
        val dir = File(context.cacheDir, "medical_view").also(File::mkdirs)
        val temporary = File(dir, id + if (document.getString("mime") == "application/pdf") ".pdf" else ".image")
        temporary.writeBytes(bytes)
        // The URI and read grant let an outside viewer open the copy without knowing the filesDir
        // path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", temporary)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, document.getString("mime"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Открыть документ"))
    }

    fun cleanViewerCache(context: Context) {
        // Only regular files directly inside are deleted; a missing directory gives null and
        // nothing happens.
        context.cacheDir.resolve("medical_view").listFiles()?.filter(File::isFile)?.forEach(File::delete)
    }

    fun erase(context: Context, store: LocalStore) {
        store.all("medical_document").forEach {
            val id = UUID.fromString(
                it.payload.getString("file_id")
            ).toString()
            // The delete result is ignored, so a file that is already gone does not stop the loop.
            File(context.filesDir, "medical/$id.enc").delete()
        }
        cleanViewerCache(context)
    }
}
