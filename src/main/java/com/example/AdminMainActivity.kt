package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryFirebaseInitializer
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.repository.SharedOrderRepository
import com.example.security.AppPermissionManager
import com.example.security.OrderAlertSoundManager
import com.example.ui.auth.QuickDeliveryCloudSyncBar
import com.example.ui.components.AdminEnterpriseControlCenter
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.i18n.AppLanguageManager
import com.example.ui.i18n.LocalizedContextProvider
import com.example.ui.theme.QuickDeliveryTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

/**
 * Standalone admin entry activity.
 */
class AdminMainActivity : ComponentActivity() {

    /**
     * If wrapping with the chosen language throws, the unwrapped context is used so the activity
     * still starts, just in the system language.
     */
    override fun attachBaseContext(newBase: Context) {
        val localizedBase = try {
            AppLanguageManager.wrapActivityBaseContext(newBase)
        } catch (_: Throwable) {
            newBase
        }
        super.attachBaseContext(localizedBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Install the crash prevention guard
        AppPermissionManager.installCrashPreventionGuard()

        // Load Firebase, operations configuration and alert channels
        QuickDeliveryFirebaseInitializer.ensureInitialized(this)
        QuickDeliveryOperationsManager.ensureLoaded(this)
        OrderAlertSoundManager.ensureChannels(this)
        OrderAlertSoundManager.stopOrderAlert()

        // Inspect runtime permissions
        AppPermissionManager.inspectPermissions(this)


        MultiPhoneLiveSyncManager.resolveLockedPhoneRole(this, "ADMIN")

        MultiPhoneLiveSyncManager.startBackgroundMultiPhoneSync(this, "ADMIN")

        FcmOrderNotificationManager.handleLaunchIntent(intent)

        enableEdgeToEdge()
        setContent {
            QuickDeliveryTheme {
                LocalizedContextProvider {
                    val adminSignedInEmail by QuickDeliveryOperationsManager.signedInAdminEmail.collectAsState()
                    val remoteConfig by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
                    val isAllowlistedEmail = QuickDeliveryOperationsManager.isEmailAllowlistedForAdmin(adminSignedInEmail)

                    // SECURITY PIN GATES: entered PIN is reset whenever the signed-in email changes
                    var unlockedAdminPin by remember(adminSignedInEmail) { mutableStateOf("") }

                    // The PIN lock applies only when the configured PIN is exactly 4 characters;
                    // any other length, including empty, turns the lock off.
                    val isPinRequired = remoteConfig.adminSecurityPin.length == 4
                    // The stored value is compared with the current remote PIN, so changing the
                    // PIN remotely locks an unlocked session again.
                    val requiresPinLock = isPinRequired && unlockedAdminPin != remoteConfig.adminSecurityPin

                    QuickDeliveryCloudSyncBar(compactMode = false)

                    // The allowlist check comes first, so the PIN screen is only reached by an
                    // allowlisted email.
                    when {
                        !isAllowlistedEmail -> {
                            AdminAllowlistSecurityGateScreen(
                                onAuthenticationSuccess = { authenticatedEmail ->
                                    QuickDeliveryOperationsManager.saveSignedInAdminSession(this@AdminMainActivity, authenticatedEmail)
                                }
                            )
                        }
                        requiresPinLock -> {
                            AdminSecurityPinUnlockScreen(
                                targetPin = remoteConfig.adminSecurityPin,
                                onPinAuthenticated = { unlockedAdminPin = remoteConfig.adminSecurityPin },
                                onSignOutRequest = {
                                    try {
                                        // A sign-out failure is ignored so the local admin session
                                        // is still cleared.
                                        Firebase.auth.signOut()
                                    } catch (e: Throwable) { }
                                    QuickDeliveryOperationsManager.signOutAdminSession(this@AdminMainActivity)
                                }
                            )
                        }
                        else -> {
                            // Remembered without keys, so this branch gets the repository and runs
                            // the initial-state check once each time it enters composition;
                            // returning from the PIN lock repeats it.
                            val repository = remember {
                                SharedOrderRepository.getInstance(this@AdminMainActivity).also {
                                    AutomatedFairRiderAssignmentEngine.ensureCleanInitialDatabaseState(it)
                                }
                            }
                            val orders by repository.orders.collectAsState()

                            // Location and camera permission status
                            val areHardwarePermsGranted = remember(this@AdminMainActivity) {
                                ContextCompat.checkSelfPermission(this@AdminMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(this@AdminMainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            }

                            // Edge-to-edge content draws behind the system bars, so status and
                            // navigation bar insets are padded here.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .windowInsetsPadding(WindowInsets.statusBars)
                                    .windowInsetsPadding(WindowInsets.navigationBars),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Notice shown while location or camera permission is missing
                                if (!areHardwarePermsGranted) {
                                    AdminLivePermissionsAndTrackingBar()
                                }

                                // Weight gives the control center all height left below the
                                // optional permission bar.
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    AdminEnterpriseControlCenter(
                                        repository = repository,
                                        orders = orders,
                                        onResetTestData = {
                                            repository.resetOrdersAndStateForTesting()
                                            MultiPhoneLiveSyncManager.notifyOrdersReset(this@AdminMainActivity)
                                        },
                                        onSignOut = {
                                            unlockedAdminPin = "" // reset on logout
                                            try {
                                                // A sign-out failure is ignored so the local admin
                                                // session is still cleared.
                                                Firebase.auth.signOut()
                                            } catch (e: Throwable) { }
                                            QuickDeliveryOperationsManager.signOutAdminSession(this@AdminMainActivity)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes the handling in onResume see this new intent instead
        // of the original launch intent.
        setIntent(intent)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
    }

    override fun onResume() {
        super.onResume()
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
        // onResume also runs after onCreate and after onNewIntent, so on those paths the current
        // intent is passed to the handler a second time.
        FcmOrderNotificationManager.handleLaunchIntent(intent)
    }
}
