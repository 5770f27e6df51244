/*
 * Describes one pricing change: its version number, author, time and text summary.
 */
package com.example.data.model

data class PricingVersionRecord(
    val version: Int,
    val updatedBy: String,
    val updatedAt: String,
    val summary: String
)
