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

/**
 * The week's time categories in ScheduleFromSurvey's ids. The base categories fill the 168 hours
 * of a week, before and after retirement; digital overlaps them and is not subtracted.
 */
val defaultCategories = listOf(
    Category("sleep", "Сон", 0xFF5B7CFA, 56.0),
    Category("work", "Работа", 0xFFE0B974, 40.0, 0.0),
    Category("commute", "Дорога", 0xFF9DAEAA, 5.0, 2.0),
    Category("cleaning", "Уборка", 0xFF7FB3D5, 3.0),
    Category("cooking", "Готовка", 0xFFF5B041, 5.0),
    Category("home", "Другой быт", 0xFFA569BD, 4.0),
    Category("meals", "Приёмы пищи", 0xFFEB984E, 10.0),
    Category("study", "Учёба", 0xFF48C9B0, 0.0),
    Category("children", "Дети и внуки", 0xFFFF8F9B, 4.0),
    Category("parents", "Родители", 0xFFF1948A, 2.0),
    Category("partner", "Партнёр", 0xFFEC7063, 7.0),
    Category("friends", "Друзья", 0xFF58D68D, 3.0),
    Category("rest", "Отдых и поездки", 0xFF45FFB4, 10.0),
    Category("self", "Личное время", 0xFF72D6AE, 19.0, 62.0),
    Category("digital", "Соцсети", 0xFF92B8B2, 14.0, overlay = true),
)
