/*
 * Defines full-time and part-time rider modes, each bundling labels, a default daily order cap and
 * shift window text.
 */
package com.example.data.model

enum class RiderWorkMode(
    val displayTitle: String,
    val shortBadge: String,
    val defaultMaxDailyOrders: Int,
    val shiftWindowDescription: String
) {
    /**
     * The description text restates the 24-order cap, so change both together.
     */
    FULL_TIME(
        displayTitle = "Full-Time Partner",
        shortBadge = "Full-Time",
        defaultMaxDailyOrders = 24,
        shiftWindowDescription = "Configurable Full-Time Shift (Up to 24 orders/day)"
    ),
    /**
     * Here too the description repeats the 10-order cap.
     */
    PART_TIME(
        displayTitle = "Part-Time Partner",
        shortBadge = "Part-Time",
        defaultMaxDailyOrders = 10,
        shiftWindowDescription = "Configurable Part-Time Flexible Slot (Up to 10 orders/day)"
    )
}
