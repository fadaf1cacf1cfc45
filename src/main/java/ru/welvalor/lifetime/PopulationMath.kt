/*
 * Turns a five-year abridged life table into survival segments and rescales them to start at the
 * given age. It reports expected remaining years and the times by which 10%, 50% and 90% of
 * survivors have died.
 */
package ru.welvalor.lifetime

import kotlin.math.max

object PopulationMath {
    fun estimate(age: Double, rows: List<PopulationRow>): LifeEstimate {
        require(age in 18.0..110.0) { "Расчёт доступен для возраста от 18 до 110 лет" }
        // Needs exactly the 15 rows for ages 15, 20, …, 85, in that order.
        require(rows.map { it.age } == (15..85 step 5).toList()) { "Неполная таблица" }
        val segments = rows.mapIndexed { index, row ->
            require(row.lx.isFinite() && row.lx > 0.0 && row.personYears.isFinite() && row.personYears > 0.0)
            // the last age group is open-ended
            if (index == rows.lastIndex) SurvivalSegment(row.age.toDouble(), Double.POSITIVE_INFINITY, row.lx, 0.0, rate = row.lx / row.personYears)
            else {
                val next = rows[index + 1]
                require(row.lx > next.lx)
                // Derived from the drop in lx and the person-years. For example, lx 100, next 90
                // and Lx 475 give 10 / (100 − 95) − 1 = 1, the case of linear decline.
                val per5 = (row.lx - next.lx) / (row.lx - row.personYears / 5.0) - 1.0
                require(per5.isFinite() && per5 > 0.0) { "Несогласованные человеко-годы" }
                SurvivalSegment(row.age.toDouble(), next.age.toDouble(), row.lx, next.lx, per5)
            }
        }
        val originalAlive = segments.first { age in it.start..<it.end }.survival(age)
        require(originalAlive > 0.0)
        // Drops segments that end by age and shifts times so that age becomes zero. It divides
        // survival by survival at age, so survival starts at 1.
        val remaining = segments.filter { it.end > age }.map {
            it.copy(start = max(0.0, it.start - age), end = it.end - age,
                    s0 = it.s0 / originalAlive, s1 = it.s1 / originalAlive, origin = it.origin - age)
        }
        fun quantile(delivered: Double): Double {
            val survival = 1.0 - delivered
            return remaining.first { it.survival(it.end) <= survival }.timeAt(survival)
        }
        return LifeEstimate(remaining.sumOf { it.area() }, quantile(0.10), quantile(0.50), quantile(0.90), remaining)
    }
}
