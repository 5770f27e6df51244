/*
 * Shows a red alarm card while the shared alarm state reports over-speeding, and ties GPS speed
 * monitoring to how long the card stays in composition. The composable reads
 * RiderOverspeedAlarmManager's state flow, starts monitoring when it enters composition, and
 * registers a listener so RiderBatteryPowerMonitor can change the GPS interval and minimum
 * distance. Leaving composition removes that listener, stops monitoring and stops the phone alarm.
 * The visible content depends only on isOverspeeding and currentSpeedKmh from that state.
 */
package com.example.security

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows the rider over-speed alarm card while the rider is over-speeding, and manages
 * live GPS speed monitoring for as long as the card is in the composition.
 */
@Composable
fun RiderOverspeedSafetyCard(modifier: Modifier = Modifier) {
    // Context is the key of the effect below, so a different context disposes the effect and runs
    // it again, stopping monitoring for the old context and starting it for the new one.
    val context = LocalContext.current
    // collectAsState recomposes the card on each state emission, so visibility and both speed
    // texts follow the latest value.
    val alarmState by RiderOverspeedAlarmManager.state.collectAsState()

    DisposableEffect(context) {
        // Start live GPS speed monitoring on mount, if location permission is granted
        if (RiderOverspeedAlarmManager.hasLocationPermission(context)) {
            // Without permission nothing starts here, but the listener is still registered and
            // onDispose still calls both stop methods.
            RiderOverspeedAlarmManager.startLiveGpsSpeedMonitoring(context)
        }

        // Reconfigure the GPS interval whenever the battery monitor requests it
        val powerListener = { _: Boolean, intervalMs: Long, minDistance: Float ->
            RiderOverspeedAlarmManager.reconfigureGpsInterval(context, intervalMs, minDistance)
        }
        // onDispose passes this same powerListener reference to the remove call. The listener
        // ignores the Boolean argument and forwards only the interval and distance.
        RiderBatteryPowerMonitor.addGpsReconfigurationListener(powerListener)

        // The listener is removed first, so later battery notifications no longer reach
        // reconfigureGpsInterval for this card once monitoring is being stopped.
        onDispose {
            RiderBatteryPowerMonitor.removeGpsReconfigurationListener(powerListener)
            RiderOverspeedAlarmManager.stopLiveGpsSpeedMonitoring(context)
            // Teardown stops the phone alarm whether or not the state still reports over-speeding.
            RiderOverspeedAlarmManager.stopPhoneOverspeedAlarm()
        }
    }

    // This effect sits outside AnimatedVisibility, so monitoring keeps running while the card is
    // hidden. Only the card content enters and leaves with the flag.
    AnimatedVisibility(visible = alarmState.isOverspeeding) {
        // The caller's modifier is applied to the card only. The inner elements build their own
        // modifiers.
        Card(
            modifier = modifier
                .fillMaxWidth()
                .testTag("rider_overspeed_alarm_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFFEF2F2) // Light red background
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            border = BorderStroke(2.dp, AlarmRed)
        ) {
            // The banner is inset 10dp inside the 2dp red border. Its corners are slightly tighter
            // than the card's, so the two shapes stay nested.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
                    .testTag("rider_overspeed_active_alarm_banner"),
                shape = RoundedCornerShape(14.dp),
                color = AlarmRed
            ) {
                // SpaceBetween together with the weighted inner row lets the text block take the
                // leftover width. The speed badge keeps its natural size at the right end, and
                // long warnings wrap instead of pushing it out.
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Icon and Warning text block
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "Over-Speed Alarm Ringing",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // The 60 km/h in this text is fixed and not read from the state. Only
                            // the number in brackets changes: for example, a speed of 72 renders
                            // as "(72 km/h)".
                            Text(
                                text = "🚨 SPEED LIMIT 60 KM/H CROSSED (${alarmState.currentSpeedKmh} km/h)!",
                                color = Color.White,
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                text = "Kripya speed 60 km/h se kam karein — Speed kam hote hi alarm apne aap band ho jayega!",
                                color = Color.White.copy(alpha = 0.94f),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    // Current speed badge
                    Surface(
                        modifier = Modifier.testTag("rider_current_speed_badge"),
                        shape = RoundedCornerShape(10.dp),
                        color = AlarmDarkRed
                    ) {
                        // The badge repeats currentSpeedKmh so the speed stays readable apart from
                        // the longer headline.
                        Text(
                            text = "${alarmState.currentSpeedKmh} km/h",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            fontWeight = FontWeight.ExtraBold,
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used for both the card border and the banner fill. The darker shade gives the badge contrast
 * against the banner.
 */
private val AlarmRed = Color(0xFFDC2626)
private val AlarmDarkRed = Color(0xFF991B1B)
