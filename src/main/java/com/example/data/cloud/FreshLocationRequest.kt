/*
 * Suspends until a location fix arrives from whichever of the GPS and network providers are
 * enabled. One listener is registered for both providers, and it shares a mutable done flag with
 * the fallback below. If no provider can be registered, the coroutine resumes with null.
 */
package com.example.data.cloud

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Registers [SingleLocationListener] for the GPS and network providers, with a cancellation
 * callback on the coroutine. Resumes with null when no provider could be registered.
 */
internal class FreshLocationRequest(
    private val lm: LocationManager
) {
    suspend operator fun invoke(scope: CoroutineScope): Location? =
        suspendCancellableCoroutine { cont ->
            val done = Ref.BooleanRef()
            val listener = SingleLocationListener(done, cont, lm)
            // The cancellation handler is attached before any provider is registered, so a
            // cancellation during the loop still reaches it.
            cont.invokeOnCancellation(RemoveLocationListenerOnCancel(scope, lm, listener))

            var anyRequested = false
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // Each provider's failure is swallowed on its own, so a GPS error still lets the
                // network provider be tried.
                runCatching { // ignore
                    if (lm.isProviderEnabled(provider)) {
                        // A zero interval and a zero distance ask for updates as often as
                        // possible, delivered on the main looper.
                        lm.requestLocationUpdates(
                            provider,
                            0L,
                            0f,
                            listener,
                            Looper.getMainLooper()
                        )
                        anyRequested = true
                    }
                }
            }

            // The done check skips this resume when the flag is already set.
            if (!anyRequested && !done.element) {
                done.element = true
                cont.resume(null)
            }
        }
}
