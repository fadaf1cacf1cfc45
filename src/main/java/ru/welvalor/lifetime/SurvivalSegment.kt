/*
 * Models one piece of a survival curve, either a power-shaped move from s0 toward s1 or an
 * exponential decay. It gives the curve's value, its exact area and its inverse. area clips the
 * asked range to [start, end] and integrates in closed form, while timeAt solves survival(t) =
 * target.
 */
package ru.welvalor.lifetime

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * A segment of the survival function between [start] and [end].
 * Without a rate it follows $S = s0 + (s1 - s0)((t - origin) / span)^{power}$.
 */
data class SurvivalSegment(
    val start: Double, val end: Double,
    val s0: Double, val s1: Double,
    val power: Double = 1.0,
    // an exponential decline, S = s0 e^{-rate (t - origin)}, used when rate > 0.
    val rate: Double = 0.0, val origin: Double = start,
    val span: Double = (end - start),
) {
    fun survival(t: Double): Double = if (rate > 0)
        s0 * exp(-rate * (t - origin))
    else
        s0 + (s1 - s0) * ((t - origin) / span).pow(power)

    /** exact time integral of the segment between two times. */
    fun area(from: Double = start, to: Double = end): Double {
        // Clipping means a range outside the segment gives 0.0: from 5 to 8 on segment 0..4 leaves
        // a=5 and b=4.
        val a = maxOf(start, from)
        val b = minOf(end, to)
        if (b <= a) return 0.0
        // The integral of s0 e^{-rate(t - origin)} is -S/rate, so the area is (S(a) - S(b)) /
        // rate.
        if (rate > 0) return (survival(a) - survival(b)) / rate
        // primitive Q(t) = s0 (t - origin) + (s1 - s0) span / (power + 1) ((t - origin) / span)^(power + 1)
        fun primitive(t: Double): Double = s0 * (t - origin) + (s1 - s0) * span * ((t - origin) / span).pow(power + 1) / (power + 1)
        return primitive(b) - primitive(a)
    }

    /** time at which the segment attains a given survival value. */
    fun timeAt(target: Double): Double = if (rate > 0)
        /**
         * For target = s0/2 and rate ln 2, ln(0.5)/rate is -1, so the result is origin + 1.
         */
        origin - ln(target / s0) / rate
    else
        origin + span * ((s0 - target) / (s0 - s1)).pow(1 / power)
}
