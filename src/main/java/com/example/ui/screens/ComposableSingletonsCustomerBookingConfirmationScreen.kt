/*
 * Holds fixed, parameterless composable lambdas that a booking confirmation screen plugs into its
 * slots: a top-bar title, back and edit button contents, two information cards, location icons and
 * small badge labels. Each value is a top-level val with no state or inputs, so it is built once
 * and the same lambda is reused on every recomposition. The cards are built by nesting:
 * readyCardItem hands readyCardContent to a Card, which places checkIconContent inside a circular
 * Surface, and guaranteeCardItem wraps guaranteeCardContent the same way. Text styles are read
 * from MaterialTheme at composition time, so they follow whichever theme encloses the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DarkTeal
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal

// Muted text, soft card fills and the verified tick of the confirmation screen.
private val SlateMuted = Color(0xFF64748B)
private val SoftTealSurface = Color(0xFFF0FDFA)
private val SoftOrangeSurface = Color(0xFFFFF7ED)
private val VerifiedGreen = Color(0xFF059669)

/**
 * Stacks a title over a tagline. Both use maxLines = 1, so on a narrow bar the text is cut off at
 * one line instead of wrapping and growing the header's height.
 */
internal val headerContent = @Composable {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Text(
                text = "Quick Delivery • Confirm Booking",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "FAST. SIMPLE. SECURE.",
                color = Color.White.copy(alpha = 0.92f),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    )
}

/**
 * The AutoMirrored arrow flips direction in right-to-left layouts. Its contentDescription is the
 * only spoken label for whatever clickable element hosts it.
 */
internal val backIconContent = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back to Edit",
        tint = Color.White
    )
}

/**
 * The RowScope receiver matches the content slot of Material buttons, so it can be passed in
 * directly. The icon has a null description because the text beside it already names the action
 * for accessibility.
 */
internal val editButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = null,
        tint = PrimaryTeal,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Edit Booking Details",
        color = PrimaryTeal,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * The Box centers the 24 dp icon in whatever space the parent gives it. Inside the 40 dp Surface
 * of readyCardContent, that leaves 8 dp of teal ring on each side.
 */
internal val checkIconContent = @Composable {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center,
        content = {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(24.dp)
            )
        }
    )
}

/**
 * The ColumnScope receiver matches Card's content slot, which is how readyCardItem passes it
 * straight to its Card.
 */
internal val readyCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.padding(14.dp)
    )
    {
        // A circular teal badge. Its content is the shared checkIconContent lambda, not a fresh
        // icon.
        Surface(
            shape = CircleShape,
            color = PrimaryTeal,
            modifier = Modifier.size(40.dp),
            content = checkIconContent
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text the row width left after the 40 dp badge and the 12 dp spacer.
        // Long text therefore wraps inside the card instead of pushing the row past its edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
            content = {
                Text(
                    text = "Ready to Dispatch!",
                    color = DarkTeal,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = "Pickup OTP & Delivery OTP will be generated upon confirming.",
                    color = SlateMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        )
    }
}

/**
 * The LazyItemScope receiver lets this serve directly as lazy-list item content. fillMaxWidth
 * stretches the card to the item's width, and the border is PrimaryTeal at 25% alpha over the pale
 * teal fill.
 */
internal val readyCardItem: @Composable LazyItemScope.() -> Unit = {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SoftTealSurface),
        border = BorderStroke(1.dp, PrimaryTeal.copy(alpha = 0.25f)),
        modifier = Modifier.fillMaxWidth(),
        content = readyCardContent
    )
}

/**
 * Unlike the check icons, this icon carries its own description, so screen readers announce it
 * even when no text sits beside it.
 */
internal val pickupLocationIcon = @Composable {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center,
        content = {
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = "Pickup Location",
                tint = PrimaryTeal,
                modifier = Modifier.size(20.dp)
            )
        }
    )
}

/**
 * Mirrors pickupLocationIcon with a different glyph and the orange brand tint, which tells the
 * drop point apart from the teal pickup point.
 */
internal val dropDestinationIcon = @Composable {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center,
        content = {
            Icon(
                imageVector = Icons.Default.Place,
                contentDescription = "Drop Destination",
                tint = BrandOrange,
                modifier = Modifier.size(20.dp)
            )
        }
    )
}

/**
 * Uses the same 6 dp horizontal and 2 dp vertical padding as verifiedRow and syncedLabel, so all
 * three badges have matching insets inside their containers.
 */
internal val selectedLabel = @Composable {
    Text(
        text = "SELECTED",
        color = PrimaryTeal,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * A 12 dp tick, a 3 dp gap and small bold text, all in the same green. The tick has no description
 * because the text already says what is verified.
 */
internal val verifiedRow = @Composable {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
    {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            tint = VerifiedGreen,
            modifier = Modifier.size(12.dp)
        )
        // The gap is kept very narrow so the tick reads as part of the label.
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Max 20 kg Verified",
            color = VerifiedGreen,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Same padding and style as selectedLabel, only the text and the DarkTeal color differ.
 */
internal val syncedLabel = @Composable {
    Text(
        text = "Synced with Admin",
        color = DarkTeal,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Same row layout as readyCardContent, but the 26 dp shield icon sits directly in the row with no
 * circular backing, followed by a 10 dp gap.
 */
internal val guaranteeCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.padding(14.dp)
    )
    {
        Icon(
            imageVector = Icons.Default.Security,
            contentDescription = null,
            tint = BrandOrange,
            modifier = Modifier.size(26.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        // As in readyCardContent, weight(1f) lets the long description wrap within the space left
        // after the icon and the spacer.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
            content = {
                Text(
                    text = "Zero Partiality Dispatch Guarantee",
                    color = DeepNavy,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = "Your order will be instantly broadcast to the nearest verified fleet rider with GPS live tracking.",
                    color = SlateMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        )
    }
}

/**
 * The orange twin of readyCardItem: same 16 dp corners, full width and 25% alpha border, with an
 * orange border over the pale orange fill.
 */
internal val guaranteeCardItem: @Composable LazyItemScope.() -> Unit = {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SoftOrangeSurface),
        border = BorderStroke(1.dp, BrandOrange.copy(alpha = 0.25f)),
        modifier = Modifier.fillMaxWidth(),
        content = guaranteeCardContent
    )
}
