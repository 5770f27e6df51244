/*
 * Keeps an in-memory, observable registry of parcel deliveries keyed by order ID, along with the
 * ID of the parcel currently in focus and a UI state for it. Parcels enter through
 * registerOrSyncParcel, either directly or through the two sync methods that build a tracking
 * model from a local order or a cloud order. transitionTo checks and applies a single stage step,
 * appends an audit entry and republishes the UI state. transitionAndSyncToCloud wraps that step,
 * pushes it to the cloud repository and restores the previous local entry if the push throws. The
 * three StateFlows are shared state, and most writes to them happen under the instance monitor.
 */
package com.example.data.delivery

import com.example.data.cloud.CloudDeliveryOrder
import com.example.data.cloud.QuickDeliveryCloudRepository
import com.example.data.model.CustomerOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Stage transition manager for parcel deliveries.
 * 
 * Maintains active screen states and registered parcels in memory:
 * 1. pending
 * 2. assigned
 * 3. in_transit
 * 4. delivered
 * 
 * Enforces strict validation rules to prevent invalid state changes and syncs transitions
 * to the cloud (QuickDeliveryCloudRepository).
 */
class ParcelDeliveryStateManager {

    // Active parcel state map indexed by order ID
    private val _trackedParcels = kotlinx.coroutines.flow.MutableStateFlow<Map<String, ParcelDeliveryTrackingModel>>(emptyMap())
    /**
     * Every write builds a new map with `+`, so collectors always receive a whole replacement map
     * and never see one being changed in place.
     */
    val trackedParcels: StateFlow<Map<String, ParcelDeliveryTrackingModel>> = _trackedParcels.asStateFlow()

    // Active parcel selected for detailed tracking
    private val _activeOrderId = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val activeOrderId: StateFlow<String?> = _activeOrderId.asStateFlow()

    // State machine UI state for loading, success and error messages
    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow<ParcelDeliveryUiState>(ParcelDeliveryUiState.Idle)
    val uiState: StateFlow<ParcelDeliveryUiState> = _uiState.asStateFlow()

    /**
     * Registers or syncs a parcel.
     */
    @Synchronized
    fun registerOrSyncParcel(model: ParcelDeliveryTrackingModel, setAsActive: Boolean = true): ParcelDeliveryTrackingModel {
        // update is a compare-and-set loop that may run the lambda more than once under
        // contention, so the lambda only computes a new map and has no side effects.
        _trackedParcels.update { currentMap ->
            val existing = currentMap[model.orderId]
            // A re-sync whose model carries no history keeps the audit entries that transitionTo
            // recorded, and null proof or GPS fields fall back to the stored ones. For example, if
            // the stored entry has 2 history entries and lat 12.9, and the incoming model has none
            // and a null lat, the result keeps 2 entries and 12.9. The stage and the other fields
            // still come from the incoming model.
            if (existing != null) {
                // Keep the existing history unless it is empty; fill missing proof and GPS from the existing entry
                val mergedHistory = if (existing.transitionHistory.isNotEmpty()) {
                    existing.transitionHistory
                } else {
                    model.transitionHistory
                }
                currentMap + (model.orderId to model.copy(
                    transitionHistory = mergedHistory,
                    pickupProofNote = model.pickupProofNote ?: existing.pickupProofNote,
                    deliveryProofNote = model.deliveryProofNote ?: existing.deliveryProofNote,
                    lastKnownLat = model.lastKnownLat ?: existing.lastKnownLat,
                    lastKnownLng = model.lastKnownLng ?: existing.lastKnownLng
                ))
            } else {
                currentMap + (model.orderId to model)
            }
        }
            // The parcel becomes active when the caller asks for it or when nothing is active yet.
            // So the first parcel ever registered becomes active even when setAsActive is false.
            if (setAsActive || _activeOrderId.value == null) {
            _activeOrderId.value = model.orderId
        }
        // The UI state is refreshed only for the active parcel. Registering a background parcel
        // leaves the current banner as it is.
        if (_activeOrderId.value == model.orderId) {
            val tracked = _trackedParcels.value[model.orderId] ?: model
            _uiState.value = ParcelDeliveryUiState.Active(
                tracking = tracked,
                nextAllowedStage = tracked.nextStage,
                statusBannerMessage = tracked.currentStage.customerSummary
            )
        }
        // This returns the merged entry from the map, which can differ from the model that was
        // passed in.
        return _trackedParcels.value[model.orderId] ?: model
    }

    /**
     * Syncs a parcel state from a CustomerOrder.
     */
    fun syncFromCustomerOrder(order: CustomerOrder, setAsActive: Boolean = false): ParcelDeliveryTrackingModel {
        // getOrThrow rethrows the validation failure before a model is built, so a rejected weight
        // leaves all three flows unchanged.
        AutomatedFairRiderAssignmentEngine.validateCustomerParcelWeightKg(order.packageDetails.weightKg).getOrThrow()
        // The stage is mapped through fromCoreOrderStatus. Fields not set here take the
        // constructor's values, and registerOrSyncParcel's merge then decides what replaces the
        // stored entry.
        val model = ParcelDeliveryTrackingModel(
            orderId = order.orderId,
            orderCode = order.orderId, // the order ID doubles as the order code
            customerName = order.customerName.ifBlank { "Customer" },
            pickupAddress = order.pickupAddress.formattedAddress(),
            dropAddress = order.dropAddress.formattedAddress(),
            currentStage = ParcelDeliveryStage.fromCoreOrderStatus(order.orderStatus),
            assignedRiderId = order.assignedRiderId,
            assignedRiderName = order.assignedRiderName
        )
        return registerOrSyncParcel(model, setAsActive)
    }

    /**
     * Syncs state from remote Firestore order.
     */
    fun syncFromCloudOrder(order: CloudDeliveryOrder, setAsActive: Boolean = false): ParcelDeliveryTrackingModel {
        // A blank cloud id falls back to orderCode. For example, id "" and orderCode "QD-7" give
        // the key "QD-7" and the code "QD-7".
        val orderKey = order.id.ifBlank { order.orderCode }
        val model = ParcelDeliveryTrackingModel(
            orderId = orderKey,
            orderCode = order.orderCode.ifBlank { orderKey },
            customerName = order.customerName.ifBlank { "Customer" },
            pickupAddress = order.pickupAddress,
            dropAddress = order.dropAddress,
            currentStage = ParcelDeliveryStage.fromFirestoreStatus(order.status),
            assignedRiderId = order.assignedRiderId ?: order.assignedRiderUid,
            pickupProofNote = order.pickupProofNote,
            deliveryProofNote = order.deliveryProofNote,
            lastKnownLat = order.riderLat,
            lastKnownLng = order.riderLng
        )
        return registerOrSyncParcel(model, setAsActive)
    }

    /**
     * Selects an active parcel to track or manage.
     */
    @Synchronized
    fun selectActiveParcel(orderId: String): Boolean {
        // Unknown IDs return false and change nothing. Known IDs republish the stored entry
        // without merging.
        val found = _trackedParcels.value[orderId]
        if (found != null) {
            _activeOrderId.value = orderId
            _uiState.value = ParcelDeliveryUiState.Active(
                tracking = found,
                nextAllowedStage = found.nextStage,
                statusBannerMessage = found.currentStage.customerSummary
            )
            return true
        }
        return false
    }

    /**
     * Core state-machine transition.
     * Enforces sequence constraints and role-based rules.
     */
    @Synchronized
    fun transitionTo(
        orderId: String,
        targetStage: ParcelDeliveryStage,
        actorRole: DeliveryActorRole,
        actorId: String,
        riderName: String? = null,
        proofNote: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Result<ParcelDeliveryTrackingModel> {
        // The checks run in a fixed order: registered, non-blank actor, non-customer role,
        // sequential stage. Each failed check publishes a TransitionError and returns a failure
        // without touching the map or the active ID. Only this first check reports a null
        // tracking.
        val tracked = _trackedParcels.value[orderId]
        if (tracked == null) {
            val errMsg = "Parcel $orderId is not registered in ParcelDeliveryStateManager."
            _uiState.value = ParcelDeliveryUiState.TransitionError(
                tracking = null,
                attemptedStage = targetStage,
                reason = errMsg
            )
            return Result.failure(IllegalArgumentException(errMsg))
        }

        // Validation 1: Verify Actor Identity
        if (actorId.isBlank()) {
            val errMsg = "Actor ID is required to transition parcel ${tracked.orderCode}."
            _uiState.value = ParcelDeliveryUiState.TransitionError(
                tracking = tracked,
                attemptedStage = targetStage,
                reason = errMsg
            )
            return Result.failure(IllegalArgumentException(errMsg))
        }

        // Validation 2: Role constraints (customers cannot advance any delivery stage)
        if (actorRole == DeliveryActorRole.CUSTOMER) {
            val errMsg = "Customer role cannot directly advance rider delivery stage to ${targetStage.displayLabel}."
            _uiState.value = ParcelDeliveryUiState.TransitionError(
                tracking = tracked,
                attemptedStage = targetStage,
                reason = errMsg
            )
            return Result.failure(IllegalStateException(errMsg))
        }

        // Validation 3: Check sequential state order — no skipping/reverting
        if (!tracked.currentStage.canTransitionTo(targetStage)) {
            val errMsg = "Invalid transition from ${tracked.currentStage.displayLabel} to ${targetStage.displayLabel}. Expected next stage: ${tracked.currentStage.nextAllowedStage()?.displayLabel ?: "None (Already Delivered)"}."
            _uiState.value = ParcelDeliveryUiState.TransitionError(
                tracking = tracked,
                attemptedStage = targetStage,
                reason = errMsg
            )
            return Result.failure(IllegalStateException(errMsg))
        }

        // Append Audit History Record
        val auditEntry = ParcelTransitionAuditEntry(
            orderId = orderId,
            fromStage = tracked.currentStage,
            toStage = targetStage,
            actorRole = actorRole,
            actorId = actorId,
            proofNote = proofNote,
            latitude = latitude,
            longitude = longitude,
            timestampEpochMs = nowEpochMs
        )

        // Calculate updated model properties
        val updatedRiderId = when (targetStage) {
            // Moving to ASSIGNED records the acting ID as the rider. Later stages keep the
            // recorded rider and use the actor only when no rider is recorded. For example, with
            // rider "R-9" recorded and actor "A-1" moving the parcel to in_transit, the rider
            // stays "R-9".
            ParcelDeliveryStage.ASSIGNED -> actorId
            else -> tracked.assignedRiderId ?: actorId
        }

        val updatedRiderName = riderName ?: tracked.assignedRiderName
        // The proof note goes into the pickup slot on IN_TRANSIT and into the delivery slot on
        // DELIVERED. A null or blank note keeps the earlier one. On other stages the note is
        // stored only in the audit entry.
        val updatedPickupProof = if (targetStage == ParcelDeliveryStage.IN_TRANSIT) {
            proofNote.takeIf { !it.isNullOrBlank() } ?: tracked.pickupProofNote
        } else tracked.pickupProofNote

        val updatedDeliveryProof = if (targetStage == ParcelDeliveryStage.DELIVERED) {
            proofNote.takeIf { !it.isNullOrBlank() } ?: tracked.deliveryProofNote
        } else tracked.deliveryProofNote

        // Each successful transition adds exactly one history entry and stamps updatedAtEpochMs
        // with the same time as that entry.
        val updatedModel = tracked.copy(
            currentStage = targetStage,
            assignedRiderId = updatedRiderId,
            assignedRiderName = updatedRiderName,
            pickupProofNote = updatedPickupProof,
            deliveryProofNote = updatedDeliveryProof,
            lastKnownLat = latitude ?: tracked.lastKnownLat,
            lastKnownLng = longitude ?: tracked.lastKnownLng,
            updatedAtEpochMs = nowEpochMs,
            transitionHistory = tracked.transitionHistory + auditEntry
        )

        // Apply to reactive Flow state
        _trackedParcels.update { currentMap ->
            currentMap + (orderId to updatedModel)
        }
        // A successful transition makes this parcel active, whatever was selected before.
        _activeOrderId.value = orderId
        _uiState.value = ParcelDeliveryUiState.Active(
            tracking = updatedModel,
            nextAllowedStage = updatedModel.nextStage,
            statusBannerMessage = "Order ${updatedModel.orderCode} moved to ${targetStage.displayLabel}: ${targetStage.customerSummary}"
        )

        return Result.success(updatedModel)
    }

    /**
     * Advances the parcel automatically to the next sequential stage.
     */
    @Synchronized
    fun advanceToNextStage(
        orderId: String,
        actorRole: DeliveryActorRole = DeliveryActorRole.RIDER,
        actorId: String = "RIDER-101",
        riderName: String? = "Demo Rider",
        proofNote: String? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ): Result<ParcelDeliveryTrackingModel> {
        // The target is always the model's nextStage, so a skipped or reverted stage cannot be
        // requested here. The call to transitionTo re-enters the same monitor, which JVM locks
        // allow. nowEpochMs is not passed, so the current time is used.
        val tracked = _trackedParcels.value[orderId]
        if (tracked == null) {
            return Result.failure(IllegalArgumentException("Parcel $orderId not found."))
        }
        val next = tracked.nextStage
        if (next == null) {
            return Result.failure(IllegalStateException("Parcel ${tracked.orderCode} is already ${tracked.currentStage.displayLabel}."))
        }
        return transitionTo(
            orderId = orderId,
            targetStage = next,
            actorRole = actorRole,
            actorId = actorId,
            riderName = riderName,
            proofNote = proofNote,
            latitude = latitude,
            longitude = longitude
        )
    }

    /**
     * Transition flow with Firestore cloud synchronization.
     */
    suspend fun transitionAndSyncToCloud(
        orderId: String,
        targetStage: ParcelDeliveryStage,
        actorRole: DeliveryActorRole,
        actorId: String,
        cloudRepository: QuickDeliveryCloudRepository,
        riderName: String? = null,
        proofNote: String? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ): Result<ParcelDeliveryTrackingModel> {
        // Loading is published before the lock is taken, so another thread's state can briefly
        // replace it.
        _uiState.value = ParcelDeliveryUiState.Loading(orderId, targetStage)

        // Step 1: Perform local state transition validation
        val (previousModel, transitionResult) = synchronized(this) {
            // The snapshot and the transition run in one synchronized block, so previousModel is
            // exactly the entry that transitionTo replaced.
            _trackedParcels.value[orderId] to transitionTo(
                orderId = orderId,
                targetStage = targetStage,
                actorRole = actorRole,
                actorId = actorId,
                riderName = riderName,
                proofNote = proofNote,
                latitude = latitude,
                longitude = longitude
            )
        }

        // transitionTo has already published a TransitionError, so the failure is returned as is.
        if (transitionResult.isFailure) {
            return transitionResult
        }

        // The local map is already updated at this point. If the cloud call fails, the previous
        // local stage is restored so the transition can be retried.
        val updatedModel = transitionResult.getOrThrow()

        // Step 2: Sync state to Firestore
        return try {
            // The when covers every stage. ASSIGNED claims the order for the actor. IN_TRANSIT and
            // DELIVERED send the status, GPS and the note in exactly one of the two proof slots.
            // PENDING sends nothing. Any failed Result becomes an exception through getOrThrow and
            // reaches the catch.
            when (targetStage) {
                ParcelDeliveryStage.ASSIGNED -> {
                    cloudRepository.claimOrderByRider(orderId, actorId).getOrThrow()
                    Result.success(updatedModel)
                }
                ParcelDeliveryStage.IN_TRANSIT, ParcelDeliveryStage.DELIVERED -> {
                    val pickupNote = if (targetStage == ParcelDeliveryStage.IN_TRANSIT) proofNote else null
                    val deliveryNote = if (targetStage == ParcelDeliveryStage.DELIVERED) proofNote else null
                    cloudRepository.updateRiderProofAndGps(
                        orderId,
                        targetStage.firestoreStatus,
                        pickupNote,
                        deliveryNote,
                        latitude,
                        longitude
                    ).getOrThrow()
                    Result.success(updatedModel)
                }
                ParcelDeliveryStage.PENDING -> {
                    Result.success(updatedModel)
                }
            }
        } catch (e: Exception) {
            synchronized(this) {
                // The restore happens only if the map still holds the exact object this call
                // wrote, which is checked by reference. A newer transition or sync that replaced
                // it in the meantime is therefore kept. The restored entry has the old stage and
                // lacks the new audit entry, so the same transition can be attempted again.
                if (previousModel != null && _trackedParcels.value[orderId] === updatedModel) {
                    _trackedParcels.update { currentMap -> currentMap + (orderId to previousModel) }
                    if (_activeOrderId.value == orderId) {
                        _uiState.value = ParcelDeliveryUiState.TransitionError(
                            tracking = previousModel,
                            attemptedStage = targetStage,
                            reason = e.message ?: "Cloud sync failed for order ${updatedModel.orderCode}."
                        )
                    }
                }
            }
            // Cancellation is rethrown after the local rollback, so coroutine cancellation still
            // propagates instead of becoming a failed Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    companion object {
        @Volatile
        private var instance: ParcelDeliveryStateManager? = null

        /**
         * Singleton access to the shared parcel state.
         */
        fun getInstance(): ParcelDeliveryStateManager {
            // This uses double-checked locking on the companion. @Volatile makes the fully
            // constructed instance visible to other threads once it is assigned. Callers of
            // getInstance share one manager, though the public constructor still allows separate
            // ones.
            return instance ?: synchronized(this) {
                instance ?: ParcelDeliveryStateManager().also {
                    instance = it
                }
            }
        }
    }
}
