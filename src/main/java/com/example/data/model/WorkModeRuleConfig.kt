/*
 * Groups the order caps and working-hour window for full-time and part-time modes, defaulting to
 * hours 0 to 24, plus two mode-switching rules.
 */
package com.example.data.model

data class WorkModeRuleConfig(
    val fullTimeMaxDailyOrders: Int = 24,
    val fullTimeMaxConcurrentOrders: Int = 1,
    val fullTimeStartHour24: Int = 0,
    val fullTimeEndHour24: Int = 24,
    val partTimeMaxDailyOrders: Int = 10,
    val partTimeMaxConcurrentOrders: Int = 1,
    val partTimeStartHour24: Int = 0,
    val partTimeEndHour24: Int = 24,
    val allowModeChangeWhileOnline: Boolean = true,
    val requireNoActiveOrderToSwitchMode: Boolean = true
)
