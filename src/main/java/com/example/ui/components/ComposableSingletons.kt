/*
 * Holds fixed composable content lambdas as object fields, so each piece of UI is built once and
 * reused by whatever invokes it: a verification label, a drawn avatar, two icon badges and two
 * short labels for row-scoped slots. The lambdas share no state. They read MaterialTheme
 * typography, and two use SosCrimson from this package. The avatar places every shape by fractions
 * of the canvas width and height, so it fills whatever size its caller gives it.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    val lambda1: @Composable () -> Unit = { Text(text = "✓ KYC Verified", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFF166534), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

    // Placeholder rider avatar drawn on a circular canvas
    val lambda2: @Composable () -> Unit = { Canvas(modifier = Modifier.fillMaxSize().clip(shape = CircleShape)) {
        // Shapes are placed as fractions of w and h, so on a 48 by 48 canvas the face centre lands
        // at (24, 21.12).
        val w = size.width
        val h = size.height
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF00A896), Color(0xFF0D1B2A))
            )
        )
        // The curve runs from bottom-left to bottom-right with its control point at 62% height,
        // and close() returns along the bottom edge, giving a rounded hump.
        val shouldersPath = Path().apply {
            moveTo(w * 0.14f, h)
            quadraticTo(
                w * 0.5f, h * 0.62f,
                w * 0.86f, h
            )
            close()
        }
        drawPath(path = shouldersPath, color = Color(0xFFFF6B35))
        // This circle is drawn after the shoulders so it sits on top of them. Radius scales with
        // width only, so the shapes stay circular on a non-square canvas.
        drawCircle(color = Color.White, radius = w * 0.11f, center = Offset(w * 0.5f, h * 0.78f))
        drawCircle(color = Color(0xFFFDE68A), radius = w * 0.22f, center = Offset(w * 0.5f, h * 0.44f))
        // Drawn after the face so the dome covers its top. close() joins the curve ends with a
        // straight edge at 40% height.
        val helmetPath = Path().apply {
            moveTo(w * 0.26f, h * 0.40f)
            quadraticTo(
                w * 0.5f, h * 0.12f,
                w * 0.74f, h * 0.40f
            )
            close()
        }
        drawPath(path = helmetPath, color = Color(0xFFFF6B35))
        // strokeWidth is a fixed 4 pixels, so it does not scale with the canvas.
        drawLine(color = Color.White, start = Offset(w * 0.30f, h * 0.38f), end = Offset(w * 0.70f, h * 0.38f), strokeWidth = 4f)
    } }

    val lambda3: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) {
        // The contentDescription lets accessibility services announce this icon.
        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Verified Rider Photo", modifier = Modifier.size(13.dp), tint = Color.White)
    } }

    val lambda4: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) {
        Icon(imageVector = Icons.Default.Warning, contentDescription = "SOS Emergency Safety Button", modifier = Modifier.size(18.dp), tint = SosCrimson)
    } }

    /**
     * The RowScope receiver means these lambdas can only run inside a Row-based content slot.
     */
    val lambda5: @Composable RowScope.() -> Unit = { Text(text = "I Am Safe — Resolve SOS Alert", color = SosCrimson, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium) }

    val lambda6: @Composable RowScope.() -> Unit = { Text(text = "Resolve", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
}
