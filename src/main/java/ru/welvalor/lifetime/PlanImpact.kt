/*
 * Estimates how many expected years of life each chosen plan action adds, and how many the whole
 * plan adds. scenario turns an action id plus questionnaire answers into a PlanScenario whose
 * changes replace answer values. calculate applies each scenario alone to a copy of the answers,
 * and all of them together to a second copy. It scores each copy through value and subtracts the
 * unchanged baseline score.
 */
package ru.welvalor.lifetime

import org.json.JSONObject
import java.util.Locale

/**
 * Ids that scenario treats as walking actions, each mapped to the same weekly walking change.
 */
object PlanImpact { val walkingIds = setOf("walk_start", "walk_regular", "walk_company", "walk_route", "walk_break")
 /**
  * Converts at 4 km per hour, so 30 minutes gives 2 km; kmToMinutes is the exact inverse.
  */
 fun minutesToKm(minutes: Double) = minutes * 4.0 / 60.0
 fun kmToMinutes(km: Double) = km * 60.0 / 4.0
 /**
  * Daily default is weekly walking divided by 7 plus 10, clamped to 5–180; 140 weekly minutes
  * gives 30, and a missing answer gives 10.
  */
 fun defaultWalkingMinutes(answers: JSONObject) = ((answers.optString("risk_walk_minutes").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0) / 7.0 + 10.0).coerceIn(5.0, 180.0)
 /**
  * Accepts a comma as the decimal mark; unparseable, infinite or negative answers give null.
  */
 private fun n(answers: JSONObject, key: String) = answers.optString(key).replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
 /**
  * Returns null when a needed answer is missing or unusable, so callers treat that action as not
  * estimable.
  */
 fun scenario(id: String, answers: JSONObject, walkingMinutes: Double? = null): PlanScenario? = when (id) {
  "walk_start","walk_regular","walk_company","walk_route","walk_break" -> { val current=n(answers,"risk_walk_minutes") ?: return null; val moderate=n(answers,"risk_moderate_minutes") ?: return null; val vigorous=n(answers,"risk_vigorous_minutes") ?: return null; val target=walkingMinutes?.also { require(it.isFinite() && it in 5.0..180.0) }; val value=target?.times(7.0) ?: current + 70.0; if (value + moderate + vigorous > 7.0*24.0*60.0) return null
   // Weekly value is the target times 7, or current plus 70 (ten more minutes a day); a 30-minute
   // target stores 210. A target outside 5–180 throws from require, and a week over 10080 total
   // minutes returns null.
   PlanScenario((if (target == null) "Если регулярно ходить на 10 минут в день больше текущего уровня." else "Если регулярно ходить всего ${String.format(Locale.forLanguageTag("ru"), "%.0f", target)} мин в день вместо ${String.format(Locale.forLanguageTag("ru"), "%.0f", current/7.0)} мин по анкете. Это вся ходьба за день.") + " Только посильная нагрузка.", mapOf("risk_walk_minutes" to value.toString()), "activity") }
  "vegetables","fruit" -> { val fruit=n(answers,"risk_fruit") ?: return null; val salad=n(answers,"risk_salad") ?: return null; val vegetables=n(answers,"vegetables_total") ?: return null; val key=if (id=="fruit") "risk_fruit" else "vegetables_total"; val current=if (id=="fruit") fruit else vegetables; val missing=(5.0-fruit-salad-vegetables).coerceIn(0.0,1.0); PlanScenario("Если постоянно добавлять до одной порции ${if (id=="fruit") "фруктов" else "овощей"} в день (около 80 г). После 5 порций в день расчёт не добавляет время.", mapOf(key to (current+missing).toString()), "nutrition") }
  "alcohol_social", "alcohol_plan", "alcohol_choice" -> {
   // Only an explicit "нет" or "0" dependence answer allows the zero-alcohol scenario; any other
   // answer returns null.
   n(answers, "risk_alcohol_week") ?: return null; if (answers.optString("alcohol_dependence").trim().lowercase(Locale.ROOT) !in listOf("нет", "0")) return null
   PlanScenario("Если сохранять полный отказ от алкоголя. При зависимости безопасный план составляет врач.", mapOf("risk_alcohol_week" to "0"), "alcohol")
  }
  else -> null
 }
 /**
  * Repeated ids count once, and every id starts as not estimable. For the combined copy, walking
  * keeps the largest weekly value among all walking scenarios. Deltas down to -0.005 count as zero
  * so rounding noise is not reported as harm.
  */
 fun calculate(ids: List<String>, answers: JSONObject, sexCode: String, age: Double, baseline: LifeEstimate, asset: JSONObject, walkingTargets: Map<String,Double> = emptyMap()): Pair<Map<String,PlanBenefit>,PlanBenefit> { val reason="Пока нельзя надёжно сказать, сколько лет добавит это действие."; val scenarios=ids.distinct().associateWith { scenario(it, answers, walkingTargets[it]) }; val result=ids.distinct().associateWith { PlanBenefit(null, reason) }.toMutableMap(); if (age !in 20.0..79.0 || sexCode !in listOf("SEX_MLE","SEX_FMLE")) return result to PlanBenefit(null, "Прибавку можно оценить с 20 до 79 лет. Укажите пол в анкете."); val code=if (sexCode=="SEX_MLE") "male" else "female"; val base=value(code,age,asset,baseline,answers); val combined=JSONObject(answers.toString()); scenarios.forEach { (id,item) -> if (item==null) return@forEach; val direct=JSONObject(answers.toString()); item.changes.forEach { (k,v)->direct.put(k,v); if (k=="risk_walk_minutes") { val otherWalking=scenarios.filterKeys { it != id }.values.filterNotNull().mapNotNull { it.changes[k]?.toDoubleOrNull() }.maxOrNull(); combined.put(k,maxOf(v.toDouble(),otherWalking?:v.toDouble()).toString()) } else combined.put(k,v) }; val delta=value(code,age,asset,baseline,direct)-base; result[id]=if (delta >= -0.005) PlanBenefit(delta.coerceAtLeast(0.0), item.condition) else PlanBenefit(null, "Прибавку оценить не удалось. ${item.condition}") }; val total=if (scenarios.values.all { it == null }) PlanBenefit(null,"Выберите действие или дополните анкету.") else { val delta=value(code,age,asset,baseline,combined)-base; if (delta >= -0.005) PlanBenefit(delta.coerceAtLeast(0.0), "Общая прибавка по плану. Повторяющиеся действия учтены один раз.") else PlanBenefit(null,"Общую прибавку оценить не удалось.") }; return result to total
 }
 /**
  * Scores one set of answers by passing the first result of JointRisk.groups to JointRisk.adjust
  * and reading expectedYears.
  */
 private fun value(sex: String, age: Double, asset: JSONObject, baseline: LifeEstimate, answers: JSONObject): Double { val groups=JointRisk.groups(answers,sex,age,asset).first; return JointRisk.adjust(baseline,age,groups).expectedYears }
}
