/*
 * Builds a review table with one JSON row for every field of every SurveySchema section. Each row
 * holds the section, label, reference source, answered flag, role label and FactorEvidence
 * explanation. Answers are read from a by field key. p supplies the FactorAudit entries that list
 * the inputs used and a fallback source_url.
 */
package ru.welvalor.lifetime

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
