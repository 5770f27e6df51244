/*
 * Lists a rider's possible shift states, each with a display title.
 */
package com.example.data.model

enum class RiderShiftStatus(val displayTitle: String) {
    ON_ACTIVE_SHIFT("Active on Shift"),
    ON_BREAK("On Temporary Break"),
    ENDED_AT_HOME("Shift Ended • Went Home")
}
