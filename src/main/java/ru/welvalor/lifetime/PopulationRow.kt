/*
 * Holds one life-table row: age, survivors lx, person-years and expectancy.
 */
package ru.welvalor.lifetime

data class PopulationRow(val age: Int, val lx: Double, val personYears: Double, val expected: Double)
