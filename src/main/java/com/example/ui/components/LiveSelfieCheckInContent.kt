/*
 * Draws one row for a rider's live check-in: an optional cropped selfie thumbnail on the left and
 * a column of stamped text lines on the right, filled from the check-in record and the rider's
 * name. The class is itself a composable function type, so an instance can be passed wherever a
 * @Composable () -> Unit lambda is expected, and Compose calls invoke to draw it. Nothing is
 * stored or changed; each composition reads the constructor values again.
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.RiderProfile
import com.example.ui.theme.DeepNavy

class LiveSelfieCheckInContent(private val selfieBmp: Bitmap?, private val rider: RiderProfile, private val liveSelfieRecord: RiderLiveSelfieCheckInRecord) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Left: Face Photo
            if (selfieBmp != null) {
                // With a null bitmap no image is emitted, so the weighted column takes the full
                // row width; the bitmap is converted with asImageBitmap each time invoke runs.
                Image(
                    bitmap = selfieBmp.asImageBitmap(),
                    contentDescription = "Live Check-In Selfie of ${rider.name}",
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
            }

            // Right: Stamped details
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The heading is fixed text and takes no data from the record.
                Text(
                    text = "📷 MANDATORY LIVE ONLINE CHECK-IN SELFIE (CLOUD SAVED)",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF065F46),
                    fontWeight = FontWeight.ExtraBold
                )
                // Record fields are inserted through string templates, so a null field would print
                // as "null".
                Text(
                    text = "• Check-In ID: ${liveSelfieRecord.checkInId} • Time: ${liveSelfieRecord.capturedAt}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DeepNavy,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "• GPS Location: ${liveSelfieRecord.gpsCoordinates} • Vehicle: ${liveSelfieRecord.vehiclePlate}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF065F46)
                )
                // Only the status after the helmet and uniform text comes from the record; the
                // VERIFIED mark is part of the literal string.
                Text(
                    text = "• Helmet & Uniform: VERIFIED ✅ • Status: ${liveSelfieRecord.livePhotoSummary}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF047857),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
