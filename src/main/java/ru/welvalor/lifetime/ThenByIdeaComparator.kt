/*
 * Breaks ties in the base comparator by each idea's position in HabitCatalog.all; ideas not in the
 * catalog get index -1 and sort first.
 */
package ru.welvalor.lifetime

class ThenByIdeaComparator(private val base: Comparator<RankedHabit>) : Comparator<RankedHabit> {
    override fun compare(a: RankedHabit, b: RankedHabit): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        return compareValues(HabitCatalog.all.indexOf(a.idea), HabitCatalog.all.indexOf(b.idea))
    }
}
