/*
 * Formats a nullable count of seconds as clock text and draws that text as glowing seven-segment
 * digits on a black, full-screen, clickable face. clockHours and movieClock produce the strings,
 * DigitalDigits paints each character on a Canvas, and ClockFace sizes and rotates that canvas so
 * the digits run along the screen's long side. A null count becomes a dash, which DigitalDigits
 * draws as one flat bar.
 */
package ru.welvalor.lifetime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

fun clockHours(seconds: Long?, mode: String): String {
    if (seconds == null) return "—"
    // Negative counts are clamped to zero. In "classic" the hours are not wrapped, so 3725 gives
    // 01:02:05. In "today" the seconds are dropped. Any other mode prints whole hours with digit
    // grouping, commas replaced by spaces, so 3 600 000 gives "1 000".
    val safe = seconds.coerceAtLeast(0)
    return when (mode) {
        "classic" -> "%02d:%02d:%02d".format(Locale.ROOT, safe/3600, safe/60%60, safe%60)
        "today" -> "%02d:%02d".format(Locale.ROOT, safe/3600, safe/60%60)
        else -> String.format(Locale.ROOT, "%,d", safe / 3600).replace(',', ' ')
    }
}

fun movieClock(seconds: Long?, now: Instant = Instant.now(), withSeconds: Boolean = true): String {
    if (seconds == null) return "—"
    var start = now.atZone(ZoneOffset.UTC)
    val end = now.plusSeconds(seconds.coerceAtLeast(0)).atZone(ZoneOffset.UTC)
    // Years, months and days are taken from the calendar in UTC. Each one is added back to start
    // before the next unit is measured, so month lengths and leap years are respected.
    val years = ChronoUnit.YEARS.between(start, end); start = start.plusYears(years)
    val months = ChronoUnit.MONTHS.between(start, end); start = start.plusMonths(months)
    val days = ChronoUnit.DAYS.between(start, end); start = start.plusDays(days)
    // What remains is less than one day and is split into hours, minutes and seconds. For example,
    // 90061 seconds gives 00:00:01:01:01:01.
    val rest = Duration.between(start, end).seconds
    return if (withSeconds) "%02d:%02d:%02d:%02d:%02d:%02d".format(Locale.ROOT, years, months, days, rest/3600, rest/60%60, rest%60)
    else "%02d:%02d:%02d".format(Locale.ROOT, years, months, days)
}

@Composable
fun DigitalDigits(value: String, modifier: Modifier = Modifier, green: Color = Color(0xFF45FF80)) {
    Canvas(modifier.semantics { contentDescription = value }) {
        // The cell is the smaller of an equal share of the width and height/1.55, so the text fits
        // both ways. For ten characters on 500×100 that is min(50, 64.5) = 50.
        val cell = minOf(size.width / value.length.coerceAtLeast(1), size.height / 1.55f)
        val left = (size.width - cell * value.length) / 2
        val h = minOf(size.height, cell * 1.45f)
        val w = cell * .74f
        val top = (size.height - h) / 2
        // Seven-segment masks for digits 0..9
        val mask = listOf("abc def", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgecd", "abc", "abcdefg", "abfgcd").map { it.replace(" ", "") }
        // Each segment is stroked three times: two wide translucent round strokes form the glow,
        // then a thin solid core is drawn on top.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            val a = Offset(x1, y1); val b = Offset(x2, y2)
            drawLine(green.copy(alpha = .07f), a, b, cell * .24f, StrokeCap.Round)
            drawLine(green.copy(alpha = .18f), a, b, cell * .15f, StrokeCap.Round)
            drawLine(green, a, b, cell * .065f, StrokeCap.Butt)
        }
        value.forEachIndexed { index, ch ->
            val x = left + index * cell + cell * .13f
            // Segment a is the top bar, g the middle and d the bottom. Segments f and e are on the
            // left, b and c on the right. The 3 and 4 pixel insets leave gaps at the joints.
            val segments = mapOf(
                'a' to (x + 3f to top to (x + w - 3f to top)), 'g' to (x + 3f to top + h / 2 to (x + w - 3f to top + h / 2)), 'd' to (x + 3f to top + h to (x + w - 3f to top + h)),
                'f' to (x to top + 4f to (x to top + h / 2 - 4f)), 'e' to (x to top + h / 2 + 4f to (x to top + h - 4f)), 'b' to (x + w to top + 4f to (x + w to top + h / 2 - 4f)), 'c' to (x + w to top + h / 2 + 4f to (x + w to top + h - 4f))
            )
            // Any other character, such as a space, draws nothing but still takes up a cell.
            if (ch.isDigit()) mask[ch.digitToInt()].forEach { segments.getValue(it).let { (a, b) -> line(a.first, a.second, b.first, b.second) } }
            else if (ch == ':') listOf(.32f, .68f).forEach { drawCircle(green, cell * .055f, Offset(x + w / 2, top + h * it)) }
            else if (ch == '—') drawLine(green, Offset(x, top + h / 2), Offset(x + w, top + h / 2), cell * .04f)
        }
    }
}

@Composable
fun ClockFace(value: String, shift: Int = 0, units: String = "", caption: String = "", close: () -> Unit = {}) {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).clickable(onClickLabel = "Открыть LifeTime", onClick = close), contentAlignment = Alignment.Center) {
        val long = maxOf(maxHeight, maxWidth).value; val short = minOf(maxHeight, maxWidth).value
        // The canvas is the long side minus 64 dp wide and 28% of the short side high.
        // requiredWidth lets it exceed portrait constraints before the -90° rotation.
        DigitalDigits(value, Modifier.requiredWidth((long - 64).dp).height((short * .28f).dp).rotate(if (maxHeight > maxWidth) -90f else 0f).padding(10.dp))
    }
}

/**
 * The launch clock: counts down the latest forecast's remaining time from its expected_years and
 * as_of, redrawn once a second, and closes when the face is tapped.
 */
class ClockPreviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val forecast = LocalStore(this).use { it.latest("forecast")?.payload }
        // A forecast without expected_years or as_of leaves the count null, which shows a dash.
        fun remaining(): Long? = runCatching {
            LifeEngine.remainingSeconds(forecast!!.getDouble("expected_years"), Instant.parse(forecast.getString("as_of")), Instant.now())
        }.getOrNull()
        setContent {
            var seconds by remember { mutableStateOf(remaining()) }
            LaunchedEffect(Unit) {
                while (true) {
                    delay(1_000)
                    seconds = remaining()
                }
            }
            ClockFace(movieClock(seconds), close = ::finish)
        }
    }
}
