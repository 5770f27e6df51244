/*
 * One day's deliveries and earnings for an earnings bar.
 */
package com.example.ui.rider

data class DailyEarningsBarItem(
    val dayShortLabel: String,
    val dateSubtitle: String,
    val deliveriesCount: Int,
    val baseEarningsInr: Double,
    val tipsInr: Int,
    val isToday: Boolean
) {
    /**
     * Recomputed on each read, with the whole-rupee tips widened to Double; base 250.5 plus tips
     * 40 gives 290.5.
     */
    val totalEarningsInr: Double
        get() = baseEarningsInr + tipsInr
}
