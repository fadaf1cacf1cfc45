/*
 * Renders two Compose screens from the latest records in LocalStore. One is a ranked list of habit
 * ideas built from survey answers; the other is a horizontal life timeline built from the survey,
 * a forecast and an optional schedule record. Both read the "survey" record's "answers" object and
 * fall back to an empty JSONObject when it is missing. The recommendations are cached by remember
 * without keys, so later store writes show only after the composable leaves and re-enters
 * composition. The timeline's reads are keyed on revision, so callers bump it to force a reload.
 */
package ru.welvalor.lifetime

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate

@Composable
fun RecommendationsScreen(store: LocalStore) {
    val answers = remember { store.latest("survey")?.payload?.optJSONObject("answers") ?: JSONObject() }
    val ranked = remember {
        // Every answer key is mapped to its value as a string, ranked, and cut to the first ten,
        // so fewer ideas appear when the ranking returns fewer.
        HabitCatalog.rank(answers.keys().asSequence().associateWith { answers.optString(it) }).take(10)
    }
    Text("Рекомендации", fontFamily = Editorial, fontSize = 32.sp)
    Text("${ranked.size} приоритетных идей по вашей анкете", color = Color(0xFF45FFB4))
    Text(
        "Это ориентиры для обсуждения и выбора, а не назначения. Пропущенные ответы не считаются отсутствием заболеваний или ограничений.",
        fontSize = 12.sp
    )
    ranked.forEachIndexed { i, r ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF0A1B13), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("${i + 1}. ${r.idea.title}", fontFamily = Editorial, fontSize = 24.sp)
            Text(r.idea.action, fontSize = 14.sp)
            Text(r.reason, color = Color(0xFF99BDAA), fontSize = 12.sp)
        }
    }
    val context = LocalContext.current
    // Keyed on context so the click lambda is rebuilt only when the context changes; it opens a
    // WHO fact sheet through an ACTION_VIEW intent.
    val openPhysical = remember(context) {
        {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.who.int/news-room/fact-sheets/detail/physical-activity"))
            )
        }
    }
    TextButton(openPhysical) { Text("ВОЗ: физическая активность") }
    val openDiet = remember(context) {
        {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.who.int/news-room/fact-sheets/detail/healthy-diet"))
            )
        }
    }
    TextButton(openDiet) { Text("ВОЗ: здоровое питание") }
}

@Composable
fun LifeTimeline(store: LocalStore, revision: Int) {
    val answers = remember(revision) { store.latest("survey")?.payload?.optJSONObject("answers") ?: JSONObject() }
    val f = remember(revision) {
        // Any other status, or a missing record, leaves f null and shows the placeholder text
        // below.
        store.latest("forecast")?.payload?.takeIf {
            it.optString("status") in listOf("baseline", "personal")
        }
    }
    // A missing or malformed birth_date makes LocalDate.parse throw, and runCatching turns that
    // into a null age.
    val age = runCatching {
        LifeEngine.age(LocalDate.parse(answers.optString("birth_date")), LocalDate.now())
    }.getOrNull()
    Text("Линия жизни", fontFamily = Editorial, fontSize = 30.sp)
    if (age == null || f == null) {
        Text("Линия появится после расчёта по дате рождения и стране.", fontSize = 13.sp)
        return
    }
    val expectedYears = f.getDouble("expected_years")
    val asOf = Instant.parse(f.getString("as_of"))
    // The seconds left to the forecast end are divided by 31,556,952, the seconds in a mean
    // Gregorian year of 365.2425 days.
    val remaining = LifeEngine.remainingSeconds(expectedYears, asOf, Instant.now()) / 31_556_952.0
    // For example, age 30.0 with 50.5 years remaining gives an end of 80.5.
    val end = age + remaining
    val average = f.getDouble("life_expectancy_at_birth")
    // A work start age that is not numeric, negative or later than the current age is dropped.
    val work = answers.optString("work_start_age").toDoubleOrNull()?.takeIf { it in 0.0..age }
    // optDouble yields NaN when the key is missing, which isFinite rejects, so the survey's
    // retirement_age is used instead.
    val retirement = store.latest("schedule")?.payload?.optDouble("retirement_age")?.takeIf { it.isFinite() }
        ?: answers.optString("retirement_age").toDoubleOrNull()
    // Sets the right edge of the scale five years past the largest marker; with end 80.5, average
    // 73, retirement 65 and age 30 it is 85.5.
    val maximum = maxOf(end, average, retirement ?: 0.0, age) + 5.0

    Canvas(Modifier.fillMaxWidth().height(72.dp)) {
        // Maps an age in years to a horizontal position with 8.dp insets on both sides
        fun x(years: Double) = 8.dp.toPx() + (size.width - 16.dp.toPx()) * (years / maximum).toFloat()

        val y = size.height * .5f
        // The dark track spans birth to the forecast end, and the bright lived segment drawn next
        // overlays its left part.
        drawLine(
            Color(0xFF143328),
            Offset(x(0.0), y),
            Offset(x(end), y),
            9.dp.toPx(),
            StrokeCap.Round
        )
        drawLine(
            Color(0xFF45FFB4),
            Offset(x(0.0), y),
            Offset(x(age), y),
            9.dp.toPx(),
            StrokeCap.Round
        )
        // The tall gray tick marks national life expectancy at birth and may fall before or after
        // the forecast end.
        drawLine(
            Color.Gray,
            Offset(x(average), y - 24.dp.toPx()),
            Offset(x(average), y + 24.dp.toPx()),
            2.dp.toPx()
        )
        // Work start and retirement get shorter amber ticks; null values are skipped.
        listOfNotNull(work, retirement).forEach {
            drawLine(
                Color(0xFFE0B974),
                Offset(x(it), y - 12.dp.toPx()),
                Offset(x(it), y + 12.dp.toPx()),
                2.dp.toPx()
            )
        }
        // Drawn last so the current-age dot sits above both lines.
        drawCircle(Color.White, 6.dp.toPx(), Offset(x(age), y))
    }
    Text(
        "Сейчас: ${"%.1f".format(age)} лет · по прогнозу осталось: ${"%.1f".format(remaining)} лет",
        fontSize = 13.sp
    )
    Text(
        "Серая отметка: ${"%.1f".format(average)} лет — средняя продолжительность жизни при рождении, ${f.getString("country")}, ${f.getInt("data_year")}",
        color = Color(0xFF9FB3A7),
        fontSize = 12.sp
    )
    // Work start is truncated to whole years, while retirement shows one decimal only when it is
    // not a whole number.
    Text(
        "Начало работы: ${work?.toInt()?.toString() ?: "не указано"} · план выхода на пенсию: ${retirement?.let { if (it % 1.0 == 0.0) it.toInt().toString() else "%.1f".format(it) } ?: "не указан"}",
        fontSize = 12.sp
    )
    Text("Прогноз: примерно до ${"%.1f".format(end)} лет. Это не дата смерти.", fontSize = 12.sp)
    HorizontalDivider(Modifier.padding(vertical = 12.dp), color = Color(0xFF19382A))
}
