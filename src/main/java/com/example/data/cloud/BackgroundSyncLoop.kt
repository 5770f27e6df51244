/*
 * Repeats sync cycles until its coroutine is cancelled, then waits a short or long interval
 * depending on whether a new request arrived meanwhile.
 */
package com.example.data.cloud

import android.content.Context

import kotlinx.coroutines.delay

class BackgroundSyncLoop(private val appContext: Context) {
    suspend operator fun invoke() {
        while (true) {
            try {
                val forceReset = MultiPhoneLiveSyncManager.pendingForceResetServer
                // Clearing both flags before the cycle lets a request raised during it stay set
                // and shorten the wait below.
                MultiPhoneLiveSyncManager.pendingForceResetServer = false
                MultiPhoneLiveSyncManager.pendingImmediateSync = false
                MultiPhoneLiveSyncManager.performSingleSyncCycle(appContext, forceReset)
            } catch (_: Throwable) {
                // Keep loop alive even if a single cycle fails
            }
            // 200 ms if a request came in during the cycle, otherwise 1800 ms.
            val waitMs = if (MultiPhoneLiveSyncManager.pendingImmediateSync) 200L else 1800L
            delay(waitMs)
        }
    }
}
