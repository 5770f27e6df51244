/*
 * Runs back-to-back sync cycles while the shared immediate flag stays set, so requests raised
 * mid-cycle are served at once rather than waiting for the background loop's interval.
 */
package com.example.data.cloud

import android.content.Context
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

class ImmediateSyncRunner(private val appContext: Context) {
    suspend operator fun invoke() {
        while (MultiPhoneLiveSyncManager.pendingImmediateSync) {
            val forceReset = MultiPhoneLiveSyncManager.pendingForceResetServer
            // Clearing the flags before the cycle means a request or reset raised during it
            // triggers one more pass.
            MultiPhoneLiveSyncManager.pendingImmediateSync = false
            MultiPhoneLiveSyncManager.pendingForceResetServer = false
            try {
                MultiPhoneLiveSyncManager.performSingleSyncCycle(appContext, forceReset)
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the runner instead of being logged as a failed
                // cycle.
                throw e
            } catch (e: Throwable) {
                // Log cycle failures and wait for next trigger
                Log.w("ImmediateSyncRunner", "Sync cycle failed", e)
            }
        }
    }
}
