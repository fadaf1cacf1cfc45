/*
 * Loads the bundled life-table JSON once, lists its countries with Russian display names, and
 * picks the table for a questionnaire's country and sex. Callers pass the object from load into
 * countries and select, then the chosen table into rows. select throws with a user-facing message
 * when country or sex is missing, unrecognised or has no table.
 */
package ru.welvalor.lifetime

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object PopulationCatalog {
    private var cached: JSONObject? = null

    /**
     * Synchronized so that concurrent first calls parse the asset only once; later calls return
     * the same cached object.
     */
    @Synchronized
    fun load(context: Context): JSONObject =
        cached ?: JSONObject(context.assets.open("life_tables.json").bufferedReader().use { it.readText() })
            .also { cached = it }

    fun countries(data: JSONObject): List<Pair<String, String>> {
        // Keys are ISO alpha-3 codes, matching the tables' country field; values are Russian
        // display names.
        val englishNames = Locale.getISOCountries().associate {
            val locale = Locale("", it); locale.isO3Country to locale.getDisplayCountry(Locale.forLanguageTag("ru"))
        }
        val tables = data.getJSONArray("tables")
        // Keeps the first table for each country code, and falls back to its country_name when the
        // code has no locale entry.
        return (0 until tables.length()).map { tables.getJSONObject(it) }
            .distinctBy { it.getString("country") }
            .map { it.getString("country") to (englishNames[it.getString("country")] ?: it.getString("country_name")) }
            .sortedBy { it.second }
    }

    fun select(data: JSONObject, answers: JSONObject): JSONObject {
        val country = answers.optString("country").trim().ifBlank {
            throw IllegalArgumentException("Выберите страну проживания в анкете для статистического расчёта")
        }
        val normalizedCountry = country.lowercase(Locale.ROOT)
        // Aliases are matched lowercased; otherwise the input is compared case-insensitively with
        // each code and display name. If nothing matches, directCode stays null, and only
        // country_name can match below.
        val directCode = mapOf(
            "рф" to "RUS", "россия" to "RUS", "российская федерация" to "RUS", "russia" to "RUS",
            "сша" to "USA", "сша (соединенные штаты)" to "USA",
        )[normalizedCountry] ?: countries(data).firstOrNull {
            it.first.equals(country, true) || it.second.equals(country, true)
        }?.first
        val sex = when (answers.optString("sex").trim().lowercase(Locale.ROOT)) {
            "", "неизвестно", "не указан" -> "SEX_BTSX"
            "мужской", "male", "sex_mle" -> "SEX_MLE"
            "женский", "female", "sex_fmle" -> "SEX_FMLE"
            else -> throw IllegalStateException("Уточните пол для статистики или пропустите этот вопрос")
        }
        val tables = data.getJSONArray("tables")
        return (0 until tables.length()).map { tables.getJSONObject(it) }
            .firstOrNull { (it.getString("country") == directCode || it.getString("country_name").equals(country, true)) && it.getString("sex") == sex }
            ?: throw IllegalStateException("Для этой страны нет подключённой таблицы. Выберите страну из списка")
    }

    fun rows(table: JSONObject): List<PopulationRow> {
        val source = table.getJSONArray("rows")
        return (0 until source.length()).map { source.getJSONObject(it) }.map {
            PopulationRow(it.getInt("age"), it.getDouble("lx"), it.getDouble("Lx"), it.getDouble("ex"))
        }
    }
}
