package com.example.data.delivery

/**
 * Holds the current state of the parcel delivery flow.
 *
 * A sealed interface with an [Active] state that carries the tracking model, a [Loading]
 * state while a transition is in flight, a [TransitionError] state surfaced when a
 * transition is rejected, and an [Idle] placeholder before any order is loaded.
 */
sealed interface ParcelDeliveryUiState {

    /** No parcel delivery session is active. */
    data object Idle : ParcelDeliveryUiState

    /**
     * A transition request for [orderId] is in flight. [targetStage] is the stage being
     * requested, if known.
     */
    data class Loading(
        val orderId: String,
        val targetStage: ParcelDeliveryStage? = null
    ) : ParcelDeliveryUiState

    /**
     * A parcel delivery session is active with a valid current tracking model.
     *
     * [tracking] is the model for the active order. [nextAllowedStage] is the stage the
     * UI should offer next, or `null` when there is none.
     * [statusBannerMessage] is a human-readable description suitable for the status banner.
     */
    data class Active(
        val tracking: ParcelDeliveryTrackingModel,
        val nextAllowedStage: ParcelDeliveryStage?,
        val statusBannerMessage: String
    ) : ParcelDeliveryUiState

    /**
     * A parcel delivery transition was rejected.
     *
     * [tracking] is the model before the rejected transition. [attemptedStage] is the stage
     * the caller tried to move to. [reason] is the human-readable explanation.
     */
    data class TransitionError(
        val tracking: ParcelDeliveryTrackingModel?,
        val attemptedStage: ParcelDeliveryStage,
        val reason: String
    ) : ParcelDeliveryUiState
}
