/*
 * Builds a review table with one JSON row for every field of every SurveySchema section. Each row
 * holds the section, label, reference source, answered flag, role label and FactorEvidence
 * explanation. Answers are read from a by field key. p supplies the FactorAudit entries that list
 * the inputs used and a fallback source_url.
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
import org.json.JSONArray
import org.json.JSONObject

object QuestionReview {
    fun records(a: JSONObject, p: JSONObject): JSONArray {
        // Unites the used_inputs of all audit rows, and a row without that array adds nothing.
        val used = FactorAudit.entries(p).flatMap { row ->
            val array = row.optJSONArray("used_inputs") ?: JSONArray()
            List(array.length()) { array.getString(it) }
        }.toSet()
        return JSONArray(SurveySchema.sections.flatMap { section ->
            section.fields.map { field ->
                val role = when {
                    field.key == "self_harm_thoughts" -> "Поддержка, без поправки в годах"
                    field.key in used -> "Вошёл в расчёт"
                    field.key in listOf("birth_date", "sex", "country") -> "Выбор статистической основы"
                    FactorAudit.keys.values.flatten().contains(field.key) -> "Не вошёл в этот расчёт"
                    field.key.endsWith("_hours_week") -> "Распределение времени"
                    field.key in listOf("retirement_age", "work_start_age") -> "Распределение времени"
                    else -> "Без отдельной поправки в годах"
                }
                JSONObject()
                    .put("key", field.key).put("section", section.title).put("question", field.label)
                    .put("source", source(field.key, p)).put("answered", a.optString(field.key).isNotBlank())
                    .put("role", role).put("explanation", FactorEvidence.purpose(field.key))
            }
        })
    }

    /**
     * Maps a key to a fixed reference address by exact key, by prefix or by FactorAudit group. The
     * specific keys and prefixes are tried before the alcohol and nutrition groups and the
     * catch-all over every audited key.
     */
    fun source(key: String, p: JSONObject): String = when {
        key == "sleep_hours" -> "https://pmc.ncbi.nlm.nih.gov/articles/PMC5634263/"
        key in listOf("sleep_bedtime", "sleep") -> "https://pmc.ncbi.nlm.nih.gov/articles/PMC9708010/"
        key in listOf("social_living_alone", "social_visits", "social_group_weekly", "loneliness_frequency", "marital_status") -> "https://pmc.ncbi.nlm.nih.gov/articles/PMC5463031/"
        key in listOf("sport_active", "ski_practice", "ski_days_year", "ski_future_years") -> "https://www.mdpi.com/1660-4601/17/8/2916"
        key.startsWith("water_") -> "https://www.who.int/news-room/fact-sheets/detail/Drinking-water"
        key.startsWith("air_") || key == "settlement_type" -> "https://www.who.int/health-topics/air-pollution/"
        key.startsWith("family_cancer") -> "https://www.cancer.gov/about-cancer/causes-prevention/genetics"
        key.startsWith("family_history_") -> "https://www.jacc.org/doi/10.1016/j.jacc.2016.05.072"
        key in listOf("has_hobby", "hobby_details") -> "https://pmc.ncbi.nlm.nih.gov/articles/PMC12208283/"
        key.startsWith("history_alcohol_") -> "https://bmjopen.bmj.com/content/4/7/e005245"
        key in FactorAudit.keys.getValue("alcohol") -> "https://jamanetwork.com/journals/jamanetworkopen/fullarticle/2802963"
        key in FactorAudit.keys.getValue("nutrition") -> "https://www.bmj.com/content/349/bmj.g4490"
        // Other audited keys fall back to the source_url in p, which is empty if absent, and
        // unaudited keys get an empty string.
        key in FactorAudit.keys.values.flatten() -> p.optString("source_url")
        else -> ""
    }
}

/*
 * Renders two Compose blocks. The first is a collapsible review that lists question records from
 * two JSON objects, grouped by section. The second is a support card whose wording depends on a
 * flag. In the review, the records are built once per pair of inputs and then filtered by each
 * section's title. A record therefore appears under every section whose title matches it exactly,
 * and under none if no title matches.
 */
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
