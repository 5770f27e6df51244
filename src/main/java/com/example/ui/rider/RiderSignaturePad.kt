package com.example.ui.rider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.ui.theme.DeepNavy
import java.util.Locale

/**
 * Finger-drawn signature: each stroke (a drag, or a tap as a dot) is kept as a list of points, and
 * [svgState] holds the strokes as one SVG path ("" while nothing is drawn), which is what the
 * pickup and drop handlers and the proof upload check.
 */
@Composable
fun RiderSignaturePad(
    title: String,
    svgState: MutableState<String>,
    testTag: String,
    modifier: Modifier = Modifier
) {
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    fun publish() {
        svgState.value = signatureStrokesToSvg(strokes, padSize.width, padSize.height)
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (svgState.value.isBlank()) "✍️ $title" else "✍️ $title ✓",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f)
            )
            OutlinedButton(onClick = { strokes.clear(); publish() }) {
                Text("Clear", style = MaterialTheme.typography.labelSmall)
            }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .background(Color.White, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, Color(0xFF94A3B8)), RoundedCornerShape(10.dp))
                .semantics { contentDescription = title }
                .testTag(testTag)
                .onSizeChanged { padSize = it }
                .pointerInput(Unit) {
                    detectTapGestures { at -> strokes.add(listOf(at)); publish() }
                }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { at -> strokes.add(listOf(at)) },
                        onDragEnd = { publish() }
                    ) { change, _ ->
                        if (strokes.isNotEmpty()) {
                            strokes[strokes.lastIndex] = strokes.last() + change.position
                        }
                    }
                }
        ) {
            strokes.forEach { points ->
                val path = Path()
                path.moveTo(points.first().x, points.first().y)
                if (points.size == 1) path.lineTo(points.first().x + 1f, points.first().y + 1f)
                points.drop(1).forEach { path.lineTo(it.x, it.y) }
                drawPath(path, DeepNavy, style = Stroke(width = 4f, cap = StrokeCap.Round))
            }
        }
    }
}

/** The strokes as `<svg><path d="M x y L x y ..."/></svg>`; a one-point stroke becomes a dot. */
internal fun signatureStrokesToSvg(strokes: List<List<Offset>>, width: Int, height: Int): String {
    if (strokes.isEmpty()) return ""
    val d = strokes.joinToString(" ") { points ->
        val start = "M %.1f %.1f".format(Locale.US, points.first().x, points.first().y)
        val rest = if (points.size == 1) {
            listOf("l 1 1")
        } else {
            points.drop(1).map { "L %.1f %.1f".format(Locale.US, it.x, it.y) }
        }
        (listOf(start) + rest).joinToString(" ")
    }
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $width $height\">" +
        "<path d=\"$d\" stroke=\"black\" stroke-width=\"3\" fill=\"none\"/></svg>"
}
