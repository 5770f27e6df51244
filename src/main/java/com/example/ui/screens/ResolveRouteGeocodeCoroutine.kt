/*
 * Fills in pickup and drop coordinates from the typed address parts, then moves the flow to step
 * 2. Each side is geocoded only while its live GPS flag is false, and a lookup that finds nothing
 * leaves that side's previous coordinates as they were. Every path ends by clearing the resolving
 * flag and setting the step to 2.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.cloud.DeliveryProofAndGpsManager

internal suspend fun resolveRouteGeocodeCoroutine(
    context: Context,
    pickupLiveGpsVerified: MutableState<Boolean>,
    pickupHouseFlat: MutableState<String>,
    pickupBuilding: MutableState<String>,
    pickupAddressText: MutableState<String>,
    pickupPinCode: MutableState<String>,
    pickupLat: MutableDoubleState,
    pickupLng: MutableDoubleState,
    dropLiveGpsVerified: MutableState<Boolean>,
    dropHouseFlat: MutableState<String>,
    dropBuilding: MutableState<String>,
    dropAddressText: MutableState<String>,
    dropPinCode: MutableState<String>,
    dropLat: MutableDoubleState,
    dropLng: MutableDoubleState,
    isResolvingStep1Route: MutableState<Boolean>,
    currentStep: MutableIntState
) {
    // Geocode the typed pickup address only when live GPS hasn't already fixed the position
    if (!pickupLiveGpsVerified.value) {
        // Blank parts are dropped before joining, so flat "12", building "", street "MG Road" and
        // pin "560001" give "12, MG Road, 560001" with no empty gaps.
        val pAddr = listOf(
            pickupHouseFlat.value,
            pickupBuilding.value,
            pickupAddressText.value,
            pickupPinCode.value
        ).filter { it.isNotBlank() }.joinToString(", ")
        val co = DeliveryProofAndGpsManager.forwardGeocodeAddress(context, pAddr)
        // A null result keeps the earlier pickup coordinates.
        if (co != null) {
            pickupLat.value = co.first
            pickupLng.value = co.second
        }
    }

    // A verified drop fix skips the drop lookup but ends the same way as the path below.
    if (dropLiveGpsVerified.value) {
        isResolvingStep1Route.value = false
        currentStep.intValue = 2
        return
    }

    val dAddr = listOf(
        dropHouseFlat.value,
        dropBuilding.value,
        dropAddressText.value,
        dropPinCode.value
    ).filter { it.isNotBlank() }.joinToString(", ")
    val dCo = DeliveryProofAndGpsManager.forwardGeocodeAddress(context, dAddr)
    if (dCo != null) {
        dropLat.value = dCo.first
        dropLng.value = dCo.second
    }
    isResolvingStep1Route.value = false
    currentStep.intValue = 2
}
