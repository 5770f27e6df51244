package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder

// High trust colors
private val TrustEmerald = Color(0xFF059669)
private val TrustTeal = Color(0xFF00A896)
private val TrustNavy = Color(0xFF0D1B2A)
private val TransferOrange = Color(0xFFFF6B35)

/**
 * Builds the assigned-rider card body: the header, the rider photo and details, a tappable mobile
 * badge, a dial button, and an optional transfer notice.
 */
@Composable
internal fun ColumnScope.assignedRiderProfileTrustCardContent(
    order: CustomerOrder,
    riderName: String,
    formattedMobile: String,
    transferRecord: OrderTransferRecord?,
    context: Context,
    vehiclePlate: String,
    riderId: String
) {
    // The 10.dp spacing applies between the header, info row, dial button and any transfer panel.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Top Header Title Header with Verified tick badge
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Icon and title are grouped so SpaceBetween in the parent row pushes the status badge
            // to the far edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.VerifiedUser,
                    contentDescription = "Verified Pickup Rider",
                    tint = TrustEmerald,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "PARCEL PICKUP RIDER DETAILS",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = TrustEmerald
                )
            }
            // The label text is fixed, so no field of the order changes it.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFDCFCE7)
            ) {
                Text(
                    text = "ACTIVE",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFFE65100),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }

        // Rider Personal Info Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Test tags carry the orderId so several rider cards on one screen can be told apart
            // in UI tests.
            RiderVerifiedPhotoAvatar(
                riderName = riderName,
                size = 64.dp,
                modifier = Modifier.testTag("assigned_rider_photo_${order.orderId}")
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column whatever width is left after the 64.dp avatar and 12.dp
            // spacer, so long names wrap here instead of pushing the row wider.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = riderName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = TrustNavy,
                    modifier = Modifier.testTag("assigned_rider_name_${order.orderId}")
                )

                // High contrast number card
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, TrustTeal),
                    onClick = {
                        assignedRiderCardClick(context, order, riderName, formattedMobile)
                    },
                    modifier = Modifier.testTag("assigned_rider_mobile_badge_${order.orderId}")
                ) {
                    assignedRiderBadgeContent(formattedMobile)
                }

                // Vehicle Category badges
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative because the text beside it carries the vehicle
                    // details, so it has no content description.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.DirectionsBike,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF475569)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Reads as "<title> (<plate>) • ID: <id>", e.g. title "Bike", plate "AB 12",
                    // id "42" gives "Bike (AB 12) • ID: 42". An empty plate still shows "()".
                    Text(
                        text = "${order.vehicleType.title} ($vehiclePlate) • ID: $riderId",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF475569)
                    )
                }
            }
        }

        // Direct call button to dial the rider
        DirectDialPadCallButton(
            orderId = order.orderId,
            targetRole = "CUSTOMER",
            senderName = order.customerName,
            targetPersonLabel = "Rider",
            targetPersonName = riderName,
            phoneNumber = formattedMobile,
            testTag = "customer_call_rider_dial_btn_${order.orderId}"
        )

        // Highly Visible Transferred Notice Panel
        if (transferRecord != null) {
            // Composed only when a transfer record exists. Because spacing comes from spacedBy, no
            // gap is left behind when it is absent.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF7ED),
                border = BorderStroke(1.dp, TransferOrange),
                modifier = Modifier.fillMaxWidth()
            ) {
                transferRecordBanner(transferRecord)
            }
        }
    }
}
