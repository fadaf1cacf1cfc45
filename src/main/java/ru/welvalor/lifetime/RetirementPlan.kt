/*
 * Estimates a retirement age in years from a JSON profile. suggested works only for Russian
 * profiles of known sex: it takes a base age by sex and adds a step-up by birth-year cohort.
 * effective picks the first usable value in this order: a finite schedule value, the profile's own
 * retirement_age text, suggested, then 65.
 */
package ru.welvalor.lifetime

import java.time.LocalDate

import org.json.JSONObject

object RetirementPlan {

    const val SOURCE = "https://sfr.gov.ru/grazhdanam/pensionnoe_obespechenie/strahovaya_pensiya_po_starosti/usloviya_naznacheniya/"

    fun suggested(profile: JSONObject): Double? {
        val russia = setOf("rus", "россия", "russia", "российская федерация")
        val country = profile.optString("country").trim().lowercase()
        // Any other country string, including an empty one, makes suggested return null.
        if (country !in russia) return null

        val male = when (profile.optString("sex").trim().lowercase()) {
            "male", "sex_mle", "мужской" -> true
            "female", "sex_fmle", "женский" -> false
            else -> return null
        }
        val birthYear = runCatching {
            LocalDate.parse(profile.optString("birth_date")).year
        }.getOrNull()

        val base = if (male) 60.0 else 55.0
        // Without a parseable birth date the full five-year increase is assumed, so men get 65 and
        // women 60.
        if (birthYear == null) return base + 5.0

        val cohort = birthYear - if (male) 1958 else 1963
        // Example: a woman born in 1965 has cohort 2, giving 55 + 1.5 = 56.5.
        val increase = when {
            cohort <= 0 -> 0.0
            cohort == 1 -> 0.5
            cohort == 2 -> 1.5
            cohort == 3 -> 3.0
            cohort == 4 -> 4.0
            else -> 5.0
        }
        return base + increase
    }

    fun effective(profile: JSONObject, schedule: JSONObject? = null): Double {
        // optDouble returns NaN for a missing key, and the finiteness check drops it.
        schedule?.optDouble("retirement_age")
            ?.takeIf { it.isFinite() }
            ?.let { return it }

        // A comma decimal such as "62,5" is accepted as 62.5.
        return profile.optString("retirement_age")
            .replace(',', '.')
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?: suggested(profile)
            ?: 65.0
    }
}
