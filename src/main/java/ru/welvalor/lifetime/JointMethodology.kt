/*
 * Renders the calculation-methodology screen for one saved forecast, given as a JSON object. It
 * finds the survey answers from the stored input snapshot the forecast points to, and reads the
 * forecast's "personal" block. Both are passed to QuestionnaireMethodology, and the forecast goes
 * to ForecastExplanation along with the optional openFactors callback. Fixed explanatory text
 * follows, plus two collapsible sections: one lists model coefficients read from a bundled asset,
 * the other shows the forecast's stored assumptions.
 */
package ru.welvalor.lifetime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

@Composable
fun JointMethodology(f: JSONObject, store: LocalStore, openFactors: (() -> Unit)? = null) {
    // Survey answers from the input snapshot this forecast was calculated from
    val answers = remember {
        // The first snapshot whose id equals the forecast's input_snapshot_id supplies the
        // "survey" object. If none matches, or it has no survey, an empty JSONObject is used.
        // remember has no keys, so this lookup runs once and is kept across recompositions.
        store.all("input_snapshot").firstOrNull { it.id == f.optString("input_snapshot_id") }?.payload?.optJSONObject("survey") ?: JSONObject()
    }
    // getJSONObject throws if "personal" is absent, so every forecast shown here must carry that
    // block.
    val p = f.getJSONObject("personal")
    Text("Методика расчёта", fontFamily = Editorial, fontSize = 32.sp)
    Text("Как определяется срок", fontFamily = Editorial, fontSize = 24.sp)
    Text("Сначала берём статистику для вашего возраста, пола и страны. Затем учитываем ответы о здоровье и привычках. Они могут увеличить или уменьшить прогноз.", fontSize = 14.sp)
    Text("Это исследовательская оценка LifeTime, её индивидуальная точность ещё не подтверждена.", fontSize = 12.sp)
    // Any other model_version shows the recalculation notice. Because optString does not throw, a
    // forecast with no version recorded also shows it.
    if (p.optString("model_version") != "lifetime-research-v4") {
        Text("Сохранённый прогноз рассчитан предыдущей методикой. Откройте анкету и нажмите «Пересчитать прогноз».", fontSize = 14.sp)
    }
    QuestionnaireMethodology(answers, p)
    ForecastExplanation(f, openFactors)
    Text("Как учитываются связанные ответы", fontFamily = Editorial, fontSize = 23.sp)
    Text("Связанные ответы учитываем вместе. Например, стаж и количество сигарет относятся к курению. Ходьба и тренировки — к активности. Один ответ не добавляет несколько поправок. Независимость разных групп в этой версии ещё не проверена.", fontSize = 14.sp)
    Text("Показанные годы объясняют расчёт. Они не означают, что привычка точно отняла или добавила вам столько времени.", fontSize = 12.sp)
    Text("Что не переводится в годы", fontFamily = Editorial, fontSize = 23.sp)
    Text("Час отхода ко сну, семейная история, субъективное качество воды и воздуха и анализы пока не получают отдельных поправок в годах. Длительность сна и структурированные ответы о социальных связях участвуют в новой исследовательской формуле. Болезни родственников не считаются вашими заболеваниями. Время сна учитывается в расписании.", fontSize = 13.sp)
    // This expanded state lives only while the composable stays in the composition, so the list
    // starts collapsed each time the screen is opened.
    var weights by remember { mutableStateOf(false) }
    TextButton(onClick = { weights = !weights }) {
        Text(if (weights) "Скрыть полный список весов" else "Все коэффициенты расчёта")
    }
    if (weights) {
        Text("Алкоголь рассчитывается отдельно по JAMA 2023 и EPIC 2014. Коэффициенты DrinksLastWeekC ниже в новой версии не используются.", fontSize = 13.sp)
        Text("Совместная модель MPoRT v2", fontFamily = Editorial, fontSize = 22.sp)
        Text("Для каждого показателя: совместные коэффициенты × центрированные значения и нелинейные сплайны, включая взаимодействия с возрастом. Частные веса нельзя складывать как проценты. Возрастные взаимодействия фиксируются после 79 лет.", fontSize = 13.sp)
        Text("Питание: отношения риска для 0, 1, 2, 3, 4 и 5+ порций в день — 1,00; 0,92; 0,85; 0,79; 0,76; 0,74. Справочный уровень — 2 порции. Для дробных значений интерполируется логарифм риска. Это отдельная ассоциация из метаанализа, её совместная калибровка с MPoRT не проверена.", fontSize = 13.sp)
        val context = LocalContext.current
        // This remember sits inside the if, so it leaves the composition when the list is hidden.
        // Each new expansion opens and parses joint_risk.json again.
        val asset = remember { JSONObject(context.assets.open("joint_risk.json").bufferedReader().use { it.readText() }) }
        listOf("male" to "Мужчины", "female" to "Женщины").forEach { (key, title) ->
            Text(title, fontFamily = Editorial, fontSize = 22.sp)
            // The asset must hold models → male/female → beta objects; a missing level throws
            // JSONException while the list is being shown.
            val beta = asset.getJSONObject("models").getJSONObject(key).getJSONObject("beta")
            // Only the coefficients of the jointly modelled factors are listed
            beta.keys().asSequence().filter {
                // The prefix filter is case-sensitive, and sorted() orders names
                // lexicographically, so BMI entries appear before Smoke entries.
                it.startsWith("Smoke") ||
                    it.startsWith("PackYears") || it.startsWith("BMI") ||
                    it.startsWith("PhysicalActivity") || it.startsWith("DrinksLastWeek") ||
                    it.startsWith("AgeCX")
            }.sorted().forEach { name ->
                Text("$name: ${beta.getDouble(name)}", fontSize = 11.sp)
            }
        }
    }
    Text("Ограничения", fontFamily = Editorial, fontSize = 23.sp)
    Text("Прогноз приблизительный. Не все болезни и особенности жизни учтены. Он не заменяет врача.", fontSize = 13.sp)
    var assumptions by remember { mutableStateOf(false) }
    TextButton(onClick = { assumptions = !assumptions }) { Text(if (assumptions) "Скрыть условия расчёта" else "Условия расчёта") }
    // getString runs only when the section is expanded, and throws there if the forecast has no
    // "assumptions" string.
    if (assumptions) Text(p.getString("assumptions"), fontSize = 13.sp)
    Text("Точность личного прогноза LifeTime пока не подтверждена медицинскими исследованиями.", fontSize = 12.sp)
    EvidenceSources()
}

/**
 * Formats with two decimals using the Russian locale's comma separator, so 1.236 becomes "1,24".
 */
private fun years(v: Double): String = "%.2f".format(Locale.forLanguageTag("ru"), v)
