/*
 * Holds a total, amounts per category name, and the unallocated remainder.
 */
package ru.welvalor.lifetime

data class BudgetResult(val total: Double, val categories: Map<String, Double>, val unallocated: Double)
