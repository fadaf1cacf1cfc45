/*
 * Maps a questionnaire answer key to a fixed Russian explanation of whether, and how, that answer
 * affects the numeric lifespan estimate, or why it only feeds cards and recommendations. Keys are
 * matched by exact value, prefix or suffix inside one subject-less when, so the first matching
 * branch decides the text. Keys that match nothing get a default text saying no separate
 * coefficient exists. The function is pure and keeps no state.
 */
package ru.welvalor.lifetime

/** User-facing documentation of evidence status and purpose for model factors. */
object FactorEvidence {
    /**
     * Every input, known or not, gets a non-null string. Conditions are checked top to bottom and
     * comparisons are case-sensitive, so moving a branch can change the text returned for keys it
     * shares with other branches.
     */
    fun purpose(key: String): String = when {
        // The exact key "family" is not caught here, because both prefixes need the longer form;
        // it reaches the context branch near the end.
        key.startsWith("family_history_") || key.startsWith("family_cancer") ->
            "Семейная история здоровья. Данные сохраняются; проверенный числовой коэффициент для общей продолжительности жизни не подключён."
        // This branch and the alcohol one below must stay above the plain history_ prefix;
        // otherwise a key such as history_smoking_years would get the generic history text.
        key.startsWith("history_smoking_") ->
            "Уточняет накопленное воздействие курения в пачка-летах. Статус, стаж и срок отказа входят в одну группу; повторной поправки за каждый ответ нет."
        key.startsWith("history_alcohol_") ->
            "Учитывается при достаточных данных и в пределах применимости исторической оценки. Статус учёта показан в прогнозе."
        // Catches every history_ key not claimed above, such as a hypothetical history_x.
        key.startsWith("history_") ->
            "История привычки и проверка стажа. Дополнительный коэффициент продолжительности воздействия не подключён; пачка-годы не переводятся напрямую в потерянные годы жизни."
        key == "birth_date" || key == "sex" || key == "country" ->
            "База расчёта: возрастная таблица ВОЗ, страна и пол."
        // Must come before the risk_ prefix branch, or these two keys would be described as
        // counted in the questionnaire calculation.
        key == "risk_juice" || key == "risk_alcohol_binge" ->
            "Карточка и рекомендации. В новой формуле отдельный коэффициент для этого ответа не подключён."
        key == "vegetables_total" ->
            "Общее количество овощей объединяется с фруктами и салатом в одну поправку питания."
        // Covers every remaining risk_ key, plus height and weight by exact match.
        key.startsWith("risk_") || key == "height" || key == "weight" ->
            "Расчёт по анкете: используется при достаточном и корректном ответе."
        key == "smoking" ->
            "Подбор рекомендаций. Для числового расчёта нужны статус, количество и срок отказа; свободный текст не угадывается."
        key == "alcohol" ->
            "Подбор рекомендаций. Для расчёта нужно отдельно указать количество порций в неделю, включая 0."
        key.startsWith("checkup_") && key != "checkup_advice" ->
            "План профилактики. Сам факт общего чекапа не даёт фиксированной прибавки лет; коэффициент не назначен."
        key.startsWith("water_") ->
            "Карточка и рекомендации по безопасной воде. Без показателей загрязнения отдельный коэффициент не назначен."
        // The 4–11 hour range and 7-hour reference exist only in this text; nothing here enforces
        // them.
        key == "sleep_hours" ->
            "Длительность сна: исследовательская поправка по метаанализу Yin et al. 2017; 4–11 часов, сравнение с 7 часами. Не означает, что сон 8–9 часов нужно сокращать."
        key == "sleep" || key == "sleep_bedtime" ->
            "Режим и качество сна помогают описать ситуацию. Отдельная поправка поверх длительности сна не назначена: совместная формула для этих ответов не подтверждена."
        // The three keys share one text because the answers are combined into a single social
        // adjustment.
        key == "social_living_alone" || key == "social_visits" || key == "social_group_weekly" ->
            "Одна общая поправка социальных связей: проживание в одиночку, редкие встречи и отсутствие совместных занятий. Применяется при полном ответе и возрасте 40–69 лет."
        // Returns a text saying the answer only leads to an offer of support and changes no
        // estimate.
        key == "self_harm_thoughts" ->
            "Только предложение поддержки. Ответ не уменьшает срок жизни, не диагностирует заболевание и не уведомляет доверенный контакт."
        key == "sport_active" || key == "ski_practice" ||
            key == "ski_days_year" || key == "ski_future_years" ->
            "Уточняет возможность оценки риска катания. Для подготовленных трасс учитываются дни в год и планируемый срок занятий; внетрассовое катание не получает выдуманного коэффициента."
        // Exercise answers are described as counted only through total activity minutes, so naming
        // a sport adds nothing extra.
        key == "sport_types" || key == "fitness_visit" || key == "training" ->
            "Польза занятий учитывается в общих минутах нагрузки. Название спорта и посещение фитнеса не дают второй прибавки; сведения об опыте и травмах сохраняются в карточке."
        key == "has_hobby" || key == "hobby_details" || key == "work_enjoyment" -> "Хобби и отношение к работе сохраняются в карточке. Совместные занятия учитываются через отдельный вопрос о социальных связях; автоматической прибавки за сам ответ «Да» нет."
        key == "settlement_type" || key == "air_quality_self_rating" || key == "air_sources" ->
            "Среда проживания. Сам тип поселения или ощущение чистоты не определяют концентрацию загрязнителей. Без местных измерений числовая поправка не назначена."
        key == "diagnoses" || key == "surgeries" ||
            key == "cancer" || key == "hiv" ||
            key == "medicines" || key == "restrictions" || key == "checkup_advice" ->
            "Карточка здоровья и ограничения рекомендаций. Диабет, болезнь сердца, последствия инсульта и текущее онкозаболевание уточняются отдельными ответами. Для ВИЧ, стадий, лечения и прочих состояний числовая модель не подключена."
        // The suffix test catches any key ending in _hours_week, for example commute_hours_week,
        // unless an earlier prefix branch such as history_ or risk_ matched first.
        key.endsWith("_hours_week") || key == "work_start_age" || key == "retirement_age" ->
            "Распределение времени и линия жизни. Часы не вычитаются из биологической продолжительности жизни."
        key == "steps" || key == "training" || key == "sedentary" ->
            "Рекомендации по движению. Для расчёта нужны сопоставимые длительность и интенсивность; шаги не переводятся в годы напрямую."
        key == "birth_country" || key == "region" || key == "moves" ->
            "Контекст анкеты. Региональные, миграционные и социальные коэффициенты Канады на пользователя не переносятся."
        // These keys are explained as context only, with no numeric weight.
        key == "family" || key == "has_children" ||
            key == "has_grandchildren" || key == "loneliness" ||
            key == "loneliness_frequency" || key == "marital_status" ||
            key == "rest" || key == "garden" ||
            key == "work" || key == "health_access" ->
            "Контекст, личные цели и поддержка. Дополнительный числовой вес не назначен: независимость от других факторов не подтверждена."
        // Vital signs are kept on the health card and are not part of the overall model.
        key == "pressure" || key == "pulse" || key == "waist" ->
            "Карточка здоровья. Показатель не входит в выбранную общую модель и не получает произвольного веса."
        else -> "Контекст анкеты и карточка человека. Отдельного числового коэффициента в текущей модели нет. Питание учитывается только через общий показатель фруктов и овощей; дополнительные штрафы за каждый продукт не добавляются."
    }
}
