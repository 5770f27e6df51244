package com.example.security

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters the battery receiver when the effect is disposed, ignoring any failure.
 */
internal class RiderBatteryReceiverDisposable(
    private val receiver: RiderBatteryReceiver,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering a receiver that is not registered throws; it is swallowed so repeated
        // disposal is harmless.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Throwable) {
        }
    }
}
