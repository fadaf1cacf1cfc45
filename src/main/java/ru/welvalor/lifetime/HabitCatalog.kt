/*
 * Ranks a fixed catalogue of habit suggestions against a user's survey answers. rank first copies
 * the answers and derives normalised keys (smoking, alcohol, diagnoses, loneliness, vegetables,
 * fruit) from the more specific survey fields. It then computes flags for smoking, drinking,
 * dependence, medical conditions, age and abstinence. isApplicable uses these flags to drop ideas
 * that do not fit, and the remaining ideas get a score and an evidence sentence. denied,
 * isExplicitNo and isZero are the shared rules that decide what counts as a "no" or a zero answer.
 */
package ru.welvalor.lifetime

import java.time.LocalDate

object HabitCatalog {
    /**
     * Catalogue order matters because rank derives some scores from each idea's list position. The
     * fourth argument is the group that rank and isApplicable compare, and the fifth is the answer
     * key read through h.field.
     */
    val all = listOf(
        HabitIdea("smoke_plan", "Подготовить отказ от курения", "Обсудите со специалистом план отказа и доступную поддержку.", "tobacco", "smoking"),
        HabitIdea("smoke_triggers", "Заметить тягу к курению", "Запишите ситуации, в которых хочется курить, и подходящую замену действию.", "tobacco", "smoking"),
        HabitIdea("smoke_support", "Найти поддержку при отказе", "Выберите человека или службу помощи, к которым сможете обратиться.", "tobacco", "smoking"),
        HabitIdea("smoke_home", "Дом без табачного дыма", "Договоритесь не курить в помещении и автомобиле.", "tobacco", "smoking"),
        HabitIdea("smoke_followup", "Проверить план отказа", "Отметьте, что помогло, и обсудите трудности без наказаний за срыв.", "tobacco", "smoking"),
        HabitIdea("alcohol_help", "Обсудить употребление алкоголя", "При зависимости или симптомах отмены сначала нужна медицинская помощь: не планируйте резкую отмену самостоятельно.", "alcohol", "alcohol_dependence"),
        HabitIdea("alcohol_log", "Записать употребление алкоголя", "Отмечайте вид, объём, крепость и обстоятельства употребления.", "alcohol", "alcohol"),
        HabitIdea("alcohol_choice", "Выбрать безалкогольный вариант", "Если нет зависимости и симптомов отмены, заранее выберите безалкогольный напиток для встречи.", "alcohol", "alcohol"),
        HabitIdea("alcohol_plan", "Подготовить план снижения алкоголя", "Обсудите безопасный план; при зависимости не меняйте употребление резко без врача.", "alcohol", "alcohol"),
        HabitIdea("alcohol_social", "Встреча без алкоголя", "Предложите совместное занятие, не связанное с алкоголем.", "alcohol", "alcohol"),
        HabitIdea("walk_start", "Начать прогулки", "Выберите короткую посильную прогулку и подходящее место. Длительность можно менять.", "activity", "steps"),
        HabitIdea("walk_regular", "Запланировать прогулки на неделю", "Найдите удобные дни и реалистичное время для движения.", "activity", "training"),
        HabitIdea("walk_break", "Перерыв в сидячей работе", "Во время удобного перерыва смените положение или немного пройдитесь.", "activity", "sedentary"),
        HabitIdea("walk_company", "Прогулка с близким", "Совместите прогулку с общением, если нагрузка вам подходит.", "activity", "family"),
        HabitIdea("walk_route", "Посильный пеший маршрут", "Подберите безопасный короткий участок привычного маршрута для ходьбы.", "activity", "steps"),
        HabitIdea("strength", "Подобрать силовую нагрузку", "Выберите подходящий уровень с учётом опыта и ограничений; при заболеваниях согласуйте нагрузку.", "activity", "training"),
        HabitIdea("balance", "Подобрать упражнения на равновесие", "Начинайте с безопасного варианта рядом с опорой; при риске падения обсудите занятия со специалистом.", "activity", "training"),
        HabitIdea("activity_comfort", "Проверить переносимость нагрузки", "Отметьте самочувствие. При боли в груди, необычной одышке или предобмороке прекратите нагрузку и обратитесь за помощью.", "activity", "restrictions"),
        HabitIdea("household_move", "Учесть движение во время быта", "Отметьте длительность и интенсивность уборки; она не вычитается из срока жизни и не считается второй раз в бюджете.", "activity", "cleaning_hours_week"),
        HabitIdea("activity_review", "Подвести итог активности", "Сравните свои записи за неделю, учитывая дни без телефона и неполные данные.", "activity", "training"),
        HabitIdea("vegetables", "Добавить овощи", "Выберите подходящие вам овощи для обычного приёма пищи с учётом переносимости и назначенного питания.", "nutrition", "vegetables"),
        HabitIdea("fruit", "Выбрать цельный фрукт", "Если подходит вашему рациону, выберите цельный фрукт вместо сладкого напитка.", "nutrition", "fruit"),
        HabitIdea("wholegrains", "Попробовать цельнозерновой продукт", "Замените один привычный продукт подходящим цельнозерновым вариантом.", "nutrition", "grains"),
        HabitIdea("legumes", "Добавить бобовые", "Выберите доступное блюдо с бобовыми, если нет ограничений и оно хорошо переносится.", "nutrition", "legumes"),
        HabitIdea("nuts", "Выбрать несолёные орехи", "Рассмотрите небольшую порцию подходящих орехов, если нет аллергии и противопоказаний.", "nutrition", "legumes"),
        HabitIdea("sweet_drinks", "Сократить сладкие напитки", "Выберите несладкую замену привычному напитку; учитывайте ограничения по жидкости.", "nutrition", "sweet_drinks"),
        HabitIdea("sugar_label", "Проверить сахар на этикетке", "Сравните содержание сахара в двух привычных продуктах, учитывая размер порции.", "nutrition", "added_sugar"),
        HabitIdea("salt_label", "Проверить соль на этикетке", "Сравните содержание соли в привычных продуктах; не меняйте назначенный врачом рацион самостоятельно.", "nutrition", "salt"),
        HabitIdea("processed_meat", "Заменить переработанное мясо", "Подберите подходящий источник белка вместо одной порции колбасы или сосисок.", "nutrition", "meat"),
        HabitIdea("food_plan", "Спланировать доступные блюда", "Составьте небольшой список продуктов с учётом бюджета, предпочтений и ограничений.", "nutrition", "nutrition_preferences"),
        HabitIdea("sleep_log", "Вести записи сна", "Отмечайте время отхода ко сну, пробуждения и самочувствие. Отсутствие активности телефона не доказывает сон.", "sleep", "sleep"),
        HabitIdea("sleep_routine", "Подобрать устойчивый режим сна", "Выберите реалистичное время подъёма с учётом работы и потребности в отдыхе.", "sleep", "sleep"),
        HabitIdea("sleep_caffeine", "Проверить влияние кофеина", "Запишите время кофе, чая и энергетиков и сравните с качеством сна.", "sleep", "coffee_tea"),
        HabitIdea("sleep_space", "Подготовить место для сна", "По возможности уменьшите мешающий свет и шум, выберите комфортную температуру.", "sleep", "sleep"),
        HabitIdea("sleep_help", "Обсудить нарушения сна", "Если мешают храп, остановки дыхания, бессонница или выраженная сонливость, обратитесь к врачу.", "sleep", "sleep"),
        HabitIdea("family_time", "Запланировать время с близкими", "Выберите посильный формат общения с человеком, который вам важен.", "social", "family"),
        HabitIdea("parents_time", "Связаться с родителями", "Если это возможно и желанно, запланируйте разговор или встречу.", "social", "parents_hours_week"),
        HabitIdea("children_time", "Время с детьми или внуками", "Выберите совместное занятие, если у вас есть такая возможность.", "social", "children_hours_week"),
        HabitIdea("support", "Обратиться за поддержкой", "При ощущении одиночества или перегрузки выберите доверенного человека или специалиста.", "social", "loneliness"),
        HabitIdea("rest_time", "Запланировать отдых", "Выделите время на занятие, которое помогает вам восстановиться.", "social", "rest"),
        HabitIdea("social_log", "Посмотреть время в соцсетях", "Запишите фактическое время и выберите, хотите ли что-то изменить. Это не оценка вашей ценности.", "digital", "social_hours_week"),
        HabitIdea("social_notifications", "Убрать лишние уведомления", "Отключите необязательные уведомления в удобное время.", "digital", "social_hours_week"),
        HabitIdea("social_window", "Выделить время для соцсетей", "Если хотите, выберите подходящие окна для просмотра без жёстких запретов.", "digital", "social_hours_week"),
        HabitIdea("social_meeting", "Встреча без отвлечений", "По взаимному желанию отложите телефоны на время разговора.", "digital", "social_hours_week"),
        HabitIdea("work_breaks", "Спланировать рабочие перерывы", "Учтите рабочие условия и возможность сменить позу или отдохнуть.", "work", "work"),
        HabitIdea("work_load", "Обсудить нагрузку на работе", "Запишите вредные факторы и доступные способы защиты; при необходимости обратитесь к специалисту по охране труда.", "work", "work"),
        HabitIdea("doctor_plan", "Уточнить план наблюдения", "Согласуйте с врачом подходящие обследования по возрасту и рискам, без набора анализов на всякий случай.", "prevention", "checkup_last"),
        HabitIdea("medicine_list", "Обновить список лекарств", "Запишите назначенные препараты, дозы и добавки для обсуждения с врачом; не меняйте лечение самостоятельно.", "prevention", "medicines"),
        HabitIdea("health_questions", "Подготовить вопросы врачу", "Соберите вопросы о диагнозах, лечении и допустимых изменениях образа жизни.", "prevention", "diagnoses"),
        HabitIdea("water_check", "Уточнить качество питьевой воды", "Если качество неизвестно, проверьте официальные сведения поставщика или обсудите анализ. Бренд воды сам по себе ничего не гарантирует.", "prevention", "water_analysis")
    )

    // True for blank answers, known "no" answers and answers starting with a negating phrase
    private fun denied(value: String): Boolean {
        // The answer is trimmed and lowercased before matching, so "  НЕТ " counts as a refusal;
        // "не знаю" also counts as denied here.
        val v = value.trim().lowercase()
        // The first list must match exactly. The second also accepts a phrase followed by a space,
        // comma or period, so "не курю уже год" and "бросил, давно" are denied but "некурящий" is
        // not.
        return v.isBlank() || v in listOf("нет", "0", "не употребляю", "не курю", "никогда", "не знаю", "здоров", "здорова", "нет диагнозов", "нет ограничений", "отсутствуют") ||
                listOf("не курю", "не курил", "не курила", "не пью", "не употребляю", "бросил", "бросила", "не принимаю", "не пользуюсь", "не работаю").any { v == it || v.startsWith("$it ") || v.startsWith("$it,") || v.startsWith("$it.") }
    }

    /**
     * Returns only applicable ideas, sorted by score from highest to lowest, with ties ordered by
     * label; rawAnswers itself is never modified.
     */
    fun rank(rawAnswers: Map<String, String>): List<RankedHabit> {
        // A mutable copy lets derived keys be written without changing the caller's map, and later
        // checks read the copy.
        val answers = rawAnswers.toMutableMap()
        // Maps the radio options onto the free-text smoking key; any other value leaves smoking as
        // the user typed it.
        when (answers["risk_smoking"]) {
            "Не курил(а)" -> answers["smoking"] = "Нет"
            "Курю сейчас" -> answers["smoking"] = "Да"
            "Бросил(а)" -> answers["smoking"] = "Бросил"
        }
        // A comma decimal is accepted: "2,5" becomes 2.5 and sets alcohol to "Употребляю", which
        // denied does not match. "0" sets "Нет", and negative or unparsable values leave alcohol
        // untouched.
        answers["risk_alcohol_week"]?.replace(',', '.')?.toDoubleOrNull()?.let { if (it >= 0.0) answers["alcohol"] = if (it == 0.0) "Нет" else "Употребляю" }
        // Any "Да" among these risk answers overwrites diagnoses with text that denied does not
        // match, which makes medical true below.
        if (listOf("risk_diabetes", "risk_heart", "risk_stroke", "risk_cancer").any { answers[it] == "Да" })
            answers["diagnoses"] = "Указаны подтверждённые заболевания"
        // A missing key becomes an empty string, which denied treats as a "no", so an unanswered
        // question never raises these flags.
        val smoke = !denied(answers["smoking"].orEmpty())
        val alcohol = !denied(answers["alcohol"].orEmpty())
        val dependence = !denied(answers["alcohol_dependence"].orEmpty())
        val medical = listOf("diagnoses", "cancer", "hiv", "restrictions").any { !denied(answers[it].orEmpty()) }
        // Age is null when birth_date is absent, because the !! throws inside runCatching, or when
        // it is not an ISO date that LocalDate.parse accepts; the age rules then stay off.
        val age = runCatching { LifeEngine.age(LocalDate.parse(answers["birth_date"]!!), LocalDate.now()) }.getOrNull()
        // A valid weekly amount decides abstinence; otherwise fall back to explicit "no" answers or a quit history
        val currentDrinks = rawAnswers["risk_alcohol_week"]?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
        // A reported amount always decides, so "3" means not abstaining even if alcohol says
        // "нет". Without a valid amount, an explicit no on either key or a positive quit history
        // such as "1,5" years means abstaining.
        val abstains = if (currentDrinks != null) currentDrinks == 0.0 else isExplicitNo(answers, "risk_alcohol_week") || isExplicitNo(answers, "alcohol") || (rawAnswers["history_alcohol_quit_years"]?.replace(',', '.')?.toDoubleOrNull()?.let { it > 0.0 } == true)
        // "Никогда" becomes "Нет" so that isExplicitNo hides the support idea; any other frequency
        // is copied as it is and keeps that idea.
        answers["loneliness_frequency"]?.let { answers["loneliness"] = if (it == "Никогда") "Нет" else it }
        // A single vegetables_total answer replaces the three separate vegetable fields;
        // risk_salad is always included.
        val nutritionInputs = if (!answers["vegetables_total"].isNullOrBlank()) listOf("risk_salad", "vegetables_total") else listOf("risk_salad", "risk_potato", "risk_carrot", "risk_other_veg")
        // Vegetables is derived only when every input parses as a number, so one blank field
        // leaves any raw vegetables answer in place. A total of 0 gives "0", which triggers the
        // vegetable boost below.
        if (nutritionInputs.all { answers[it]?.replace(',', '.')?.toDoubleOrNull() != null }) {
            val total = nutritionInputs.sumOf { answers[it]!!.replace(',', '.').toDouble() }
            answers["vegetables"] = if (total == 0.0) "0" else "Указаны овощи"
        }
        answers["risk_fruit"]?.let { answers["fruit"] = it }
        // The index i is the position in the whole catalogue, so filtered-out ideas still take up
        // indices.
        return all.mapIndexedNotNull { i, h ->
            if (!isApplicable(abstains, smoke, dependence, alcohol, answers, medical, h)) return@mapIndexedNotNull null
            // Base score is 10, or 20 when the idea's linked field was answered. The evidence then
            // names the survey label for that field, or the raw key if no schema field matches.
            var score = 10
            var evidence = "Общая идея — выберите, подходит ли она вам"
            if (!answers[h.field].isNullOrBlank()) { score += 10; evidence = "Связано с вашим ответом в анкете: ${SurveySchema.sections.flatMap { it.fields }.firstOrNull { it.key == h.field }?.label ?: h.field}" }
            // The rules run in order and each later match overwrites the score and evidence, so
            // this order sets precedence; maxOf and minOf rules only raise or cap the score.
            if (h.group == "tobacco" && !smoke) { score = -20; evidence = "Не является приоритетом: активное курение не указано" }
            if (h.group == "alcohol" && !alcohol && !dependence) { score = -15; evidence = "Не является приоритетом: употребление алкоголя не указано" }
            // Smokers get tobacco ideas in catalogue order: smoke_plan at index 0 scores 100 and
            // smoke_followup at index 4 scores 96.
            if (h.group == "tobacco" && smoke) { score = 100 - i; evidence = "Вы указали курение: предлагаем поддержку отказа" }
            // Drinking ideas score 85 minus their index, so alcohol_log at index 6 scores 79 and
            // alcohol_social at index 9 scores 76.
            if (h.group == "alcohol" && alcohol) { score = 85 - i; evidence = "Вы указали употребление алкоголя" }
            // 150 and 145 are the highest fixed scores, so these medical-first ideas lead the list
            // when they apply.
            if (dependence && h.id == "alcohol_help") { score = 150; evidence = "Указаны зависимость или симптомы отмены: сначала медицинская помощь" }
            if (medical && h.id == "health_questions") { score = 145; evidence = "Вы указали заболевание или ограничения: сначала согласуйте изменения" }
            // Steps are trimmed but commas are not converted, and only values from 0 to 3999
            // qualify. Activity ideas sit at indices 10 to 19, so 65 - i / 10 gives 64 for each of
            // them by integer division.
            if (h.group == "activity" && (answers["steps"]?.trim()?.toDoubleOrNull()?.let { it in 0.0..3999.0 } == true)) { score = maxOf(score, 65 - i / 10); evidence = "Вы указали небольшое число шагов; предлагается посильное движение, а не обязательная норма" }
            // This checks the derived or raw vegetables answer; "0" from the sum above, or text
            // containing "мало" or "редко", sets the score to 75.
            if (h.id == "vegetables" && (answers[h.id].orEmpty().lowercase().let { it.contains("мало") || it.contains("редко") || it == "0" || it == "нет" })) { score = 75; evidence = "В анкете указано мало овощей" }
            if (dependence && h.group == "alcohol" && h.id != "alcohol_help") { score = minOf(score, 15); evidence = "При зависимости не используйте самостоятельную отмену; сначала обсудите план со специалистом" }
            // Coming after the step rule, this lifts balance, strength and activity_comfort to at
            // least 70 for users aged 65 and over, above the step-based 64.
            if (age != null && age >= 65 && h.id in listOf("balance", "strength", "activity_comfort")) { score = maxOf(score, 70); evidence = "Для возраста 65+ важны подходящая нагрузка, равновесие и профилактика падений; без обязательной дистанции" }
            // The threshold uses the age from LifeEngine.age; at 45 or older, doctor_plan is
            // raised to at least 60.
            if (age != null && age >= 45 && h.id == "doctor_plan") { score = maxOf(score, 60); evidence = "В вашем возрасте полезно уточнить индивидуальный план профилактики; частота обследований не назначается автоматически" }
            RankedHabit(h, score, evidence)
        }.sortedWith(compareByDescending<RankedHabit> { it.score }.thenBy { it.idea.title })
    }

    /**
     * True only for an answer that parses to exactly zero, with a comma allowed; blank, missing or
     * text answers give false.
     */
    private fun isZero(answers: Map<String, String>, key: String) = answers[key]?.trim()?.replace(',', '.')?.toDoubleOrNull() == 0.0

    /**
     * An explicit no needs a non-blank denial other than "не знаю", so unanswered or unknown
     * questions keep an idea visible.
     */
    private fun isExplicitNo(answers: Map<String, String>, key: String): Boolean {
        return !answers[key].isNullOrBlank() && denied(answers[key].orEmpty()) && answers[key]?.trim()?.lowercase() != "не знаю"
    }

    /**
     * The first matching rule decides, so order matters: the abstention check runs before every
     * other alcohol rule, including the one for alcohol_help.
     */
    private fun isApplicable(
        abstains: Boolean,
        smoke: Boolean,
        dependence: Boolean,
        alcohol: Boolean,
        answers: Map<String, String>,
        medical: Boolean,
        h: HabitIdea
    ): Boolean {
        if (h.group == "alcohol" && abstains) return false
        if (h.group == "tobacco") return smoke
        if (h.id == "alcohol_help") return dependence
        if (h.group == "alcohol") return alcohol && !dependence
        // These diet ideas stay visible unless the linked answer is an explicit no; a missing
        // answer keeps them.
        if (h.id == "sweet_drinks") return !isExplicitNo(answers, "sweet_drinks")
        if (h.id == "sugar_label") return !isExplicitNo(answers, "added_sugar")
        if (h.id == "processed_meat") return !isExplicitNo(answers, "meat")
        // Digital ideas are hidden when weekly hours are exactly 0 or the answer is an explicit
        // no.
        if (h.group == "digital") return !isZero(answers, "social_hours_week") && !isExplicitNo(answers, "social_hours_week")
        // Work hours of 0 or a work answer such as "не работаю" hide the work ideas.
        if (h.group == "work") return !isZero(answers, "work_hours_week") && !isExplicitNo(answers, "work")
        // Unlike the explicit-no rules, denied treats a blank answer as a no, so medicine_list
        // needs a non-empty, non-denied medicines answer.
        if (h.id == "medicine_list") return !denied(answers["medicines"].orEmpty())
        if (h.id == "health_questions") return medical
        if (h.id == "sleep_help") {
            val s = answers["sleep"]
            // The sleep answer must be non-denied and contain one of these word stems, so "сильный
            // храп" shows the idea and "сплю хорошо" does not.
            return !denied(s.orEmpty()) && listOf("храп", "бессон", "апноэ", "сонлив", "пробуж").any { answers["sleep"].orEmpty().lowercase().contains(it) }
        }
        // Caffeine tracking is hidden only when both coffee_tea and energy_drinks are explicit
        // noes.
        if (h.id == "sleep_caffeine") return !isExplicitNo(answers, "coffee_tea") || !isExplicitNo(answers, "energy_drinks")
        // Hidden only for exactly zero cleaning hours; a missing or text answer keeps it.
        if (h.id == "household_move") return !isZero(answers, "cleaning_hours_week")
        if (h.id == "support") return !isExplicitNo(answers, "loneliness")
        if (h.id == "parents_time") {
            // Lowercased substring search, so "Родителей нет, есть брат" hides parents_time.
            val s = answers["family"].orEmpty().lowercase()
            return !s.contains("родителей нет") && !s.contains("родители умерли")
        }
        if (h.id == "children_time") {
            // The same substring search applies to children, accepting either word order of the
            // phrase.
            val s = answers["family"].orEmpty().lowercase()
            return !s.contains("детей нет") && !s.contains("нет детей")
        }
        // Ideas without a specific rule are always shown.
        return true
    }
}
