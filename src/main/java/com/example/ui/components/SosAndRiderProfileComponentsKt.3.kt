package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content row of the SOS safety trigger: round badge, title and subtitle, GPS icon.
@Composable
private fun SosSafetyTriggerButton(
    activeAlert: SosSupportAlert?,
    showHoldOrDoubleTapHint: MutableState<Boolean>
) {
    // SpaceBetween keeps the GPS icon on the trailing edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight gives this row only the width left after the GPS icon, so a long title wraps
        // instead of pushing the icon off the edge.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Surface(
                color = Color.White,
                shape = CircleShape,
                modifier = Modifier.size(32.dp)
            ) {
                // Surface does not center its content, so the Box places the 19dp icon in the
                // middle of the 32dp circle.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.PriorityHigh,
                        contentDescription = "Emergency SOS",
                        tint = Color.Red,
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                // The title depends only on whether an alert exists; the hint flag never changes
                // it.
                val sosBtnTitle = if (activeAlert != null) {
                    "🚨 SOS ALERT ACTIVE — TAP 2X TO REFRESH GPS"
                } else {
                    "🚨 SOS Safety Button (Hold or Double-Tap)"
                }
                Text(
                    text = sosBtnTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint only shows while no alert is active
                val sosSubtitle = if (showHoldOrDoubleTapHint.value && activeAlert == null) {
                    "Tap once more or hold now to alert Support with live GPS!"
                } else {
                    "Alerts 24x7 Support & Admin with your current GPS coordinates"
                }
                // Reading showHoldOrDoubleTapHint.value during composition subscribes this
                // function, so flipping the flag recomposes it and swaps the subtitle.
                Text(
                    text = sosSubtitle,
                    color = Color(0xFFFEE2E2),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Icon(
            imageVector = Icons.Default.GpsFixed,
            contentDescription = "GPS Coordinates Attached",
            tint = Color.White,
            modifier = Modifier.size(20.dp)
        )
    }
}
