/*
 * Turns a questionnaire stored as a JSONObject into two pages of titled text blocks. Every field
 * is read through value(), so a missing key gives an empty string, which the blank checks skip.
 * The first page covers basic facts, health, habits and activity, and the second covers nutrition,
 * family and leisure, and time use. A block with no lines gets one placeholder line, so no block
 * is ever empty.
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
import java.time.LocalDate
import org.json.JSONObject

object Portrait {
    fun pages(a: JSONObject, today: LocalDate = LocalDate.now()): List<List<PortraitBlock>> {
        val basic = buildList {
            // A missing or malformed birth_date makes LocalDate.parse throw. runCatching turns
            // that, or any failure in LifeEngine.age, into null, so the age line is left out.
            runCatching { LifeEngine.age(LocalDate.parse(a.value("birth_date")), today) }.getOrNull()?.let { add("Возраст: ${it.toInt()} лет") }
            // Only the country value RUS is replaced by a name. Other values are shown as entered.
            listOf("sex" to "Пол", "country" to "Страна", "region" to "Регион", "work" to "Работа")
                .forEach { (key, label) -> if (a.value(key).isNotBlank()) add("$label: ${if (key == "country" && a.value(key) == "RUS") "Россия" else a.value(key)}") }
        }
        val habits = buildList {
            val currentSmoking = a.value("risk_smoking")
            // risk_smoking takes priority, and smoking is used only when risk_smoking is blank.
            val smoking = currentSmoking.ifBlank { a.value("smoking") }
            if (smoking.isNotBlank()) add("Курение: ${smoking}")
            // The quit duration is checked against risk_smoking, not the fallback value, so a quit
            // answer given only in smoking does not show it.
            if (a.value("risk_quit_years").isNotBlank() && currentSmoking == "Бросил(а)") add("После отказа от курения: ${a.value("risk_quit_years")} лет")
            // Commas become dots, so "1,5" parses as 1.5. Text that is still not a number gives
            // null.
            val alcoholAbsent = a.value("risk_alcohol_week").replace(',', '.').toDoubleOrNull()
            // A numeric amount wins: 0.0 gives the not-drinking line, and any other number echoes
            // the original text. The free-text alcohol field is used only when the amount is not
            // numeric.
            when {
                alcoholAbsent != null -> add(if (alcoholAbsent == 0.0) "Алкоголь: не употребляете" else "Алкоголь: ${a.value("risk_alcohol_week")} стандартных порций в неделю")
                a.value("alcohol").isNotBlank() -> add("Алкоголь: ${a.value("alcohol")}")
            }
            // Shown only when the weekly amount is zero or not a number, never next to a positive
            // amount.
            if (a.value("history_alcohol_quit_years").isNotBlank() && (alcoholAbsent == null || alcoholAbsent == 0.0)) {
                add("После отказа от алкоголя: ${a.value("history_alcohol_quit_years")} лет")
            }
        }
        val health = buildList {
            // Only answers exactly equal to "Да" count, and they are merged into one line, e.g.
            // "По вашей анкете: диабет, последствия инсульта".
            val conditions = listOf("risk_diabetes" to "диабет", "risk_heart" to "заболевание сердца", "risk_stroke" to "последствия инсульта", "risk_cancer" to "онкологическое заболевание")
                .filter { a.value(it.first) == "Да" }
                .map { it.second }
            if (conditions.isNotEmpty()) add("По вашей анкете: ${conditions.joinToString(", ")}")
            listOf(
                "diagnoses" to "Другие сведения",
                "restrictions" to "Ограничения",
                "checkup_last" to "Последний чекап",
                "family_cancer" to "Случаи рака в семье",
                "family_cancer_details" to "Семейная история рака",
                "family_history_maternal" to "По линии матери",
                "family_history_paternal" to "По линии отца",
            ).forEach { (key, label) -> if (a.value(key).isNotBlank()) add("$label: ${a.value(key)}") }
        }
        val population = listOf(
            PortraitBlock("Основные сведения", basic.ifEmpty { listOf("Пока не указано") }),
            PortraitBlock("Здоровье", health.ifEmpty { listOf("Недостаточно сведений для описания здоровья") }),
            PortraitBlock("Привычки", habits.ifEmpty { listOf("Пока не указано") }),
            block(a, "Движение и сон", "risk_walk_minutes" to "Ходьба, мин/нед", "risk_moderate_minutes" to "Умеренная нагрузка, мин/нед", "risk_vigorous_minutes" to "Интенсивная нагрузка, мин/нед", "sleep_hours" to "Сон, ч/сутки"),
        )
        val context = listOf(
            block(a, "Питание", "nutrition_preferences" to "Предпочтения", "added_sugar" to "Добавленный сахар", "risk_fruit" to "Фрукты, раз/день", "vegetables_total" to "Овощи, раз/день", "fats" to "Жиры и приготовление"),
            block(a, "Близкие и отдых", "family" to "Семья и поддержка", "has_children" to "Дети", "has_grandchildren" to "Внуки", "marital_status" to "Семейный статус", "loneliness_frequency" to "Чувство одиночества", "rest" to "Отдых", "garden" to "Дача или садовый участок", "loneliness" to "Стресс и одиночество"),
            block(a, "Распределение времени", "work_hours_week" to "Работа, ч/нед", "children_hours_week" to "Дети и внуки, ч/нед", "parents_hours_week" to "Родители, ч/нед", "retirement_age" to "Планируемый возраст пенсии"),
        )
        return listOf(population, context)
    }

    // Trimmed value with collapsed whitespace, cut to 140 characters.
    private fun JSONObject.value(key: String) = optString(key).trim().replace(Regex("\\s+"), " ").take(140)

    /**
     * Lines keep the order of the pairs passed in, as "label: value", and blank fields are
     * dropped.
     */
    private fun block(a: JSONObject, title: String, vararg fields: Pair<String, String>): PortraitBlock {
        val items = fields.mapNotNull { (key, label) -> a.value(key).takeIf(String::isNotBlank)?.let { "$label: $it" } }
        return PortraitBlock(title, items.ifEmpty { listOf("Пока не указано") })
    }
}

/*
 * Shows a two-page summary built from the latest saved survey answers, with two chips that switch
 * between pages. The pages are rebuilt only when revision changes, and the chosen page index
 * survives recreation. Each page is a list of blocks, and each block is drawn as a title, its
 * lines and a divider.
 */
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
