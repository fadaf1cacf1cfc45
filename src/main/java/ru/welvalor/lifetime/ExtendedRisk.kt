/*
 * Turns survey answers into up to three risk groups (sleep, social ties, ski injury) and, for any
 * domain that cannot be scored, a Russian explanation of what is missing. groups reads the
 * answers, checks numeric fields through a local parser, and scores sleep by calling sleepLogRisk.
 * Each domain adds exactly one JointGroup to the first list or one message to the second, unless a
 * numeric answer is malformed, in which case the whole call throws.
 */
package ru.welvalor.lifetime

import kotlin.math.ln
import org.json.JSONObject

object ExtendedRisk {
    const val SLEEP_SOURCE = "https://pmc.ncbi.nlm.nih.gov/articles/PMC5634263/"
    const val SOCIAL_SOURCE = "https://pmc.ncbi.nlm.nih.gov/articles/PMC5463031/"
    const val SKI_SOURCE = "https://www.mdpi.com/1660-4601/17/8/2916"
    const val SKI_TRAUMA_PER_DAY = 3.6e-7

    /**
     * The result pairs the built groups with the user-facing notes on what is missing. age gates
     * the social domain and offsets the ski horizon.
     */
    fun groups(a: JSONObject, age: Double): Pair<List<JointGroup>, List<String>> {
        val out = ArrayList<JointGroup>()
        val missing = ArrayList<String>()

        // Blank answer -> null; unparsable or out-of-range answer -> error naming the survey field
        fun number(key: String, range: ClosedFloatingPointRange<Double>): Double? {
            // A missing key gives an empty string, so it is treated like a blank answer.
            val raw = a.optString(key).trim()
            if (raw.isBlank()) return null
            // Accepts a decimal comma, so "7,5" parses as 7.5.
            val value = raw.replace(',', '.').toDoubleOrNull()
            // Throws IllegalArgumentException. The message uses the field's schema label, or the
            // raw key if no field has it.
            require(value != null && value.isFinite() && value in range) {
                "Проверьте ответ: ${SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == key }?.label ?: key}"
            }
            return value
        }

        // Sleep
        val sleep = number("sleep_hours", 0.0..24.0)
        // A value like 2 hours passes number's 0–24 check but falls outside 4–11, so it becomes a
        // note rather than an error.
        if (sleep != null && sleep in 4.0..11.0) {
            // The value is computed once and captured, so the lambda returns a constant whatever
            // its argument.
            val logRr = sleepLogRisk(sleep)
            out += JointGroup("sleep", "Продолжительность сна", listOf("sleep_hours"),
                "Метаанализ Yin et al., 2017: RR 1,06 на каждый час ниже 7 и 1,13 на каждый час выше 7. Диапазон этой реализации — 4–11 часов. 7 часов — уровень сравнения исследования, не персональное назначение. Нельзя заключить, что здоровый сон 8–9 часов нужно сокращать: длительный сон может быть следствием болезни. Перенос связи на весь оставшийся срок и сочетание с другими группами — непроверенное допущение LifeTime. Час отхода ко сну не получает второго штрафа.",
                logRisk = { _ -> logRr })
        } else {
            missing += "Сон: " + if (sleep == null) "укажите количество часов в сутки" else "за пределами 4–11 часов эта формула не применяется"
        }

        // Social
        val socialKeys = listOf("social_living_alone", "social_visits", "social_group_weekly")
        val alone = a.optString(socialKeys[0])
        val visits = a.optString(socialKeys[1])
        val groupWeekly = a.optString(socialKeys[2])
        // Only exact answer strings count. Any other text marks the domain incomplete.
        val socialComplete = alone in listOf("Да", "Нет") && groupWeekly in listOf("Да", "Нет") &&
            visits in listOf("Каждую неделю или чаще", "Примерно раз в месяц", "Реже раза в месяц или никогда")
        if (socialComplete && age >= 40.0 && age < 70.0) {
            // For example, living alone plus no weekly group gives a score of 2. That reaches the
            // threshold and yields ln(1.26) ≈ 0.231; a score of 0 or 1 yields 0.
            val score = (if (alone == "Да") 1 else 0) +
                (if (visits == "Реже раза в месяц или никогда") 1 else 0) +
                (if (groupWeekly == "Нет") 1 else 0)
            val logRr = if (score >= 2) ln(1.26) else 0.0
            out += JointGroup("social", "Социальные связи", socialKeys,
                "Hakulinen et al., 2017: 1 балл за проживание в одиночку, встречи реже раза в месяц и отсутствие еженедельных совместных занятий. Сейчас $score из 3. При 2–3 баллах применяется скорректированное HR 1,26; при 0–1 — уровень сравнения. Исходный возраст 40–69 лет. Семейный статус, хобби, фитнес и чувство одиночества не добавляют повторных коэффициентов. Это наблюдаемая связь, не гарантия прибавки от общения; совместная калибровка с LifeTime не выполнена.",
                logRisk = { _ -> logRr })
        } else {
            // The age check is tested first, so an out-of-range age is reported even when answers
            // are also missing.
            missing += "Социальные связи: " + if (age < 40.0 || age >= 70.0) "формула проверялась в исходной возрастной группе 40–69 лет" else "нужны ответы о проживании, встречах и совместных занятиях"
        }

        // Sport / ski
        val sport = a.optString("sport_active")
        val ski = a.optString("ski_practice")
        // Not doing sport, or doing sport without skiing, still adds a group, with zero log
        // hazard.
        if (sport == "Нет" || (sport == "Да" && ski == "Нет")) {
            out += JointGroup("sport_trauma", "Риск травм в спорте", if (sport == "Нет") listOf("sport_active") else listOf("sport_active", "ski_practice"),
                "Горные лыжи и сноуборд не указаны. Это не означает нулевой риск травмы в других видах спорта; для них числовая модель не подключена.", logRisk = { 0.0 })
        } else if (sport == "Да" && ski == "На подготовленных трассах") {
            val days = number("ski_days_year", 0.0..366.0)
            val years = number("ski_future_years", 0.0..60.0)
            if (days != null && years != null) {
                // For example, 20 days gives 20 × 3.6e-7 = 7.2e-6.
                val daily = days * SKI_TRAUMA_PER_DAY
                out += JointGroup("sport_trauma", "Риск травм в спорте", listOf("sport_active", "ski_practice", "ski_days_year", "ski_future_years"),
                    "Статистика подготовленных склонов Австрии, 2008/09–2017/18: 0,36 смертельной травмы на миллион дней катания. ${days} дней/год × 0,36 / 1 000 000; дополнительная интенсивность применяется ${years} лет, затем выключается. Не включает повторно сердечные причины. Нет индивидуальных коэффициентов для возраста 47 лет, опыта и шлема. Перенос на другую страну и добавление к общей смертности — приближённый сценарий; для внетрассового катания не применяется.",
                    age + years,
                    { t -> if (t < years + age) daily else 0.0 },
                    { _ -> 0.0 })
            } else missing += "Спорт: укажите дни катания в год и планируемое число лет"
        } else {
            // Covers off-piste skiing, a blank or unknown sport answer, and sport "Да" with an
            // unrecognised ski answer.
            missing += "Спорт: ${if (ski == "Вне трасс или смешанно") "для внетрассового катания нет подходящего коэффициента" else "уточните занятия и условия катания"}"
        }
        return out to missing
    }

    /**
     * Returns the log relative risk against 7 hours, growing linearly per hour away from 7. Short
     * sleep uses a smaller slope than long sleep.
     */
    fun sleepLogRisk(hours: Double): Double {
        require(kotlin.math.abs(hours) <= Double.MAX_VALUE && hours in 4.0..11.0)
        val ln = ln(if (hours < 7.0) 1.06 else 1.13)
        // The whole if-expression is the multiplier. For example, 5 hours gives ln(1.06) × 2 ≈
        // 0.117, 9 hours gives ln(1.13) × 2 ≈ 0.244, and 7 hours gives 0.
        return ln * if (hours < 7.0) 7.0 - hours else hours - 7.0
    }
}
