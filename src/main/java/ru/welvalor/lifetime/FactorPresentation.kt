/*
 * Builds display rows for life-span factors from a result JSON object and renders their deltas,
 * reference levels and questionnaire answers as Russian text. rows prefers entries already saved
 * by FactorAudit and otherwise builds rows from the "factors" array. Both paths sort by absolute
 * delta. The other functions work on one such row or factor id; answerSummary reads the row's
 * "answers" object and "state". Nothing is cached between calls.
 */
package ru.welvalor.lifetime

import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object FactorPresentation {
    /**
     * Smallest absolute delta that changes treats as a real change.
     */
    const val EPS = 1e-06

    fun rows(p: JSONObject): List<JSONObject> {
        val saved = FactorAudit.entries(p)
        // Saved entries replace the factor array completely; the two sources are never merged.
        if (saved.isNotEmpty()) return saved.sortedByDescending(::magnitude)
        // Without saved audit entries, rows are built from the result's factors.
        val factors = p.optJSONArray("factors") ?: return emptyList()
        return (0 until factors.length()).map { i ->
            val f = factors.getJSONObject(i)
            // Built rows always carry state "used" and empty answers, so answerSummary gives them
            // its generic fallback text.
            JSONObject()
                .put("id", f.getString("id"))
                .put("title", f.getString("title"))
                .put("state", "used")
                .put("delta_years", f.optDouble("allocated_delta_years", f.optDouble("scenario_delta_years", 0.0)))
                .put("impact_kind", if (f.has("allocated_delta_years")) "contribution" else "scenario")
                .put("answers", JSONObject())
                .put("used_inputs", f.optJSONArray("inputs") ?: JSONArray())
                .put("message", "")
                .put("calculation", f.optString("note"))
        }.sortedByDescending(::magnitude)
    }

    /**
     * Non-finite deltas count as 0, and the sort is stable, so deltas -2.0, 0.5 and NaN order as
     * -2.0, 0.5, NaN.
     */
    private fun magnitude(row: JSONObject): Double {
        val delta = row.optDouble("delta_years", 0.0)
        return if (delta.isFinite()) abs(delta) else 0.0
    }

    fun changes(row: JSONObject): Boolean {
        // A missing delta defaults to NaN, so the row counts as unchanged; 5e-7 is also unchanged
        // because it is below EPS.
        val delta = row.optDouble("delta_years", Double.NaN)
        return delta.isFinite() && abs(delta) >= EPS
    }

    /**
     * The Russian locale gives a comma separator, so 1.26 becomes "1,3 лет"; the unit word does
     * not vary with the number.
     */
    fun years(value: Double): String = "${"%.1f".format(Locale.forLanguageTag("ru"), value)} лет"

    /**
     * Any id not listed gets the generic study-level text.
     */
    fun reference(id: String): String = when (id) {
        "smoking" -> "Статус и стаж в исходной выборке"
        "alcohol" -> "Без поправки за дозу алкоголя"
        "activity" -> "Справочный объём нагрузки"
        "nutrition" -> "2 порции фруктов и овощей в день"
        "sleep" -> "7 часов сна — уровень сравнения"
        "social" -> "0–1 признак социальной изоляции"
        "sport_trauma" -> "Без дополнительного риска катания"
        "body" -> "Справочный уровень ИМТ модели"
        "health" -> "Частота диагнозов в исходной выборке"
        else -> "Справочный уровень исследования"
    }

    /**
     * Unknown ids map to an empty set.
     */
    fun sourceIds(id: String): Set<String> = when (id) {
        "alcohol" -> setOf("alcohol_current", "alcohol_history")
        "activity" -> setOf("mport")
        "nutrition" -> setOf("fruit_veg")
        "sleep" -> setOf("sleep")
        "social" -> setOf("social")
        "sport_trauma" -> setOf("ski")
        "smoking" -> setOf("mport")
        "health", "body" -> setOf("mport")
        else -> emptySet()
    }

    fun answerSummary(row: JSONObject): String {
        val a = row.optJSONObject("answers") ?: JSONObject()
        // Answers are flattened to one line and cut to 90 characters; n also swaps dots for commas
        // in decimals.
        fun v(key: String) = a.optString(key).replace('\n', ' ').take(90)
        fun n(key: String) = v(key).replace('.', ',')
        val parts = when (row.optString("id")) {
            "sport_trauma" -> when {
                // A ski-days answer outranks the other sport answers.
                v("ski_days_year").isNotBlank() -> listOf("Горные лыжи / сноуборд", "${v("ski_days_year")} дней в год")
                v("sport_active") == "Да" && v("ski_practice") == "Нет" -> listOf("Другие виды спорта")
                else -> listOf(v("ski_practice").ifBlank { v("sport_active") })
            }
            "smoking" -> listOf(v("risk_smoking"), if (v("risk_smoking") == "Бросил(а)" && v("risk_quit_years").isNotBlank()) "${n("risk_quit_years")} лет назад" else "")
            "activity" -> listOf(
                ("risk_walk_minutes" to "ходьба").factor(a), ("risk_moderate_minutes" to "умеренная").factor(a),
                ("risk_vigorous_minutes" to "интенсивная").factor(a),
            )
            "alcohol" -> listOf(
                listOfNotNull(
                    v("risk_alcohol_week").takeIf { it.isNotBlank() }?.let { "Сейчас $it порций/нед." },
                    v("history_alcohol_week_before").takeIf { it.isNotBlank() }?.let { "раньше $it порций/нед." },
                ).joinToString(" · ").ifBlank { "История употребления" },
            )
            "nutrition" -> listOf("risk_fruit" to "фрукты", "risk_salad" to "салат", "vegetables_total" to "овощи")
                .map { (key, label) -> v(key).takeIf { it.isNotBlank() }?.let { "$label: $it раз/день" } }
            "sleep" -> listOf(v("sleep_hours").takeIf { it.isNotBlank() }?.let { "$it часов сна в сутки" })
            "social" -> listOf(v("social_visits").takeIf { it.isNotBlank() }?.let { "Встречи: $it" })
            "body" -> listOf("height" to "см", "weight" to "кг")
                .map { (key, unit) -> v(key).takeIf { it.isNotBlank() }?.let { "$it $unit" } }
            "health" -> {
                // Every key in answers is counted, whatever question it belongs to.
                val fields = a.keys().asSequence().toList()
                val yes = fields.count { a.optString(it) == "Да" }
                // For example, three answers with one "Да" give "Указано диагнозов: 1"; an empty
                // answers object adds nothing.
                if (fields.isEmpty()) emptyList() else listOf(if (yes == 0) "В отвеченных вопросах диагнозы не указаны" else "Указано диагнозов: $yes")
            }
            else -> emptyList()
        }.filterNotNull().filter { it.isNotBlank() }
        // Null and blank parts are already dropped, so the fallback appears only when no answer
        // produced text; its wording depends on whether state is "missing".
        return parts.joinToString(" · ").ifBlank { if (row.optString("state") == "missing") "Нужно уточнить ответы" else "Ответы — в подробностях" }
    }

    /**
     * Returns the count of non-blank answers and the count of distinct used_fields among them.
     * Answers {a:"1", b:"", c:"x"} with used_fields [a,a,b,d] give (2, 1); without used_fields the
     * second value is 0.
     */
    fun coverage(f: JSONObject, answers: JSONObject): Pair<Int, Int> {
        val filled = answers.keys().asSequence().filter { answers.optString(it).isNotBlank() }.toSet()
        val used = f.optJSONArray("used_fields") ?: JSONArray()
        return filled.size to (0 until used.length()).map { used.optString(it) }.distinct().count(filled::contains)
    }

    // Activity answer as "label: value мин/нед.", or null when the answer is blank.
    private fun Pair<String, String>.factor(a: JSONObject): String? {
        // The trimming matches v in answerSummary; the return inside ifBlank leaves factor itself.
        val value = a.optString(first).replace('\n', ' ').take(90).ifBlank { return null }
        return "${second}: $value мин/нед."
    }
}
