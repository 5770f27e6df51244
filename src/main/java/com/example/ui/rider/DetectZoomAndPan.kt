/*
 * Turns pinch and drag gestures into a zoom scale and a pan offset, both held in Compose state the
 * caller owns and reads to transform its content.
 */
package com.example.ui.rider

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomAndPan(
    setZoomScale: MutableFloatState,
    setPanOffset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        val newScale = (setZoomScale.floatValue * zoom).coerceIn(1f, 5f)
        setZoomScale.floatValue = newScale
        // Panning only applies while zoomed in; near 1x the image recenters.
        if (newScale > 1.05f) {
            setPanOffset.value += pan
        } else {
            setPanOffset.value = Offset.Zero
        }
    }
}
