/*
 * Sets up the app's single activity: it applies the chosen app language to the base context, runs
 * one-time setup (crash guard, alert channels, permission check, phone-role lock), starts
 * background sync, and then composes the UI. The screen shown follows the locked phone role flow.
 * ADMIN, RIDER and CUSTOMER each get the sync bar above their own screen, padded for the system
 * bars, and any other value, null included, shows the unified hub. New intents and every resume
 * pass the current intent to the notification handler and ask the sync manager for an immediate
 * sync.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.repository.SharedOrderRepository
import com.example.security.AppPermissionManager
import com.example.security.OrderAlertSoundManager
import com.example.ui.auth.QuickDeliveryCloudSyncBar
import com.example.ui.components.AdminEnterpriseControlCenter
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.i18n.AppLanguageManager
import com.example.ui.i18n.LocalizedContextProvider
import com.example.ui.rider.RiderPartnerCompactScreen
import com.example.ui.screens.CustomerAppScreen
import com.example.ui.theme.QuickDeliveryTheme

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // If wrapping the context throws anything, the activity falls back to the unwrapped
        // context, so a language failure cannot stop the activity from attaching.
        val localizedBase = try {
            AppLanguageManager.wrapActivityBaseContext(newBase)
        } catch (_: Throwable) {
            newBase
        }
        super.attachBaseContext(localizedBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crash guard is installed before the channel, permission and sync calls below, so it
        // is already in place while they run.
        AppPermissionManager.installCrashPreventionGuard()
        OrderAlertSoundManager.ensureChannels(this)
        AppPermissionManager.inspectPermissions(this)
        // The role is resolved before sync starts and before setContent first reads
        // lockedPhoneRole, and both calls pass the same "UNIFIED" string.
        MultiPhoneLiveSyncManager.resolveLockedPhoneRole(this, "UNIFIED")
        // Start background multi-phone sync.
        MultiPhoneLiveSyncManager.startBackgroundMultiPhoneSync(this, "UNIFIED")
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        // Edge-to-edge lets content draw behind the system bars, which is why each role column
        // below pads itself with the status and navigation bar insets.
        enableEdgeToEdge()
        setContent {
            QuickDeliveryTheme {
                LocalizedContextProvider {
                    // collectAsState recomposes the when block whenever the role flow emits, so a
                    // role change swaps the screen without recreating the activity.
                    val effectiveRole: String? by MultiPhoneLiveSyncManager.lockedPhoneRole.collectAsState()

                    when (effectiveRole) {
                        "ADMIN" -> {
                            // remember keeps one repository across recompositions, so the
                            // clean-state check runs once each time the ADMIN branch enters
                            // composition, not on every order update.
                            val repository = remember {
                                SharedOrderRepository.getInstance(this@MainActivity).also {
                                    AutomatedFairRiderAssignmentEngine.ensureCleanInitialDatabaseState(it)
                                }
                            }
                            // Orders are collected here and passed down, so the control center
                            // recomposes on each repository emission.
                            val orders: List<CustomerOrder> by repository.orders.collectAsState()
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .windowInsetsPadding(WindowInsets.statusBars)
                                    .windowInsetsPadding(WindowInsets.navigationBars)
                            ) {
                                QuickDeliveryCloudSyncBar(modifier = Modifier, false)
                                AdminLivePermissionsAndTrackingBar()
                                // weight(1f) gives the control center all the height left after
                                // the two bars above it.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxWidth(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                // Reset clears the repository first and only then tells the sync
                                // manager, while seeding is a no-op on this screen.
                                AdminEnterpriseControlCenter(
                                    repository = repository,
                                    orders = orders,
                                    onResetOrders = {
                                        repository.resetOrdersAndStateForTesting()
                                        MultiPhoneLiveSyncManager.notifyOrdersReset(this@MainActivity)
                                    },
                                    onSeedOrders = { }
                                )
                                }
                            }
                        }
                        "RIDER" -> {
                            // The sync bar stands above the role's screen, which takes the height left.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .windowInsetsPadding(WindowInsets.statusBars)
                                    .windowInsetsPadding(WindowInsets.navigationBars)
                            ) {
                                QuickDeliveryCloudSyncBar(modifier = Modifier, false)
                                RiderPartnerCompactScreen(modifier = Modifier.fillMaxSize())
                            }
                        }
                        "CUSTOMER" -> {
                            // The sync bar stands above the role's screen, which takes the height left.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .windowInsetsPadding(WindowInsets.statusBars)
                                    .windowInsetsPadding(WindowInsets.navigationBars)
                            ) {
                                QuickDeliveryCloudSyncBar(modifier = Modifier, false)
                                CustomerAppScreen()
                            }
                        }
                        else -> {
                            // The else branch covers a null role and any role string other than
                            // the three handled above.
                            QuickDeliveryUnifiedHub()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent, including the one in
        // onResume, see this newer intent instead of the launch one.
        setIntent(intent)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
    }

    override fun onResume() {
        super.onResume()
        // Every resume requests a sync and re-handles the stored intent. On a cold start this
        // follows the call in onCreate, so the launch intent reaches handleLaunchIntent twice.
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
    }
}
