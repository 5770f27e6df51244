package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Colours used by the SOS and rider profile screens.
val SosCrimson = Color(0xFFDC2626)
private val SosDarkRed = Color(0xFF991B1B)
/**
 * Writing the inverted value to the MutableState makes every composable that reads it, such as the
 * transfer label, recompose with the new text.
 */
fun toggleTransferExpanded(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}
/**
 * Declared on RowScope, so it can only be called inside a Row, such as a button's content; reading
 * expanded.value here ties the label to the toggle.
 */
@Composable
fun RowScope.OutlinedTransferButtonLabel(expanded: MutableState<Boolean>) {
    Text(
        text = if (expanded.value) "Close" else "Transfer",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}
@Composable
fun ExistingTransferMessage(existingTransfer: OrderTransferRecord) {
    Text(
        text = "✓ Transferred to ${existingTransfer.toRiderName} (${existingTransfer.toRiderMobile}) • Reason: ${existingTransfer.reason}",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF065F46),
        modifier = Modifier.padding(8.dp)
    )
}
@Composable
fun NextWeekUnlockMessage(nextWeekUnlockText: String) {
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon is decorative: contentDescription is null because the text beside it carries
        // the meaning.
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = SosCrimson)
        Spacer(Modifier.width(6.dp))
        // The limit of 3 is fixed in this text; nextWeekUnlockText is shown verbatim inside the
        // parentheses.
        Text(
            text = "You have used all 3 order transfers this week. Order transfer will automatically unlock next week ($nextWeekUnlockText).",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = SosDarkRed
        )
    }
}
