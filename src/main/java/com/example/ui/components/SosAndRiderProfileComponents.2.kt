package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder

// Premium color definitions
private val TrustTeal = Color(0xFF00A896)
/**
 * 0xFF as the leading byte makes each colour fully opaque (ARGB).
 */
private val TrustNavy = Color(0xFF0D1B2A)

// 1. Opens the dial pad and records the call
private fun launchDialAndRecordCall(context: Context, order: CustomerOrder, riderName: String, formattedMobile: String) {
    // Arguments are positional, and each role tag comes just before the name it labels, so
    // "CUSTOMER" pairs with the customer name and "RIDER" with riderName. Reordering them would
    // mislabel who called whom.
    RiderLiveSelfieCallAndExcelManager.launchDialPadAndRecordCallOnline(
        context,
        order.orderId,
        "CUSTOMER",
        order.customerName,
        "RIDER",
        riderName,
        formattedMobile
    )
}

// 2. Prominent Rider Mobile Number display next to details
@Composable
private fun RiderMobileNumberLabel(formattedMobile: String) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Rider Mobile Number",
            modifier = Modifier.size(15.dp),
            tint = TrustTeal
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Mobile: $formattedMobile (Tap to Call)",
            color = TrustNavy,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// 3. Backup Rider Transfer Note
@Composable
private fun TransferredOrderNote(transferRecord: OrderTransferRecord) {
    Text(
        text = "🔄 Order transferred to backup rider ${transferRecord.toRiderName} (${transferRecord.reason})",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF9A3412),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
