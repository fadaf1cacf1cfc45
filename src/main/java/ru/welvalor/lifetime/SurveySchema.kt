/*
 * Describes a questionnaire as a fixed, ordered list of titled sections. Each question field
 * carries a string key, a Russian label, an optional explanatory text, a required flag and, for
 * choice questions, a list of option strings. The list is created once, when the object is first
 * used, and never changes afterwards. sectionsFor builds a per-respondent view of it by reading
 * the answers already stored in a JSONObject under the same keys, so it has to be called again
 * whenever answers change. Field keys and option strings are the only link between the schema, the
 * stored answers and that filter, so they must match exactly.
 */
package ru.welvalor.lifetime

import java.time.LocalDate
import org.json.JSONObject

/**
 * A Kotlin object, so sections and sectionsFor belong to one shared instance that is initialised
 * on first access, and every caller sees the same list. The list is read-only, and sectionsFor
 * builds new SurveySection values instead of changing existing ones. Filtering for one respondent
 * therefore never changes what other callers get from sections.
 */
object SurveySchema {
    /**
     * Declared const val, so the compiler inlines this string wherever it is read. Code compiled
     * against an earlier value keeps the earlier text until it is recompiled. Nothing in this
     * object reads the value, and it has no effect on which fields sectionsFor returns.
     */
    const val version = "1.9-research-context"
    /**
     * List order is display order: sections appear as listed, fields inside each section appear in
     * the order given, and sectionsFor keeps both orders. Choice fields get their options as
     * literal strings, and stored answers are compared against those exact strings. Editing "Да"
     * or "На подготовленных трассах" here without editing sectionsFor silently changes which
     * follow-ups appear. Renaming a key that sectionsFor names has a similar effect: the field
     * falls into the else branch and is always shown. Keys should stay unique, because a duplicate
     * would read the same stored answer and follow the same visibility rule.
     */
    val sections = listOf(SurveySection("О вас",listOf(SurveyField("birth_date","Дата рождения","Обязательный вопрос. Выберите дату рождения для расчёта прогноза."),SurveyField("sex","Биологический пол для статистики","Можно оставить неизвестным"),SurveyField("birth_country","Страна рождения"),SurveyField("country","Страна проживания"),SurveyField("region","Регион"),SurveyField("moves","История переездов","Страны / регионы и годы"))),SurveySection("Показатели тела",listOf(SurveyField("height","Рост, см",required=true),SurveyField("weight","Вес, кг",required=true),SurveyField("waist","Талия, см",required=true),SurveyField("pressure","Артериальное давление","Систолическое / диастолическое, мм рт. ст.; дата"),SurveyField("pulse","Пульс в покое, уд/мин",required=true))),SurveySection("Чекапы и здоровье",listOf(
        SurveyField("family_history_maternal","Здоровье и долголетие по линии матери","Мама, её родители и другие кровные родственники: кто жив и сколько лет; для умерших — возраст и причина смерти, если известна. Важные болезни и возраст их появления. Неизвестное можно пропустить."),
        SurveyField("family_history_paternal","Здоровье и долголетие по линии отца","Папа, его родители и другие кровные родственники: кто жив и сколько лет; для умерших — возраст и причина смерти, если известна. Важные болезни и возраст их появления. Неизвестное можно пропустить."),
        SurveyField("checkup_frequency","Проходите ли чекапы и как часто?"),
        SurveyField("checkup_last","Дата последнего чекапа","ГГГГ-ММ-ДД или неизвестно"),
        SurveyField("checkup_tests","Какие обследования и анализы проходили?","Виды, даты, результаты; документы можно добавить в «Мои анализы»"),
        SurveyField("checkup_advice","Рекомендации врача и план наблюдения"),
        SurveyField("risk_diabetes","Врач диагностировал диабет?",options=listOf("Да","Нет")),
        SurveyField("risk_hypertension","Врач диагностировал гипертонию?",options=listOf("Да","Нет")),
        SurveyField("risk_copd","Врач диагностировал ХОБЛ или эмфизему?",options=listOf("Да","Нет")),
        SurveyField("risk_mood","Врач диагностировал расстройство настроения?","Например, депрессивное или биполярное расстройство. Обычное плохое настроение не означает диагноз.",options=listOf("Да","Нет")),
        SurveyField("risk_dementia","Врач диагностировал деменцию?",options=listOf("Да","Нет")),
        SurveyField("risk_epilepsy","Врач диагностировал эпилепсию?",options=listOf("Да","Нет")),
        SurveyField("risk_heart","Врач диагностировал заболевание сердца?",options=listOf("Да","Нет")),
        SurveyField("risk_stroke","Есть последствия перенесённого инсульта?",options=listOf("Да","Нет")),
        SurveyField("risk_cancer","Есть текущее онкологическое заболевание?","Общий фактор модели не учитывает тип, стадию и лечение и не заменяет прогноз онколога",options=listOf("Да","Нет")),
        SurveyField("family_cancer","Были ли случаи рака у ваших кровных родственников?","Ответьте независимо от того, было ли онкозаболевание у вас.",options=listOf("Да","Нет","Не знаю")),
        SurveyField("family_cancer_details","Что известно о случаях рака в семье?","Если были: кто из кровных родственников, по какой линии, вид рака и возраст постановки диагноза. Если случаев нет или сведений нет — пропустите."),
        SurveyField("cancer","Подробности онкологического заболевания","Если оно указано выше: тип, стадия, дата, лечение и ответ на него; можно пропустить"),
        SurveyField("hiv","ВИЧ-инфекция / СПИД, если есть","Раздельно: стадия, терапия, вирусная нагрузка, CD4 и даты; можно пропустить"),
        SurveyField("diagnoses","Диагнозы, стадии и даты"),
        SurveyField("surgeries","Операции, даты и последствия"),
        SurveyField("medicines","Лекарства и добавки","Название, дозировка, частота; не меняйте назначения самостоятельно"),
        SurveyField("restrictions","Ограничения, аллергии и непереносимости")
    )),SurveySection("Напитки и вода",listOf(SurveyField("water_ml","Обычная вода, мл в день",required=true),SurveyField("water_source","Источник воды","Водопровод, скважина, бутилированная, другой"),SurveyField("water_treatment","Фильтрация и обработка воды","Фильтр, замена картриджей, кипячение"),SurveyField("water_quality_checked","Проверяли ли качество воды, которую вы обычно пьёте?",options=listOf("Да","Нет","Не знаю")),SurveyField("water_analysis","Дата и результаты проверки питьевой воды","Если проверяли: укажите дату и известные результаты. Можно пропустить."),SurveyField("sweet_drinks","Сладкая газировка и другие сладкие напитки","Без соков, чая, кофе и энергетиков, указанных отдельно; мл за порцию и порций в неделю"),SurveyField("risk_juice","Фруктовые соки: сколько раз в день?","Укажите 0, если не пьёте",required=true),SurveyField("coffee_tea","Кофе и чай","Чашки, объём, сахар, время"),SurveyField("energy_drinks","Энергетики","Объём и частота")
    )),SurveySection("Сахар и питание",listOf(
        SurveyField("added_sugar","Добавленный сахар","Граммы / чайные ложки в день; отдельно от сахара в продуктах"),
        SurveyField("sweets","Сладости и выпечка","Порции, размер и частота"),
        SurveyField("risk_fruit","Фрукты: сколько раз в день?","Средняя частота за неделю: 7 раз в неделю = 1; 3 раза = 0,43. Без соков",required=true),
        SurveyField("risk_salad","Зелёный салат: сколько раз в день?","Не включайте эти же приёмы в другие овощи",required=true),
        SurveyField("vegetables_total","Овощи: сколько раз в день?","Вместе: картофель, морковь и другие овощи, без зелёного салата, указанного отдельно. Один приём со смесью овощей считайте один раз. 7 раз в неделю = 1 раз в день.",required=true),
        SurveyField("grains","Крупы и цельнозерновые продукты","Продукты, порции, частота"),
        SurveyField("legumes","Бобовые и орехи","Виды, порции, частота"),
        SurveyField("protein","Рыба, птица, яйца и другие белковые продукты","Виды, порции, частота"),SurveyField("meat","Красное и переработанное мясо","Раздельно: виды, порции, частота"),
        SurveyField("dairy","Молочные продукты","Виды, порции, частота"),
        SurveyField("fats","Масла, жиры и способ приготовления"),
        SurveyField("salt","Соль, солёные продукты и полуфабрикаты"),
        SurveyField("fast_food","Фастфуд и готовая еда","Порции и частота"),
        SurveyField("meal_pattern","Режим приёмов пищи","Обычное время еды и пропуски приёмов; продукты повторно перечислять не нужно"),
        SurveyField("nutrition_preferences","Предпочтения, доступность и бюджет питания")
    )),SurveySection("Активность и сон",listOf(SurveyField("steps","Шагов в день",required=true),SurveyField("risk_walk_minutes","Ходьба и прогулки, минут в неделю","Например, 30 минут ежедневно = 210. Если не ходите — 0. Не включайте то же время в следующие ответы",required=true),SurveyField("risk_moderate_minutes","Умеренная физическая нагрузка, минут в неделю","Дыхание учащается, но вы можете разговаривать. Без уже указанной ходьбы; если нет — 0",required=true),SurveyField("risk_vigorous_minutes","Интенсивная нагрузка, минут в неделю","Сильное учащение дыхания, разговаривать трудно. Если нет — 0; не считайте одно занятие дважды",required=true),SurveyField("sport_active","Занимаетесь ли вы спортом?",options=listOf("Да","Нет")),SurveyField("sport_types","Какими видами спорта вы занимаетесь?","Перечислите виды спорта, ваш опыт и ограничения. Минуты этих занятий включайте в общую нагрузку выше, один раз.") ,
    SurveyField("fitness_visit","Посещаете ли вы фитнес-центр или занятия?",options=listOf("Регулярно","Иногда","Нет")),
    SurveyField("ski_practice","Катаетесь ли вы на горных лыжах или сноуборде?",options=listOf("Нет","На подготовленных трассах","Вне трасс или смешанно")),SurveyField("ski_days_year","Сколько дней в году вы катаетесь?","Горные лыжи или сноуборд на подготовленных трассах. Дни за весь сезон, не число спусков.",required=true),SurveyField("ski_future_years","Ещё сколько лет вы планируете кататься?","Это ваш план. Его можно менять; после этого срока дополнительный риск катания не применяется.",required=true),SurveyField("training","Переносимость физической нагрузки","Как переносите занятия? Есть ли травмы, ограничения или рекомендации врача?"),SurveyField("sedentary","Сидячее время","Часов в день"),SurveyField("sleep_hours","Сон, часов в сутки","Только число; например, 9 часов × 7 = 63 часа в неделю",required=true),SurveyField("sleep_bedtime","Во сколько вы обычно ложитесь спать?","Выберите местное время начала основного сна. Если режим меняется, выберите «Нет постоянного времени»."),SurveyField("sleep","Качество сна","Во сколько обычно встаёте? Храпите ли и как часто? Просыпаетесь ли ночью? Высыпаетесь ли утром? Например: «Иногда храплю, ночью почти не просыпаюсь, утром отдохнувший». Укажите только то, что знаете.")
    )),SurveySection("Среда и поддержка",listOf(
        SurveyField("has_children","Есть ли у вас дети?",options=listOf("Да","Нет")),
SurveyField("has_grandchildren","Есть ли у вас сейчас внуки?",options=listOf("Да","Нет")),
        SurveyField("family","Семья и поддержка близких","Кто есть в вашей жизни и на чью поддержку вы можете рассчитывать; часы общения указываются отдельно"),
        SurveyField("marital_status","Ваш семейный статус",options=listOf("В браке","В отношениях","Не в отношениях","Разведён(а)","Вдовец / вдова","Не хочу указывать")),
        SurveyField("social_living_alone","Вы живёте один / одна?",options=listOf("Да","Нет")),
        SurveyField("social_visits","Как часто вы лично встречаетесь с друзьями или родственниками?","Встречи вне вашего домашнего хозяйства, не переписка.",options=listOf("Каждую неделю или чаще","Примерно раз в месяц","Реже раза в месяц или никогда")),
        SurveyField("social_group_weekly","Участвуете ли вы в совместных занятиях хотя бы раз в неделю?","Например, спортивный клуб, групповой фитнес, кружок, курсы или клуб по интересам.",options=listOf("Да","Нет")),
        SurveyField("has_hobby","Есть ли у вас хобби?",options=listOf("Да","Нет")),
        SurveyField("hobby_details","Чем вы увлекаетесь?","Как часто занимаетесь? Самостоятельно или вместе с другими людьми?"),
        SurveyField("work_enjoyment","Нравится ли вам ваша работа или дело?",options=listOf("Да","Скорее да","Скорее нет","Нет","Сейчас не работаю","Не хочу отвечать")),
        SurveyField("self_harm_thoughts","Бывают ли у вас мысли о самоубийстве?","Необязательный вопрос для предложения поддержки. Ответ не сокращает таймер жизни и не отправляется доверенному контакту.",options=listOf("Есть сейчас","Были раньше","Нет","Не хочу отвечать")),
SurveyField("settlement_type","Где вы живёте?",options=listOf("Город","Посёлок","Село","Деревня","Другое")),SurveyField("air_quality_self_rating","Как вы оцениваете воздух там, где живёте?",options=listOf("Чистый","Иногда загрязнён","Часто загрязнён","Не знаю")),SurveyField("air_sources","Что влияет на воздух рядом с домом?","Например, дорога, завод, дым от печей или пожаров. Если знаете результаты измерений, укажите показатель, значение, период и источник."),SurveyField("loneliness_frequency","Как часто вы чувствуете себя одиноко?",options=listOf("Никогда","Редко","Иногда","Часто")),SurveyField("rest","Отдых"),SurveyField("garden","Есть ли у вас дача или садовый участок, где вы проводите время?",options=listOf("Да","Нет")),SurveyField("work","Работа, график и вредные факторы"),SurveyField("health_access","Доступ к медицинской помощи")
    )),SurveySection("Курение",listOf(SurveyField("risk_smoking","Статус курения","Не учитывайте вейпы как сигареты: для них здесь нет проверенного коэффициента",options=listOf("Не курил(а)","Курю сейчас","Бросил(а)")),
        SurveyField("risk_cigarettes","Сигарет в день сейчас или перед последним отказом","Если бросили — количество непосредственно перед отказом. Среднее за весь стаж указывается отдельно",required=true),
        SurveyField("risk_quit_years","Сколько лет прошло после отказа от курения?","Десятичное число: 6 месяцев = 0,5. Для курящих и никогда не куривших — пропустить",required=true),SurveyField("history_smoking_start_age","В каком возрасте начали регулярно курить?","Для расчёта стажа; можно пропустить",required=true),SurveyField("history_smoking_pauses","Сколько лет суммарно не курили в период курения?","Перерывы до последнего отказа, без лет после него. Если перерывов не было — 0",required=true),SurveyField("history_smoking_average","В среднем сигарет в день за весь стаж","Для оценки пачка-лет; если количество менялось, укажите среднее. Не только последнюю дозу",required=true))),SurveySection("Алкоголь",listOf(SurveyField("risk_alcohol_week","Сколько стандартных порций алкоголя вы выпиваете в неделю сейчас?","Укажите обычную неделю в настоящее время. Если сейчас не пьёте или полностью отказались — 0. Прежнее употребление укажите в вопросах об истории алкоголя. Порция: 341 мл пива 5%, 142 мл вина 12% или 43 мл крепкого 40%.",required=true),SurveyField("risk_alcohol_binge","Бывает 5 и более таких порций за один раз хотя бы еженедельно?",options=listOf("Да","Нет")),SurveyField("history_alcohol_start_age","В каком возрасте начали употреблять алкоголь?","История привычки; можно пропустить",required=true),SurveyField("history_alcohol_quit_years","Сколько лет полностью не употребляете алкоголь?","Если отказались; 6 месяцев = 0,5. Если не прекращали или никогда не пили — пропустить",required=true),SurveyField("history_alcohol_week_before","Стандартных порций в неделю до отказа","Среднее количество до полного отказа. Используется вместе с возрастом начала и сроком отказа.",required=true),SurveyField("alcohol_dependence","Зависимость или симптомы отмены алкоголя","Можно пропустить; резкий отказ требует медицинской оценки")
    )),SurveySection("Ваша неделя",listOf(SurveyField("work_hours_week","Работа, часов в неделю",required=true),SurveyField("work_start_age","С какого возраста вы начали работать?","Например, 22; это отметка на линии жизни, не коэффициент смертности",required=true),SurveyField("retirement_age","Планируемый возраст выхода на пенсию","Выберите от 50 до 80 лет; это ваш план, его можно изменить",required=true),SurveyField("commute_hours_week","Дорога, часов в неделю",required=true),SurveyField("cleaning_hours_week","Уборка, часов в неделю","Укажите 0, если не занимаетесь; не включайте то же время в другой основной раздел",required=true),SurveyField("cooking_hours_week","Готовка, часов в неделю",required=true),SurveyField("household_hours_week","Другой быт, часов в неделю","Без уборки и готовки, указанных отдельно",required=true),SurveyField("meals_hours_week","Приёмы пищи, часов в неделю","Без приготовления еды",required=true),SurveyField("study_hours_week","Учёба, часов в неделю",required=true),SurveyField("children_hours_week","Общение с детьми и внуками, часов в неделю",required=true),SurveyField("parents_hours_week","Общение с родителями, часов в неделю",required=true),SurveyField("partner_hours_week","Общение с партнёром, часов в неделю",required=true),SurveyField("friends_hours_week","Общение с друзьями, часов в неделю",required=true),SurveyField("rest_hours_week","Отдых и поездки, часов в неделю",required=true),SurveyField("self_hours_week","Личное время, часов в неделю",required=true),SurveyField("social_hours_week","Соцсети, часов в неделю","Дополнительный срез: может пересекаться с отдыхом и дорогой, второй раз не вычитается",required=true)))
    )
    // Hides follow-up questions whose preconditions are not met by the current answers;
    // the grandchildren question is shown only to respondents aged 40+ who have children.
    fun sectionsFor(answers: JSONObject, today: LocalDate = LocalDate.now()): List<SurveySection> {
        // True when the respondent's 40th birthday falls on or before today. For a birth date of
        // 1985-06-15, adding 40 years gives 2025-06-15, which is not after a today of 2025-06-15,
        // so the result is true; a today of 2025-06-14 gives false. LocalDate.parse accepts only
        // ISO yyyy-MM-dd text. A missing, blank or differently formatted birth_date makes it
        // throw, and the catch turns that into false, so an unknown age hides the grandchildren
        // question instead of failing the call. A birth date in the future also gives false, and
        // passing a fixed today makes the result repeatable.
        val atLeast40 = try { !LocalDate.parse(answers.optString("birth_date")).plusYears(40).isAfter(today) } catch (error: Throwable) { false }
        // Both conditions must hold. A respondent aged 40 or more whose has_children answer is
        // "Нет" or missing does not see the question, and neither does one with children whose age
        // is unknown. For example, a birth date of 1980-01-01, a today of 2025-03-01 and
        // has_children "Да" give true, while the same data with has_children "Нет" gives false.
        // The comparison is exact and case-sensitive against the option string, so any other
        // stored text counts as no.
        val showGrandchildren = atLeast40 && answers.optString("has_children") == "Да"
        // Every section stays in the result, even one whose filter removes fields, and is rebuilt
        // through copy with only its field list replaced. Only the keys named in the when can be
        // hidden; every other field returns true. The ski-days and ski-years questions need both
        // sport_active "Да" and ski_practice "На подготовленных трассах". Choosing the third ski
        // option hides them, and so does changing sport_active to "Нет" while an old ski_practice
        // answer is still stored. The answers object is only read, so values given earlier for
        // questions that are now hidden stay in it.
        return sections.map { section -> section.copy(fields = section.fields.filter { field -> when (field.key) { "ski_practice" -> answers.optString("sport_active") == "Да"; "hobby_details" -> answers.optString("has_hobby") == "Да"; "sport_types" -> answers.optString("sport_active") == "Да"; "ski_days_year" -> answers.optString("sport_active") == "Да" && answers.optString("ski_practice") == "На подготовленных трассах"; "ski_future_years" -> answers.optString("sport_active") == "Да" && answers.optString("ski_practice") == "На подготовленных трассах"; "has_grandchildren" -> showGrandchildren; else -> true } }) }
    }
}
