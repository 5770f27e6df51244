/*
 * Keeps at most one pickup proof and one delivery proof per order id in process-wide concurrent
 * maps. After each save or remove, it publishes a read-only copy of the changed map through that
 * map's StateFlow.
 */
package com.example.data.model

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OrderProofRegistry {
    private val pickupProofsMap = ConcurrentHashMap<String, PickupProof>()
    private val deliveryProofsMap = ConcurrentHashMap<String, DeliveryProof>()

    private val _pickupProofsByOrder = MutableStateFlow<Map<String, PickupProof>>(emptyMap())
    val pickupProofsByOrder: StateFlow<Map<String, PickupProof>> = _pickupProofsByOrder.asStateFlow()

    private val _deliveryProofsByOrder = MutableStateFlow<Map<String, DeliveryProof>>(emptyMap())
    val deliveryProofsByOrder: StateFlow<Map<String, DeliveryProof>> = _deliveryProofsByOrder.asStateFlow()

    fun savePickupProof(proof: PickupProof) {
        pickupProofsMap[proof.orderId] = proof
        // Collectors get a copy, so later writes to the map never change a snapshot they already
        // hold. Saving again for the same order id replaces the earlier proof.
        _pickupProofsByOrder.value = pickupProofsMap.toMap()
    }

    fun removePickupProof(orderId: String) {
        pickupProofsMap.remove(orderId)
        _pickupProofsByOrder.value = pickupProofsMap.toMap()
    }

    /**
     * Reads the map rather than the flow and returns null when the id has no proof.
     */
    fun getPickupProof(orderId: String): PickupProof? {
        return pickupProofsMap[orderId]
    }

    fun saveDeliveryProof(proof: DeliveryProof) {
        deliveryProofsMap[proof.orderId] = proof
        _deliveryProofsByOrder.value = deliveryProofsMap.toMap()
    }

    fun removeDeliveryProof(orderId: String) {
        deliveryProofsMap.remove(orderId)
        _deliveryProofsByOrder.value = deliveryProofsMap.toMap()
    }

    fun getDeliveryProof(orderId: String): DeliveryProof? {
        return deliveryProofsMap[orderId]
    }

    /**
     * Empties both maps and sets both flows to empty maps.
     */
    fun clearForTesting() {
        pickupProofsMap.clear()
        deliveryProofsMap.clear()
        _pickupProofsByOrder.value = emptyMap()
        _deliveryProofsByOrder.value = emptyMap()
    }
}
