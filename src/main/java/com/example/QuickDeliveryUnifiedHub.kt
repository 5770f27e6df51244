package com.example

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryBrandLinks
import com.example.security.ApkDownloadOutcome
import com.example.security.MobileApkVariant
import com.example.security.RuntimePermissionsControlCard
import com.example.ui.auth.closeButtonContent
import com.example.ui.auth.downloadApksButtonContent
import com.example.ui.auth.shareApkButtonContent
import com.example.ui.components.ThreeAppsLiveTestManager
import com.example.ui.i18n.LanguageSwitcherPill
import com.example.ui.i18n.rememberDynamicUiStrings
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.LightBackground
import com.example.ui.theme.PrimaryTeal
import java.io.File

/**
 * The all-in-one switcher (MobileApkVariant.ALL_IN_ONE): picks the role this phone runs, and offers
 * each role's APK link, the language, the permissions and the three-apps live check.
 */
@Composable
fun QuickDeliveryUnifiedHub() {
    val context = LocalContext.current
    val uiStrings = rememberDynamicUiStrings()
    val liveReport by ThreeAppsLiveTestManager.latestReport.collectAsState()
    var apkOutcome by remember { mutableStateOf<ApkDownloadOutcome?>(null) }
    val hubVariant = MobileApkVariant.ALL_IN_ONE

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LightBackground)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("unified_hub_root"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = hubVariant.title,
                    color = DeepNavy,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = hubVariant.subtitle,
                    color = Color.DarkGray,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = uiStrings.topBarSlogan,
                    color = PrimaryTeal,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            LanguageSwitcherPill(accentColor = PrimaryTeal)
        }

        RuntimePermissionsControlCard(accentColor = PrimaryTeal)

        listOf(MobileApkVariant.CUSTOMER, MobileApkVariant.RIDER, MobileApkVariant.ADMIN).forEach { variant ->
            // The card opens the role in this phone; MainActivity follows the locked role.
            Card(
                onClick = { MultiPhoneLiveSyncManager.setLockedPhoneRole(context, variant.name) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("hub_open_${variant.name}"),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = variant.title,
                        color = DeepNavy,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = variant.subtitle,
                        color = Color.DarkGray,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = PrimaryTeal.copy(alpha = 0.12f)
                    ) {
                        Text(
                            text = variant.badgeText,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = PrimaryTeal,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { apkOutcome = downloadApkVariant(context, variant) },
                            modifier = Modifier.testTag("hub_download_${variant.name}"),
                            colors = ButtonDefaults.buttonColors(containerColor = DeepNavy),
                            content = downloadApksButtonContent
                        )
                        Button(
                            onClick = { shareApkVariant(context, variant) },
                            modifier = Modifier.testTag("hub_share_${variant.name}"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDCFCE7)),
                            content = shareApkButtonContent
                        )
                    }
                }
            }
        }

        Button(
            onClick = { ThreeAppsLiveTestManager.runCompleteThreeAppsLiveCheck(context) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("hub_three_apps_check"),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal)
        ) {
            Text(text = "Run 3-App Live Check", fontWeight = FontWeight.Bold)
        }

        liveReport?.let { report ->
            Text(
                text = "${if (report.allPassed) "✓" else "✗"} ${report.executedAtLabel}",
                color = if (report.allPassed) PrimaryTeal else Color(0xFFB91C1C),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            report.checks.forEach { check ->
                Column(modifier = Modifier.testTag("hub_check_${check.checkNumber}")) {
                    Text(
                        text = "${if (check.passed) "✓" else "✗"} ${check.checkNumber}. ${check.appName} • ${check.featureTitle}",
                        color = DeepNavy,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = check.verificationDetail,
                        color = Color.DarkGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

    apkOutcome?.let { outcome ->
        AlertDialog(
            onDismissRequest = { apkOutcome = null },
            title = { Text(text = outcome.fileName, fontWeight = FontWeight.Bold) },
            text = { Text(text = "${outcome.statusMessage}\n${outcome.browserDownloadUrl}") },
            confirmButton = {
                TextButton(
                    onClick = { apkOutcome = null },
                    modifier = Modifier.testTag("hub_apk_close"),
                    content = closeButtonContent
                )
            }
        )
    }
}

private fun apkUrlFor(variant: MobileApkVariant): String = when (variant) {
    MobileApkVariant.RIDER -> QuickDeliveryBrandLinks.RIDER_APK_URL
    MobileApkVariant.ADMIN -> QuickDeliveryBrandLinks.ADMIN_APK_URL
    else -> QuickDeliveryBrandLinks.CUSTOMER_APK_URL
}

/** Hands the variant's link to Android's DownloadManager, saving into Downloads under its file name. */
private fun downloadApkVariant(context: Context, variant: MobileApkVariant): ApkDownloadOutcome {
    val url = apkUrlFor(variant)
    return try {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(variant.title)
            .setDescription(variant.subtitle)
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, variant.fileName)
        val downloadId = manager.enqueue(request)
        // The size stays -1 until the server has answered.
        val sizeBytes = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) else -1L
        } ?: -1L
        ApkDownloadOutcome(
            fileName = variant.fileName,
            fileSizeBytes = sizeBytes,
            savedDownloadsUri = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), variant.fileName)),
            browserDownloadUrl = url,
            statusMessage = "⬇ ${Environment.DIRECTORY_DOWNLOADS}/${variant.fileName}"
        )
    } catch (e: Exception) {
        ApkDownloadOutcome(
            fileName = variant.fileName,
            fileSizeBytes = -1L,
            savedDownloadsUri = null,
            browserDownloadUrl = url,
            statusMessage = "✗ ${e.message ?: e.javaClass.simpleName}"
        )
    }
}

/** Sends the variant's link through the share sheet. */
private fun shareApkVariant(context: Context, variant: MobileApkVariant) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, variant.fileName)
        putExtra(Intent.EXTRA_TEXT, "${variant.title}: ${apkUrlFor(variant)}")
    }
    context.startActivity(Intent.createChooser(send, variant.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
