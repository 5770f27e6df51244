/*
 * Holds fixed content for security and terms components as composable lambdas on a singleton
 * object. Three of them take a RowScope receiver and lay out an icon, a horizontal spacer and a
 * bold label. They fit any slot that supplies a RowScope. The fourth draws a single teal security
 * icon. Nothing is shared except the LightGold color used by the siren test content.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PrimaryTeal

/**
 * Private to this file, and used for both the icon and the label of the siren test content so the
 * two always match.
 */
private val LightGold = Color(0xFFFDE68A)

// Holds the stateless composable lambdas used by the security and terms components.
object ComposableSingletonsSecurityAndTermsComponents {
  // Smaller than the other row lambdas: a 15 dp icon, a 4 dp gap and labelSmall, against 16 dp, 6
  // dp and labelMedium. Only this icon has a content description, so screen readers announce it as
  // well as the label.
  internal val `lambda$527636491`: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Default.VolumeUp,
          contentDescription = "Test Attack Siren",
          modifier = Modifier.size(15.dp),
          tint = LightGold
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text(
          "Test Siren", 
          color = LightGold, 
          fontWeight = FontWeight.Bold, 
          style = MaterialTheme.typography.labelSmall
      )
  }

  // No tint is set on the icon, so it takes the surrounding content color, while the text is
  // forced to white.
  internal val `lambda$1175381096`: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Block, contentDescription = null, modifier = Modifier.size(16.dp))
      Spacer(modifier = Modifier.width(6.dp))
      Text("Block IP & Silence Siren", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
  }

  // Same layout as the previous lambda, but the icon is tinted white explicitly, so icon and label
  // stay white whatever the enclosing content color is.
  internal val `lambda$1175217002`: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit
      = {
          androidx.compose.material3.Icon(
              imageVector = androidx.compose.material.icons.Icons.Default.VolumeOff,
              contentDescription = null,
              modifier = androidx.compose.ui.Modifier.size(16.dp),
              tint = androidx.compose.ui.graphics.Color.White
          )
          androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
          androidx.compose.material3.Text(
              text = "Silence Alarm",
              color = androidx.compose.ui.graphics.Color.White,
              fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
              style = androidx.compose.material3.MaterialTheme.typography.labelMedium
          )
      }

  // Has no RowScope receiver, so it fits any composable slot. The icon keeps its default size and
  // has no description.
  internal val `lambda$878065458`: @Composable () -> Unit = {
        Icon(Icons.Default.Security, contentDescription = null, tint = PrimaryTeal)
    }
}
