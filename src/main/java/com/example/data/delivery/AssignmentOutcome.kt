/*
 * Names the five results a rider assignment attempt can report.
 */
package com.example.data.delivery

enum class AssignmentOutcome {
    ASSIGNED_TO_RIDER,
    OFFERED_TO_RIDER_PENDING_RESPONSE,
    KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER,
    ALREADY_ASSIGNED_OR_COMPLETED,
    DUPLICATE_TRIGGER_IGNORED
}
