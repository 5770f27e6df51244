/*
 * Animates the rider list to index 4, discarding any exception the scroll throws, cancellation
 * included.
 */
package com.example.ui.rider

import androidx.compose.foundation.lazy.LazyListState

class RiderMainListScrollAfterRefresh(
    private val riderMainListState: LazyListState
) {
    suspend fun run() {
        runCatching { riderMainListState.animateScrollToItem(4) }
    }
}
