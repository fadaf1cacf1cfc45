/*
 * Holds estimate's result: expected years, three survival quantiles and their segments.
 */
package ru.welvalor.lifetime

data class LifeEstimate(
    val expectedYears: Double,
    val p10: Double,
    val median: Double,
    val p90: Double,
    val segments: List<SurvivalSegment>,
)
