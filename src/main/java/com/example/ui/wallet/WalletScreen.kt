/*
 * Provides small, self-contained wallet composables: an icon, a status badge, text labels and an
 * empty-state card for the transaction list. Each uses fixed strings and colors rather than values
 * from the theme scheme. The receiver scopes limit where each piece can be called, though none
 * uses scope-specific modifiers. The empty-state card nests the empty-list message, and that
 * message's ColumnScope receiver is satisfied by the card's content lambda.
 */
package com.example.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BackIcon() {
    // The tint is fixed to white, so the arrow only shows against a non-white background.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// ──────────────────────────────────────────────────────────────────────────────
// ZERO-DEBT STATUS BADGE
// ──────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ZeroDebtBadge() {
    // The test tag lets UI tests find this badge.
    Text(
        "✅ Zero Commission Debt — All platform dues are settled!",
        color = Color(0xFF065F46),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .padding(10.dp)
            .testTag("wallet_zero_debt_badge")
    )
}

@Composable
internal fun AmountLabel() {
    Text("Amount (₹)")
}

/**
 * The RowScope receiver means it can only be called inside a Row or a Button's content.
 */
@Composable
internal fun RowScope.AddMoneyLabel() {
    Text("Add Money", fontWeight = FontWeight.Bold)
}

/**
 * The wording refers to a filter, so it suits an empty filtered list.
 */
@Composable
internal fun ColumnScope.NoTransactionsText() {
    Text(
        "No wallet transactions match the selected filter.",
        modifier = Modifier.padding(16.dp),
        color = Color.Gray,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The LazyItemScope receiver limits it to lazy-list item content.
 */
@Composable
internal fun LazyItemScope.EmptyTransactionsCard() {
    // Card's content lambda is a ColumnScope, which NoTransactionsText requires.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("wallet_empty_transactions_card"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = { NoTransactionsText() }
    )
}
