/*
 * Turns survey answers into a proportional-hazards adjustment of a baseline survival curve and
 * reports how much each answered factor moves expected remaining years. `factors` parses the
 * answers into `RiskFactor` entries, each mapping model term names to values, and collects labels
 * for anything left unanswered. `contribution` turns one factor into a log-hazard shift using the
 * sex-specific coefficients. `adjust` re-integrates the baseline survival segments under that
 * shift. `evaluate` drives the whole flow: it checks eligibility, builds factors, computes the
 * adjusted estimate, validates the habit history, then reruns `adjust` once per factor to measure
 * that factor's effect.
 */
package ru.welvalor.lifetime

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

object PersonalRisk {
    /**
     * Written into every audit object as `model_version`.
     */
    const val VERSION = "lifetime-mport-relative-scenario-v3"

    /**
     * Accepts a comma as the decimal separator, so "1,5" gives 1.5. Blank, unparsable, NaN and
     * infinite answers all become null.
     */
    private fun numeric(answers: JSONObject, key: String) =
        answers.optString(key).trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() }

    /**
     * Trimmed, case-insensitive match against fixed negative answers, including "0". It is used
     * only to treat a drinking status as zero drinks when the weekly count is blank.
     */
    private fun exactNo(value: String) =
        value.trim().lowercase() in setOf("нет", "никогда", "не курю", "не употребляю", "0",
            "не курил(а)")

    /**
     * Returns the factors built and the labels of groups that could not be scored. A blank answer
     * only marks its group missing, while a non-blank answer that is unparsable or out of range
     * throws IllegalArgumentException and stops the whole evaluation.
     */
    fun factors(answers: JSONObject, sex: String): Pair<List<RiskFactor>, List<String>> {
        val factors = mutableListOf<RiskFactor>()
        val missing = mutableListOf<String>()
        // Falls back to the `smoking` field only for never-smoked answers. Any other fallback
        // value becomes blank, which matches no branch below and reports smoking as missing.
        val smoking = answers.optString("risk_smoking").ifBlank {
            if (answers.optString("smoking").trim().lowercase() in setOf("никогда",
                    "никогда не курил", "никогда не курила", "не курил(а)")) {
                "Не курил(а)"
            } else ""
        }
        // Blank returns null so the group counts as missing. Non-blank values failing the range
        // throw, naming the question by its SurveySchema label or, failing that, by the raw key.
        fun factorNumber(key: String, range: ClosedFloatingPointRange<Double>): Double? {
            val value = numeric(answers, key)
            if (answers.optString(key).isNotBlank() && (value == null || value !in range)) {
                val question = SurveySchema.sections.flatMap { it.fields }
                    .firstOrNull { it.key == key }?.label ?: key
                throw IllegalArgumentException("Проверьте ответ: $question")
            }
            return value
        }
        val cigarettes = factorNumber("risk_cigarettes", 0.0..150.0)
        val quitYears = factorNumber("risk_quit_years", 0.0..79.0)
        // For former smokers the exposure decays exponentially with years since quitting.
        val smokingDelta: Pair<Double, Double>? = when (smoking) {
            "Не курил(а)" -> 0.0 to 0.0
            "Курю сейчас", "Бросил(а)" -> {
                // A count of zero or less, or none at all, leaves smoking unscored even for a
                // known smoker.
                if (cigarettes == null || cigarettes <= 0.0) null
                else if (smoking == "Бросил(а)" && quitYears == null) null else {
                    // Example: a former smoker of 10 a day who quit 15 years ago gets exp(-1) ≈
                    // 0.368 in the light term and 0 in the heavy term. A current smoker of 25 a
                    // day gets light 0 and heavy 1.0.
                    val decay = if (smoking == "Бросил(а)") exp(-quitYears!! / 15.0) else 1.0
                    if (cigarettes < 20.0) decay to 0.0 else 0.0 to decay
                }
            }
            else -> null
        }
        // Records which answers fed the factor. The quit-years answer is listed only for former
        // smokers, and the count for anyone not recorded as a never-smoker.
        val smokingInputs = (if (answers.optString("risk_smoking").isBlank())
            listOf("smoking") else listOf("risk_smoking")) +
            (if (smoking != "Не курил(а)") listOf("risk_cigarettes") else emptyList()) +
            (if (smoking == "Бросил(а)") listOf("risk_quit_years") else emptyList())
        if (smokingDelta != null) {
            val terms = mapOf("QSLight_df" to smokingDelta.first, "QSHeavy_df" to smokingDelta.second)
            factors += RiskFactor("smoking", "Курение", smokingInputs, terms)
        } else {
            missing += "Курение: статус, количество и срок после отказа"
        }

        val height = factorNumber("height", 50.0..250.0)
        val weight = factorNumber("weight", 15.0..400.0)
        if (height != null && weight != null) {
            // Example: 170 cm and 110 kg give 110 / 1.7² ≈ 38.1, so the spline term is about 3.1.
            // At BMI 35 or below the term is 0.
            val bmi = weight / (height / 100.0).pow(2.0)
            if (bmi !in 10.0..70.0) {
                throw IllegalArgumentException("Проверьте рост и вес: ИМТ вне диапазона расчёта")
            }
            factors += RiskFactor(
                "bmi",
                "Рост и вес",
                listOf("height", "weight"),
                mapOf("BMI_spline" to max(0.0, bmi - 35.0)),
                "ИМТ ${"%.1f".format(bmi)}. В этой модели отдельный эффект начинается выше ИМТ 35; это не означает отсутствия рисков при других значениях."
            )
        } else {
            missing += "Рост и вес"
        }

        val activityInputs = listOf("risk_walk_minutes", "risk_moderate_minutes", "risk_vigorous_minutes")
        // Each kind of minutes is capped at the 10080 minutes in a week. Their sum is checked
        // against the same cap below.
        val walkMinutes = activityInputs.map { factorNumber(it, 0.0..10080.0) }
        val legacyActivity = factorNumber("risk_activity_met", 0.0..10.0)
        // All three minute answers are needed. If any is blank, the legacy MET answer is used
        // instead, and any minutes that were given are ignored.
        val activity = if (walkMinutes.all { it != null }) {
            val walking = walkMinutes[0]!!
            val moderate = walkMinutes[1]!!
            val vigorous = walkMinutes[2]!!
            if (walking + moderate + vigorous > 10080.0) {
                throw IllegalArgumentException("Время активности превышает число минут в неделе")
            }
            // Weekly MET-minutes (walking 3, moderate 4, vigorous 8) converted to average MET-hours per day.
            ((3.0 * walking + 4.0 * moderate + 8.0 * vigorous) / 420.0)
        } else legacyActivity
        if (activity != null) {
            val inputs = if (walkMinutes.all { it != null }) activityInputs else listOf("risk_activity_met")
            // Example: 150 walking, 60 moderate and 30 vigorous minutes give (450 + 240 + 240) /
            // 420 ≈ 2.21 MET-hours a day, so the term is log10(3.21) ≈ 0.51. Anything above 10 is
            // capped, so the term never exceeds log10(11).
            factors += RiskFactor(
                "activity",
                "Физическая активность",
                inputs,
                mapOf("PhysicalActivity_cont" to log10(1.0 + activity.coerceAtMost(10.0))),
                "Приближённая интенсивность: ходьба 3 MET, умеренная нагрузка 4 MET, интенсивная 8 MET. Модель ограничена 10 MET·ч в сутки; большие значения не усиливают поправку."
            )
        } else {
            missing += "Активность: минуты ходьбы, умеренной и интенсивной нагрузки"
        }

        val dietInputs = listOf("risk_fruit", "risk_salad", "risk_potato", "risk_carrot", "risk_other_veg", "risk_juice")
        val totalVegetables = factorNumber("vegetables_total", 0.0..20.0)
        // The separate diet answers are parsed, and so range-checked, only when no total vegetable
        // count was given.
        val dietValues = if (totalVegetables == null) {
            dietInputs.map { factorNumber(it, 0.0..20.0) }
        } else emptyList()
        if (totalVegetables != null) {
            // A total vegetable count cannot be split into the separate potato and carrot
            // components the diet score needs, so no diet adjustment is made.
            missing += "Питание: общее количество овощей сохранено. Поправка питания не рассчитана — прежней формуле нужны отдельные количества картофеля и моркови."
        } else if (dietValues.all { it != null }) {
            val values = dietValues.map { it!! }
            // Juice is left out of the intake sum and only penalised. Example: fruit 2, salad 1,
            // potato 1, carrot 0, other 1, juice 2 give intake 5 and score 2 + 5 − 2 − 2 − 2 = 1.
            val intake = values.take(5).sum().coerceAtMost(8.0)
            val score = 2.0 + intake -
                (if (values[2] >= 1.0) 2.0 else 0.0) -
                (if (values[3] == 0.0) 2.0 else 0.0) -
                max(0.0, values[5] - 1.0) * 2.0
            val finalScore = score.coerceIn(0.0, 10.0)
            factors += RiskFactor(
                "diet", "Питание", dietInputs,
                mapOf("DietScore_cont" to finalScore),
                "Индекс MPoRT ${"%.1f".format(finalScore)} из 10: частота фруктов, овощей и сока. Остальные продукты не получают дополнительного штрафа."
            )
        } else {
            // Reached when any one of the six separate diet answers is blank.
            missing += "Питание: для обновлённого вопроса об овощах числовая поправка пока не подключена"
        }

        // Only heavy use is scored; moderate use gets no protective effect.
        val weeklyDrinks = factorNumber("risk_alcohol_week", 0.0..200.0)
        val drinkingStatus = answers.optString("alcohol")
        // A weekly count wins over the status answer. With neither count nor an explicit "no",
        // alcohol stays missing.
        val drinks = weeklyDrinks ?: if (exactNo(drinkingStatus)) 0.0 else null
        val binge = answers.optString("risk_alcohol_binge")
        // The binge answer is required only when some drinking is reported, and it must be exactly
        // "Да" or "Нет".
        if (drinks == null || (drinks > 0.0 && binge !in listOf("Да", "Нет"))) {
            missing += "Алкоголь: количество и эпизоды большого употребления"
        } else {
            // Example: a woman reporting 15 drinks with no binge episodes counts as heavy (15 >
            // 14), while a man with the same answers does not (15 ≤ 21). Any binge "Да" counts as
            // heavy once drinks are above zero.
            val threshold = if (sex == "male") 21 else 14
            val heavy = drinks > 0 && (drinks > threshold || binge == "Да")
            val alcoholInputs = if (answers.optString("risk_alcohol_week").isBlank()) listOf("alcohol")
                else listOf("risk_alcohol_week") + (if (drinks > 0.0) listOf("risk_alcohol_binge") else emptyList())
            factors += RiskFactor(
                "alcohol", "Алкоголь", alcoholInputs, mapOf("AlcoholHeavy_cat" to if (heavy) 1.0 else 0.0),
                "За умеренное употребление прибавка времени не начисляется: отрицательный коэффициент исходной модели исключён. Это адаптация LifeTime, не оригинальный MPoRT."
            )
        }

        // Each disease is scored independently, using only an exact "Да" or "Нет". Any other
        // answer leaves that disease missing.
        listOf(
            Triple("risk_diabetes", "Diabetes_cat", "Диабет"),
            Triple("risk_heart", "HeartDis_cat", "Болезнь сердца"),
            Triple("risk_stroke", "Stroke_cat", "Последствия инсульта"),
            Triple("risk_cancer", "Cancer_cat", "Онкологическое заболевание")
        ).forEach { (key, term, title) ->
            val answer = answers.optString(key)
            if (answer == "Да" || answer == "Нет") {
                factors += RiskFactor(
                    key,
                    title,
                    listOf(key),
                    mapOf(term to if (answers.getString(key) == "Да") 1.0 else 0.0),
                    if (key == "risk_cancer") "Общий популяционный фактор. Тип, стадия и лечение не моделируются; это не онкологический прогноз."
                    else "Диагноз подтверждён врачом по вашему ответу."
                )
            } else {
                missing += title
            }
        }
        return factors to missing
    }

    /**
     * Sums beta × (value − reference) over the factor's terms. Cancer and diabetes also get an
     * age-interaction coefficient times the age, capped at 79, so their effect changes with the
     * future age passed in and freezes after 79. A term absent from the model makes getJSONObject
     * throw.
     */
    internal fun contribution(factor: RiskFactor, model: JSONObject, age: Double): Double {
        return factor.terms.entries.sumOf { (key, value) ->
            val term = model.getJSONObject(key)
            val beta = term.getDouble("beta") +
                (if (key == "Cancer_cat") model.getJSONObject("CancerAge_Int").getDouble("beta") * age.coerceAtMost(79.0) else 0.0) +
                (if (key == "Diabetes_cat") model.getJSONObject("DiabetesAge_Int").getDouble("beta") * age.coerceAtMost(79.0) else 0.0)
            beta * (value - term.getDouble("reference"))
        }
    }

    /**
     * Rebuilds survival on time measured from `age`, in pieces no longer than `step`. Pieces are
     * also cut at baseline segment ends, at the horizon and at each hazard-change age. Each piece
     * takes the baseline's average hazard, multiplies it by exp(logHazard) at the piece's midpoint
     * age, and adds `extraHazard`.
     */
    internal fun adjust(
        baseline: LifeEstimate,
        age: Double,
        logHazard: (Double) -> Double,
        step: Double = 0.25,
        extraHazard: (Double) -> Double = { 0.0 },
        integrationEndAge: Double = 85.0,
        hazardChangeAges: List<Double> = emptyList()
    ): LifeEstimate {
        val segments = mutableListOf<SurvivalSegment>()
        var current = 0.0
        var survival = 1.0
        var constant = true
        // Converts change ages to times from now, dropping ones already passed.
        val changeTimes = hazardChangeAges.map { it - age }.filter { it > 0 }.sorted()
        // Integrates at least to the start of the baseline's open last segment and at least to
        // `integrationEndAge`. Example: age 40 with the default end gives at least 45 years.
        val horizon = max(baseline.segments.last().start, integrationEndAge - age)
        var index = 0
        while (current < horizon - 1e-10) {
            // The index never moves past the last baseline segment, and the 1e-10 tolerance keeps
            // rounding from stalling at a boundary.
            while (index < baseline.segments.lastIndex && current >= baseline.segments[index].end - 1e-10) index++
            val segment = baseline.segments[index]
            val nextChange = changeTimes.firstOrNull { it > current + 1e-10 } ?: Double.POSITIVE_INFINITY
            // Example: at time 10.0 with step 0.25 and a baseline segment ending at 10.1, the
            // piece ends at 10.1.
            val end = minOf(current + step, segment.end, horizon, nextChange)
            // Average baseline hazard over the piece, taken from the survival ratio. Survival
            // falling from 0.9 to 0.89 over 0.25 years gives −ln(0.98889) / 0.25 ≈ 0.0447.
            val baselineRate = -ln(segment.survival(end) / segment.survival(current)) / (end - current)
            val midAge = age + (current + end) / 2.0
            val correction = logHazard(midAge)
            val additional = extraHazard(midAge)
            // Records whether any piece was actually adjusted. If none was, the baseline can be
            // returned unchanged.
            if (correction != 0.0 || additional != 0.0) constant = false
            val rate = exp(correction) * baselineRate + additional
            // A zero or non-finite rate throws IllegalArgumentException rather than producing a
            // flat or broken curve.
            require(rate.isFinite() && rate > 0) { "Не удалось рассчитать сценарий: проверьте ответы" }
            val nextSurvival = survival * exp(-rate * (end - current))
            segments += SurvivalSegment(current, end, survival, nextSurvival, rate = rate)
            survival = nextSurvival
            current = end
        }
        val tailCorrection = logHazard(age + current)
        val tailExtra = extraHazard(age + current)
        // Returns the same baseline object when every piece and the tail are unadjusted.
        if (constant && tailCorrection == 0.0 && tailExtra == 0.0) return baseline
        // The open tail keeps the baseline's last rate, scaled by the adjustment at the age where
        // integration stopped.
        val rate = baseline.segments.last().rate * exp(tailCorrection) + tailExtra
        require(rate.isFinite() && rate > 0)
        segments += SurvivalSegment(current, Double.POSITIVE_INFINITY, survival, 0.0, rate = rate)
        // `quantile(p)` is the time at which survival first falls to 1 − p, so 0.1 gives the time
        // when 90% are still alive.
        fun quantile(p: Double) = segments.first { it.survival(it.end) <= 1 - p }.timeAt(1 - p)
        // Expected remaining years are the sum of the areas under every segment, tail included.
        return LifeEstimate(segments.sumOf { it.area() }, quantile(0.1), quantile(0.5), quantile(0.9), segments)
    }

    /**
     * Always returns a result. The audit status is not_applicable or insufficient_data when the
     * baseline is returned unchanged, and experimental when the adjusted estimate is returned.
     */
    fun evaluate(
        answers: JSONObject,
        sexCode: String,
        age: Double,
        baseline: LifeEstimate,
        dataset: JSONObject
    ): PersonalResult {
        val audit = JSONObject()
            .put("model_version", VERSION)
            .put("source_url", dataset.getString("source_url"))
            .put("baseline_expected_years", baseline.expectedYears)
            .put(
                "assumptions",
                "Экспериментальная адаптация MPoRT к таблице ВОЗ. Канадские относительные коэффициенты и средние перенесены без российской калибровки. Известные факторы считаются неизменными; после 79 лет возрастные коэффициенты фиксируются. Неизвестные факторы не корректируют базу. Алкоголю не приписывается защитный эффект. Это не валидированный индивидуальный медицинский прогноз."
            )
        // Outside ages 20–79, or with another sex code, the baseline is returned unchanged.
        if (age !in 20.0..79.0 || sexCode !in listOf("SEX_MLE", "SEX_FMLE")) {
            return PersonalResult(
                baseline,
                audit.put("status", "not_applicable")
                    .put("reason", "Сценарий по анкете доступен для возраста 20–79 лет при указанном поле для статистики")
            )
        }
        val sex = if (sexCode == "SEX_MLE") "male" else "female"
        // Coefficients are chosen per sex, and the same sex label sets the alcohol threshold
        // inside `factors`.
        val model = dataset.getJSONObject("models").getJSONObject(sex)
        val (factors, missing) = factors(answers, sex)
        audit.put("missing", JSONArray(missing))
            .put("factor_count", factors.size)
            .put("total_factors", 9)
        if (factors.isEmpty()) {
            return PersonalResult(
                baseline,
                audit.put("status", "insufficient_data")
                    .put("reason", "Добавьте числовые ответы для расчёта по анкете")
            )
        }
        // Sums every factor's log-hazard at any future age. Only the cancer and diabetes
        // interactions make it depend on that age.
        val logHazard = { futureAge: Double -> factors.sumOf { contribution(it, model, futureAge) } }
        val current = adjust(baseline, age, logHazard)
        val impacts = JSONArray()
        val history = JSONObject()
        val smokingStart = historyNumber(answers, "history_smoking_start_age", age)
        val smokingPauses = historyNumber(answers, "history_smoking_pauses", age) ?: 0.0
        // For former smokers this holds the years-since-quitting answer, and null when it is
        // blank, which skips the smoking history. For everyone else it is 0.
        val quitAge = if (answers.optString("risk_smoking") == "Бросил(а)") {
            numeric(answers, "risk_quit_years")
        } else 0.0
        if (quitAge != null && quitAge > age) throw IllegalArgumentException("Срок после отказа превышает возраст")
        if (smokingStart != null && quitAge != null &&
            answers.optString("risk_smoking") in listOf("Курю сейчас", "Бросил(а)")) {
            // Example: age 50, quit 5 years, started at 18, paused 2 years gives 25 smoking years.
            // At 30 a day that is 30 × 25 / 20 = 37.5 pack-years.
            val years = age - quitAge - smokingStart - smokingPauses
            if (years < 0) throw IllegalArgumentException("Возраст начала курения, перерывы и срок отказа противоречат друг другу")
            history.put("smoking_years", years)
            val perDay = historyNumber(answers, "history_smoking_average", 150.0)
            if (perDay != null) history.put("pack_years", perDay * years / 20.0)
        }
        val drinkingStart = historyNumber(answers, "history_alcohol_start_age", age)
        val alcoholAbstinence = historyNumber(answers, "history_alcohol_quit_years", age)
        // Validated only; the value is not used in the calculation.
        historyNumber(answers, "history_alcohol_week_before", 200.0)
        // The start age plus the years without alcohol may not exceed the current age, so the
        // calendar years below are never negative.
        if (drinkingStart != null && alcoholAbstinence != null &&
            drinkingStart + alcoholAbstinence > age) {
            throw IllegalArgumentException("Возраст начала употребления и срок отказа от алкоголя противоречат друг другу")
        }
        if (drinkingStart != null && alcoholAbstinence != null) {
            history.put("alcohol_calendar_years", age - alcoholAbstinence - drinkingStart)
        }
        audit.put("history", history)
        // Each factor's effect is measured by recomputing the curve without it. Smoking, BMI,
        // alcohol and diseases are swapped for their all-zero values: never smoked, no BMI excess,
        // not heavy, no disease. Activity and diet are simply dropped, which places them at the
        // model's reference level.
        val factorImpacts = factors.map { factor ->
            val fixedFactor = factor.id == "smoking" || factor.id == "bmi" ||
                factor.id == "alcohol" || factor.id.startsWith("risk_")
            val counterfactual = factor.copy(terms = factor.terms.keys.associateWith { 0.0 })
            val baselineWithoutFactor = adjust(baseline, age, { futureAge ->
                logHazard(futureAge) - contribution(factor, model, futureAge) +
                    if (fixedFactor) contribution(counterfactual, model, futureAge) else 0.0
            })
            // Negative when the factor shortens life. Example: 30.2 years now against 32.0 without
            // the factor gives −1.8.
            val impact = current.expectedYears - baselineWithoutFactor.expectedYears
            JSONObject()
                .put("id", factor.id)
                .put("title", factor.title)
                .put("inputs", JSONArray(factor.inputs))
                .put(
                    "terms",
                    JSONArray().apply {
                        factor.terms.forEach { (name, value) ->
                            put(
                                JSONObject().put("term", name).put("value", value)
                                    .put("beta", model.getJSONObject(name).getDouble("beta"))
                                    .put("reference", model.getJSONObject(name).getDouble("reference"))
                            )
                        }
                    }
                )
                .put("log_hazard", contribution(factor, model, age))
                .put("scenario_delta_years", impact)
                .put("note", factor.note)
                .put("current_expected_years", current.expectedYears)
                .put("reference_expected_years", baselineWithoutFactor.expectedYears)
                .put(
                    "reference_label",
                    when {
                        factor.id == "smoking" -> "Если бы никогда не курили"
                        factor.id == "alcohol" -> "Без высокого употребления алкоголя"
                        factor.id.startsWith("risk_") -> "Без указанного заболевания"
                        factor.id == "bmi" -> "Без поправки за ИМТ выше 35"
                        else -> "При справочном уровне фактора"
                    }
                ).also { object_ ->
                    if (factor.id == "smoking") {
                        // Both smoking terms at zero, the same values the fixed counterfactual
                        // uses for smoking.
                        object_.put(
                            "never_smoked_expected_years",
                            scenarioExpectedYears(factor, baseline, age, logHazard, model, 0.0, 0.0)
                        )
                        // The smoking factor exists for a former smoker only when a positive count
                        // was parsed, so the count is present here. The scenario sets the pre-quit
                        // bucket to 1.0, as if no decay had occurred.
                        if (answers.optString("risk_smoking") == "Бросил(а)") {
                            val cigarettesBeforeQuit = numeric(answers, "risk_cigarettes")!!
                            val heavyBefore = cigarettesBeforeQuit >= 20.0
                            object_.put(
                                "continued_smoking_expected_years",
                                scenarioExpectedYears(
                                    factor, baseline, age, logHazard, model,
                                    if (heavyBefore) 0.0 else 1.0,
                                    if (heavyBefore) 1.0 else 0.0
                                )
                            )
                        }
                    }
                }
        }
        // Largest effect first, whether it shortens or lengthens life.
        val orderedImpacts = factorImpacts
            .sortedByDescending { abs(it.getDouble("scenario_delta_years")) }
        orderedImpacts.forEach { impacts.put(it) }
        return PersonalResult(
            current,
            audit.put("status", "experimental")
                .put("factors", impacts)
                .put("expected_years", current.expectedYears)
        )
    }

    /**
     * Blank returns null. A non-numeric answer throws a generic message, and a value outside
     * 0..max throws naming the question.
     */
    private fun historyNumber(answers: JSONObject, key: String, max: Double): Double? {
        if (answers.optString(key).isBlank()) return null
        val value = numeric(answers, key)
            ?: throw IllegalArgumentException("Проверьте историю привычек: требуется число")
        if (value !in 0.0..max) {
            val question = SurveySchema.sections.flatMap { it.fields }
                .firstOrNull { it.key == key }?.label ?: key
            throw IllegalArgumentException("Проверьте историю привычек: $question")
        }
        return value
    }

    /**
     * Keeps every other factor and replaces only the smoking terms with the given light and heavy
     * values, returning the resulting expected years.
     */
    private fun scenarioExpectedYears(
        factor: RiskFactor, baseline: LifeEstimate, age: Double,
        logHazard: (Double) -> Double, model: JSONObject, light: Double, heavy: Double
    ): Double {
        val replacement = factor.copy(terms = mapOf("QSLight_df" to light, "QSHeavy_df" to heavy))
        return adjust(baseline, age, { futureAge ->
            logHazard(futureAge) - contribution(factor, model, futureAge) +
                contribution(replacement, model, futureAge)
        }).expectedYears
    }
}
