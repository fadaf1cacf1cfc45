/*
 * Builds a piecewise survival curve from a yearly death-probability table, starting at the user's
 * current age, and derives mean remaining years and percentiles from it. budget splits that mean
 * into weekly-hour categories around retirement, and remainingSeconds counts it down in real time.
 */
package ru.welvalor.lifetime

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.floor
import kotlin.math.max

object LifeEngine {
    /**
     * Sample table with a 1% yearly death chance and q=1 at 110, so it passes estimate's
     * terminal-row check.
     */
    val demoQ: Map<Int, Double> = (18..110).associateWith { if (it == 110) 1.0 else 0.01 }

    fun age(birth: LocalDate, today: LocalDate): Double {
        require(!birth.isAfter(today)) { "Дата рождения находится в будущем" }
        val years = ChronoUnit.YEARS.between(birth, today).toInt()
        val anniversary = birth.plusYears(years.toLong())
        val next = birth.plusYears((years + 1).toLong())
        // Whole years plus the elapsed share of the current birthday year, so 183 of 366 days adds
        // 0.5.
        return years + ChronoUnit.DAYS.between(anniversary, today).toDouble() /
            ChronoUnit.DAYS.between(anniversary, next)
    }

    fun estimate(age: Double, q: Map<Int, Double>): LifeEstimate {
        require(age.isFinite() && age >= 18.0) { "Приложение предназначено для взрослых 18+" }
        require(q.isNotEmpty()) { "Нет таблицы" }
        val last = q.keys.max()
        val first = floor(age).toInt()
        require(first <= last) { "Возраст вне диапазона таблицы — обновите источник" }
        // Drives final survival to zero, so quantile always finds a segment.
        require(q[last] == 1.0) { "Последний интервал должен завершать распределение: q=1" }
        var s = 1.0
        // t counts years from now, so segment bounds and expectedYears are remaining years, not
        // ages.
        var t = 0.0
        val segments = (first..last).map { x ->
            val qx = q[x] ?: error("Пропущен возраст $x")
            require(qx.isFinite() && qx in 0.0..1.0) { "Некорректная вероятность" }
            val fraction = if (x == first) age - first else 0.0
            val length = 1.0 - fraction
            // Survival is conditioned on reaching the fractional age, with deaths spread evenly
            // over the year: at 30.5 with q=0.01, s1 = 0.99/0.995 ≈ 0.995.
            val denominator = 1.0 - fraction * qx
            require(denominator > 0.0)
            val s1 = s * (1.0 - qx) / denominator
            SurvivalSegment(t, t + length, s, s1).also {
                t += length
                s = s1
            }
        }
        val expected = segments.sumOf { it.area() }
        return LifeEstimate(
            expected,
            quantile(segments, 0.10),
            quantile(segments, 0.50),
            quantile(segments, 0.90),
            segments
        )
    }

    // Interpolates linearly inside the first segment where survival falls to 1 - p.
    private fun quantile(segments: List<SurvivalSegment>, p: Double): Double {
        val target = 1.0 - p
        return segments.first { it.s1 <= target }.let {
            // s0 always exceeds target here, since survival starts at 1; with s0=0.6 and s1=0.4
            // over 2..3, a target of 0.5 gives 2.5.
            it.start + (it.s0 - target) / (it.s0 - it.s1) * (it.end - it.start)
        }
    }

    fun budget(estimate: LifeEstimate, categories: List<Category>, retirementInYears: Double): BudgetResult {
        require(retirementInYears.isFinite())
        require(categories.map(Category::id).distinct().size == categories.size) {
            "Категории должны быть уникальны"
        }
        require(categories.all { it.hoursPerWeek.isFinite() && it.afterRetirement.isFinite() &&
            it.hoursPerWeek in 0.0..168.0 && it.afterRetirement in 0.0..168.0 })
        fun require168(values: List<Category>, select: Category.() -> Double) {
            require(values.sumOf(select) <= 168.000000001) {
                "Базовые категории превышают 168 часов в неделю"
            }
        }
        require168(categories.filterNot { it.overlay }) { hoursPerWeek }
        require168(categories.filterNot { it.overlay }) { afterRetirement }
        // A retirement already past clamps to 0, so all expected time uses afterRetirement hours.
        val retirementAge = max(0.0, retirementInYears)
        val before = estimate.segments.sumOf { it.area(to = retirementAge) }
        val after = estimate.expectedYears - before
        val byId = categories.associate {
            // Weekly hours times years times 365.2425/7 weeks, so 40 hours over 10 years is about
            // 20,871 hours.
            it.id to (it.hoursPerWeek * before + it.afterRetirement * after) * 365.2425 / 7.0
        }
        // 365.2425 days of 24 hours; overlay categories appear in byId but are not subtracted from
        // the remainder.
        val total = estimate.expectedYears * 8765.82
        val base = categories.filterNot { it.overlay }.sumOf { byId.getValue(it.id) }
        return BudgetResult(total, byId, max(0.0, total - base))
    }

    fun remainingSeconds(expectedYears: Double, asOf: Instant, now: Instant): Long {
        require(expectedYears.isFinite() && expectedYears >= 0.0)
        // That is 31,556,952 seconds per year, minus the time since asOf; a now before asOf
        // subtracts nothing.
        return max(
            0.0,
            8765.82 * expectedYears * 3600.0 -
                max(0L, ChronoUnit.SECONDS.between(asOf, now)).toDouble()
        ).toLong()
    }
}
