/*
 * Records one detected threat with its type, severity, actor, rule and action; resolution fields
 * stay mutable after creation.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A missing timestamp is formatted from the current time when the event is constructed.
 */
data class SecurityThreatEvent(
    val eventId: String,
    val timestamp: String = SimpleDateFormat("dd MMM, HH:mm:ss", Locale.US).format(Date()),
    val threatType: SecurityThreatType,
    val severity: ThreatSeverity = ThreatSeverity.CRITICAL,
    val actorIdentifier: String,
    val actorIpOrDevice: String = "127.0.0.1",
    val detectedRule: String,          // Specific rule triggered
    val actionTaken: String = "PACKET_DROPPED & IP_BLACKLISTED",
    var isResolved: Boolean = false,
    var adminNote: String? = null
)
