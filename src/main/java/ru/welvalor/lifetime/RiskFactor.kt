/*
 * Holds a risk factor's id, title, input names, named numeric terms and optional note.
 */
package ru.welvalor.lifetime

data class RiskFactor(
    val id: String,
    val title: String,
    val inputs: List<String>,
    val terms: Map<String, Double>,
    val note: String = ""
)
