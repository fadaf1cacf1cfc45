/*
 * Renders the forecast methodology screen and its explanation blocks from JSON forecast payloads
 * taken from LocalStore. MethodologyScreen loads the latest forecast and the survey answers behind
 * it, then hands off to JointMethodology when attribution is additive. Otherwise it shows the
 * baseline and personal estimates, ForecastExplanation, and the visible factors with their
 * coefficients. ForecastExplanation and PersonalSummary both read the "personal" sub-object.
 * FactorCoverage is their inline fallback whenever no openFactors callback is given. All numbers
 * go through decimal, so they use two places and a comma separator.
 */
package ru.welvalor.lifetime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * Formats with the Russian locale, so 1.5 becomes "1,50" with a comma as the decimal separator.
 */
private fun decimal(v: Double) = String.format(Locale.forLanguageTag("ru"), "%.2f", v)
/**
 * Gives a factor's effect size: allocated_delta_years when present, else scenario_delta_years,
 * else 0. For example, a scenario value of -0.8 with no allocated value gives 0.8. Both the
 * visibility threshold and the descending sort use it.
 */
private fun deltaOf(o: JSONObject) = abs(o.optDouble("allocated_delta_years", o.optDouble("scenario_delta_years", 0.0)))

// Hides risk factors whose terms are all zero (unless attribution is additive) and near-zero changes; largest change first.
fun visibleForecastFactors(p: JSONObject?): List<JSONObject> =
    p?.optJSONArray("factors")?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filterNot { o ->
            val terms = o.optJSONArray("terms")
            (!p.optBoolean("additive_attribution") && (o.optString("id").let { it.startsWith("risk_") || it == "smoking" || it == "bmi" || it == "alcohol" } && terms?.let { t -> (0 until t.length()).all { t.getJSONObject(it).optDouble("value") == 0.0 } } == true)) ||
                !(deltaOf(o) >= .000001)
        }.sortedByDescending(::deltaOf)
    } ?: emptyList()

/**
 * Searches every section's fields for the first matching key. An unknown key is shown as the raw
 * key itself.
 */
private fun surveyLabel(key: String): String =
    SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == key }?.label ?: key

/**
 * Compares the estimate without survey adjustments to the personal one, but only for experimental
 * forecasts. In every case it either offers navigation to the full factor list or renders
 * FactorCoverage inline.
 */
@Composable
fun ForecastExplanation(f: JSONObject, openFactors: (() -> Unit)? = null) {
    // Without a "personal" object nothing is rendered.
    val p = f.optJSONObject("personal") ?: return
    // Non-experimental forecasts skip the numeric comparison. They show a button when the caller
    // supplied openFactors, or the inline coverage list otherwise.
    if (p.optString("status") != "experimental") {
        openFactors?.let { OutlinedButton(onClick = it) { Text("Проверить, чем заполнена анкета") } }
            ?: FactorCoverage(p)
        return
    }
    // Experimental payloads must carry baseline_expected_years and expected_years, because
    // getDouble throws JSONException when either is absent.
    val baseline = p.getDouble("baseline_expected_years")
    val current = f.getDouble("expected_years")
    Text("Почему получилась такая оценка", fontSize = 24.sp, fontFamily = Editorial)
    Text("Без поправок анкеты: ≈ ${decimal(baseline)} лет. По вашим ответам: ≈ ${decimal(current)} лет.", fontSize = 14.sp)
    // The sign is chosen separately from the abs magnitude. Baseline 20.0 and current 18.5 show
    // "−1,50" with a typographic minus, and equal values show "+0,00".
    Text("Общее изменение: ${if (current >= baseline) "+" else "−"}${decimal(abs(current - baseline))} года.", fontSize = 14.sp)
    openFactors?.let { OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Увидеть все факторы") } } ?: FactorCoverage(p)
}

/**
 * Shows the per-factor audit entries from FactorAudit as a collapsible list, each with its own
 * details toggle. Underneath it may add additive totals.
 */
@Composable fun FactorCoverage(p: JSONObject) {
    val entries = FactorAudit.entries(p)
    // With no entries the hint replaces everything, including the totals block, and the function
    // returns before any remember call.
    if (entries.isEmpty()) { Text("Откройте анкету и нажмите «Пересчитать прогноз», чтобы увидеть влияние факторов.", fontSize = 13.sp); return }
    // Keyed on p, so a new personal object collapses the list again.
    var all by remember(p) { mutableStateOf(false) }
    TextButton({all=!all}) { Text(if (all) "Скрыть факторы ▴" else "Влияние факторов ▾") }
    if (all) {
        entries.forEach { entry ->
            key(entry.getString("id")) {
                val delta = entry.optDouble("delta_years", Double.NaN)
                // A missing or non-finite delta is grey and anything below -0.005 is red.
                // Everything else is green, including tiny negatives such as -0.003.
                val color = when { !delta.isFinite() -> Color(0xFF9DAEAA); delta < -0.005 -> Color(0xFFFF8F9B); else -> Color(0xFF45FFB4) }
                Text("${FactorAudit.title(entry)}: ${FactorAudit.status(entry)}", color = color, fontSize = 15.sp)
                var answers by remember { mutableStateOf(false) }
                TextButton({answers=!answers}) { Text(if (answers) "Скрыть подробности" else "Подробнее: ${FactorAudit.title(entry)}") }
                if (answers) {
                    Text(entry.getString("message"), fontSize = 12.sp)
                    // An absent or blank calculation string is skipped.
                    entry.optString("calculation").takeIf(String::isNotBlank)?.let { Text(entry.getString("calculation"), fontSize = 12.sp) }
                    // Inside this block, this local all (the answers object) shadows the list's
                    // expand flag.
                    val all = entry.getJSONObject("answers")
                    // Each answer key is marked as counted only if it appears in used_inputs. For
                    // answers {a, b} with used_inputs [a], b is labelled as not used.
                    val used = entry.getJSONArray("used_inputs").let { u -> (0 until u.length()).map { u.getString(it) } }.toSet()
                    if (all.length()==0) Text("Ответов пока нет.", fontSize = 12.sp)
                    all.keys().asSequence().forEach { k -> Text("${factorCoverageLabel(k)}: ${all.optString(k)} · ${if (k in used) "учтено" else "не использовано"}", fontSize = 12.sp) }
                }
                HorizontalDivider(color = Color(0xFF203B33))
            }
        }
        // These fixed topics are always listed as not yet counted once the list is expanded,
        // whatever the payload holds.
        listOf("Время отхода ко сну","Семейная история","Качество воды и воздуха","Тип населённого пункта","Хобби и отношение к работе","Анализы").forEach {
            Text("$it: пока не учитывается в расчёте", color = Color(0xFF9DAEAA), fontSize = 13.sp)
        }
    }
    // Totals appear only for experimental forecasts with additive attribution, whether or not the
    // list is expanded.
    if (p.optBoolean("additive_attribution") && p.optString("status") == "experimental") {
        val totals = FactorAudit.totals(entries)
        HorizontalDivider(color=Color(0xFF203B33))
        Text("Добавляют: ${FactorAudit.amount(totals.first)} · Уменьшают: ${FactorAudit.amount(totals.second)}", fontSize = 14.sp)
        // The net line is the plain sum of both components. For example, 1.2 and -0.7 give
        // amount(0.5).
        Text("Итого: ${FactorAudit.amount(totals.first + totals.second)}", color=Color(0xFF45FFB4), fontSize=20.sp)
        Text("Изменение относительно оценки без поправок анкеты. Числа округлены.", fontSize = 12.sp)
    }
}

/**
 * Alias that shares surveyLabel's lookup and raw-key fallback.
 */
private fun factorCoverageLabel(key: String): String = surveyLabel(key)

/**
 * Gives a short summary of the personal estimate with disclaimers, plus a collapsible list of the
 * still-missing answers from the payload's "missing" array.
 */
@Composable
fun PersonalSummary(f: JSONObject) {
    val p = f.optJSONObject("personal") ?: return
    // Non-experimental payloads show their own reason text, or a prompt to add answers when reason
    // is absent.
    if (p.optString("status") == "experimental") {
        Text("С учётом анкеты: ${decimal(f.getDouble("expected_years"))} лет", color=Color(0xFF45FFB4))
        Text("Без поправок анкеты: ${decimal(p.getDouble("baseline_expected_years"))} лет", fontSize = 13.sp)
        Text("Это примерная оценка. Не все ответы меняют прогноз. Подробности — в методике.", fontSize = 12.sp)
        Text("Изменение прогноза само по себе не говорит об изменении здоровья.", fontSize = 12.sp)
        Text("Лечение, анализы, ВИЧ и стадии болезней пока не учитываются.", fontSize = 12.sp)
    } else Text(p.optString("reason", "Добавьте ответы для расчёта по анкете"), fontSize = 13.sp)
    val missing = p.optJSONArray("missing")
    // The first nutrition hint about total quantity is shown outside the collapsible list. When
    // the list is expanded, it therefore appears twice.
    missing?.let { m -> (0 until m.length()).map { m.getString(it) } }?.firstOrNull { it.startsWith("Питание:") && it.contains("общее количество") }?.let { Text(it, fontSize = 13.sp) }
    // An absent or empty missing array renders no toggle at all.
    if (missing != null && missing.length() > 0) {
        var expanded by remember { mutableStateOf(false) }
        TextButton({expanded=!expanded}) { Text("Что ещё уточнить · ${missing.length()}") }
        if (expanded) for (i in 0 until missing.length()) Text("• ${missing.getString(i)}", fontSize = 12.sp)
    }
}
/**
 * Renders the full methodology page. It covers the estimate, the factors ranked by effect, the
 * formula text, every model coefficient per sex, and the sources.
 */
@Composable
fun MethodologyScreen(store: LocalStore, openFactors: (() -> Unit)? = null) {
    // The forecast is read once when the screen enters composition, and a stored forecast without
    // expected_years is treated as absent.
    val forecast = remember { store.latest("forecast")?.payload?.takeIf { it.has("expected_years") } }
    val p = forecast?.optJSONObject("personal")
    // Forecasts with additive attribution get a separate screen, and nothing below renders.
    if (p?.optBoolean("additive_attribution") == true) { JointMethodology(forecast!!, store, openFactors); return }
    // The answers shown beside the factors come from the snapshot whose id matches the forecast's
    // input_snapshot_id (its "survey"). If there is none, they come from the latest survey
    // answers, and otherwise from an empty object, so every lookup yields a blank string.
    val inputs = remember { store.all("input_snapshot").firstOrNull { it.id == forecast?.optString("input_snapshot_id") }?.payload?.optJSONObject("survey") ?: store.latest("survey")?.payload?.optJSONObject("answers") ?: JSONObject() }
    Text("Методика расчёта", fontSize = 32.sp, fontFamily = Editorial)
    Text("Как определяется срок", fontSize = 24.sp, fontFamily = Editorial)
    Text("Базовая оценка — оставшееся время по таблице ВОЗ за 2023 год для вашего возраста, страны и пола. Ответы анкеты изменяют возрастной риск; из него рассчитывается среднее оставшееся время.", fontSize = 14.sp)
    if(p?.has("baseline_expected_years")==true) Text("По таблице ВОЗ: ещё ≈ ${decimal(p.getDouble("baseline_expected_years"))} лет", fontSize = 16.sp)
    if (forecast != null) {
        Text("По вашим ответам: ещё ≈ ${decimal(forecast.getDouble("expected_years"))} лет", color=Color(0xFF45FFB4), fontSize = 18.sp)
        ForecastExplanation(forecast, openFactors)
    }
    Text("Что влияет сильнее в вашей анкете", fontSize = 24.sp, fontFamily = Editorial)
    Text("Сначала показаны факторы с наибольшим изменением. Курение, заболевание и поправка за ИМТ сравниваются с их отсутствием; остальные — со справочным уровнем исследования. Нулевые изменения скрыты.", fontSize = 12.sp)
    // A null p yields an empty list and the recalculation hint.
    val factors = visibleForecastFactors(p)
    if (factors.isEmpty()) {
        Text("Нет факторов с отображаемым изменением. Если вы обновили ответы, пересчитайте прогноз в анкете.")
    } else factors.forEachIndexed { i, obj ->
        val d=obj.getDouble("scenario_delta_years")
        Text("${i+1}. ${obj.getString("title")}", fontSize = 22.sp, fontFamily = Editorial)
        if (obj.has("current_expected_years")) {
            Text("С вашими ответами: ещё ≈ ${decimal(obj.getDouble("current_expected_years"))} лет", fontSize = 14.sp)
            Text("${obj.optString("reference_label", "При справочном уровне фактора")}: ещё ≈ ${decimal(obj.getDouble("reference_expected_years"))} лет", fontSize = 14.sp)
        }
        // Non-negative values get an explicit "+", while negatives already carry "-" from
        // formatting. For example, -0.25 becomes "-0,25".
        Text("Разница со справочным сценарием: ${if(d>=0) "+" else ""}${decimal(d)} года", fontSize = 14.sp)
        // The smoking comparison appears only when never_smoked_expected_years is present.
        if (obj.has("never_smoked_expected_years")) {
            Text("Сценарий «никогда не курил»: ещё ≈ ${decimal(obj.getDouble("never_smoked_expected_years"))} лет", fontSize = 14.sp)
            if (obj.has("continued_smoking_expected_years")) {
                val continuedSmoking = obj.getDouble("continued_smoking_expected_years")
                Text("Если бы продолжали курить прежнее количество: ещё ≈ ${decimal(continuedSmoking)} лет", fontSize = 14.sp)
                // The gain from quitting is current minus continued smoking, so 22.0 and 20.5 give
                // "+1,50". This also requires current_expected_years.
                Text("Разница после отказа в модели: +${decimal(obj.getDouble("current_expected_years") - continuedSmoking)} года", color=Color(0xFF45FFB4), fontSize = 14.sp)
            }
            Text("Сравнивается оставшееся время при одинаковом возрасте и остальных ответах. Стаж не получает отдельного веса.", fontSize = 12.sp)
        }
        val factorInputs = obj.getJSONArray("inputs").let { a -> (0 until a.length()).map { a.getString(it) } }
        // Only inputs with a non-blank answer are listed.
        factorInputs.filter{inputs.optString(it).isNotBlank()}.forEach{Text("${surveyLabel(it)}: ${inputs.optString(it)}", fontSize = 13.sp)}
        val factorId = obj.getString("id")
        // Inside forEachIndexed this state is tied to the item's position. Keying it by id resets
        // the toggle to collapsed when a different factor lands at that index.
        var state by remember(factorId) { mutableStateOf(false) }
        TextButton(onClick = { state = !state }) { Text(if (state) "Скрыть коэффициенты" else "Коэффициенты и учтённые значения") }
        if (state) {
            val t = obj.getJSONArray("terms")
            // Beta is printed unrounded, while the value and the reference are rounded to two
            // places.
            for (j in 0 until t.length()) { val o=t.getJSONObject(j); Text("${o.getString("term")}: β = ${o.getDouble("beta")}; значение = ${decimal(o.getDouble("value"))}; справочный уровень = ${decimal(o.getDouble("reference"))}", fontSize = 12.sp) }
            factorInputs.filter{inputs.optString(it).isNotBlank()}.forEach{Text("${surveyLabel(it)}: ${inputs.optString(it)}", fontSize = 12.sp)}
        }
        HorizontalDivider(modifier=Modifier.padding(vertical=8.dp))
    }
    Text("Формула и веса", fontSize = 24.sp, fontFamily=Editorial)
    Text("ln R(a) = Σ βᵢ(a) × (xᵢ − rᵢ). h(a) = hВОЗ(a) × exp(ln R(a)). S(t) = exp(−∫h(a+u)du). Оставшееся время = ∫S(t)dt.", fontSize = 13.sp)
    Text("β — опубликованный коэффициент, x — ваш показатель, r — среднее из исходной канадской выборки. Неизвестный фактор даёт нулевую поправку, а не диагноз «здоров». β не является процентом важности. Возраст, страна и пол входят в базовую таблицу, второй раз их эффект не добавляется.", fontSize = 12.sp)
    Text("Активность переводится приближённо: (3 × минуты ходьбы + 4 × минуты умеренной + 8 × минуты интенсивной нагрузки) / 420. Применяется log₁₀(1 + активность); максимум 10 MET·ч в сутки. Для бывшего курильщика коэффициент умножается на exp(−лет после отказа / 15).", fontSize = 12.sp)
    // The coefficient model is read once. It must contain models.male and models.female, each with
    // every term named below.
    val model = remember { store.personalRiskModel() }
    var allWeights by remember { mutableStateOf(false) }
    TextButton({allWeights=!allWeights}) { Text(if(allWeights) "Скрыть полный список весов" else "Все коэффициенты расчёта") }
    if(allWeights){
        Text("β нельзя сравнивать как проценты: признаки имеют разные единицы. Сортировка выше учитывает именно изменение результата для ваших ответов.", fontSize = 12.sp)
        // For each term and sex this prints beta. Interaction terms, marked by the _Int suffix,
        // show no reference because their beta feeds the diagnosis's age-dependent coefficient.
        listOf("QSLight_df" to "Курение менее 20 сигарет/день","QSHeavy_df" to "Курение от 20 сигарет/день","PhysicalActivity_cont" to "Активность: log₁₀(1 + MET·ч/сутки)","DietScore_cont" to "Индекс питания, 0–10","BMI_spline" to "ИМТ: max(0, ИМТ − 35)","AlcoholHeavy_cat" to "Высокое употребление алкоголя","HeartDis_cat" to "Болезнь сердца","Stroke_cat" to "Последствия инсульта","Cancer_cat" to "Текущее онкозаболевание","Diabetes_cat" to "Диабет","CancerAge_Int" to "Возраст × онкозаболевание","DiabetesAge_Int" to "Возраст × диабет").forEach{term->Text(term.second,fontSize = 14.sp);listOf("male" to "М","female" to "Ж").forEach{g->val o=model.getJSONObject("models").getJSONObject(g.first).getJSONObject(term.first);val b=o.getDouble("beta");Text("${g.second}: β = $b${if(term.first.endsWith("_Int"))"; включён в возрастной коэффициент диагноза" else "; r = ${o.getDouble("reference")}"}",fontSize = 12.sp)}}
    }
    // This age-dependent line is always shown, not only when expanded. With a main beta of 0.5 and
    // an interaction beta of 0.01, a = 60 gives β = 1.1.
    listOf("male" to "Мужчины","female" to "Женщины").forEach{g->val m=model.getJSONObject("models").getJSONObject(g.first);Text("${g.second}: для онкозаболевания β(a) = ${m.getJSONObject("Cancer_cat").getDouble("beta")} + a × ${m.getJSONObject("CancerAge_Int").getDouble("beta")}; для диабета β(a) = ${m.getJSONObject("Diabetes_cat").getDouble("beta")} + a × ${m.getJSONObject("DiabetesAge_Int").getDouble("beta")}",fontSize = 12.sp)}
    // Sources and the licence line always close the page, whatever the forecast state.
    EvidenceSources()
    Text("Расчёт LifeTime по данным ВОЗ и коэффициентам MPoRT. Manuel et al.: CC BY; ВОЗ: CC BY 4.0 и условия использования данных.", fontSize = 11.sp)
}
