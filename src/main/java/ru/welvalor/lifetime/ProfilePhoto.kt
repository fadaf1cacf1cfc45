/*
 * Reads an image the user picked, shrinks it while decoding, crops it to a centred square, scales
 * it to 512×512, and appends it to the store as a Base64 JPEG under "profile_photo". Raw bytes are
 * capped before decoding, and the pixel count is checked before any allocation, so oversized input
 * fails with an exception that carries a user-facing message. API 28 and later decode with
 * ImageDecoder, while older devices make two BitmapFactory passes. The intermediate bitmaps are
 * recycled after the record is stored.
 */
package ru.welvalor.lifetime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

object ProfilePhoto {
    private const val MaxSourceBytes = 12 * 1_024 * 1_024
    private const val MaxPixels = 100_000_000L

    fun save(context: Context, uri: Uri, store: LocalStore) {
        val source = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so a file of exactly 12 MiB passes and one
                // more byte throws IllegalArgumentException.
                require(output.size() + read <= MaxSourceBytes) { "Выберите фотографию до 12 МБ" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: error("Не удалось открыть фотографию")
        val decoded = if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(source))) { decoder, info, _ ->
                require(info.size.width > 0 && info.size.height > 0 && info.size.width.toLong() * info.size.height <= MaxPixels) { "Слишком большое изображение" }
                // Keeps the longer side at most 1024: 4000×3000 gives a scale of 0.256 and a
                // target of 1024×768, and smaller images keep a scale of 1.0.
                val scale = min(1.0, 1_024.0 / max(info.size.width, info.size.height))
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1)
                )
                // Software allocation keeps the pixels readable by the CPU for createBitmap and
                // compress.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= MaxPixels) { "Не удалось прочитать изображение" }
            var sample = 1
            // Doubles the sample until the longer side fits: with 4000 px, 4000 and 2000 exceed
            // 1024 but 1000 does not, so the sample is 4.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 1_024) sample *= 2
            BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Не удалось прочитать изображение")
        val edge = min(decoded.width, decoded.height)
        // Crops around the centre: 1024×768 gives an edge of 768 and offsets (128, 0).
        val cropped = Bitmap.createBitmap(decoded, (decoded.width - edge) / 2, (decoded.height - edge) / 2, edge, edge)
        val avatar = Bitmap.createScaledBitmap(cropped, 512, 512, true)
        val compressed = ByteArrayOutputStream()
        avatar.compress(Bitmap.CompressFormat.JPEG, 88, compressed)
        store.append(
            "profile_photo",
            JSONObject().put("image", Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP))
        )
        // The bitmap helpers can return their input unchanged, so only distinct bitmaps are
        // recycled before decoded.
        if (avatar != cropped) avatar.recycle()
        if (cropped != decoded) cropped.recycle()
        decoded.recycle()
    }
}
