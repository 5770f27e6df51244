package com.example.host

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's Google Play services location, for [AppHost]: this host has no Play services, so
 * `LocationServices.getFusedLocationProviderClient` hands out a client that reads the same device position the
 * platform LocationManager holds (set by the host's `gps` command). It answers the one-shot reads
 * (getCurrentLocation, getLastLocation); its other calls fail as they do without Play services.
 */
@Implements(LocationServices::class)
class HostLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fusedClient(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = fusedClient(activity)

        private fun fusedClient(context: Context): FusedLocationProviderClient {
            val manager = context.applicationContext.getSystemService(LocationManager::class.java)
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(deviceFix(manager))
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "host FusedLocationProviderClient"
                    else -> if (method.returnType == Task::class.java) {
                        Tasks.forException<Any>(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED)))
                    } else null
                }
            } as FusedLocationProviderClient
        }

        /** The newest fix the platform providers hold, or null (no fix, or no location permission). */
        private fun deviceFix(manager: LocationManager?): Location? = runCatching {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { manager?.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }.getOrNull()
    }
}
