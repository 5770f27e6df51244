/*
 * Renders one security threat event as a padded column of text: a header row with the threat
 * title, event id and timestamp, followed by the actor, IP/device, rule and automated-action
 * lines. For unresolved events it adds a button that passes the event's actorIdentifier to the
 * caller's onUnblockActor callback. The composable changes no state itself, and the caller decides
 * what unblocking does.
 */
package com.example.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import com.example.data.model.SecurityThreatEvent
import com.example.ui.theme.PrimaryTeal

@Composable
internal fun ColumnScope.AdminSecurityThreatEventContent(
    event: SecurityThreatEvent,
    onUnblockActor: (String) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // SpaceBetween pushes the title to the start and the timestamp to the end of the
        // full-width row, and Top alignment keeps them level if the title wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("${event.threatType.displayTitle} (${event.eventId})", fontWeight = FontWeight.Bold, color = Color(0xFFB91C1C))
            Text(event.timestamp, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(4.dp))
        Text("Actor / Source: ${event.actorIdentifier}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Text("IP / Device: ${event.actorIpOrDevice}", style = MaterialTheme.typography.bodySmall)
        Text("Firewall / Shield Rule: ${event.detectedRule}", style = MaterialTheme.typography.bodySmall)
        Text("Automated Action: ${event.actionTaken}", style = MaterialTheme.typography.labelSmall, color = PrimaryTeal, fontWeight = FontWeight.Bold)
        // Resolved events get neither the spacer nor the unblock button.
        if (!event.isResolved) {
            Spacer(Modifier.height(8.dp))
            // The test tag is unique per event, so tests can find each button; for example, an
            // eventId of E7 gives "unblock_actor_E7".
            OutlinedButton(
                onClick = { onUnblockActor(event.actorIdentifier) },
                modifier = Modifier.testTag("unblock_actor_${event.eventId}")
            ) {
                Text("Unblock User")
            }
        }
    }
}
