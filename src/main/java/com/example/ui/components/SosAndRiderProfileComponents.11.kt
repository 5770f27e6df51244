package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val SosCrimson = Color(0xFFDC2626)
private val SosDarkRed = Color(0xFF991B1B)
private val TrustNavy = Color(0xFF0D1B2A)

/**
 * Card content of the admin live SOS support banner: a title row with the alert count
 * and one row per unresolved alert with a resolve button.
 */
@Composable
fun ColumnScope.AdminSosSupportLiveBannerContent(
    unresolvedAlerts: List<SosSupportAlert>,
    onAlertClick: ((SosSupportAlert) -> Unit)? = null
) {
    val context = LocalContext.current

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, contentDescription = "Active SOS Support Alerts", tint = SosCrimson, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("🚨 LIVE SOS SAFETY ALERTS (${unresolvedAlerts.size})", color = SosDarkRed, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
            }
            Text("24x7 Support Feed", color = SosCrimson, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }

        // An empty list draws only the title row with a count of 0. Each divider sits above its
        // row, so the first one also separates the title from the alerts.
        unresolvedAlerts.forEach { alert ->
            HorizontalDivider(color = SosCrimson.copy(alpha = 0.25f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (onAlertClick != null) {
                        // Keyed on the handler and the alert, so the row keeps the same lambda
                        // across recompositions and only builds a new one when either changes.
                        val onClick = remember(onAlertClick, alert) { { onAlertClick(alert) } }
                        Modifier.clickable { onClick() }
                    } else {
                        // Without a handler the row has no click target or ripple.
                        Modifier
                    })
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the text column all width left after the button, so long lines
                // wrap rather than squeezing the button.
                Column(modifier = Modifier.weight(1f)) {
                    Text("${alert.alertId} • ${alert.reporterRole}: ${alert.reporterName} (Order #${alert.orderId})", style = MaterialTheme.typography.labelMedium, color = TrustNavy, fontWeight = FontWeight.ExtraBold)
                    Text("📍 GPS: ${alert.gpsCoordinates}", style = MaterialTheme.typography.labelSmall, color = SosDarkRed, fontWeight = FontWeight.Bold)
                    // A blank route summary adds no line.
                    if (alert.routeSummary.isNotBlank()) {
                        Text(alert.routeSummary, style = MaterialTheme.typography.bodySmall, color = Color(0xFF475569))
                    }
                }
                // Keyed on context and alert, so the button gets a stable onClick until either
                // changes.
                val resolveClick = remember(context, alert) { { resolveSosAlert(context, alert) } }
                // The test tag embeds alertId so each row's button can be found on its own; two
                // alerts with the same id would share a tag.
                Button(
                    onClick = resolveClick,
                    modifier = Modifier.testTag("admin_resolve_sos_btn_${alert.alertId}"),
                    colors = ButtonDefaults.buttonColors(containerColor = SosCrimson)
                ) {
                    Text("Resolve & Ack", style = MaterialTheme.typography.labelSmall, color = Color.White)
                }
            }
        }
    }
}
