/*
 * A weekly-hours category; afterRetirement defaults to hoursPerWeek unless given separately.
 */
package ru.welvalor.lifetime

data class Category(
    val id: String,
    val name: String,
    val color: Long,
    val hoursPerWeek: Double,
    val afterRetirement: Double = hoursPerWeek,
    val overlay: Boolean = false,
)
