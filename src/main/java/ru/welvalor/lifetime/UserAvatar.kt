/*
 * Shows the latest stored profile photo as a circular image, or GlassAvatar when none can be
 * decoded.
 */
package ru.welvalor.lifetime

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

@Composable
fun UserAvatar(store: LocalStore, revision: Int, modifier: Modifier = Modifier) {
    val accountId = store.accountId()
    // Keyed on revision and account, so the decode reruns only when a save changes revision or the
    // account switches, not on every recomposition.
    val bitmap = remember(revision, accountId) {
        // Any failure yields null and so the fallback: no record, a blank image, bad Base64 or
        // undecodable bytes.
        runCatching {
            val latest = store.latest("profile_photo") ?: return@runCatching null
            val encoded = latest.payload?.optString("image")?.ifBlank { return@runCatching null } ?: return@runCatching null
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Фотография профиля",
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        GlassAvatar(modifier)
    }
}
