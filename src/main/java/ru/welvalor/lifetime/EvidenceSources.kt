/*
 * Renders a collapsible list of evidence sources from a bundled JSON asset. The asset is parsed
 * once, and a toggle button shows or hides each entry's title, applied status, finding, usage and
 * link.
 */
package ru.welvalor.lifetime

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

@Composable
fun EvidenceSources() {
    val context = LocalContext.current
    // remember keeps the parsed array across recompositions, so the asset is read only on first
    // composition; each element needs title, applied, finding, usage and url keys or the getters
    // throw JSONException.
    val rows = remember {
        JSONArray(context.assets.open("evidence_sources.json").bufferedReader().use { it.readText() })
    }
    // Starts collapsed; plain remember does not survive configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Text("Источники", fontSize = 26.sp)
    Text("Откуда взяты данные и почему они используются именно так. Связь в исследовании не всегда означает доказанную прибавку лет для конкретного человека.", fontSize = 13.sp)
    OutlinedButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        // The collapsed label appends the entry count, such as 12 for a twelve-element array.
        Text(if (expanded) "Скрыть источники" else "Показать источники · ${rows.length()}")
    }
    if (expanded) for (index in 0 until rows.length()) {
        val row = rows.getJSONObject(index)
        Text(row.getString("title"), fontSize = 18.sp)
        // The boolean applied chooses between the two status labels.
        Text(if (row.getBoolean("applied")) "Используется в расчёте" else "Изучено · отдельная поправка не подключена", fontSize = 12.sp)
        Text(row.getString("finding"), fontSize = 14.sp)
        Text(row.getString("usage"), fontSize = 13.sp)
        // Tapping sends the row's url as an ACTION_VIEW intent.
        TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(row.getString("url")))) }) { Text("Открыть источник") }
        HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
    }
}
