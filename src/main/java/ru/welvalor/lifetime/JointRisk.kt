/*
 * Turns survey answers into per-factor log-risk groups, then into an expected-years estimate with
 * an additive breakdown per factor. groups reads the answers and a sex-specific model from the
 * asset. It returns JointGroup values whose lambdas take an age and give a log risk, plus labels
 * for factors it could not score. evaluate runs every subset of those groups through
 * PersonalRisk.adjust, stores expected years per subset in a bitmask-indexed array, and splits the
 * total change among groups with Shapley weights. spline, curveScore and binaryScore are the
 * scoring steps the group lambdas call at each age.
 */
package ru.welvalor.lifetime

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JointRisk {
    /**
     * Written as model_version into every result object, including the not-applicable and
     * insufficient-data ones.
     */
    const val VERSION = "lifetime-research-v4"

    /**
     * Restricted cubic spline basis term j, built from truncated cubes at knot j and at the last
     * two knots a and b. The weights make the cubic and quadratic parts cancel above b, so the
     * term is linear beyond the last knot. Below knot j every truncated power is zero, so the term
     * is zero there.
     */
    fun spline(x: Double, knots: List<Double>, j: Int): Double {
        val a = knots[knots.lastIndex - 1]
        val b = knots.last()
        return (
            max(0.0, x - knots[j]).pow(3) -
                max(0.0, x - a).pow(3) * (b - knots[j]) / (b - a) +
                max(0.0, x - b).pow(3) * (a - knots[j]) / (b - a)
            ) / (b - knots.first()).pow(2)
    }

    /**
     * Sums a linear term, spline terms and a linear age interaction for one continuous factor. The
     * raw value is clipped to the validated range and then shifted by the curve center. Values
     * outside the range therefore score like the nearest limit, and the center scores zero on the
     * linear and interaction terms. Coefficients absent from beta count as zero.
     */
    fun curveScore(model: JSONObject, base: String, raw: Double, age: Double): Double {
        val c = model.getJSONObject("curves").getJSONObject(base)
        val x = raw.coerceIn(c.getDouble("validated_min"), c.getDouble("validated_max")) - c.getDouble("center")
        val beta = model.getJSONObject("beta")
        val k = c.getJSONArray("knots")
        val knots = List(k.length(), k::getDouble)
        var score = beta.optDouble("${base}_rcs1", 0.0) * x
        // With K knots the loop runs j = 0..K-3 and reads rcs2..rcs(K-1). For five knots that is j
        // = 0, 1, 2 with rcs2, rcs3, rcs4.
        for (j in 0 until knots.lastIndex - 1) score += beta.optDouble("${base}_rcs${j + 2}", 0.0) * spline(x, knots, j)
        // Age is capped at 79 before centering, so an 85-year-old gets the same interaction as a
        // 79-year-old. The interaction multiplies the centered x only, not the spline terms.
        return score + beta.optDouble("AgeCX${base}_int", 0.0) * (age.coerceAtMost(79.0) - model.getJSONObject("curves").getJSONObject("AgeC").getDouble("center")) * x
    }

    /**
     * Scores a 0/1 factor. The value is centered by the model's mean for the term. The coefficient
     * is the main effect plus an age interaction, with age capped and centered as in curveScore.
     */
    fun binaryScore(model: JSONObject, base: String, value: Double, age: Double): Double {
        val term = "${base}_cat"
        val beta = model.getJSONObject("beta")
        val x = value - model.getJSONObject("centers").getDouble(term)
        val ageC = age.coerceAtMost(79.0) - model.getJSONObject("curves").getJSONObject("AgeC").getDouble("center")
        val coefficient = beta.optDouble(term, 0.0) + beta.optDouble("AgeCX${base}_int", 0.0) * ageC
        // Diagnoses never get a protective (negative) coefficient
        return (
            if (base in listOf("DiabetesC", "HeartDisC", "StrokeC", "ActiveCancerC", "HypertensionC", "COPDC", "MoodC", "DementiaC", "EpilepsyC")) {
                // Only the coefficient is clipped. For an answer of 0, x equals minus the center,
                // so the product is minus the coefficient times the center.
                max(0.0, coefficient)
            } else coefficient
            ) * x
    }

    /**
     * Log relative risk for daily servings, linearly interpolated in log space between
     * whole-number entries of hr, relative to the entry at index 2. Example: 2 servings gives ln
     * 0.85 − ln 0.85 = 0. At 3.5 servings the result is the midpoint of ln 0.79 and ln 0.76, minus
     * ln 0.85.
     */
    fun foodLogRisk(servings: Double): Double {
        val hr = doubleArrayOf(1.0, 0.92, 0.85, 0.79, 0.76, 0.74)
        val x = servings.coerceIn(0.0, 5.0)
        // Capping the index at 4 keeps hr[i + 1] in bounds at exactly 5 servings. There i = 4 and
        // the fraction is 1, giving ln 0.74 − ln 0.85.
        val i = floor(x).toInt().coerceAtMost(4)
        return ln(hr[i]) + (x - i) * (ln(hr[i + 1]) - ln(hr[i])) - ln(0.85)
    }

    /**
     * Builds groups in a fixed order: smoking, body size, activity, alcohol, nutrition, diagnoses,
     * then ExtendedRisk. A factor whose answers are blank is skipped and named in the missing
     * list. A present answer that is non-numeric or out of range throws, as do inconsistent
     * smoking years or an implausible BMI. A missing model key throws JSONException.
     */
    @Throws(JSONException::class)
    fun groups(a: JSONObject, sex: String, age: Double, asset: JSONObject): Pair<List<JointGroup>, List<String>> {
        val m = asset.getJSONObject("models").getJSONObject(sex)
        val out = mutableListOf<JointGroup>()
        val missing = mutableListOf<String>()

        val smoking = a.optString("risk_smoking")
        // These year fields are bounded by the current age, so a start age or quit duration above
        // age throws rather than being skipped.
        val quit = a.number("risk_quit_years", 0.0..age)
        val start = a.number("history_smoking_start_age", 0.0..age)
        val pauses = a.number("history_smoking_pauses", 0.0..age) ?: 0.0
        val average = a.number("history_smoking_average", 0.0..150.0)
        val cigarettes = a.number("risk_cigarettes", 0.0..150.0)
        // A former smoker without quit years counts as missing, since the quit duration decides
        // which former-smoker term applies.
        if (smoking in listOf("Не курил(а)", "Курю сейчас", "Бросил(а)") && (smoking != "Бросил(а)" || quit != null)) {
            val current = average ?: cigarettes
            // Pack-years = (age − start − pauses − quit years) × cigarettes per day / 20. Example:
            // age 50, start 20, pauses 2, quit 8, 10 per day gives 20 × 10 / 20 = 10. A
            // never-smoker gets 0.0, not null, so the pack-years curve is still scored. Other
            // statuses without start age or count get null, and only the status terms apply.
            val packYears = if (smoking == "Не курил(а)") 0.0 else if (start != null && current != null) {
                ((age - start - pauses) - (if (smoking == "Бросил(а)") quit!! else 0.0)).also {
                    require(it >= 0.0) { "Возраст начала курения, перерывы и срок отказа противоречат друг другу" }
                } * current / 20.0
            } else null
            val inputs = buildList {
                add("risk_smoking")
                if (smoking == "Бросил(а)") add("risk_quit_years")
                if (packYears != null && smoking != "Не курил(а)") {
                    add("history_smoking_start_age")
                    // Only the field actually used for the daily count is listed as an input,
                    // which is what the duplicate-input check compares.
                    add(if (average != null) "history_smoking_average" else "risk_cigarettes")
                    if (a.optString("history_smoking_pauses").isNotBlank()) add("history_smoking_pauses")
                }
            }
            val note = if (packYears == null) "Стаж не указан: учтён только статус." else {
                "Стаж: ${"%.1f".format(packYears)} пачка-лет. " +
                    if (average == null && smoking != "Не курил(а)") "Среднее количество за стаж приближено указанным числом сигарет." else ""
            }
            // Exactly one of the three status indicators is 1, since the statuses exclude each
            // other. The pack-years term is the score at the person's value minus the score at the
            // curve center. x is the age at which risk is evaluated.
            out += JointGroup("smoking", "Курение", inputs, note) { x ->
                binaryScore(m, "SmokeCurrentC", if (smoking == "Курю сейчас") 1.0 else 0.0, x) +
                    binaryScore(m, "SmokeFormer0to5C", if (smoking == "Бросил(а)" && quit!! <= 5) 1.0 else 0.0, x) +
                    binaryScore(m, "SmokeFormer5PlusC", if (smoking == "Бросил(а)" && quit!! > 5) 1.0 else 0.0, x) +
                    (packYears?.let { curveScore(m, "PackYearsC", it, x) - curveScore(m, "PackYearsC", m.getJSONObject("curves").getJSONObject("PackYearsC").getDouble("center"), x) } ?: 0.0)
            }
        } else missing += "Курение: статус и срок отказа"

        val height = a.number("height", 50.0..250.0)
        val weight = a.number("weight", 15.0..400.0)
        if (height != null && weight != null) {
            // BMI in kg/m². For example, 180 cm and 81 kg give 81 / 1.8² = 25.0, the upper edge of
            // the zero band in bodyRisk.
            val bmi = weight / (height / 100.0).pow(2)
            // Each input can pass its own range while the pair is implausible, such as 250 cm with
            // 15 kg, so the ratio is checked separately.
            require(bmi in 10.0..70.0) { "Проверьте рост и вес" }
            out += JointGroup(
                "body",
                "Рост и вес",
                listOf("height", "weight"),
                "ИМТ ${"%.1f".format(bmi)}. Адаптация: в диапазоне 18,5–25 поправка нулевая; вне него учитывается только повышение риска по опубликованной кривой относительно ближайшей границы. Наблюдаемая защитная связь избыточного веса не используется. Нулевой эффект не означает отсутствие риска; за пределами исследованного диапазона используется крайнее значение.",
            ) { x -> bodyRisk(m, bmi, x) - bodyRisk(m, centerOf(m, "BMIC"), x) }
        } else missing += "Рост и вес"

        val movement = listOf("risk_walk_minutes", "risk_moderate_minutes", "risk_vigorous_minutes")
        // A blank duration makes the whole group missing, while a typed 0 counts.
        val minutes = movement.map { a.number(it, 0.0..10080.0) }
        if (minutes.all { it != null }) {
            require(minutes.sumOf { it!! } <= 10080.0) { "Время активности превышает неделю" }
            // Weekly minutes × MET / 60 / 7 gives MET-hours per day, hence 420. Example: 150
            // minutes walking plus 60 moderate gives (450 + 240) / 420 ≈ 1.64.
            val met = (3.0 * minutes[0]!! + 4.0 * minutes[1]!! + 8.0 * minutes[2]!!) / 420.0
            out += JointGroup("activity", "Физическая активность", movement,
                "Ходьба и нагрузка объединены в один показатель MET·ч/сутки. Шаги, дача и бытовые дела не дают повторной прибавки.") { x -> curveScore(m, "PhysicalActivityC", met, x) - curveScore(m, "PhysicalActivityC", centerOf(m, "PhysicalActivityC"), x) }
        } else missing += "Минуты ходьбы, умеренной и интенсивной нагрузки"

        // AlcoholRisk gives an optional group and its own missing labels. Both are merged, so the
        // final checks cover alcohol inputs too.
        val alcohol = AlcoholRisk.group(a, sex, age)
        alcohol.first?.let(out::add)
        missing += alcohol.second

        val fruit = a.number("risk_fruit", 0.0..20.0)
        val salad = a.number("risk_salad", 0.0..20.0)
        val combined = a.number("vegetables_total", 0.0..20.0)
        // The combined field takes precedence. The three separate vegetable fields are read only
        // when it is blank, and all three must then be present.
        val oldVeg = if (combined == null) {
            listOf("risk_potato", "risk_carrot", "risk_other_veg").map { a.number(it, 0.0..20.0) }
        } else emptyList()
        val veg = combined
            ?: oldVeg.takeIf { it.size == 3 && it.all { c -> c != null } }?.sumOf { c -> c!! }
        if (fruit != null && salad != null && veg != null) {
            val inputs = listOf("risk_fruit", "risk_salad") + if (combined != null) listOf("vegetables_total") else listOf("risk_potato", "risk_carrot", "risk_other_veg")
            // Computed once, because the lambda ignores x and returns this same value at every
            // age.
            val log = foodLogRisk(fruit + salad + veg)
            out += JointGroup("nutrition", "Фрукты и овощи", inputs, "Одна общая поправка по Wang et al., BMJ 2014. Частота приближена числу порций (около 80 г), состав овощей не различается. Условный справочный уровень LifeTime — 2 порции/день; выше 5 дополнительный эффект не начисляется. Отдельных прибавок за сахар, хлеб и каждый овощ нет. Совместная калибровка с MPoRT не проверена.") { log }
        } else missing += "Количество фруктов, зелёного салата и остальных овощей"

        // Adds only a note. The epilepsy answer can still enter the health group if the female
        // model has an EpilepsyC_cat center.
        if (sex == "female" && a.optString("risk_epilepsy") == "Да") {
            missing += "Эпилепсия: в исходной модели для женщин отдельный коэффициент отсутствует"
        }

        // Keeps diagnoses the model has a center for and whose answer is explicitly yes or no.
        // Blank answers are dropped rather than treated as no.
        val disease = listOf("risk_diabetes" to "DiabetesC", "risk_heart" to "HeartDisC", "risk_stroke" to "StrokeC", "risk_cancer" to "ActiveCancerC", "risk_hypertension" to "HypertensionC", "risk_copd" to "COPDC", "risk_mood" to "MoodC", "risk_dementia" to "DementiaC", "risk_epilepsy" to "EpilepsyC").filter {
            m.getJSONObject("centers").has("${it.second}_cat") && a.optString(it.first) in listOf("Да", "Нет")
        }
        if (disease.isNotEmpty()) out += JointGroup("health", "Здоровье по анкете", disease.map { it.first }, "Подтверждённые диагнозы объединены в одну группу совместной модели. Отрицательный возрастной коэффициент заболевания не даёт прибавки лет. Семейные случаи не считаются личным диагнозом. Ответы «Нет» отличаются от отсутствующих ответов; стадии и лечение не моделируются.") { x -> disease.sumOf { (id, base) -> binaryScore(m, base, if (a.optString(id) == "Да") 1.0 else 0.0, x) } }
        else missing += "Подтверждённые заболевания"

        val extended = ExtendedRisk.groups(a, age)
        out += extended.first
        missing += extended.second
        // Duplicate ids would make the lookup by id in smokingScenario ambiguous.
        require(out.map { it.id }.distinct().size == out.size)
        require(out.flatMap { it.inputs }.let { it.distinct().size == it.size }) { "Один ответ учтён дважды" }
        return out to missing
    }

    /**
     * Blank or absent answers give null, and a comma is accepted as the decimal separator.
     * Unparsable, infinite, NaN or out-of-range values throw IllegalArgumentException. The message
     * names the schema label for the key, or the key itself when the schema lacks it.
     */
    private fun JSONObject.number(key: String, range: ClosedFloatingPointRange<Double>): Double? {
        val raw = optString(key).trim()
        if (raw.isBlank()) return null
        val value = raw.replace(',', '.').toDoubleOrNull()
        require(value != null && value.isFinite() && value in range) {
            val label = SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == key }?.label ?: key
            "Проверьте ответ: $label"
        }
        return value
    }

    private fun centerOf(m: JSONObject, base: String): Double = m.getJSONObject("curves").getJSONObject(base).getDouble("center")

    /**
     * Zero for BMI from 18.5 to 25. Outside that band, it is the curve score relative to the
     * nearer boundary, floored at zero. Example: BMI 30 gives curve(30) − curve(25) if positive,
     * else 0.
     */
    private fun bodyRisk(m: JSONObject, value: Double, x: Double): Double = when {
        value < 18.5 -> max(0.0, curveScore(m, "BMIC", value, x) - curveScore(m, "BMIC", 18.5, x))
        value > 25.0 -> max(0.0, curveScore(m, "BMIC", value, x) - curveScore(m, "BMIC", 25.0, x))
        else -> 0.0
    }

    /**
     * Sums the groups' log risks and annual hazards at each age. The horizon is 85 or the largest
     * extraUntilAge, whichever is greater. smokingScenario uses this for counterfactual statuses.
     */
    fun adjust(baseline: LifeEstimate, age: Double, groups: List<JointGroup>): LifeEstimate =
        PersonalRisk.adjust(
            baseline,
            age,
            { x -> groups.sumOf { it.logRisk(x) } },
            0.25,
            { x -> groups.sumOf { it.annualHazard(x) } },
            max(85.0, groups.maxOfOrNull { it.extraUntilAge } ?: 85.0),
            groups.map { it.extraUntilAge },
        )

    /**
     * Ages outside 20–79 or an unknown sex code return the baseline with status not_applicable. No
     * scorable group returns the baseline with insufficient_data. Otherwise the result is the
     * estimate with all groups applied, plus per-group rows. The factor audit is built once
     * without rows, then replaced once rows exist.
     */
    @Throws(JSONException::class)
    fun evaluate(a: JSONObject, sexCode: String, age: Double, baseline: LifeEstimate, asset: JSONObject): PersonalResult {
        val sourceUrl = asset.getString("source_url")
        val result = JSONObject().put("model_version", VERSION).put("baseline_expected_years", baseline.expectedYears)
            .put("source_url", sourceUrl)
        if (age < 20 || age >= 80 || sexCode !in listOf("SEX_MLE", "SEX_FMLE")) {
            return PersonalResult(
                baseline,
                result.put("status", "not_applicable").put("reason", "Расчёт по анкете доступен в возрасте 20–79 лет при указанном поле").put("factor_audit", FactorAudit.build(a, emptyList(), emptyList(), JSONArray(), "Для расчёта нужен возраст 20–79 лет и указанный пол.")),
            )
        }
        val sex = if (sexCode == "SEX_MLE") "male" else "female"
        val (groups, missing) = groups(a, sex, age, asset)
        result.put("missing", JSONArray(missing)).put("factor_count", groups.size).put("total_factors", FactorAudit.domains.size)
        result.put("factor_audit", FactorAudit.build(a, groups, missing, JSONArray()))
        if (groups.isEmpty()) return PersonalResult(
            baseline,
            result.put("status", "insufficient_data").put("reason", "Добавьте ответы для персонального расчёта"),
        )
        val n = groups.size
        // Bit i of a mask means group i is applied, and full has all n bits set. Example: n = 3
        // gives masks 0..7, with full = 7. This costs 2^n − 1 calls to PersonalRisk.adjust.
        val full = (1 shl n) - 1
        val coalition = DoubleArray(1 shl n)
        coalition[0] = baseline.expectedYears
        var fullEstimate: LifeEstimate? = null
        // Keyed by age. The first n entries hold each group's log risk and the next n its annual
        // hazard, so each lambda runs once per age rather than once per mask.
        val treatmentCache = mutableMapOf<Double, DoubleArray>()
        fun risks(x: Double): DoubleArray = treatmentCache.getOrPut(x) {
            DoubleArray(n * 2) { i -> if (i < n) groups[i].logRisk(x) else groups[i - n].annualHazard(x) }
        }
        // offset 0 sums log risks and offset n sums hazards, for the groups whose bits are set.
        fun sumRisks(mask: Int, x: Double, offset: Int): Double {
            val values = risks(x)
            var sum = 0.0
            for (i in 0 until n) if (mask and (1 shl i) != 0) sum += values[i + offset]
            return sum
        }
        val horizon = max(85.0, groups.maxOfOrNull { it.extraUntilAge } ?: 85.0)
        // Masks run up to full, so fullEstimate is assigned before the rows read it.
        for (mask in 1..full) {
            val estimate = PersonalRisk.adjust(
                baseline,
                age,
                { x -> sumRisks(mask, x, 0) },
                0.25,
                { x -> sumRisks(mask, x, n) },
                horizon,
                groups.map { it.extraUntilAge },
            )
            coalition[mask] = estimate.expectedYears
            if (mask == full) fullEstimate = estimate
        }
        fun factorial(k: Int) = (1..k).fold(1.0) { acc, i -> acc * i }
        val rows = JSONArray()
        groups.forEachIndexed { i, group ->
            // Shapley value over all coalitions not containing this group
            val attribution = (0..full).filter { mask -> mask and (1 shl i) == 0 }.sumOf { mask ->
                val size = Integer.bitCount(mask)
                // Weight |S|!(n−|S|−1)!/n! times the gain from adding group i to S. With n = 2,
                // group 0 gets ½(v{0} − v{}) + ½(v{0,1} − v{1}). The attributions of all groups
                // add up to coalition[full] − baseline.
                factorial(size) * factorial(n - size - 1) / factorial(n) * (coalition[mask or (1 shl i)] - coalition[mask])
            }
            // scenario_delta_years is the full estimate minus the estimate with only this group
            // left out. It differs from allocated_delta_years whenever group effects do not add.
            val row = JSONObject().put("id", group.id).put("title", group.title).put("inputs", JSONArray(group.inputs))
                .put("terms", JSONArray()).put("note", group.note)
                .put("allocated_delta_years", attribution)
                .put("scenario_delta_years", fullEstimate!!.expectedYears - coalition[full xor (1 shl i)])
                .put("current_expected_years", fullEstimate.expectedYears)
                .put("reference_expected_years", coalition[full xor (1 shl i)])
                .put("reference_label", "При справочном уровне этой группы")
            if (group.id == "smoking") {
                row.put(
                    "never_smoked_expected_years",
                    smokingScenario(a, sexCode, age, asset, baseline, groups, "Не курил(а)"),
                )
                // The continued-smoking scenario is added only for former smokers.
                if (a.optString("risk_smoking") == "Бросил(а)") row.put(
                    "continued_smoking_expected_years",
                    smokingScenario(a, sexCode, age, asset, baseline, groups, "Курю сейчас"),
                )
            }
            rows.put(row)
        }
        return PersonalResult(
            fullEstimate!!,
            result.put("factor_audit", FactorAudit.build(a, groups, missing, rows)).put("status", "experimental")
                .put("expected_years", fullEstimate.expectedYears)
                .put("factors", rows)
                .put("additive_attribution", true)
                .put("region_used", false)
                .put(
                    "assumptions",
                    "Исследовательская модель LifeTime v4. Страновая таблица ВОЗ плюс MPoRT v2, отдельные связи питания, алкоголя, длительности сна и социальных связей со смертностью; для катания — дополнительная интенсивность смертельной травмы на планируемый срок. Совместная независимость этих источников не доказана. Сон сравнивается с 7 часами, социальные связи — с индексом 0–1; это не средние показатели страны. Для новых факторов приняты постоянные привычки и перенос наблюдаемой связи на оставшийся срок — эти допущения не валидированы. Алкоголь: JAMA 2023 и EPIC 2014; история дозы приближена ответами анкеты. Используется большая текущая или историческая поправка, без сложения. Это отдельное допущение LifeTime, не проверенная совместная модель. Перенос и сочетание моделей не откалиброваны для России. Неизвестные группы не меняют основу. Региональной поправки нет. Вклады распределены методом Шепли; это объяснение модели, не причинно потерянные или приобретённые годы.",
                ),
        )
    }

    /**
     * Gives expected years with only the smoking status changed. The answers are copied via their
     * JSON text, so the caller's object stays unmodified. The smoking group is rebuilt under the
     * new status and swapped into the existing groups.
     */
    private fun smokingScenario(
        a: JSONObject,
        sexCode: String,
        age: Double,
        asset: JSONObject,
        baseline: LifeEstimate,
        groups: List<JointGroup>,
        status: String,
    ): Double {
        val changed = JSONObject(a.toString()).put("risk_smoking", status)
        // Rerunning groups re-validates every answer. For "Курю сейчас", pack-years stop
        // subtracting quit years, so exposure runs up to the current age.
        val changedGroup = groups(
            changed,
            if (sexCode == "SEX_MLE") "male" else "female",
            age,
            asset,
        ).first.first { it.id == "smoking" }
        // Only the smoking group changes; the other groups are reused as already computed.
        return adjust(baseline, age, groups.filterNot { it.id == "smoking" } + changedGroup).expectedYears
    }
}
