package com.example.ui.components

/**
 * A verification result for a live app check.
 */
data class LiveAppCheckResult(
    val checkNumber: Int,
    val appName: String,
    val featureTitle: String,
    val verificationDetail: String,
    val passed: Boolean
)
