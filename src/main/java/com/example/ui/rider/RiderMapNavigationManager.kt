/*
 * Holds the rider's current map navigation session as an observable flow and hands destinations to
 * an external maps app. startDirectNavigationForOrder picks the pickup or drop end of an order,
 * builds a session from that address and publishes it, and closeNavigationSession resets the flow
 * to null. launchExternalGoogleMapsTurnByTurn does not read the session: it takes the destination
 * as arguments, decides whether its coordinates are usable, then tries a chain of intents until
 * one starts.
 */
package com.example.ui.rider

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RiderMapNavigationManager {
    private val _activeSession = MutableStateFlow<ActiveRiderMapNavigationSession?>(null)
    val activeSession: StateFlow<ActiveRiderMapNavigationSession?> = _activeSession.asStateFlow()

    /**
     * Returns true when the point lies within 0.0005 degrees in both latitude and longitude of a
     * listed pair, unless the address names one of the listed areas, in which case the coordinates
     * are kept. Example: 12.9719, 77.5944 differs from the first pair by 0.0003 and 0.0002, so it
     * matches when the address contains none of those words.
     */
    private fun isLegacyPlaceholderCoord(lat: Double, lng: Double, address: String): Boolean {
        val addrLower = address.lowercase()
        val isBangalore = addrLower.contains("indiranagar") ||
                addrLower.contains("koramangala") ||
                addrLower.contains("mg road") ||
                addrLower.contains("bangalore") ||
                addrLower.contains("bengaluru")
        if (isBangalore) return false

        val placeholders = listOf(
            Pair(12.9716, 77.5946),
            Pair(12.9784, 77.6408),
            Pair(12.9352, 77.6245)
        )
        return placeholders.any { coord ->
            abs(lat - coord.first) < 0.0005 && abs(lng - coord.second) < 0.0005
        }
    }

    fun startDirectNavigationForOrder(
        order: CustomerOrder,
        preferredTarget: RiderNavigationTargetType? = null
    ): ActiveRiderMapNavigationSession {
        // An explicit target wins; otherwise the three statuses up to arrival at pickup go to
        // pickup, and every other status goes to drop.
        val target = preferredTarget ?: when (order.orderStatus) {
            OrderStatus.SEARCHING_RIDER,
            OrderStatus.RIDER_ASSIGNED,
            OrderStatus.ARRIVED_AT_PICKUP -> RiderNavigationTargetType.PICKUP
            else -> RiderNavigationTargetType.DROP
        }

        val isPickup = target == RiderNavigationTargetType.PICKUP
        val targetAddress = if (isPickup) order.pickupAddress else order.dropAddress

        val session = ActiveRiderMapNavigationSession(
            orderId = order.orderId,
            customerName = order.customerName,
            customerPhone = order.customerPhone,
            targetType = target,
            targetAddress = targetAddress.fullAddress,
            targetLandmark = targetAddress.landmark,
            targetLat = targetAddress.lat,
            targetLng = targetAddress.lng,
            startLat = targetAddress.lat,
            startLng = targetAddress.lng,
            isNavigationActive = true
        )
        _activeSession.value = session
        return session
    }

    fun closeNavigationSession() {
        _activeSession.value = null
    }

    fun launchExternalGoogleMapsTurnByTurn(
        context: Context,
        targetLat: Double,
        targetLng: Double,
        targetAddress: String
    ): Boolean {
        val address = targetAddress.trim()
        // Zero in either axis, or a match against the placeholder list, means the address text is
        // used instead of coordinates.
        val hasCoords = targetLat != 0.0 && targetLng != 0.0 &&
                !isLegacyPlaceholderCoord(targetLat, targetLng, address)

        // With neither coordinates nor text there is nothing to navigate to, so no intent is
        // tried.
        if (!hasCoords && address.isBlank()) return false

        val encodedAddress = Uri.encode(address)
        val navTarget = if (hasCoords) {
            // Locale.US keeps a dot as the decimal separator; six places round 12.3456789 to
            // 12.345679.
            String.format(Locale.US, "%.6f,%.6f", targetLat, targetLng)
        } else {
            encodedAddress
        }
        val directionsTarget = if (hasCoords) {
            String.format(Locale.US, "%.6f,%.6f", targetLat, targetLng)
        } else {
            encodedAddress
        }

        // Each attempt throws when no activity can take its intent, which moves on to the next
        // one; the first startActivity that returns gives true, and false comes only when all five
        // throw. The order is: navigation URI in the Maps app, web directions URL in the Maps app,
        // navigation URI for any handler, geo URI for any handler, then web directions URL for any
        // handler.
        return try {
            val gmmIntentUri = Uri.parse("google.navigation:q=$navTarget&mode=d")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
                setPackage("com.google.android.apps.maps")
                // NEW_TASK lets startActivity work when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(mapIntent)
            true
        } catch (e: Exception) {
            try {
                val dirUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$directionsTarget&travelmode=driving")
                val mapIntentWeb = Intent(Intent.ACTION_VIEW, dirUri).apply {
                    setPackage("com.google.android.apps.maps")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(mapIntentWeb)
                true
            } catch (e2: Exception) {
                try {
                    val fallbackGmmUri = Uri.parse("google.navigation:q=$navTarget&mode=d")
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, fallbackGmmUri).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    context.startActivity(fallbackIntent)
                    true
                } catch (e3: Exception) {
                    try {
                        val genericGeoUri = if (hasCoords) {
                            val labelSuffix = if (address.isNotBlank()) "($encodedAddress)" else ""
                            // Centres on the point at zoom 17 and, when an address exists, labels
                            // the pin with it.
                            Uri.parse("geo:$navTarget?q=$navTarget$labelSuffix&z=17")
                        } else {
                            // Without coordinates, 0,0 plus a query asks the maps app to search
                            // for the address text.
                            Uri.parse("geo:0,0?q=$encodedAddress")
                        }
                        val genericIntent = Intent(Intent.ACTION_VIEW, genericGeoUri).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        context.startActivity(genericIntent)
                        true
                    } catch (e4: Exception) {
                        try {
                            val dirUriWebRaw = "https://www.google.com/maps/dir/?api=1&destination=$directionsTarget&travelmode=driving"
                            val webUri = Uri.parse(dirUriWebRaw)
                            val webIntentRaw = Intent(Intent.ACTION_VIEW, webUri).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            context.startActivity(webIntentRaw)
                            true
                        } catch (e5: Exception) {
                            false
                        }
                    }
                }
            }
        }
    }
}
