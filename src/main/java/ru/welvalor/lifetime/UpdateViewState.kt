/*
 * Holds one immutable snapshot of update state, with every field defaulting to empty, zero or
 * false.
 */
package ru.welvalor.lifetime

data class UpdateViewState(
    val phase: String = "",
    val status: String = "",
    val name: String = "",
    val newer: Boolean = false,
    val ready: Boolean = false,
    val progress: Int = 0,
    val size: Long = 0,
    val date: String = "",
    val notes: List<String> = emptyList(),
    val checked: Long = 0,
)
