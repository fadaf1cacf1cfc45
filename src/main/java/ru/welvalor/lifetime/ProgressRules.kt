/*
 * Pure checks for minutes given back against a baseline and for quiet-window hours.
 */
package ru.welvalor.lifetime

import kotlin.math.max

object ProgressRules {
    fun returnedMinutes(baseline: Double?, actual: Double?, comparable: Boolean): Double? {
        if (!comparable || baseline == null || actual == null) return null
        require(baseline.isFinite() && actual.isFinite() && baseline >= 0.0 && actual >= 0.0)
        return max(0.0, baseline - actual)
    }

    fun isQuietHour(hour: Int, start: Int, end: Int): Boolean {
        require(hour in 0..23 && start in 0..23 && end in 0..23)
        if (start == end) return false
        // End-exclusive, and wraps midnight when start > end: 22 to 7 covers 22, 23 and 0 through
        // 6.
        return if (start < end) hour in start until end else hour >= start || hour < end
    }
}
