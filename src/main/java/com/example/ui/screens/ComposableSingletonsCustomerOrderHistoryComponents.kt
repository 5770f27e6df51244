/*
 * Holds fixed composable lambdas (icons, labels and empty-state panels) that the order history
 * screens hand to slot parameters. None of them takes arguments or reads state, so each draws the
 * same content every time and one instance can be shared by all callers. The receiver type of each
 * lambda matches the slot it fills: RowScope for row content, ColumnScope for card content and
 * LazyItemScope for a lazy list item. The empty-history card lambda_676458156 is the only one that
 * uses another, taking lambda_747133598 as its body. Colors come from the theme constants, plus a
 * green defined here.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal

/**
 * Private, so only this file sees it, and only the delivered badge text uses it.
 */
private val DeliveredGreen = Color(0xFF059669)

// Shared composable slot contents used by the customer order history screens.

internal val lambda_997348532: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = "Order History",
        tint = PrimaryTeal,
        modifier = Modifier.padding(all = 9.dp).size(20.dp)
    )
}

/**
 * The RowScope receiver lets this be passed wherever a slot expects row content.
 */
internal val lambda_1403967905: @Composable RowScope.() -> Unit = {
    Text(
        text = "View All",
        color = BrandOrange,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * An explicit white tint overrides the content color that the surrounding component would
 * otherwise give the icon.
 */
internal val lambda_minus413516853: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back to Booking",
        tint = Color.White
    )
}

internal val lambda_266174488: @Composable () -> Unit = {
    Text(
        text = "Search by Order ID, address, or status"
    )
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val lambda_minus1266472234: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * The test tag lets UI tests find the empty card. The content reads lambda_747133598 only when the
 * card composes, and by then every top-level value in the file is initialized, so declaring it
 * further down does not matter.
 */
internal val lambda_676458156: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("customer_order_history_empty_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = lambda_747133598
    )
}

/**
 * spacedBy puts 8dp between the icon, the title and the body, with no gap before the first or
 * after the last. The 24dp padding keeps them off the card edges.
 */
internal val lambda_747133598: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(all = 24.dp),
        verticalArrangement = Arrangement.spacedBy(space = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = null,
            tint = Color(4287931320L),
            modifier = Modifier.size(36.dp)
        )
        Text(
            text = "No matching deliveries found",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = DeepNavy
        )
        // The body text has no maxLines, so it wraps onto as many lines as the card width needs.
        Text(
            text = "Your past and active deliveries will appear here with order status, date, and final price.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(4284773515L)
        )
    }
}

/**
 * The 16dp icon is sized to sit beside labelSmall text, and the 4dp spacer keeps it from touching
 * the label.
 */
internal val lambda_504925044: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(width = 4.dp))
    Text(
        text = "Book Again",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same layout as lambda_504925044 but with a 6dp gap between icon and label.
 */
internal val lambda_1700929516: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Description,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(width = 6.dp))
    Text(
        text = "\uD83D\uDCC4 Download / Share PDF Receipt",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same icon and tint as lambda_997348532, but padding 8dp instead of 9dp gives 20 + 2×8 = 36dp
 * overall, against 20 + 2×9 = 38dp there.
 */
internal val lambda_minus1012138593: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = "Delivery History",
        tint = PrimaryTeal,
        modifier = Modifier.padding(8.dp).size(20.dp)
    )
}

/**
 * softWrap false with maxLines 1 keeps the label on one line; any text wider than the slot is
 * clipped rather than wrapped.
 */
internal val lambda_1141076434: @Composable RowScope.() -> Unit = {
    Text(
        text = "Full View",
        color = PrimaryTeal,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Unlike lambda_747133598 this has no icon and no Card of its own, so the caller supplies the
 * container.
 */
internal val lambda_2048973537: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "No Past Deliveries Yet",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.ExtraBold,
            color = DeepNavy
        )
        Text(
            text = "Your app is 100% fresh. Book a parcel delivery in Step 1 to see your live & completed orders here.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(4284773515L)
        )
    }
}

/**
 * Padding is applied inside the text's own bounds, adding 10dp on each side horizontally and 5dp
 * vertically around the label.
 */
internal val lambda_minus440290001: @Composable () -> Unit = {
    Text(
        text = "Delivered \u2713",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = DeliveredGreen,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * The explicit white color overrides the content color a surrounding component would supply.
 */
internal val lambda_1939477892: @Composable RowScope.() -> Unit = {
    Text(
        text = "+ Book New Parcel Delivery",
        color = Color.White,
        fontWeight = FontWeight.ExtraBold
    )
}
