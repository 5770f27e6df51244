/*
 * Keeps the upstream order and breaks its ties by vehicle fit, putting riders whose vehicle
 * isVehicleCompatible accepts ahead of those it rejects.
 */
package com.example.data.delivery

import com.example.data.model.CustomerOrder
import kotlin.comparisons.compareValues

// Riders whose vehicle suits the order's vehicle type and package weight sort first.
class VehicleCompatibilityComparator<T>(private val upstream: Comparator<Any?>, private val order: CustomerOrder) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val res = upstream.compare(a, b)
        if (res != 0) return res
        // A compatible rider maps to 0 and an incompatible one to 1, so ascending order puts
        // compatible riders first. The weight is parsed by dropping every character except digits
        // and dots, so "12.5 kg" becomes 12.5, and text that still fails to parse, such as
        // "1.2.3", falls back to 1.0.
        val isCompatA = if (AutomatedFairRiderAssignmentEngine.isVehicleCompatible(order.vehicleType, (a as RiderEligibilityEvaluation).rider.vehicleType, order.packageDetails.weightKg.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 1.0, false)) 0 else 1
        // The weight is parsed again here for b, on every call.
        val isCompatB = if (AutomatedFairRiderAssignmentEngine.isVehicleCompatible(order.vehicleType, (b as RiderEligibilityEvaluation).rider.vehicleType, order.packageDetails.weightKg.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 1.0, false)) 0 else 1
        // Equal flags return 0, so the two riders stay tied.
        return compareValues(isCompatA, isCompatB)
    }
}
