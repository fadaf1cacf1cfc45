/*
 * Holds one action's explanation text, its answer overrides and its category.
 */
package ru.welvalor.lifetime

data class PlanScenario(val condition: String, val changes: Map<String,String>, val group: String)
