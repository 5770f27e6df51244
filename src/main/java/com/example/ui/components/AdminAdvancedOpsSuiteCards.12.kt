package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DocExpirySeverity
import com.example.data.cloud.RiderDocExpiryRecord
import com.example.data.model.RiderProfile

private val OpsTeal = Color(0xFF0A3D3F)

private val OpsEmerald = Color(0xFF059669)

private val OpsOrange = Color(0xFFEA580C)

private val OpsNavy = Color(0xFF0F172A)

internal val OpsCrimson = Color(0xFFDC2626)

private val OpsSlate = Color(0xFF475569)

/**
 * Shows a feedback message as small bold emerald text with 8dp padding.
 */
@Composable
private fun AdminRiderDocExpiryCardLambda150Lambda149Lambda121Lambda120(msg: String) {
    Text(
        text = msg,
        modifier = Modifier.padding(8.dp),
        color = OpsEmerald,
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
    )
}

/**
 * Draws one rider's expiry row. All mutable state (the feedback text, the rider being edited and
 * the three date drafts) arrives as MutableState from the caller. The drafts and edit selection
 * therefore outlive this row, even when the edit fields leave composition.
 */
@Composable
private fun AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147(
    isEditing: Boolean,
    context: Context,
    rider: RiderProfile,
    rec: RiderDocExpiryRecord?,
    worstSeverity: DocExpirySeverity,
    dlStr: String,
    rcStr: String,
    insStr: String,
    docFeedback: MutableState<String?>,
    selectedRiderForEdit: MutableState<RiderProfile?>,
    dlExpiryDraft: MutableState<String>,
    rcExpiryDraft: MutableState<String>,
    insExpiryDraft: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Rider Title & Severity Indicator
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the name column take the leftover width, so the severity badge keeps
            // its own size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // Shows name and riderId together so riders who share a name can be told apart.
                Text(
                    text = "${rider.name} (${rider.riderId})",
                    color = OpsNavy,
                    fontWeight = FontWeight.ExtraBold,
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge
                )
                Text(
                    text = "DL: $dlStr • RC: $rcStr • Ins: $insStr",
                    color = OpsSlate,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
                // When rec is null the safe call yields null, so isNullOrBlank is true and no
                // alert line is drawn. A blank label is hidden the same way.
                if (!rec?.alertSentAtLabel.isNullOrBlank()) {
                    Text(
                        text = "🔔 ${rec?.alertSentAtLabel}",
                        color = OpsOrange,
                        fontWeight = FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                    )
                }
            }

            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (worstSeverity) {
                    // The severity badge uses crimson for EXPIRED and orange for EXPIRING_SOON.
                    // Every other severity falls to emerald, so a new enum value shows as healthy
                    // unless it is added here.
                    DocExpirySeverity.EXPIRED -> OpsCrimson
                    DocExpirySeverity.EXPIRING_SOON -> OpsOrange
                    else -> OpsEmerald
                }
            ) {
                AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda127Lambda126(worstSeverity)
            }
        }

        // Action buttons row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = {
                    AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda136Lambda129Lambda128(context, rider, docFeedback)
                },
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ),
                modifier = Modifier.height(44.dp)
            ) {
                Text("Alert")
            }

            // Edit validity button
            OutlinedButton(
                onClick = {
                    AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda136Lambda131Lambda130(
                        isEditing,
                        dlStr,
                        rcStr,
                        insStr,
                        rider,
                        selectedRiderForEdit,
                        dlExpiryDraft,
                        rcExpiryDraft,
                        insExpiryDraft
                    )
                },
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ),
                modifier = Modifier.height(44.dp)
            ) {
                // Receives isEditing to choose the button label, plus this RowScope for the
                // content it emits.
                AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda136Lambda132(isEditing, this)
            }

            // Auto-Hold switch
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Hold",
                    color = OpsSlate,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
                Spacer(modifier = Modifier.width(4.dp))
                // A missing record reads as unchecked, since only an explicit true turns the
                // switch on.
                val isAutoHoldChecked = rec?.autoHoldOnExpired == true
                // The switch position comes only from rec. The handler gets the new value but no
                // state it could flip, so the switch moves only after a later composition supplies
                // a record with the changed flag.
                Switch(
                    checked = isAutoHoldChecked,
                    onCheckedChange = { isChecked ->
                        AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda136Lambda135Lambda134Lambda133(
                            context,
                            rider,
                            dlStr,
                            rcStr,
                            insStr,
                            docFeedback,
                            isChecked
                        )
                    }
                )
            }
        }

        // Expand expiry editing controls while editing
        if (isEditing) {
            // The draft fields and Save exist only while isEditing. Leaving edit mode removes them
            // from composition, but the draft values stay in the caller's state.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // DL expiry text field
                OutlinedTextField(
                    value = AdminRiderDocExpiryCardLambda107(dlExpiryDraft),
                    onValueChange = { updated ->
                        AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda141Lambda138Lambda137(dlExpiryDraft, updated)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("DL expiry") },
                    singleLine = true
                )

                // Ins expiry text field
                OutlinedTextField(
                    value = AdminRiderDocExpiryCardLambda113(insExpiryDraft),
                    onValueChange = { updated ->
                        AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda141Lambda140Lambda139(insExpiryDraft, updated)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Ins expiry") },
                    singleLine = true
                )
            }

            // RC expiry text field
            OutlinedTextField(
                value = AdminRiderDocExpiryCardLambda110(rcExpiryDraft),
                onValueChange = { updated ->
                    AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda143Lambda142(rcExpiryDraft, updated)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("RC expiry") },
                singleLine = true
            )

            // Save validity dates trigger button
            Button(
                onClick = {
                    AdminRiderDocExpiryCardLambda150Lambda149Lambda148Lambda147Lambda146Lambda145Lambda144(
                        context,
                        rider,
                        rec,
                        dlExpiryDraft,
                        rcExpiryDraft,
                        insExpiryDraft,
                        selectedRiderForEdit,
                        docFeedback
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OpsTeal)
            ) {
                Text("Save")
            }
        }
    }
}
