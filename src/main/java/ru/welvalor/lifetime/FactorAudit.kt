/*
 * Builds and reads a per-domain audit of the factors behind a life-expectancy forecast. build
 * walks the fixed domain order and matches each domain to a JointGroup and a result row by id. It
 * gives each domain a state (unavailable, missing, partial, zero or used), a user message and its
 * delta in years, and returns them as a JSON array. entries reads such an array from a profile's
 * factor_audit field. The other functions turn stored entries into labels, explanations, status
 * lines and totals, and all of them treat a delta under 1e-6 in magnitude as zero.
 */
package ru.welvalor.lifetime

import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object FactorAudit {
    /**
     * A linked map keeps insertion order, so build always emits domains in this order, and the
     * values are the displayed titles.
     */
    val domains = linkedMapOf(
        "smoking" to "Курение",
        "body" to "Рост и вес",
        "activity" to "Физическая активность",
        "alcohol" to "Алкоголь",
        "nutrition" to "Питание",
        "health" to "Заболевания",
        "sleep" to "Продолжительность сна",
        "social" to "Социальные связи",
        "sport_trauma" to "Риск травм в спорте"
    )

    /**
     * These are the answer keys copied into each entry's answers object; for health, the list
     * length of nine is also the bar below which the domain is partial.
     */
    val keys = mapOf(
        "smoking" to listOf("risk_smoking", "risk_quit_years", "history_smoking_start_age", "history_smoking_pauses", "history_smoking_average", "risk_cigarettes"),
        "body" to listOf("height", "weight"),
        "activity" to listOf("risk_walk_minutes", "risk_moderate_minutes", "risk_vigorous_minutes"),
        "alcohol" to listOf("risk_alcohol_week", "history_alcohol_start_age", "history_alcohol_quit_years", "history_alcohol_week_before"),
        "nutrition" to listOf("risk_fruit", "risk_salad", "vegetables_total", "risk_potato", "risk_carrot", "risk_other_veg"),
        "health" to listOf("risk_diabetes", "risk_heart", "risk_stroke", "risk_cancer", "risk_hypertension", "risk_copd", "risk_mood", "risk_dementia", "risk_epilepsy"),
        "sleep" to listOf("sleep_hours"),
        "social" to listOf("social_living_alone", "social_visits", "social_group_weekly"),
        "sport_trauma" to listOf("sport_active", "ski_practice", "ski_days_year", "ski_future_years")
    )

    /**
     * historyUsed is true only when all three keys appear in an entry's used_inputs.
     */
    private val alcoholHistoryKeys = listOf("history_alcohol_start_age", "history_alcohol_quit_years", "history_alcohol_week_before")

    /**
     * A non-null unavailable overrides every domain's state and becomes every message.
     */
    fun build(answers: JSONObject, groups: List<JointGroup>, missing: List<String>, rows: JSONArray, unavailable: String? = null): JSONArray {
        val out = JSONArray()
        domains.forEach { (id, title) ->
            val g = groups.firstOrNull { it.id == id }
            // If several rows share an id, the first one wins; with no matching row, delta is
            // null.
            val row = (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
            // Missing-data lines that belong to this domain; everything else falls back to the disease lines
            val prefixes = missing.filter { line ->
                when (id) {
                    "smoking" -> line.startsWith("Курение")
                    "activity" -> line.startsWith("Минуты")
                    "alcohol" -> line.contains("Алкоголь", true) || line.contains("алкоголя", true)
                    "social" -> line.startsWith("Социальные связи:")
                    "nutrition" -> line.startsWith("Количество фруктов")
                    "body" -> line.startsWith("Рост")
                    "sleep" -> line.startsWith("Сон:")
                    "sport_trauma" -> line.startsWith("Спорт:")
                    else -> line.startsWith("Подтверждённые") || line.startsWith("Эпилепсия")
                }
            }
            // A domain without a matching group has no used inputs.
            val inputs = g?.inputs.orEmpty()
            // optString yields an empty string for absent keys, so absent and blank answers both
            // count as unused.
            val used = inputs.filter { answers.optString(it).isNotBlank() }
            // Only a domain with a group can be partial. Smoking is partial when the status
            // differs from the never-smoked answer, including a blank one, and the start age is
            // unanswered. Health is partial when, for example, 7 of 9 diseases are answered.
            val incomplete = g != null && (
                prefixes.isNotEmpty() ||
                (id == "smoking" && answers.optString("risk_smoking") != "Не курил(а)" && "history_smoking_start_age" !in used) ||
                (id == "health" && used.size < keys.getValue(id).size)
            )
            // The NaN default makes a row without allocated_delta_years behave like no estimate.
            val delta = row?.optDouble("allocated_delta_years", Double.NaN)
            // Order matters: an incomplete domain with delta 0.0 becomes partial, not zero.
            val state = when {
                unavailable != null -> "unavailable"
                g == null -> "missing"
                incomplete -> "partial"
                // For example, 5e-7 gives zero, while -0.002 gives used.
                delta != null && delta.isFinite() && abs(delta) < FactorPresentation.EPS -> "zero"
                else -> "used"
            }
            // Missing and partial messages join this domain's missing-data lines with ". ", and
            // fall back to fixed text when none matched.
            val message = if (unavailable != null) unavailable else when (state) {
                "missing" -> prefixes.joinToString(". ").ifBlank { "Добавьте ответы в анкете." }
                "partial" -> prefixes.joinToString(". ").ifBlank {
                    // A partial state with no matched lines can only come from the smoking or
                    // health checks above.
                    if (id == "smoking") "Учтён статус курения. Для стажа нужны возраст начала и количество сигарет." else "Учтены только заболевания, о которых вы ответили."
                }
                "zero" -> if (id == "alcohol")
                    "Ответы проверены, но расчёт не определил изменение срока в годах. Это не означает отсутствие вреда."
                else
                    "Ответы учтены. Заметного изменения срока в этом расчёте нет."
                else -> "Ответы учтены в прогнозе."
            }
            val answersJson = JSONObject()
            keys.getValue(id).filter { answers.optString(it).isNotBlank() }
                .forEach { answersJson.put(it, answers.optString(it)) }
            val entry = JSONObject()
                .put("id", id).put("title", title).put("state", state).put("message", message)
                .put("calculation", g?.note ?: "")
                .put("used_inputs", JSONArray(used))
                .put("answers", answersJson)
            // delta_years is written only when finite, so readers treat its absence as no
            // estimate.
            if (delta != null && delta.isFinite()) entry.put("delta_years", delta)
            out.put(entry)
        }
        return out
    }

    /**
     * Returns an empty list when the profile has no factor_audit array.
     */
    fun entries(profile: JSONObject): List<JSONObject> {
        val array = profile.optJSONArray("factor_audit") ?: return emptyList()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * The sport_trauma title always comes from domains, not from the stored entry.
     */
    fun title(row: JSONObject) = if (row.optString("id") == "sport_trauma") domains.getValue("sport_trauma") else row.optString("title")

    private fun historyUsed(row: JSONObject): Boolean {
        // A missing used_inputs array is treated as empty, so the result is false.
        val arr = row.optJSONArray("used_inputs") ?: JSONArray()
        return alcoholHistoryKeys.all { key -> (0 until arr.length()).any { arr.optString(it) == key } }
    }

    // True when there is no delta at all, or a zero delta that the model could not really estimate
    fun noQuantitativeEstimate(row: JSONObject): Boolean {
        val delta = row.optDouble("delta_years", Double.NaN)
        if (!delta.isFinite()) return true
        // Any delta of 1e-6 or more in magnitude counts as a real estimate.
        if (abs(delta) >= FactorPresentation.EPS) return false
        val a = row.optJSONObject("answers") ?: JSONObject()
        // A zero counts as no estimate for alcohol only when past use exists but its history was
        // not used, and for sport only when the user is active but does not ski.
        return when (row.optString("id")) {
            "alcohol" -> AlcoholRisk.hasPastUse(a) && !historyUsed(row)
            "sport_trauma" -> a.optString("sport_active") == "Да" && a.optString("ski_practice") == "Нет"
            else -> false
        }
    }

    /**
     * getDouble is reached only when noQuantitativeEstimate returned false, which requires a
     * finite delta.
     */
    fun effectLabel(row: JSONObject): String =
        if (noQuantitativeEstimate(row)) "Нет оценки" else amount(row.getDouble("delta_years"))

    fun explanation(row: JSONObject): String {
        val a = row.optJSONObject("answers") ?: JSONObject()
        val message = row.optString("message")
        // Missing and unavailable entries return their stored message before any domain-specific
        // text.
        if (row.optString("state") in listOf("missing", "unavailable")) return message.ifBlank { "Недостаточно данных для расчёта." }
        val delta = row.optDouble("delta_years", Double.NaN)
        val zero = delta.isFinite() && abs(delta) < FactorPresentation.EPS
        if (row.optString("id") == "alcohol") {
            if (AlcoholRisk.hasPastUse(a)) {
                if (historyUsed(row)) return if (zero)
                    "Прежнее употребление учтено. Для указанной дозы и стажа модель не назначает поправку в годах. Это не означает отсутствие последствий."
                else
                    "В расчёт вошли текущее количество, прежняя доза и срок отказа."
                // Turns each unanswered history question into a phrase; for example, if only quit
                // years is blank, one phrase is listed.
                val missing = alcoholHistoryKeys.filter { a.optString(it).isBlank() }.map {
                    when (it) {
                        "history_alcohol_start_age" -> "возраст начала"
                        "history_alcohol_quit_years" -> "срок отказа"
                        else -> "количество порций раньше"
                    }
                }
                // If all three history answers exist but were still not used, a stored message
                // that mentions alcohol history is reused; otherwise the user is told to
                // recalculate.
                val hint = if (missing.isNotEmpty())
                    "Уточните: ${missing.joinToString(", ")}."
                else if (message.contains("История алкоголя")) message else "Пересчитайте прогноз в анкете и проверьте условия расчёта в подробностях."
                return "Прежнее употребление не вошло в оценку. $hint"
            }
            // This line is reached only with no past use, so a zero delta is explained as coming
            // from the current amount alone.
            if (zero) return "Для текущего количества модель не назначает поправку в годах. История прежнего употребления в этом расчёте не указана."
        }
        if (row.optString("id") == "sport_trauma") {
            if (a.optString("sport_active") == "Да" && a.optString("ski_practice") == "Нет")
                return "Для ваших видов спорта оценка травматического риска пока не рассчитана. Доступная формула относится только к горным лыжам и сноуборду на подготовленных трассах."
            if (a.optString("ski_practice") == "На подготовленных трассах")
                return "Рассчитан риск смертельной травмы при катании на горных лыжах или сноуборде по подготовленным трассам."
        }
        return if (message.isBlank()) (if (zero) "Учтено · результат не меняется" else "Ответы учтены в прогнозе.") else message
    }

    /**
     * Picks the unit by size and formats with the Russian locale and a typographic minus. For
     * example, 0.001 years × 365.2425 × 24 ≈ 8.77 gives "+8,8 ч", -0.5 gives "−182,6 дн." and
     * 1.234 gives "+1,23 лет".
     */
    fun amount(delta: Double): String = when {
        abs(delta) < FactorPresentation.EPS -> "0 лет"
        abs(delta) * 365.2425 < 1.0 ->
            (if (delta > 0) "+" else "−") + String.format(Locale.forLanguageTag("ru"), "%.1f", abs(delta) * 365.2425 * 24) + " ч"
        abs(delta) < 1.0 ->
            (if (delta > 0) "+" else "−") + String.format(Locale.forLanguageTag("ru"), "%.1f", abs(delta) * 365.2425) + " дн."
        else ->
            (if (delta > 0) "+" else "−") + String.format(Locale.forLanguageTag("ru"), "%.2f", abs(delta)) + " лет"
    }

    /**
     * Returns the sum of gains and the sum of losses, skipping missing, unavailable and non-finite
     * entries but keeping partial and zero ones. For example, deltas 0.5, -1.2 and 0.3 give (0.8,
     * -1.2).
     */
    fun totals(entries: List<JSONObject>): Pair<Double, Double> {
        val values = entries.filterNot { it.optString("state") in listOf("missing", "unavailable") }
            .map { it.optDouble("delta_years", Double.NaN) }
            .filter { it.isFinite() }
        return values.filter { it > 0 }.sum() to values.filter { it < 0 }.sum()
    }

    fun status(row: JSONObject): String {
        val delta = row.optDouble("delta_years", Double.NaN)
        val noEstimate = noQuantitativeEstimate(row)
        // A zero that noQuantitativeEstimate flags returns early, without the partial suffix.
        if (noEstimate && delta.isFinite() && abs(delta) < FactorPresentation.EPS) return "Не рассчитано полностью"
        return when {
            row.optString("state") == "missing" -> "Не хватает данных"
            row.optString("state") == "unavailable" -> "Не рассчитано"
            !delta.isFinite() -> "Не рассчитано"
            abs(delta) < FactorPresentation.EPS -> "Не меняет оценку · 0 лет"
            else -> "Влияет · ${amount(delta)}"
        } + if (row.optString("state") == "partial") " · данные неполные" else ""
    }
}
