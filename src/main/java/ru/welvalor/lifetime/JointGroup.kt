/*
 * Names a group and its inputs, with a log-risk function and an optional annual-hazard function.
 */
package ru.welvalor.lifetime

data class JointGroup(
    val id: String, val title: String, val inputs: List<String>, val note: String,
    val extraUntilAge: Double = 0.0, val annualHazard: (Double) -> Double = { 0.0 },
    val logRisk: (Double) -> Double
)
