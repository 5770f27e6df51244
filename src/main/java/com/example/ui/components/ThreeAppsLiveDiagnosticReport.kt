/*
 * Immutable result of one diagnostic run: a display label, the individual check results, and an
 * overall pass flag.
 */
package com.example.ui.components

data class ThreeAppsLiveDiagnosticReport(
    val executedAtLabel: String,
    val checks: List<LiveAppCheckResult>,
    val allPassed: Boolean
)
