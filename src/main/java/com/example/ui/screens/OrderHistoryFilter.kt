/*
 * Defines the order-history filter choices, each with a display label and a tag suffix string.
 */
package com.example.ui.screens

internal enum class OrderHistoryFilter(val label: String, val tagSuffix: String) {
    ALL("All Orders", "all"),
    PAST_DELIVERED("Past / Delivered", "past"),
    ACTIVE("Active", "active")
}
