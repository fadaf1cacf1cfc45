/*
 * Builds the Compose screens that explain a saved life-expectancy forecast from LocalStore: an
 * overview of factor impacts, a detail page per factor, and a per-question review of which answers
 * were used. Each screen reads the latest "forecast" entry again only when `revision` changes.
 * Derived data is remembered against that forecast object, so it is rebuilt only after a new read.
 * The composables emit directly into the caller's layout and end early with a prompt when there is
 * no usable data. Navigation and recalculation are delegated to the caller through the
 * `openFactor`, `openQuestions`, `back` and `refine` callbacks.
 */
package ru.welvalor.lifetime

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Shared palette: Mint marks positive or selected values, Muted marks neutral text and zero or
 * unknown effects, and Negative marks reductions, as chosen by impactColor.
 */
private val Mint = Color(0xFF45FFB4)
private val Muted = Color(0xFF92B8B2)
private val Negative = Color(0xFFFF8F9B)

/**
 * Rounded, bordered container used for every card on these screens; children are stacked with 12dp
 * spacing.
 */
@Composable
private fun FactorCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF081A15))
            .border(1.dp, Color(0xFF1A3A2E), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * Small caption above a large value, used for the year and count figures.
 */
@Composable
private fun FactorMetric(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = Muted, fontSize = 11.sp)
        Text(value, color = color, fontSize = 30.sp, fontFamily = Editorial)
    }
}

/**
 * Entry point of the overview. It shows a recalculation prompt unless the latest forecast has
 * "expected_years" and a "personal" object.
 */
@Composable
fun FactorOverview(
    store: LocalStore,
    revision: Int,
    openFactor: (String) -> Unit,
    openQuestions: () -> Unit,
    refine: () -> Unit
) {
    // Keyed on revision, so the store is read once per revision and not on every recomposition.
    // The takeIf treats a forecast without "expected_years" the same as no forecast.
    val forecast = remember(revision) {
        store.latest("forecast")?.payload?.takeIf { it.has("expected_years") }
    }
    val personal = forecast?.optJSONObject("personal")
    Text("Почему такой прогноз", fontFamily = Editorial, fontSize = 32.sp)
    if (forecast == null || personal == null) {
        Text("Сохраните ответы и пересчитайте прогноз, чтобы увидеть влияние факторов.")
        OutlinedButton(refine, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text("Пересчитать прогноз")
        }
        // Early return after the prompt, so none of the remembers below run while data is missing.
        return
    }
    // Keyed on the remembered forecast object, which only changes when a new revision produces a
    // new read. The rows are therefore rebuilt once per forecast.
    val factors = remember(forecast) { FactorPresentation.rows(personal) }
    // Answers come from the input snapshot named by the forecast's "input_snapshot_id". A missing
    // snapshot or survey yields an empty object, so the coverage counts still render.
    val answers = remember(forecast) {
        store.entry(forecast.optString("input_snapshot_id"), "input_snapshot")
            ?.payload?.optJSONObject("survey") ?: JSONObject()
    }
    FactorOverviewContent(forecast, factors, answers, openFactor, openQuestions)
    OutlinedButton(refine, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Text("Изменить вход и пересчитать прогноз")
    }
}

/**
 * Renders the overview body from an already-loaded forecast `f`, its factor rows and the survey
 * answers. It does not touch the store.
 */
@Composable
fun FactorOverviewContent(
    f: JSONObject,
    rows: List<JSONObject>,
    answers: JSONObject,
    openFactor: (String) -> Unit,
    openQuestions: () -> Unit
) {
    val personal = f.optJSONObject("personal") ?: JSONObject()
    // The baseline is taken from `personal` first, then from the top level of the forecast, and is
    // NaN when both are absent.
    val baseline = personal.optDouble(
        "baseline_expected_years",
        f.optDouble("baseline_expected_years", Double.NaN)
    )
    val personalized = f.optDouble("expected_years", Double.NaN)
    // The comparison card is skipped unless both figures are finite. For example, a baseline of
    // 30.0 and a personalised value of 27.5 give a change of -2.5, drawn in Negative.
    if (baseline.isFinite() && personalized.isFinite()) {
        FactorCard {
            Text("ОСТАВШЕЕСЯ ВРЕМЯ", color = Muted, fontSize = 10.sp, letterSpacing = 2.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                FactorMetric(
                    label = "По статистике",
                    value = FactorPresentation.years(baseline),
                    color = Muted,
                    modifier = Modifier.weight(1f)
                )
                Text("→", color = Muted, fontSize = 24.sp)
                FactorMetric(
                    label = "По вашей анкете",
                    value = FactorPresentation.years(personalized),
                    color = Mint,
                    modifier = Modifier.weight(1f)
                )
            }
            HorizontalDivider(color = Color(0xFF1A3A2E))
            Text(
                "Изменение по анкете: ${FactorAudit.amount(personalized - baseline)}",
                color = impactColor(personalized - baseline),
                fontSize = 16.sp
            )
        }
    }
    // The pair returned by FactorPresentation.coverage is shown as first = saved answers and
    // second = answers in the numeric formula.
    val coverage = FactorPresentation.coverage(f, answers)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        FactorMetric(
            label = "Сохранённых ответов",
            value = coverage.first.toString(),
            color = Muted,
            modifier = Modifier.weight(1f)
        )
        FactorMetric(
            label = "В численной формуле",
            value = coverage.second.toString(),
            color = Mint,
            modifier = Modifier.weight(1f)
        )
    }
    TextButton(openQuestions, contentPadding = PaddingValues(0.dp)) {
        Text("Проверить учёт ответов →")
    }
    Text("Влияние факторов", fontFamily = Editorial, fontSize = 26.sp)

    // Tab index 0 is "affecting", 1 is "unchanged" and 2 is "all". Keying on `f` resets the tab to
    // 0 whenever a different forecast is shown.
    var filter by remember(f) { mutableIntStateOf(0) }
    // The size of this list is also shown on the first tab label, so the label and the list under
    // tab 0 always agree.
    val changed = rows.filter(FactorPresentation::changes)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf("Влияют ${changed.size}", "Без изменения", "Все ${rows.size}").forEachIndexed { index, label ->
            val selected = filter == index
            OutlinedButton(
                onClick = { filter = index },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (selected) Color(0xFF163E30) else Color.Transparent,
                    contentColor = if (selected) Mint else Muted
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp)
            ) {
                Text(label, fontSize = 11.sp, maxLines = 2)
            }
        }
    }
    val displayed = when (filter) {
        0 -> changed
        // Because abs(NaN) < 1e-6 is false, rows without a finite "delta_years" never land in the
        // "unchanged" group; they appear only under "all".
        1 -> rows.filter { abs(it.optDouble("delta_years", Double.NaN)) < FactorPresentation.EPS }
        else -> rows
    }
    // Scale for the impact bars: the largest finite effect, kept above zero.
    val largest = rows.map { it.optDouble("delta_years", Double.NaN) }
        .filter(Double::isFinite)
        .maxOfOrNull { abs(it) }
        ?.coerceAtLeast(FactorPresentation.EPS)
        ?: 1.0
    // Tab 0 gets its own empty message pointing to "all", since rows without a computed change are
    // hidden there.
    if (displayed.isEmpty()) {
        Text(
            if (filter == 0) "Нет рассчитанных изменений. Откройте «Все», чтобы проверить полноту данных."
            else "В этой группе пока нет факторов.",
            color = Muted,
            fontSize = 13.sp
        )
    }
    // Keying by the row id keeps each card's composition tied to its factor when switching tabs
    // reorders or removes rows. Each row must carry an "id", since getString throws otherwise.
    displayed.forEach { row ->
        key(row.getString("id")) {
            FactorImpactCard(row, largest) { openFactor(row.getString("id")) }
        }
    }

    // The totals card appears only when the forecast both declares additive attribution and has
    // status "experimental".
    if (personal.optBoolean("additive_attribution") && personal.optString("status") == "experimental") {
        // The first value of the pair is shown as "adding" and the second as "reducing". Their sum
        // is shown as the net total and coloured by sign.
        val split = FactorAudit.totals(rows)
        FactorCard {
            Text("Итог влияния факторов", fontFamily = Editorial, fontSize = 23.sp)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                FactorMetric(
                    label = "Добавляют",
                    value = FactorAudit.amount(split.first),
                    color = Mint,
                    modifier = Modifier.weight(1f)
                )
                FactorMetric(
                    label = "Уменьшают",
                    value = FactorAudit.amount(split.second),
                    color = Negative,
                    modifier = Modifier.weight(1f)
                )
            }
            Text(
                "Итого  ${FactorAudit.amount(split.first + split.second)}",
                color = impactColor(split.first + split.second),
                fontSize = 19.sp
            )
        }
    }
    // This disclaimer is always shown, even when no factors are listed.
    Text(
        "Это объяснение приблизительного прогноза. Изменения не гарантируют прибавку или потерю лет.",
        color = Muted,
        fontSize = 12.sp
    )
}

/**
 * Maps an effect to a colour. Non-finite values and values within 1e-6 of zero are neutral;
 * otherwise the colour follows the sign.
 */
private fun impactColor(delta: Double): Color = when {
    !delta.isFinite() || abs(delta) < FactorPresentation.EPS -> Muted
    delta < 0 -> Negative
    else -> Mint
}

/**
 * One factor row: a clickable title that calls `open`, the effect label, the answer summary, and
 * either an impact bar or an explanation. `maximum` must be positive to scale the bar.
 */
@Composable
fun FactorImpactCard(row: JSONObject, maximum: Double, open: () -> Unit) {
    val delta = row.optDouble("delta_years", Double.NaN)
    val color = impactColor(delta)
    FactorCard {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                FactorAudit.title(row),
                Modifier
                    .weight(1f)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "Почему: ${FactorAudit.title(row)}",
                        onClick = open
                    )
                    .padding(vertical = 4.dp),
                color = Mint,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                FactorAudit.effectLabel(row),
                color = color,
                fontSize = 25.sp,
                fontFamily = Editorial
            )
        }
        Text(FactorPresentation.answerSummary(row), color = Color(0xFFD5E8DF), fontSize = 12.sp)
        // The bar and the direction caption only appear for rows that FactorPresentation.changes
        // accepts; all other rows show the audit explanation instead.
        if (FactorPresentation.changes(row)) {
            // The bar length is the share of the largest effect, clamped to 0..1. With a largest
            // effect of 4.0, a delta of -1.0 fills 0.25 of the bar and a delta of 4.0 fills all of
            // it.
            LinearProgressIndicator(
                progress = { (abs(delta) / maximum).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = color,
                trackColor = Color(0xFF182B23),
                drawStopIndicator = {}
            )
            Text(
                when {
                    // The "scenario" kind takes precedence over the sign. Among other kinds, only
                    // a positive delta reads as "adds"; anything else reads as "reduces".
                    row.optString("impact_kind") == "scenario" -> "Разница при изменении одного фактора"
                    delta > 0 -> "Добавляет к общему прогнозу"
                    else -> "Уменьшает общий прогноз"
                },
                color = Muted,
                fontSize = 11.sp
            )
        } else {
            Text(FactorAudit.explanation(row), color = Muted, fontSize = 12.sp)
        }
        Text("Сравнение: ${FactorPresentation.reference(row.getString("id"))}", color = Muted, fontSize = 11.sp)
        // Partial rows that still show a bar add the explanation as a footnote, because the else
        // branch above did not show it.
        if (row.optString("state") == "partial" && FactorPresentation.changes(row)) {
            Text(FactorAudit.explanation(row), color = Muted, fontSize = 11.sp)
        }
    }
}

/**
 * Detail page for one factor `id`: its headline effect, an optional single-factor scenario, the
 * stored answers, the calculation text and the matching evidence sources.
 */
@Composable
fun FactorDetails(store: LocalStore, revision: Int, id: String, back: () -> Unit, refine: () -> Unit) {
    TextButton(back, contentPadding = PaddingValues(0.dp)) {
        Text("← К списку факторов")
    }
    // Unlike the overview, this does not require "expected_years". A forecast without "personal"
    // becomes an empty object, which leads to the "no calculation" message when no row matches.
    val forecast = remember(revision) { store.latest("forecast")?.payload }
    val personal = forecast?.optJSONObject("personal") ?: JSONObject()
    // Re-resolved when either the forecast or the requested id changes.
    val factor = remember(forecast, id) {
        FactorPresentation.rows(personal).firstOrNull { it.optString("id") == id }
    }
    if (factor == null) {
        Text("Для этого фактора пока нет сохранённого расчёта.")
        return
    }
    Text(FactorAudit.title(factor), fontFamily = Editorial, fontSize = 34.sp)
    val delta = factor.optDouble("delta_years", Double.NaN)
    FactorCard {
        Text(
            if (factor.optString("impact_kind") == "scenario") "РАЗНИЦА ДВУХ СЦЕНАРИЕВ" else "ВКЛАД В ВАШ ПРОГНОЗ",
            color = Muted,
            fontSize = 10.sp,
            letterSpacing = 2.sp
        )
        Text(
            FactorAudit.effectLabel(factor),
            color = impactColor(delta),
            fontSize = 42.sp,
            fontFamily = Editorial
        )
        Text(FactorAudit.explanation(factor), fontSize = 13.sp)
    }
    // Scenario figures live in the raw "personal.factors" array, not in the presentation rows, so
    // they are looked up again by id.
    val factors = personal.optJSONArray("factors") ?: JSONArray()
    val scenario = (0 until factors.length())
        .map(factors::getJSONObject)
        .firstOrNull { it.optString("id") == id }
    // The scenario block needs "reference_expected_years" and a quantitative estimate. Once shown,
    // it also reads "current_expected_years" and "scenario_delta_years" with getDouble, which
    // throws JSONException if either is missing.
    if (scenario != null && scenario.has("reference_expected_years") && !FactorAudit.noQuantitativeEstimate(factor)) {
        Text("Если изменить только этот фактор", fontFamily = Editorial, fontSize = 24.sp)
        FactorCard {
            Text(FactorPresentation.reference(id), color = Muted, fontSize = 13.sp)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                FactorMetric("При уровне сравнения", FactorPresentation.years(scenario.getDouble("reference_expected_years")), Muted, Modifier.weight(1f))
                FactorMetric("С вашим ответом", FactorPresentation.years(scenario.getDouble("current_expected_years")), Mint, Modifier.weight(1f))
            }
            Text(
                "Разница сценариев: ${FactorAudit.amount(scenario.getDouble("scenario_delta_years"))}",
                fontSize = 14.sp
            )
        }
        Text(
            "Сценарий меняет один фактор. В общем итоге влияние распределяется между всеми факторами, поэтому эти две разницы могут отличаться.",
            color = Muted,
            fontSize = 12.sp
        )
    }

    Text("Ваши ответы", fontFamily = Editorial, fontSize = 24.sp)
    val answers = factor.optJSONObject("answers") ?: JSONObject()
    if (answers.length() == 0) {
        Text("Сохранённых ответов для этого фактора нет.", color = Muted, fontSize = 13.sp)
    }
    // The ids in "used_inputs" mark which stored answers fed this calculation. Answers outside
    // that set are flagged below.
    val used = factor.optJSONArray("used_inputs") ?: JSONArray()
    val usedKeys = (0 until used.length()).map(used::getString).toSet()
    // Keys are listed in sorted order. Each label is looked up across the fields of every survey
    // section and falls back to the raw key when no field matches.
    answers.keys().asSequence().sorted().forEach { key ->
        val label = SurveySchema.sections
            .flatMap { it.fields }
            .firstOrNull { it.key == key }
            ?.label
            ?: key
        Text(label, color = Muted, fontSize = 12.sp)
        Text(answers.optString(key), fontSize = 15.sp)
        if (key !in usedKeys) {
            Text("Не вошёл в этот расчёт", color = Muted, fontSize = 11.sp)
        }
    }

    Text("Почему считаем так", fontFamily = Editorial, fontSize = 25.sp)
    // Uses the row's "calculation" text. If that is blank, it uses the scenario note, or an empty
    // string when there is no scenario.
    Text(factor.optString("calculation").ifBlank { scenario?.optString("note").orEmpty() }, fontSize = 14.sp)
    Text(
        "Универсального числа лет для этого фактора нет. Результат зависит от исходного возраста, ответов и уровня сравнения.",
        color = Muted,
        fontSize = 12.sp
    )

    val context = LocalContext.current
    // With no remember key, the asset is read once while this composable stays in the composition,
    // and that result is reused even if `id` changes.
    val sources = remember {
        JSONArray(context.assets.open("evidence_sources.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
    }
    Text("Исследования и источники", fontFamily = Editorial, fontSize = 25.sp)
    val ids = FactorPresentation.sourceIds(id)
    // Sources appear in the asset file's order, not the order of `ids`, and only entries whose id
    // is in that set are shown.
    for (i in 0 until sources.length()) {
        val source = sources.getJSONObject(i)
        if (source.getString("id") !in ids) continue
        FactorCard {
            Text(source.getString("title"), color = Mint, fontSize = 16.sp)
            Text(source.getString("finding"), fontSize = 13.sp)
            Text(source.getString("usage"), color = Muted, fontSize = 12.sp)
            // Opens the source "url" in an external viewer through an ACTION_VIEW intent.
            OutlinedButton(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.getString("url")))) },
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Открыть источник") }
        }
    }
    OutlinedButton(refine, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Text("Изменить входные данные и пересчитать")
    }
}

/**
 * Lists the answered questions from the saved forecast's input snapshot, grouped by survey
 * section. Each section can be expanded to show every answer's role, explanation and optional
 * source.
 */
@Composable
fun AnswerCoverageScreen(store: LocalStore, revision: Int, refine: () -> Unit) {
    Text("Учёт ответов", fontFamily = Editorial, fontSize = 32.sp)
    val forecast = remember(revision) { store.latest("forecast")?.payload }
    // With no forecast, orEmpty passes an empty id to the lookup. A null entry then gives an empty
    // answers object.
    val answers = remember(forecast) {
        store.entry(forecast?.optString("input_snapshot_id").orEmpty(), "input_snapshot")
            ?.payload?.optJSONObject("survey") ?: JSONObject()
    }
    val reviews = remember(forecast) { QuestionReview.records(answers, forecast?.optJSONObject("personal") ?: JSONObject()) }
    Text(
        "Показаны ответы из сохранённого прогноза. Новые изменения анкеты попадут сюда после пересчёта.",
        color = Muted,
        fontSize = 13.sp
    )
    // Only records flagged "answered" are counted and listed. The total shown below is this count
    // across all sections.
    val answered = (0 until reviews.length())
        .map { reviews.getJSONObject(it) }
        .filter { it.getBoolean("answered") }
    val context = LocalContext.current
    Text("Заполнено в этом расчёте: ${answered.size}", color = Mint, fontSize = 18.sp)
    // Groups follow SurveySchema section order. An answered record whose "section" matches no
    // schema title counts in the total but appears in no group.
    for (section in SurveySchema.sections) {
        val row = answered.filter { it.getString("section") == section.title }
        if (row.isEmpty()) continue
        // Each section starts collapsed and collapses again when a new forecast is loaded.
        // Sections that are skipped by the `continue` never create this state.
        var open by remember(forecast, section.title) { mutableStateOf(false) }
        OutlinedButton({ open = !open }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text("${section.title} · ${row.size} ${if (open) "▴" else "▾"}")
        }
        if (open) row.forEach { item ->
            Text(item.getString("question"), fontSize = 15.sp)
            Text(answers.optString(item.getString("key")), color = Mint, fontSize = 14.sp)
            Text(item.getString("role"), color = Muted, fontSize = 12.sp)
            Text(item.getString("explanation"), fontSize = 12.sp)
            // The source link is offered only when the record has a non-blank "source".
            if (item.optString("source").isNotBlank()) {
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.getString("source")))) }) {
                    Text("Источник аналогичного исследования")
                }
            }
            HorizontalDivider(color = Color(0xFF1A3A2E))
        }
    }
    OutlinedButton(refine, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Text("Изменить ответ и пересчитать")
    }
}
