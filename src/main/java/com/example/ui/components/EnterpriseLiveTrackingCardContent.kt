/*
 * Renders a read-only tracking summary for one order inside the caller's column. A header row
 * pairs the order number and vehicle title with a badge that shows a pulsing dot and the
 * caller-supplied ETA. A second line lists the rider and the pickup and drop coordinates. The only
 * animated state is an infinite transition that Compose keeps for the dot's alpha, and nothing is
 * written back to the order.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.CustomerOrder
import com.example.ui.theme.DarkTeal

import java.util.Locale

/**
 * Content of the live tracking card: order header with a live/ETA badge,
 * followed by the rider and pickup/drop GPS coordinates.
 */
@Composable
internal fun ColumnScope.EnterpriseLiveTrackingCardContent(
    order: CustomerOrder,
    approxEtaMins: Int
) {
    // The inner column adds 12 dp of padding and a 6 dp gap between the header row and the
    // coordinate line.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Header Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The order id and vehicle title are interpolated as they are, and this text shares
            // the row with the badge, which SpaceBetween pushes to the far end.
            Text(
                text = "Live Order #${order.orderId} • ${order.vehicleType.title}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.ExtraBold,
                color = DarkTeal
            )
            
            // Pulsing Live Badge
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFECFDF5),
                border = BorderStroke(1.dp, FairEmerald)
            ) {
                Row(
                    modifier = Modifier.padding(start = 6.dp, end = 8.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The transition is remembered across recompositions, so the pulse keeps
                    // running instead of restarting each time the card recomposes.
                    val infinite = rememberInfiniteTransition()
                    // Alpha moves linearly from 0.3 to 1.0 over 500 ms, then reverses. A full
                    // dim-bright-dim cycle therefore takes 1000 ms, and the dot never fades out
                    // completely.
                    val pulse by infinite.animateFloat(
                        initialValue = 0.3f,
                        targetValue = 1.0f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(500, easing = LinearEasing),
                            repeatMode = RepeatMode.Reverse
                        )
                    )
                    // The circle's size stays fixed at 6 dp, and only its alpha follows pulse, so
                    // the dot fades without resizing.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(FairEmerald.copy(alpha = pulse), CircleShape)
                    )
                    // The ETA is printed exactly as passed in, with no rounding or range check in
                    // this function.
                    Text(
                        text = "LIVE • ETA $approxEtaMins min",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = FairEmerald
                    )
                }
            }
        }

        // Coordinates Info Row
        val riderName = order.assignedRiderName ?: "Auto-Matching"
        // Locale.US forces a dot as the decimal separator, so a comma locale cannot clash with the
        // comma between lat and lng. The %.4f format rounds to four places, so 12.345678 becomes
        // "12.3457".
        val pickupLat = String.format(Locale.US, "%.4f", order.pickupAddress.lat)
        val pickupLng = String.format(Locale.US, "%.4f", order.pickupAddress.lng)
        val dropLat = String.format(Locale.US, "%.4f", order.dropAddress.lat)
        val dropLng = String.format(Locale.US, "%.4f", order.dropAddress.lng)

        // A null assignedRiderName shows as "Auto-Matching", and the whole route is drawn as one
        // small label.
        Text(
            text = "Rider: $riderName • Pickup GPS: ($pickupLat, $pickupLng) → Drop GPS: ($dropLat, $dropLng)",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF334155)
        )
    }
}
