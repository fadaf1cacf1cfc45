package ru.welvalor.lifetime

/** one titled block of survey fields. */
data class SurveySection(
    val title: String,
    val fields: List<SurveyField>,
)
