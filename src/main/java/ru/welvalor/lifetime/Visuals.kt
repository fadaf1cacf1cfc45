/*
 * Sets up the app's typography from two bundled font families and draws three decorative shapes on
 * Compose canvases: an avatar, a top-right corner flourish and an infinity sign. Each composable
 * is stateless and computes its geometry from the canvas size when drawn, so GlassAvatar and
 * GlassCorner depend on the caller's modifier to give them a size.
 */
package ru.welvalor.lifetime

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Editorial = FontFamily(Font(R.font.oswald))
val Reading = FontFamily(Font(R.font.manrope))
/**
 * Headline and title roles use Editorial and body and label roles use Reading; only labelLarge
 * sets a weight, and any Typography role not passed here keeps its Material default.
 */
val LifeTypography = Typography(
    headlineSmall = TextStyle(fontFamily = Editorial, fontSize = 28.sp),
    titleLarge = TextStyle(fontFamily = Editorial, fontSize = 32.sp),
    bodyLarge = TextStyle(fontFamily = Reading, fontSize = 15.sp),
    bodyMedium = TextStyle(fontFamily = Reading, fontSize = 13.sp),
    bodySmall = TextStyle(fontFamily = Reading, fontSize = 11.sp),
    labelLarge = TextStyle(fontFamily = Reading, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = TextStyle(fontFamily = Reading, fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = Reading, fontSize = 10.sp),
)

/**
 * The app's one colour scheme: mint on near-black, in the colours the screens draw with.
 */
val lifeColors = darkColorScheme(
    primary = Color(0xFF45FFB4),
    onPrimary = Color(0xFF00110B),
    primaryContainer = Color(0xFF163E30),
    onPrimaryContainer = Color(0xFF45FFB4),
    secondary = Color(0xFF72D6AE),
    onSecondary = Color(0xFF00110B),
    background = Color.Black,
    onBackground = Color(0xFFE4F5F1),
    surface = Color(0xFF00110B),
    onSurface = Color(0xFFE4F5F1),
    surfaceVariant = Color(0xFF081A15),
    onSurfaceVariant = Color(0xFF92B8B2),
    outline = Color(0xFF1A3A2E),
    error = Color(0xFFFF8F9B),
)

@Composable
fun GlassAvatar(modifier: Modifier = Modifier, tint: Color = Color(0xFF72D6AE)) {
    // This exact tint shows the bitmap portrait instead of the drawn silhouette
    if (tint == Color(0xFFE28F7E)) {
        Image(painterResource(R.drawable.father_glass), null, modifier)
    } else {
        Canvas(modifier) {
            // Stroke width follows the shorter side, so a 100x120 px canvas gets a 5.5 px line.
            val stroke = Stroke(
                width = size.minDimension * 0.055f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val ink = Color(0xFFE4F5F1)
            // On a 100x100 px canvas the head has radius 16 and centre (50, 30), so its lowest
            // point is at y=46.
            drawCircle(ink, size.minDimension * 0.16f, center = Offset(size.width * 0.5f, size.height * 0.30f), style = stroke)

            val shoulders = Path().apply {
                moveTo(size.width * 0.19f, size.height * 0.84f)
                // Both control points sit at 0.48h, which puts the arch's peak at 0.57h (57 px on
                // a 100 px canvas), just under the head; close() then draws the straight base
                // line.
                cubicTo(
                    size.width * 0.19f,
                    size.height * 0.48f,
                    size.width * 0.81f,
                    size.height * 0.48f,
                    size.width * 0.81f,
                    size.height * 0.84f,
                )
                close()
            }
            drawPath(shoulders, ink, style = stroke)
        }
    }
}

@Composable
fun GlassCorner(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The curve runs from 70% along the top edge down to the right edge at 34% height, and the
        // path closes back along the top edge, filling the corner.
        val p = Path().apply {
            moveTo(size.width * 0.70f, 0f)
            cubicTo(size.width * 0.48f, size.height * 0.22f, size.width * 0.85f, size.height * 0.23f, size.width, size.height * 0.34f)
            lineTo(size.width, 0f)
            close()
        }
        drawPath(
            p,
            Brush.linearGradient(listOf(Color(0xFF13382B), Color(0xFF00110B), Color.Black)),
        )
        // The outline is drawn after the fill so it stays on top, and its gradient fades out
        // toward the far end.
        drawPath(
            p,
            Brush.linearGradient(listOf(Color(0xFF579B7D), Color.Transparent)),
            style = Stroke(width = 0.7.dp.toPx()),
        )
    }
}

@Composable
fun InfinityMark() {
    // The size is fixed at 36x24 dp, and callers cannot pass a modifier.
    Canvas(Modifier.width(36.dp).height(24.dp)) {
        // Path is laid out on a 40x24 grid and scaled to the canvas
        val sx = size.width / 40f
        // The scales differ: 36/40 gives 0.9 dp per grid unit across and 24/24 gives 1 dp down, so
        // the shape is slightly narrowed.
        val sy = size.height / 24f
        val p = Path().apply {
            // Four curves go from the crossing at (20,12) around the left loop and then the right
            // loop. Control points at y=-5 and y=29 pull the curves to about y=1 and y=23, still
            // inside the grid.
            moveTo(20f * sx, 12f * sy)
            cubicTo(12f * sx, -5f * sy, 1f * sx, 0f * sy, 1f * sx, 12f * sy)
            cubicTo(1f * sx, 24f * sy, 12f * sx, 29f * sy, 20f * sx, 12f * sy)
            cubicTo(28f * sx, -5f * sy, 39f * sx, 0f * sy, 39f * sx, 12f * sy)
            cubicTo(39f * sx, 24f * sy, 28f * sx, 29f * sy, 20f * sx, 12f * sy)
        }
        drawPath(p, Color(0xFF45FFB4), style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round))
    }
}
