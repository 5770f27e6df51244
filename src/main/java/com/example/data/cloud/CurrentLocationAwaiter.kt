/*
 * Wraps a high-accuracy fused-location fix request as a suspend call that returns null when no
 * location is produced; cancelling the injected token source cancels the request.
 */
package com.example.data.cloud

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

internal class CurrentLocationAwaiter(
    private val fusedClient: FusedLocationProviderClient,
    private val cts: CancellationTokenSource,
) {
    suspend operator fun invoke(): Location? {
        return fusedClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cts.token,
        ).await()
    }
}
