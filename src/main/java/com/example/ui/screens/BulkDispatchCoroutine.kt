package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository

/**
 * Creates one order per drop address, one after another, and a failed order doesn't stop the rest.
 * Every stop reuses the same receiver and package settings; its drop coordinates come from
 * geocoding its address, falling back to the drop fix when none is found. The address text and
 * numbering change, e.g. with shop name "Shop" the second of five stops is named "Shop (Bulk 2/5)".
 */
internal suspend fun bulkDispatchCoroutine(
    dropList: List<String>,
    context: Context,
    shopName: String,
    repository: SharedOrderRepository,
    myCustomerId: String,
    normalizedCustomerPhone: String,
    basePickup: String,
    pickupLandmark: MutableState<String>,
    customerName: MutableState<String>,
    pickupLat: MutableDoubleState,
    pickupLng: MutableDoubleState,
    receiverFullName: MutableState<String>,
    receiverMobilePhone: MutableState<String>,
    dropLat: MutableDoubleState,
    dropLng: MutableDoubleState,
    selectedPackageType: MutableState<PackageType>,
    packageWeightKg: MutableState<String>,
    selectedVehicle: MutableState<VehicleType>,
    selectedPaymentMethod: MutableState<CustomerPaymentMethod>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>,
    currentStep: MutableIntState
) {
    var dispatchedCount = 0
    // One order per drop address, all sharing the same pickup and package settings
    dropList.forEachIndexed { idx, dropAddr ->
        val stopCoords = DeliveryProofAndGpsManager.forwardGeocodeAddress(context, dropAddr)
        val op = AutomatedFairRiderAssignmentEngine.createCustomerOrderWithBackendValidation(
            repository = repository,
            customerId = myCustomerId,
            customerName = "$shopName (Bulk ${idx + 1}/${dropList.size})",
            customerPhone = normalizedCustomerPhone.ifBlank { "9876543210" },
            pickupAddress = AddressDetails(
                fullAddress = basePickup,
                landmark = pickupLandmark.value,
                contactName = customerName.value.ifBlank { shopName },
                contactPhone = normalizedCustomerPhone.ifBlank { "9876543210" },
                lat = pickupLat.doubleValue,
                lng = pickupLng.doubleValue
            ),
            dropAddress = AddressDetails(
                fullAddress = dropAddr,
                landmark = "",
                contactName = receiverFullName.value.ifBlank { "Bulk Stop ${idx + 1}" },
                contactPhone = receiverMobilePhone.value.ifBlank { "9000000001" },
                lat = stopCoords?.first ?: dropLat.doubleValue,
                lng = stopCoords?.second ?: dropLng.doubleValue
            ),
            packageDetails = PackageDetails(
                packageType = selectedPackageType.value,
                weightKg = packageWeightKg.value.ifBlank { "2.0" },
                description = "B2B Bulk Dispatch #${idx + 1} [$shopName]"
            ),
            vehicleType = selectedVehicle.value,
            paymentMethod = selectedPaymentMethod.value
        )
        // Only successful results are counted, and failures are skipped without setting any
        // banner.
        if (op.isSuccess) dispatchedCount++
    }
    // With an empty list or no successes, no sync runs and the banner and step stay unchanged.
    if (dispatchedCount > 0) {
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        isErrorBanner.value = false
        statusBanner.value = "🏢 Dispatched $dispatchedCount B2B bulk stops for $shopName!"
        // The flow moves to step 3 only after at least one order was created.
        currentStep.intValue = 3
    }
}
