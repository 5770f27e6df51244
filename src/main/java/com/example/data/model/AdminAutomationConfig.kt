/*
 * Admin settings for automatic rider matching and assignment, rider wallet and debt limits, UPI
 * payment, customer notifications, retries and work-mode rules.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * updatedAt defaults to the construction time as day, short month and 12-hour clock, with no year,
 * and copy() keeps it unless a new value is passed.
 */
data class AdminAutomationConfig(
    val autoMatchEligibleRiders: Boolean = true,
    val autoAssignWithoutRiderConsent: Boolean = false,
    val serviceRadiusKm: Double = 15.0,
    val minRiderWalletBalanceInr: Double = 100.0,
    val maxRiderCommissionDebtInr: Double = 150.0,
    val allowDirectToRiderUpi: Boolean = true,
    val autoNotifyCustomerOnStatusChange: Boolean = true,
    val autoRetryUnassignedOrders: Boolean = true,
    val workModeRules: WorkModeRuleConfig = WorkModeRuleConfig(),
    val updatedBy: String = "Alex Morgan (Admin)",
    val updatedAt: String = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
)
