/*
 * Turns an optional gain in years into Russian text, showing one decimal of years and whole hours.
 */
package ru.welvalor.lifetime

import java.text.NumberFormat
import java.util.Locale

data class PlanBenefit(val years: Double?, val condition: String) {
    val label: String get() = years?.let {
        // Below 0.005 counts as no gain; 0.5 shows 0,5 года and 365.2425 × 0.5 × 24 = 4383 hours.
        if (it < 0.005) return@let "Расчёт не показал заметной прибавки"
        "Возможная прибавка: ≈ +${
            String.format(Locale.forLanguageTag("ru"), "%.1f", it)
        } года / +${
            NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru")).format(365.2425 * it * 24.0)
        } ч"
    } ?: "Прибавка пока не рассчитана"
}
