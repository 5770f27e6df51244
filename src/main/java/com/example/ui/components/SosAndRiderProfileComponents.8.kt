package com.example.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp

/**
 * Internal rather than private so other components can reuse the same crimson as this border.
 */
internal val SosCrimson = Color(0xFFDC2626)
private val SosLightBg = Color(0xFFFEF2F2)

// Animated content of the SOS safety trigger banner: shows the active alert card when an alert exists.
@Composable
fun AnimatedVisibilityScope.sosSafetyTriggerButtonAndBannerVisibility(activeAlert: SosSupportAlert?, orderId: String, context: Context) {
    // A null alert renders nothing, so the animated visibility has no content to show for this
    // order.
    if (activeAlert != null) {
        // The test tag embeds orderId so tests can tell apart the alert cards of different orders
        // on one screen.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sos_active_alert_card_$orderId"),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = SosLightBg),
            border = BorderStroke(1.5.dp, SosCrimson)
        ) {
            sosActiveAlertCardContent(activeAlert, orderId, context)
        }
    }
}
