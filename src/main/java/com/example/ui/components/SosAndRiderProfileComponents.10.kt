/*
 * Draws an admin card that lists unresolved SOS support alerts and lets each one be resolved. The
 * composable asks SosSafetySupportManager to load alerts, collects its sosAlerts as Compose state
 * and filters out resolved entries. It then renders one clickable row per remaining alert.
 * Resolving always goes through the manager by alert id, whether from a row's button or from the
 * top-level helper function.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Crimson used for the card border, the alert dot, the title text and the button label.
 */
private val SosCrimson = Color(0xFFDC2626)
/**
 * Pale background used as the card's container color.
 */
private val SosLightBg = Color(0xFFFEF2F2)

/**
 * Passes only the context and the alert's alertId to the manager, so the other fields of
 * activeAlert play no part in which alert is resolved.
 */
fun sosSafetyTriggerButtonAndBannerResolve(context: Context, activeAlert: SosSupportAlert) {
    SosSafetySupportManager.resolveSosAlert(context, activeAlert.alertId)
}

/**
 * Shows a banner listing the unresolved SOS alerts; shows nothing when there are none.
 */
@Composable
fun AdminSosSupportLiveBanner(
    modifier: Modifier = Modifier,
    onAlertClick: ((SosSupportAlert) -> Unit)? = null
) {
    // The context keys the remember below and is handed to every resolve call in this composable.
    val context = LocalContext.current

    // Ensure SOS alerts are loaded
    remember(context) {
        // Because remember caches by its key, this runs on first composition and again only when
        // the context instance changes. Its result is discarded.
        SosSafetySupportManager.ensureLoaded(context)
    }

    // Each new list emitted by sosAlerts recomposes the banner with the latest alerts.
    val alerts by SosSafetySupportManager.sosAlerts.collectAsState()

    // Only non-resolved alerts
    val unresolvedAlerts = remember(alerts) {
        // The filter is recomputed only when the alerts list changes. For example, three alerts
        // with one resolved yield two rows.
        alerts.filter { !it.isResolved }
    }

    // Returning early emits no Card at all, so the modifier's padding takes no space when nothing
    // is pending.
    if (unresolvedAlerts.isEmpty()) {
        return
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("admin_live_sos_support_banner"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SosLightBg),
        border = BorderStroke(2.dp, SosCrimson),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            unresolvedAlerts.forEach { alert ->
                val dateStr = remember(alert.createdAt) {
                    // Date(Long) reads createdAt as epoch milliseconds and formats it in the
                    // device's default time zone as a 12-hour time with an AM/PM marker. For
                    // example, 14:05 becomes "02:05 PM".
                    val sdf = SimpleDateFormat("hh:mm a", Locale.US)
                    sdf.format(Date(alert.createdAt))
                }
                
                // The whole row is clickable. When onAlertClick is null, tapping the row does
                // nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onAlertClick?.invoke(alert) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Crimson alert dot
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(SosCrimson)
                    )
                    
                    Spacer(modifier = Modifier.width(8.dp))
                    
                    // weight(1f) gives the text column all leftover width, which keeps the resolve
                    // button pinned to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "🚨 EMERGENCY SOS: ${alert.riderName}",
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Black),
                            color = SosCrimson
                        )
                        // Second line combining location, ride id and the formatted creation time.
                        Text(
                            text = "Loc: ${alert.locationName} • Ride: ${alert.rideId} • $dateStr",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF991B1B)
                        )
                    }
                    
                    // Resolve button
                    TextButton(
                        onClick = {
                            SosSafetySupportManager.resolveSosAlert(context, alert.alertId)
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        // The label reads DISSOLVE, and the button's onClick resolves this alert
                        // through the manager by its alertId.
                        Text(
                            text = "DISSOLVE",
                            color = SosCrimson,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                        )
                    }
                }
            }
        }
    }
}
