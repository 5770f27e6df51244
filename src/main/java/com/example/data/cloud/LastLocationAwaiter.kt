/*
 * Suspends for the fused client's cached last known location, which is null when none is
 * available.
 */
package com.example.data.cloud

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.tasks.await

internal class LastLocationAwaiter(
    private val fusedClient: FusedLocationProviderClient,
) {
    suspend operator fun invoke(): Location? {
        return fusedClient.lastLocation.await()
    }
}
