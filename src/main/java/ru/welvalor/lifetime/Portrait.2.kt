/*
 * Shows a two-page summary built from the latest saved survey answers, with two chips that switch
 * between pages. The pages are rebuilt only when revision changes, and the chosen page index
 * survives recreation. Each page is a list of blocks, and each block is drawn as a title, its
 * lines and a divider.
 */
package ru.welvalor.lifetime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun PortraitScreen(store: LocalStore, revision: Int) {
    // Keyed on revision, so a newer survey record is read only after the caller changes revision.
    // A missing survey or answers object falls back to an empty JSONObject.
    val pages = remember(revision) {
        val answers = store.latest("survey")?.payload?.optJSONObject("answers") ?: JSONObject()
        Portrait.pages(answers)
    }
    // Only the chips set this, to 0 or 1, so pages must hold an entry for both chip indexes.
    var page by rememberSaveable { mutableIntStateOf(0) }

    Text("Кто я?", fontFamily = Editorial, fontSize = 32.sp)
    Text("Кратко о вас — по вашим ответам", fontSize = 13.sp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        listOf("Обо мне", "Мой образ жизни").forEachIndexed { index, label ->
            FilterChip(page == index, { page = index }, { Text(label) }, modifier = Modifier.weight(1f))
        }
    }
    pages[page].forEach { block ->
        Text(block.title, fontFamily = Editorial, fontSize = 23.sp)
        block.lines.forEach { Text(it, fontSize = 14.sp) }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
    }
    // The total is fixed at two to match the chip count; index 1 shows "2 / 2".
    Text("${page + 1} / 2", fontSize = 12.sp)
}
