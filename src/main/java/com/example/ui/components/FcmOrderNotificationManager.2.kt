package com.example.ui.components

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus

/**
 * Shows the live FCM banner for the given app role and a collapsible feed of the
 * role's latest push messages with test dispatch actions.
 */
@Composable
fun FcmRealtimeNotificationCenterCard(
    appRole: FcmTargetAppRole,
    activeOrder: CustomerOrder?,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on Unit, so this runs once each time the card enters composition and not on
    // recomposition. A later change of appRole or activeOrder does not run it again.
    LaunchedEffect(Unit) {
        FcmOrderNotificationManager.ensureInitialized(context)
    }

    val fcmToken by FcmOrderNotificationManager.fcmToken.collectAsState()
    val allMessages by FcmOrderNotificationManager.fcmMessages.collectAsState()
    val latestCustomerBanner by FcmOrderNotificationManager.latestCustomerBanner.collectAsState()
    val latestRiderBanner by FcmOrderNotificationManager.latestRiderBanner.collectAsState()

    // Messages aimed at BOTH show in either role's feed. The filter reruns only when the message
    // list instance or the role changes, not on every recomposition.
    val roleMessages = remember(allMessages, appRole) {
        allMessages.filter { it.targetRole == appRole || it.targetRole == FcmTargetAppRole.BOTH }
    }
    // Any role other than CUSTOMER reads the rider banner. This also applies if BOTH is passed as
    // appRole.
    val activeBanner = if (appRole == FcmTargetAppRole.CUSTOMER) latestCustomerBanner else latestRiderBanner

    var isHistoryExpanded by remember { mutableStateOf(false) }
    // Read once when the card first enters composition, with no key. After that it changes only
    // through the launcher callback below, so a grant made elsewhere while the card stays on
    // screen is not picked up here.
    var hasPostNotifPermission by remember {
        mutableStateOf(FcmOrderNotificationManager.hasNotificationPermission(context))
    }
    // A grant sets the flag to true, which hides the Enable button. A denial sets it to false, so
    // the button stays and can be tapped again.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPostNotifPermission = granted
    }

    // Every testTag in this card is built from this prefix. Any role other than CUSTOMER gets
    // "rider", so a BOTH card would share tags with a rider card.
    val rolePrefix = if (appRole == FcmTargetAppRole.CUSTOMER) "customer" else "rider"

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("${rolePrefix}_fcm_notification_center_container"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AnimatedVisibility(
            visible = activeBanner != null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // The content lambda still composes while the exit animation runs, and by then
            // activeBanner is already null. This null check keeps the card from dereferencing it
            // during the exit.
            activeBanner?.let { banner ->
                val bannerBg = if (banner.isDeliveryCompletion) Color(0xFFECFDF5) else Color(0xFFF0F9FF)
                val bannerBorder = if (banner.isDeliveryCompletion) Color(0xFF10B981) else accentColor

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Role and status are passed as enum names, so the receiving side must
                            // match on those exact strings.
                            FcmOrderNotificationManager.triggerInAppNotificationTap(
                                banner.orderId,
                                banner.targetRole.name,
                                banner.orderStatus.name,
                                banner.title
                            )
                        }
                        .testTag("${rolePrefix}_fcm_live_push_banner"),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = bannerBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
                    border = BorderStroke(1.5.dp, bannerBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    modifier = Modifier.size(24.dp),
                                    shape = CircleShape,
                                    color = bannerBorder
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Icon(
                                            imageVector = if (banner.isDeliveryCompletion) {
                                                Icons.Default.CheckCircle
                                            } else {
                                                Icons.Default.NotificationsActive
                                            },
                                            contentDescription = "FCM Push Alert",
                                            tint = Color.White,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                }
                                Text(
                                    text = if (banner.isDeliveryCompletion) {
                                        "FCM DELIVERY COMPLETION PUSH • ${banner.timestampFormatted}"
                                    } else {
                                        "FCM LIVE ORDER STATUS PUSH • ${banner.timestampFormatted}"
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = bannerBorder,
                                    fontWeight = FontWeight.ExtraBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Dismissing clears only this role's banner. The other role's banner
                            // and the message feed are left as they are.
                            IconButton(
                                onClick = {
                                    if (appRole == FcmTargetAppRole.CUSTOMER) {
                                        FcmOrderNotificationManager.dismissCustomerBanner()
                                    } else {
                                        FcmOrderNotificationManager.dismissRiderBanner()
                                    }
                                },
                                modifier = Modifier
                                    .size(24.dp)
                                    .testTag("${rolePrefix}_fcm_dismiss_banner_btn")
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Dismiss",
                                    tint = Color(0xFF64748B),
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        }
                        Text(
                            text = banner.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFF0F172A)
                        )
                        Text(
                            text = banner.body,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF334155)
                        )
                    }
                }
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("${rolePrefix}_fcm_status_strip_card"),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, accentColor.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isHistoryExpanded = !isHistoryExpanded }
                        .testTag("${rolePrefix}_fcm_toggle_feed_row"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(accentColor.copy(alpha = 0.14f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = "FCM Cloud Messaging",
                                tint = accentColor,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The count covers every message for this role. The expanded feed
                                // below shows at most four of them.
                                Text(
                                    text = "FCM Live Push (${roleMessages.size})",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color(0xFF0F172A)
                                )
                                Surface(
                                    shape = RoundedCornerShape(5.dp),
                                    color = Color(0xFFDCFCE7)
                                ) {
                                    Text(
                                        text = "LIVE",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF047857)
                                    )
                                }
                            }
                            // Shows the title of the first entry in the filtered list. It falls
                            // back to the topic name only when this role has no messages at all.
                            Text(
                                text = roleMessages.firstOrNull()?.title
                                    ?: "Subscribed to topic: ${appRole.topicName}",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF64748B),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The runtime permission request only exists from API 33 on
                        if (!hasPostNotifPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            OutlinedButton(
                                onClick = {
                                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                                },
                                modifier = Modifier
                                    .height(28.dp)
                                    .testTag("${rolePrefix}_fcm_enable_os_permission_btn"),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = "Enable",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        Icon(
                            imageVector = if (isHistoryExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = "Expand FCM Feed",
                            tint = accentColor
                        )
                    }
                }

                AnimatedVisibility(visible = isHistoryExpanded) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        HorizontalDivider(color = Color(0xFFE2E8F0))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Topic: /topics/${appRole.topicName}",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF475569)
                            )
                            // take(18) returns the whole string when the token is shorter, and
                            // "..." is appended in every case. For example, a 10-character token
                            // prints in full followed by "...".
                            Text(
                                text = "Token: ${fcmToken.take(18)}...",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF64748B)
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // With an active order, the real order goes to dispatchOrderStatusPair
                            // with true. Without one, a single placeholder IN_TRANSIT message for
                            // order "ORD-LIVE" goes to this role only, flagged false, so it is not
                            // treated as a delivery completion.
                            OutlinedButton(
                                onClick = {
                                    if (activeOrder != null) {
                                        FcmOrderNotificationManager.dispatchOrderStatusPair(context, activeOrder, true)
                                    } else {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            "ORD-LIVE",
                                            OrderStatus.IN_TRANSIT,
                                            appRole,
                                            "🚚 Live Order Status Update (FCM)",
                                            "Real-time FCM status sync active for ${appRole.label}.",
                                            false
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("${rolePrefix}_fcm_send_status_push_btn")
                            ) {
                                Text(
                                    text = "Status Push",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Each field falls back on its own, so a real order ID can appear next
                            // to a placeholder amount if that field is null. The placeholder rider
                            // share is 80% of the placeholder total: 185 × 0.8 = 148. When a real
                            // order is present, riderEarning is shown as it is and is not derived
                            // from totalAmount here.
                            Button(
                                onClick = {
                                    val ordId = activeOrder?.orderId ?: "ORD-1001"
                                    val fare80 = activeOrder?.riderEarning ?: "₹148"
                                    val totalFare = activeOrder?.totalAmount ?: "₹185"
                                    if (appRole == FcmTargetAppRole.CUSTOMER) {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            ordId,
                                            OrderStatus.DELIVERED,
                                            FcmTargetAppRole.CUSTOMER,
                                            "🎉 Delivery Completed! Order #$ordId Delivered",
                                            "Your parcel was safely delivered! Total Fare: $totalFare. Thank you for choosing Quick Delivery!",
                                            true
                                        )
                                    } else {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            ordId,
                                            OrderStatus.DELIVERED,
                                            FcmTargetAppRole.RIDER,
                                            "💰 Delivery Completed (#$ordId) — +$fare80 Credited!",
                                            "Order #$ordId marked DELIVERED! 80% Partner Share ($fare80) added to your Rider Wallet.",
                                            true
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("${rolePrefix}_fcm_send_completion_push_btn"),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                            ) {
                                Text(
                                    text = "Completion Push",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        // Only the first four entries of the filtered list are drawn, in the order
                        // the list already has. Tapping one raises the same tap call as the
                        // banner, using that message's fields.
                        roleMessages.take(4).forEach { msg ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        FcmOrderNotificationManager.triggerInAppNotificationTap(
                                            msg.orderId,
                                            msg.targetRole.name,
                                            msg.orderStatus.name,
                                            msg.title
                                        )
                                    },
                                shape = RoundedCornerShape(10.dp),
                                color = Color(if (msg.isDeliveryCompletion) 0xFFECFDF5 else 0xFFF8FAFC),
                                border = BorderStroke(
                                    1.dp,
                                    if (msg.isDeliveryCompletion) Color(0xFFA7F3D0) else Color(0xFFE2E8F0)
                                )
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Shows the raw enum name, such as DELIVERED or
                                        // IN_TRANSIT, rather than a display label.
                                        Text(
                                            text = "${msg.orderStatus.name} • #${msg.orderId}",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.ExtraBold,
                                            color = if (msg.isDeliveryCompletion) Color(0xFF047857) else accentColor
                                        )
                                        Text(
                                            text = msg.timestampFormatted,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = Color(0xFF64748B)
                                        )
                                    }
                                    Text(
                                        text = msg.title,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF0F172A)
                                    )
                                    Text(
                                        text = msg.body,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color(0xFF475569)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
