/*
 * Holds one numbered security layer's title, subtitle and status, with status defaulting to
 * ACTIVE.
 */
package com.example.data.model

data class SecurityLayerInfo(
    val layerNumber: Int,
    val title: String,
    val subtitle: String,
    val status: String = "ACTIVE"
)
