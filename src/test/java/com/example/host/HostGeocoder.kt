package com.example.host

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's stand-in for the phone's geocoding service, for [AppHost] and the tests: it knows the addresses the run
 * tells it ([know], the host's `geocode` command). A forward lookup answers the known addresses whose text the query
 * contains (ignoring case, the longest first); a reverse lookup answers the known address nearest to the point
 * within [REACH_METRES]. Either answers nothing when none fits, as a phone's geocoder does for an unknown place.
 */
@Implements(Geocoder::class)
class HostGeocoder {
    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        known.filter { locationName.contains(it.getAddressLine(0), ignoreCase = true) }
            .sortedByDescending { it.getAddressLine(0).length }
            .take(maxResults)

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(getFromLocationName(locationName, maxResults).toMutableList())
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        known.map { it to distance(latitude, longitude, it) }
            .filter { (_, metres) -> metres <= REACH_METRES }
            .sortedBy { (_, metres) -> metres }
            .take(maxResults)
            .map { (address, _) -> address }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults).toMutableList())
    }

    private fun distance(latitude: Double, longitude: Double, address: Address): Float {
        val result = FloatArray(1)
        Location.distanceBetween(latitude, longitude, address.latitude, address.longitude, result)
        return result[0]
    }

    companion object {
        private const val REACH_METRES = 200f
        private val known = CopyOnWriteArrayList<Address>()

        /** From now on the geocoder knows [address] at [latitude], [longitude] (a later one of the same text replaces it). */
        fun know(latitude: Double, longitude: Double, address: String) {
            known.removeAll { it.getAddressLine(0).equals(address, ignoreCase = true) }
            known += Address(Locale.getDefault()).apply {
                setAddressLine(0, address)
                this.latitude = latitude
                this.longitude = longitude
            }
        }
    }
}
