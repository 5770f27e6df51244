/*
 * Draws one rider's card in the admin rider list with Compose and works out the status chip shown
 * on it. The card reads the rider profile, a colour palette, the number plate from the document
 * vault and a tips total, and shows the phone through maskPhoneForAdmin with the PII permission
 * flag. The chip's label and text colour both come from the operationalStatus extension, so they
 * always agree. Tapping the info button builds a RiderSheetAction and invokes it at once, which
 * puts that action into one shared state flow for whatever shows the sheet to collect.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.model.RiderProfile
import com.example.data.model.RiderVerificationStatus
import com.example.data.repository.SharedOrderRepository

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds everything the card needs, fixed at construction, so one instance draws one rider. The
 * riders list and repository are only passed on to the sheet action.
 */
internal class EnterpriseRiderCardContent(
    private val rider: RiderProfile,
    private val palette: AdminExecColors,
    private val hasSensitivePiiPermission: Boolean,
    private val docVault: RiderCompleteDocumentVault,
    private val riderTipsEarned: Int,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository
) {

    /**
     * The operator lets a caller draw the card by calling the instance like a composable function.
     * It lays out a header row with identity and status, then a row with money figures and the
     * info button.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight takes the leftover width, so the chip and chevron keep their size and
                // a long name is cut with an ellipsis.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge colour follows isOnline alone, not the operational status, so a
                    // suspended rider who is online still gets the emerald badge.
                    AdminIconBadge(
                        icon = Icons.AutoMirrored.Filled.DirectionsBike,
                        accent = if (rider.isOnline) palette.accentEmerald else palette.textSecondary,
                        size = 36
                    )
                    Column {
                        Text(
                            "${rider.name} (${rider.riderId}) • ${rider.vehicleType.title}",
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleSmall,
                            color = palette.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "${maskPhoneForAdmin(rider.mobile, hasSensitivePiiPermission)} • ${docVault.rcNumberPlate}",
                            style = MaterialTheme.typography.labelSmall,
                            color = palette.textSecondary
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A 999.dp corner radius gives a pill shape at any chip height. The 14% tint
                    // also follows isOnline only, so a pending rider who is online shows amber
                    // text on an emerald tint.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = (if (rider.isOnline) palette.accentEmerald else palette.textSecondary).copy(alpha = 0.14f)
                    ) {
                        Text(
                            text = rider.runtimeStatusLabel(),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = when (rider.operationalStatus) {
                                RiderOperationalStatus.PENDING_VERIFICATION -> palette.accentAmber
                                RiderOperationalStatus.SUSPENDED -> palette.accentCrimson
                                else -> if (rider.isOnline) palette.accentEmerald else palette.textSecondary
                            },
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = "Open Rider Profile Sheet",
                        modifier = Modifier.size(18.dp),
                        tint = palette.textSecondary
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // With Locale.US, %.0f prints whole rupees in ASCII digits with no grouping,
                // whatever the device locale; for example 1234.5 prints as 1235. The /₹150 part is
                // literal text and is not read from the rider.
                Text(
                    text = "Wallet: ₹${String.format(Locale.US, "%.0f", rider.walletBalanceInr)} • Debt: ₹${String.format(Locale.US, "%.0f", rider.commissionDebtInr)}/₹150 • Tips: ₹$riderTipsEarned • ${rider.totalDeliveries} Trips",
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.accentTeal,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // Each tap builds a new action and invokes it straight away, so the sheet always
                // gets the list and repository from the latest composition.
                TextButton(
                    onClick = {
                        RiderSheetAction(rider, riders, repository)()
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Icon(Icons.Filled.Info, contentDescription = "Open Rider Profile Sheet", modifier = Modifier.size(18.dp), tint = palette.textSecondary)
                }
            }
        }
    }
}

/**
 * A rider's state as the admin status chip shows it: KYC still pending or under verification comes
 * first, then a rejected KYC or a non-ACTIVE account, then online or offline.
 */
internal enum class RiderOperationalStatus(val label: String) {
    /**
     * The order of these constants sets no precedence; the when in operationalStatus decides which
     * state wins.
     */
    PENDING_VERIFICATION("PENDING KYC"),
    SUSPENDED("SUSPENDED"),
    ONLINE("ONLINE"),
    OFFLINE("OFFLINE")
}

/**
 * The checks run top to bottom and the first match wins. A PENDING rider whose accountStatus is
 * "BLOCKED" comes out as PENDING_VERIFICATION. A REJECTED rider who is online comes out as
 * SUSPENDED. accountStatus must equal "ACTIVE" exactly, so "active" counts as suspended.
 */
internal val RiderProfile.operationalStatus: RiderOperationalStatus
    get() = when {
        verificationStatus == RiderVerificationStatus.PENDING ||
            verificationStatus == RiderVerificationStatus.UNDER_VERIFICATION -> RiderOperationalStatus.PENDING_VERIFICATION
        verificationStatus == RiderVerificationStatus.REJECTED || accountStatus != "ACTIVE" -> RiderOperationalStatus.SUSPENDED
        isOnline -> RiderOperationalStatus.ONLINE
        else -> RiderOperationalStatus.OFFLINE
    }

/** Text of the admin status chip for this rider. */
internal fun RiderProfile.runtimeStatusLabel(): String = operationalStatus.label

/**
 * Opens the rider profile sheet: makes this action the sheet's target, so the sheet has the rider
 * and the riders list and repository its own actions work on. The sheet closes by setting
 * openRiderSheet back to null.
 */
internal class RiderSheetAction(
    val rider: RiderProfile,
    val riders: List<RiderProfile>,
    val repository: SharedOrderRepository
) : () -> Unit {
    override fun invoke() {
        // RiderSheetAction does not override equals, so a new instance always differs from the
        // flow's current value. Every tap therefore emits, even for the same rider.
        openRiderSheet.value = this
    }

    companion object {
        /**
         * There is one flow for the whole process, shared by every card. Null means no sheet is
         * open, and the last action written replaces any earlier one.
         */
        val openRiderSheet = MutableStateFlow<RiderSheetAction?>(null)
    }
}
