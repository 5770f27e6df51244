/*
 * Renders a compact Compose column of four small text lines summarising a rider's wallet, delivery
 * counts, live position, speed and battery. Every value comes from the constructor arguments, and
 * the class holds no Compose state of its own. A given instance therefore always shows the same
 * snapshot; fresh values need a new instance built from current state.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.security.RiderBatteryPowerState
import com.example.security.RiderOverspeedState
import com.example.ui.theme.DeepNavy
import java.util.Locale

class RiderStatsContent(
    private val rider: RiderProfile,
    private val tipsEarned: Int,
    private val orders: List<CustomerOrder>,
    private val activeOrder: CustomerOrder?,
    private val overspeedState: RiderOverspeedState,
    private val batteryState: RiderBatteryPowerState
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "WALLET, EARNINGS, DELIVERIES & LIVE GPS TELEMETRY",
                color = Color(0xFF065F46),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.ExtraBold
            )
            // %.0f rounds the rupee amounts to whole numbers, so a balance of 1249.6 shows as
            // ₹1250. Tips are an Int and use %d, so a non-integer would make String.format throw.
            Text(
                text = String.format(
                    Locale.US,
                    "• Wallet Balance: ₹%.0f • Commission Debt: ₹%.0f • Tips Earned: ₹%d",
                    rider.walletBalanceInr, rider.commissionDebtInr, tipsEarned
                ),
                color = DeepNavy,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
            // orders.size counts every order passed in, whatever its state. When activeOrder is
            // null, the text falls back to "Standing By Online".
            Text(
                text = "• Completed Deliveries: ${rider.totalDeliveries} Trips • Assigned Orders: ${orders.size} • Active Order: ${activeOrder?.orderId ?: "Standing By Online"}",
                color = Color(0xFF334155),
                style = MaterialTheme.typography.labelSmall
            )
            // Coordinates are shown to five decimals. %% prints a literal percent sign, so a level
            // of 82 renders as "Battery: 82%". The %d specifiers need currentSpeedKmh,
            // speedLimitKmh and levelPercent to be integral types, or String.format throws at
            // runtime.
            Text(
                text = String.format(
                    Locale.US,
                    "• Live GPS: %.5f, %.5f • Speed Limit Guard: %d/%d km/h • Battery: %d%%",
                    rider.currentLat, rider.currentLng, overspeedState.currentSpeedKmh, overspeedState.speedLimitKmh, batteryState.levelPercent
                ),
                color = Color(0xFF0F172A),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
