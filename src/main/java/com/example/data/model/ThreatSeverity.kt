/*
 * Severity levels ordered from critical to low, each with a display label.
 */
package com.example.data.model

enum class ThreatSeverity(val label: String) {
    CRITICAL("Critical Threat"),
    HIGH("High Risk"),
    MEDIUM("Medium Risk"),
    LOW("Notice")
}
