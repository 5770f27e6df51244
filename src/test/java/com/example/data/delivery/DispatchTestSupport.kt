package com.example.data.delivery

import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.security.AntiAbuseSecurityEngine
import org.robolectric.RuntimeEnvironment

// Shared setup of the dispatch tests: the repository and the engine back at their seeds.

internal val engine = AutomatedFairRiderAssignmentEngine

/** The repository reset, then the engine's caches cleared and its five-rider test fleet seeded. */
internal fun freshFleet(): SharedOrderRepository {
    AntiAbuseSecurityEngine.resetForTesting()
    val repo = SharedOrderRepository.getInstance(RuntimeEnvironment.getApplication()).apply { resetOrdersAndStateForTesting() }
    engine.resetFairAssignmentStateForTesting(repo)
    return repo
}

/**
 * Customer [n] books a parcel through the engine's checks: from the Indiranagar pickup, where RIDER-101 stands, on a
 * short trip, so a cash delivery leaves RIDER-101 under the commission-debt cap for another one.
 */
internal fun SharedOrderRepository.book(n: Int, weightKg: String = "2", vehicle: VehicleType = VehicleType.BIKE): Result<CustomerOrder> =
    engine.createCustomerOrderWithBackendValidation(
        repository = this,
        customerId = "CUST-30$n",
        customerName = "Dispatch Customer $n",
        customerPhone = "98450000$n" + "7",
        pickupAddress = AddressDetails("Indiranagar 100ft Road", lat = 12.9784, lng = 77.6408),
        dropAddress = AddressDetails("Domlur Layout Stage $n", lat = 12.9610 - n * 0.001, lng = 77.6387),
        packageDetails = PackageDetails(PackageType.OTHER, weightKg, "Parcel $n"),
        vehicleType = vehicle
    )

internal fun SharedOrderRepository.order(id: String): CustomerOrder = orders.value.first { it.orderId == id }
