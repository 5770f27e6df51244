package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Public so other components can reuse the crimson; the darker red and navy stay private to this
 * file.
 */
val SosCrimson = Color(0xFFDC2626)
private val SosDarkRed = Color(0xFF991B1B)
private val TrustNavy = Color(0xFF0D1B2A)

@Composable
fun SosSafetyTriggerButtonAndBanner(
    activeAlert: SosSupportAlert,
    orderId: String,
    context: Context
) {
    Card {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // SOS title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and title share their own row so that SpaceBetween in the outer row pushes
                // triggeredAt to the far edge instead of spreading three items apart.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null content description marks the icon as decorative; the title text
                    // beside it carries the meaning.
                    Icon(Icons.Default.Shield, null, modifier = Modifier.size(18.dp), tint = SosCrimson)
                    Spacer(
                        modifier = Modifier.width(6.dp)
                    )
                    Text(
                        "Emergency Support Alerted (${activeAlert.alertId})",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = SosDarkRed
                    )
                }
                // triggeredAt is shown exactly as stored, with no formatting here.
                Text(
                    activeAlert.triggeredAt,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = SosDarkRed
                )
            }

            // This tag includes orderId for the same reason as the resolve button: several alert
            // cards can be on screen together.
            Text(
                "📍 Dispatched GPS: ${activeAlert.gpsCoordinates}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.ExtraBold,
                color = TrustNavy,
                modifier = Modifier.testTag("sos_dispatched_gps_text_$orderId")
            )
            Text(
                "Synced to Support & Admin Dispatch • Role: ${activeAlert.reporterRole} (${activeAlert.reporterName})",
                style = MaterialTheme.typography.bodySmall,
                color = SosDarkRed
            )

            // Resolve SOS button
            val resolveSosStroke = BorderStroke(1.dp, SosCrimson)
            // The button's content lambda runs in a row scope, so the icon, spacer and label sit
            // side by side. The test tag carries orderId so each card's button stays distinct when
            // several orders are shown at once.
            OutlinedButton(
                onClick = {
                    onSosResolveAlert(context, activeAlert)
                },
                modifier = Modifier.fillMaxWidth().testTag("sos_resolve_btn_$orderId"),
                border = resolveSosStroke,
                content = {
                    Icon(
                        Icons.Default.VolunteerActivism,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = Emerald800
                    )
                    Spacer(
                        modifier = Modifier.width(6.dp)
                    )
                    Text(
                        "Mark Safe & Resolve SOS Alert",
                        fontWeight = FontWeight.ExtraBold,
                        color = Emerald800
                    )
                }
            )
        }
    }
}
