package com.example.data.repository

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.RiderProfile
import com.example.data.model.VehicleType
import com.example.data.pricing.ServerFareEngine
import com.example.security.AntiAbuseSecurityEngine
import kotlinx.coroutines.flow.MutableStateFlow

// Shared setup of the repository tests: the singleton back at its seed and one booking form.

internal val context: Context get() = RuntimeEnvironment.getApplication()

/** The repository (a process singleton) reset to its seeded state, with the anti-abuse engine and firewall reset too. */
internal fun freshRepository(): SharedOrderRepository {
    AntiAbuseSecurityEngine.resetForTesting()
    return SharedOrderRepository.getInstance(context).apply { resetOrdersAndStateForTesting() }
}

internal val PICKUP = AddressDetails("Indiranagar 100ft Road", lat = 12.9784, lng = 77.6408)
internal val PARCEL = PackageDetails(PackageType.DOCUMENTS, "1", "Contract papers")

/** Drop [n] lies 0.001° further south per step, so repeated bookings are not duplicates or replays. */
internal fun drop(n: Int) = AddressDetails("Koramangala Block $n", lat = 12.9352 - n * 0.001, lng = 77.6245)

internal fun quote(n: Int = 0) =
    ServerFareEngine.calculateQuote(PICKUP.lat, PICKUP.lng, drop(n).lat, drop(n).lng, PARCEL, VehicleType.BIKE)

/** A bike booking by the seeded customer CUST-1002, as the customer app places it. */
internal fun SharedOrderRepository.book(
    n: Int = 0,
    clientFare: Double? = null,
    idempotencyKey: String? = null,
    paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.CASH_ON_DELIVERY,
    gatewayOrderId: String? = null
): Result<CustomerOrder> = createCustomerOrder(
    customerId = "CUST-1002", customerName = "Test Customer B", customerPhone = "9000000002",
    pickupAddress = PICKUP, dropAddress = drop(n), packageDetails = PARCEL, vehicleType = VehicleType.BIKE,
    clientSuppliedFareInr = clientFare, idempotencyKey = idempotencyKey,
    paymentMethod = paymentMethod, verifiedGatewayOrderId = gatewayOrderId
)

/** A booking accepted by the seeded rider RIDER-101. */
internal fun SharedOrderRepository.acceptedOrder(n: Int = 0): CustomerOrder =
    acceptOrderByRider(book(n).getOrThrow().orderId, rider("RIDER-101")).getOrThrow()

internal fun SharedOrderRepository.rider(id: String): RiderProfile = riders.value.first { it.riderId == id }

internal fun SharedOrderRepository.order(id: String): CustomerOrder = orders.value.first { it.orderId == id }

/** "₹147.00 (20%)" -> 14700 */
internal fun paise(amount: String): Long = Math.round(amount.substringBefore("(").filter { it.isDigit() || it == '.' }.toDouble() * 100)

internal fun paise(inr: Double): Long = Math.round(inr * 100)

/** Another 4-digit code than [otp]. */
internal fun wrong(otp: String) = if (otp == "1234") "4321" else "1234"

/** One of the repository's private flows, for state that only other devices or no screen yet would write. */
@Suppress("UNCHECKED_CAST")
internal fun <T> SharedOrderRepository.privateFlow(name: String): MutableStateFlow<T> =
    SharedOrderRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as MutableStateFlow<T>
