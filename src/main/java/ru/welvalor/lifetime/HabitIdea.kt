/*
 * Immutable record of a suggested habit's title, action, group and field.
 */
package ru.welvalor.lifetime

data class HabitIdea(val id: String, val title: String, val action: String, val group: String, val field: String)
