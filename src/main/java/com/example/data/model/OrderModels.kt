package com.example.data.model

// Extension properties on CustomerOrder to access proofs cleanly
val CustomerOrder.pickupProof: PickupProof? get() = OrderProofRegistry.getPickupProof(orderId)
/**
 * Looked up in the registry on every access; null until a proof is saved.
 */
val CustomerOrder.deliveryProof: DeliveryProof? get() = OrderProofRegistry.getDeliveryProof(orderId)
