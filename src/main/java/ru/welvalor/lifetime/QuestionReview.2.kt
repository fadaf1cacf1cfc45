/*
 * Renders two Compose blocks. The first is a collapsible review that lists question records from
 * two JSON objects, grouped by section. The second is a support card whose wording depends on a
 * flag. In the review, the records are built once per pair of inputs and then filtered by each
 * section's title. A record therefore appears under every section whose title matches it exactly,
 * and under none if no title matches.
 */
package ru.welvalor.lifetime

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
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
import org.json.JSONObject

@Composable
fun QuestionnaireMethodology(a: JSONObject, p: JSONObject) {
    // Starts collapsed, so the records are only built after the first tap.
    var expanded by remember { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Скрыть разбор анкеты" else "Как использован каждый вопрос") }
    if (expanded) {
        // Keyed on a and p, so the rows are rebuilt only when either object changes, not on every
        // expand or collapse.
        val rows = remember(a, p) { QuestionReview.records(a, p) }
        SurveySchema.sections.forEach { section ->
            var sectionOpen by remember { mutableStateOf(false) }
            TextButton(onClick = { sectionOpen = !sectionOpen }) { Text("${section.title}${if (sectionOpen) " ▴" else " ▾"}") }
            if (sectionOpen) (0 until rows.length())
                .map(rows::getJSONObject)
                .filter { it.getString("section") == section.title }
                .forEach { row ->
                    Text(row.getString("question"), fontSize = 15.sp)
                    // Appends a note when the record's answered flag is false; getBoolean throws
                    // if that key is missing.
                    Text("${row.getString("role")}${if (row.getBoolean("answered")) "" else " · ответ не указан"}", fontSize = 12.sp)
                    Text(row.getString("explanation"), fontSize = 12.sp)
                    val context = LocalContext.current
                    // The link button appears only for a non-blank source, which is parsed as a
                    // URI and handed to any app that handles ACTION_VIEW.
                    if (row.optString("source").isNotBlank()) TextButton(onClick = remember(context, row) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(row.getString("source")))) } }) { Text("Источник вопроса") }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                }
        }
    }
}

@Composable
fun WellbeingSupport(current: Boolean) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Поддержка", fontSize = 20.sp)
            // When current is true, the card shows the urgent message about emergency help; when
            // false, it shows the gentler suggestion to talk with someone.
            Text(
                if (current) "Вам не нужно оставаться с этим одному. Можно сейчас связаться с человеком, которому доверяете, и попросить побыть рядом. Если есть риск причинить себе вред, обратитесь в местную экстренную службу или ближайшее отделение неотложной помощи."
                else "Если эти мысли возвращаются или вам тяжело, можно обсудить это с близким человеком или специалистом по психическому здоровью.",
                fontSize = 14.sp,
            )
            Text("Этот ответ не уменьшает ваш таймер. Доверенный контакт не получает уведомление из-за этого ответа.", fontSize = 12.sp)
        }
    }
}
