/*
 * Holds five fixed composable lambdas as object-level vals, so each is built once and the same
 * instance is passed as slot content wherever it is used. Two take a RowScope receiver, so they
 * can only be invoked inside a Row-based slot such as a button's content.
 */
package com.example.ui.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable content used by RiderSmartToolsCard.
internal object ComposableSingletonsRiderSmartToolsCardKt {

  /**
   * The hard-coded amber-brown tint keeps this dismiss icon the same colour whatever the theme.
   */
  internal val `lambda$-1360237506`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Dismiss broadcast",
          modifier = Modifier.size(18.dp),
          tint = Color(0xFF92400E)
      )
  }

  /**
   * The icon has a null description because the Invite text beside it already labels the action,
   * and the 5 dp spacer separates them in the row.
   */
  internal val `lambda$1699492592`: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Filled.Share,
          contentDescription = null,
          modifier = Modifier.size(15.dp)
      )
      Spacer(Modifier.width(5.dp))
      Text(
          text = "Invite",
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelMedium
      )
  }

  /**
   * No style is set, so this text takes whatever text style the enclosing slot provides.
   */
  internal val `lambda$438872541`: @Composable () -> Unit = {
      Text(text = "Preferred Area Keyword (e.g. Andheri, Sector 18)")
  }

  /**
   * Neither size nor tint is given, so the icon uses Icon's default size and the current content
   * colour.
   */
  internal val `lambda$151390424`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Clear area filter"
      )
  }

  /**
   * This slot is text only, with no icon.
   */
  internal val `lambda$-1047020533`: @Composable RowScope.() -> Unit = {
      Text(
          text = "Show All",
          fontWeight = FontWeight.ExtraBold,
          style = MaterialTheme.typography.labelSmall
      )
  }
}
