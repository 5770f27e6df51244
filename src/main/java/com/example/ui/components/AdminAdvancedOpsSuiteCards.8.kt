package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val OpsEmerald = Color(0xFF059669)

// Keeps only the digits of the refund amount input, at most four of them.
private fun updateRefundAmountDraft(refundAmountDraft: MutableState<String>, value: String) {
    // Filtering before take keeps stray characters from using up the four slots, so "1a2b345"
    // becomes "1234"; the largest draft is "9999", and empty input stays empty.
    refundAmountDraft.value = value.filter { it.isDigit() }.take(4)
}

@Composable
internal fun AdminRefundLabelText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(8.dp),
        color = OpsEmerald,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
