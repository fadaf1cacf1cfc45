/*
 * Pairs a habit idea with an integer score and a text reason.
 */
package ru.welvalor.lifetime

data class RankedHabit(
    val idea: HabitIdea,
    val score: Int,
    val reason: String
)
