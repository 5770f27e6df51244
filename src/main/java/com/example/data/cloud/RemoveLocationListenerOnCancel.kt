/*
 * Acts as a completion or cancellation handler that unregisters the location listener and swallows
 * any exception thrown by removeUpdates.
 */
package com.example.data.cloud

import android.location.LocationManager
import kotlinx.coroutines.CoroutineScope

internal class RemoveLocationListenerOnCancel(
    private val scope: CoroutineScope,
    private val manager: LocationManager,
    private val listener: SingleLocationListener,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        runCatching {
            manager.removeUpdates(listener)
        }
    }
}
