/*
 * Turns free-text survey answers into weekly hours per time category. number parses a plain
 * decimal with an optional Russian hour suffix. hours validates each answer, turns daily sleep
 * into a weekly total, and throws on unparseable or out-of-range input. categories caps the weekly
 * total and lays these hours over defaultCategories.
 */
package ru.welvalor.lifetime

import org.json.JSONObject

object ScheduleFromSurvey {
    /**
     * Comma or dot decimals parse, so "7,5 часов" gives 7.5. Any other text, including blank,
     * gives null.
     */
    private fun number(text: String): Double? {
        val match = Regex(
            """^\s*(\d+(?:[.,]\d+)?)\s*(?:ч|час|часа|часов)?\s*$""",
            RegexOption.IGNORE_CASE
        ).matchEntire(text) ?: return null
        return match.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)
    }

    fun hours(answers: JSONObject): Map<String, Double> {
        val result = linkedMapOf<String, Double>()
        // Non-blank text that fails to parse throws, and the message names the question's label
        // from SurveySchema.
        fun unreadable(questionKey: String): Nothing = error(
            "Проверьте числовой ответ: " +
                SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == questionKey }?.label
        )
        val sleepText = answers.optString("sleep_hours")
        val sleepHours = number(sleepText)
        if (sleepText.isNotBlank() && sleepHours == null) unreadable("sleep_hours")
        (sleepHours ?: number(answers.optString("sleep")))?.let { sleep ->
            require(sleep in 0.0..24.0) { "Сон: укажите от 0 до 24 часов в сутки" }
            // Sleep is given per day, so 8 hours becomes 56 weekly hours.
            result["sleep"] = sleep * 7.0
        }
        mapOf(
            "work_hours_week" to "work",
            "commute_hours_week" to "commute",
            "cleaning_hours_week" to "cleaning",
            "cooking_hours_week" to "cooking",
            "household_hours_week" to "home",
            "meals_hours_week" to "meals",
            "study_hours_week" to "study",
            "children_hours_week" to "children",
            "parents_hours_week" to "parents",
            "partner_hours_week" to "partner",
            "friends_hours_week" to "friends",
            "rest_hours_week" to "rest",
            "self_hours_week" to "self",
            "social_hours_week" to "digital"
        ).forEach { (questionKey, categoryId) ->
            val text = answers.optString(questionKey)
            // Blank answers are skipped, so that category stays absent instead of being set to
            // zero.
            if (text.isBlank()) return@forEach
            val value = number(text) ?: unreadable(questionKey)
            require(value in 0.0..168.0) { "Недельное время должно быть от 0 до 168 часов" }
            result[categoryId] = value
        }
        return result
    }

    fun categories(answers: JSONObject): List<Category> {
        val known = hours(answers)
        // Hours under digital are left out of the 168-hour cap. The tiny epsilon allows for
        // floating-point rounding in the sum.
        val categorised = known.filterKeys { it != "digital" }
        require(categorised.values.sum() <= 168.000001) {
            "В анкете больше 168 часов в неделю. Проверьте пересечения занятий"
        }
        // Categories with no answer get 0.0, so the result always has one entry per default
        // category. The weekly hours are copied into both hoursPerWeek and afterRetirement.
        return defaultCategories.map { category ->
            val value = known[category.id] ?: 0.0
            category.copy(
                hoursPerWeek = value,
                afterRetirement = known[category.id] ?: 0.0
            )
        }
    }
}
