package ru.welvalor.lifetime

/** describes one answer input. */
data class SurveyField(
    val key: String,
    val label: String,
    val hint: String = "",
    val numeric: Boolean = false,
    val required: Boolean = false,
    val options: List<String> = emptyList(),
)
