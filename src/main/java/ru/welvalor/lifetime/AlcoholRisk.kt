/*
 * Estimates an alcohol risk factor from survey answers held in a JSONObject and packages it as a
 * JointGroup. Answers are read as text, with commas accepted as decimal points. group validates
 * the answers, converts current and past weekly portions to grams per day, and maps each to a
 * stepped relative-risk ratio through currentRatio and lifetimeRatio. The larger of the two ratios
 * becomes the group's effect. Answers that are absent or not applicable go into a list of missing
 * notes instead of raising an error.
 */
package ru.welvalor.lifetime

import org.json.JSONObject

object AlcoholRisk {
    /**
     * Grams of alcohol per portion; weekly portions convert to grams per day as portions × 13.45 /
     * 7.
     */
    const val GRAMS_PER_PORTION = 13.45
    const val CURRENT_SOURCE = "https://jamanetwork.com/journals/jamanetworkopen/fullarticle/2802963"
    const val HISTORY_SOURCE = "https://bmjopen.bmj.com/content/4/7/e005245"

    /**
     * Returns null for blank or non-numeric text, with no range check.
     */
    private fun optionalValue(a: JSONObject, key: String) = a.optString(key).trim().replace(',', '.').toDoubleOrNull()
    /**
     * True when the quit years or the earlier weekly amount is above zero, or when current intake
     * is exactly zero and a start age is given; unparsable answers count as zero.
     */
    fun hasPastUse(a: JSONObject) = (optionalValue(a, "history_alcohol_quit_years") ?: 0.0) > 0
        || (optionalValue(a, "history_alcohol_week_before") ?: 0.0) > 0
        || (optionalValue(a, "risk_alcohol_week") == 0.0 && (optionalValue(a, "history_alcohol_start_age") ?: 0.0) > 0)

    /**
     * Stepped ratio: any dose inside a band gives the same value, so 26.9 g/day gives 1.05.
     */
    fun currentRatio(gramsPerDay: Double): Double {
        require(gramsPerDay.isFinite() && gramsPerDay >= 0)
        return when {
            gramsPerDay < 25 -> 1.0
            gramsPerDay < 45 -> 1.05
            gramsPerDay < 65 -> 1.19
            else -> 1.35
        }
    }

    /**
     * Any sex value other than "female" uses the male bands.
     */
    fun lifetimeRatio(gramsPerDay: Double, sex: String): Double {
        require(gramsPerDay.isFinite() && gramsPerDay >= 0)
        return if (sex == "female") {
            when { gramsPerDay < 30 -> 1.0; else -> 1.27 }
        } else {
            when { gramsPerDay < 30 -> 1.0; gramsPerDay < 60 -> 1.15; else -> 1.53 }
        }
    }

    /**
     * A blank answer means unanswered. A non-numeric, infinite or out-of-range value raises an
     * error naming the survey field's label, or the raw key when no field matches.
     */
    private fun parseField(a: JSONObject, key: String, max: Double): Double? {
        val raw = a.optString(key).trim()
        if (raw.isBlank()) return null
        val value = raw.replace(',', '.').toDoubleOrNull()
        if (value == null || !value.isFinite() || value !in 0.0..max) {
            val label = SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == key }?.label ?: key
            throw IllegalArgumentException("Проверьте ответ об алкоголе: $label")
        }
        return value
    }

    /**
     * Returns null and a single note when current intake is missing; otherwise the group plus
     * notes. The group's effect is the natural log of the final ratio and ignores its lambda
     * argument.
     */
    fun group(a: JSONObject, sex: String, age: Double): Pair<JointGroup?, List<String>> {
        val now = parseField(a, "risk_alcohol_week", 200.0)
        val start = parseField(a, "history_alcohol_start_age", age)
        val years = parseField(a, "history_alcohol_quit_years", age)
        val before = parseField(a, "history_alcohol_week_before", 200.0)
        val missing = mutableListOf<String>()
        if (now == null) return null to listOf("Алкоголь: сколько порций в неделю сейчас")
        // A positive quit period together with current drinking is contradictory.
        if (now > 0.0 && years != null && years > 0.0) {
            throw IllegalArgumentException("Указан полный отказ от алкоголя, но количество сейчас больше нуля. Проверьте ответы.")
        }
        // The quit age (age minus years) must not fall before the start age.
        if (start != null && years != null && !(age - years >= start)) {
            throw IllegalArgumentException("Отказ от алкоголя указан раньше начала употребления. Проверьте возраст и срок отказа.")
        }
        val used = mutableListOf("risk_alcohol_week")
        val grams = now * GRAMS_PER_PORTION / 7.0
        val current = currentRatio(grams)
        var history = 1.0
        var note = ""
        if (hasPastUse(a)) {
            if (start == null || years == null || before == null) {
                missing += "Алкоголь раньше: возраст начала, порции в неделю и сколько лет не пьёте"
            } else if (age in 25.0..70.0 && listOf("risk_diabetes", "risk_heart", "risk_stroke", "risk_cancer").none { a.optString(it) == "Да" }) {
                // Past intake is averaged over the years since age 20
                val start = maxOf(20.0, start)
                // With age 50, quit 10 years ago and start 18 raised to 20, this gives 50 − 10 −
                // 20 = 20 drinking years.
                val yearsWithAlcohol = maxOf(0.0, age - years - start)
                // Spreads past intake over age − 20 years, which is at least 5 because of the
                // 25–70 check. 21 portions/week gives 40.35 g/day × 20/30 = 26.9 g/day.
                val past = before * GRAMS_PER_PORTION / 7.0 * yearsWithAlcohol / (age - 20.0)
                history = lifetimeRatio(past, sex)
                used += listOf("history_alcohol_start_age", "history_alcohol_quit_years", "history_alcohol_week_before")
                note = " Раньше: $before порций/нед.; не пьёте $years лет. Среднее с 20 лет: ${String.format("%.1f", past)} г спирта/день."
            } else if (age !in 25.0..70.0) {
                missing += "История алкоголя: оценка исследования применима к возрасту 25–70 лет"
            } else {
                missing += "История алкоголя при указанных заболеваниях: данных для отдельной поправки недостаточно"
            }
        }
        // Takes the larger ratio rather than combining both, so quitting alone never raises the
        // result.
        val ratio = maxOf(current, history)
        return JointGroup("alcohol", "Алкоголь", used,
            "Сейчас: $now порций/нед. (около ${String.format("%.1f", grams)} г спирта/день).$note " +
                "Доза учитывается по диапазонам исследований: внутри диапазона результат одинаков. Нулевая поправка не означает безопасную дозу. " +
                "Текущее количество: Zhao et al., JAMA 2023 (RR 1; 1,05; 1,19; 1,35). История: Ferrari et al., EPIC 2014. " +
                "Одна порция = 13,45 г спирта. Прошлая средняя доза приближённо считается постоянной от начала до отказа, " +
                "учитывается период с 20 лет. Сам факт отказа не получает штрафа. Отдельного коэффициента восстановления после отказа нет. " +
                "Берётся большая из двух поправок, а не их сумма; это допущение LifeTime, не формула исследования. RR применяется к риску как приближение; " +
                "совместная медицинская проверка не проведена. Для малых доз защитные связи не используются; часть оценок статистически неопределённа."
        ) { _ -> Math.log(ratio) } to missing
    }
}
