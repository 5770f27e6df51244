package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.ui.auth.QuickDeliveryCloudSyncBar
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.i18n.LocalizedContextProvider
import com.example.ui.i18n.rememberDynamicUiStrings
import com.example.ui.screens.CUSTOMER_APP_TITLE
import com.example.ui.screens.CustomerAppScreen
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.QuickDeliveryTheme
import kotlinx.coroutines.delay

/**
 * The customer app's root: theme, localized context, the cloud sync bar above the customer screen
 * inside the system bars, plus the customer start-up (operations store, saved login, launch overlay).
 */
@Composable
fun QuickDeliveryRoot() {
    val context = LocalContext.current
    // Runs once per context, before the customer screen reads the restored login.
    remember(context) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
        MotivationAndPromoManager.restoreSavedLoginFromPhoneStorage(context)
        true
    }
    var showLaunchOverlay by remember {
        mutableStateOf(MotivationAndPromoManager.shouldShowLaunchOverlayOnce(CUSTOMER_APP_TITLE))
    }
    QuickDeliveryTheme {
        LocalizedContextProvider {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                QuickDeliveryCloudSyncBar(modifier = Modifier, compactMode = false)
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    CustomerAppScreen()
                }
            }
            if (showLaunchOverlay) {
                CustomerLaunchOverlay {
                    MotivationAndPromoManager.customerIntroCompleted = true
                    showLaunchOverlay = false
                }
            }
        }
    }
}

/** The brand overlay shown once at launch; it goes after a moment or on a tap. */
@Composable
private fun CustomerLaunchOverlay(onDone: () -> Unit) {
    val strings = rememberDynamicUiStrings()
    LaunchedEffect(Unit) {
        delay(1800)
        onDone()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepNavy)
            .clickable(onClick = onDone)
            .testTag("customer_launch_overlay"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(CUSTOMER_APP_TITLE, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
        Text(strings.topBarSlogan, color = BrandOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}
