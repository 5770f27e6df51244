/*
 * A location listener that resumes a coroutine with the first usable fix and then unregisters
 * itself. Provider status callbacks are ignored, so a disabled provider does not end the wait.
 */
package com.example.data.cloud

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class SingleLocationListener(
    private val completed: Ref.BooleanRef,
    private val cont: CancellableContinuation<Location>,
    private val lm: LocationManager,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The shared flag stops an update that arrives before removal takes effect from resuming
        // the continuation a second time.
        if (completed.element) return
        // A fix at exactly (0.0, 0.0) is skipped and the wait continues.
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        completed.element = true
        runCatching {
            lm.removeUpdates(this)
        }
        cont.resume(location)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(
        provider: String?,
        status: Int,
        extras: Bundle?,
    ) {
        // No-op
    }

    override fun onProviderEnabled(provider: String) {
        // No-op
    }

    override fun onProviderDisabled(provider: String) {
        // No-op
    }
}
