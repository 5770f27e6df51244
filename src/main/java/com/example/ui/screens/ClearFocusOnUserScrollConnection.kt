/*
 * Drops focus from text fields when the user drags a scrollable parent by more than a small
 * threshold, while passing every scroll through unconsumed so the content still moves.
 */
package com.example.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class ClearFocusOnUserScrollConnection(
    private val focusManager: FocusManager
) : NestedScrollConnection {
    // Clear field focus on any significant user drag scroll (> 8.0px); consumes nothing.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only direct user input is checked, so scrolls from other nested-scroll sources leave
        // focus in place.
        if (source == NestedScrollSource.UserInput) {
            if (kotlin.math.abs(available.y) > 8f) {
                focusManager.clearFocus(force = false)
            }
        }
        return Offset.Zero
    }
}
