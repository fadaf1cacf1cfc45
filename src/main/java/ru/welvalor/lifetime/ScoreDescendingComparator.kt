/*
 * Orders ranked habits by score, highest first, by swapping the compared arguments.
 */
package ru.welvalor.lifetime

class ScoreDescendingComparator : Comparator<RankedHabit> {
    override fun compare(a: RankedHabit, b: RankedHabit) = compareValues(b.score, a.score)
}
