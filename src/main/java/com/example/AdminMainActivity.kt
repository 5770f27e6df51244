/*
 * Runs the admin side of the app: on creation it sets up cloud, operations config and alert
 * channels, binds this phone to the "ADMIN" role and starts background sync, then composes a
 * screen that passes through two gates before the console. The signed-in admin email and remote
 * feature flags come from QuickDeliveryOperationsManager as observed state. A non-allowlisted
 * email shows the allowlist gate, a configured 4-character PIN that has not been entered shows the
 * PIN screen, and otherwise the order console appears. Each gate reports success through a
 * callback, and the state that callback changes decides the next branch on recomposition.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryFirebaseInitializer
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.repository.SharedOrderRepository
import com.example.security.AppPermissionManager
import com.example.security.OrderAlertSoundManager
import com.example.ui.auth.GoogleSignInButton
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
     * Wraps the base context so resources resolve in the app's chosen language; if the wrapping
     * throws anything, the unwrapped context is used so the activity still starts, only without
     * the language override.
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
        // Config loading runs before setContent because the composition below reads
        // signedInAdminEmail and remoteFeatureFlags from the same manager.
        QuickDeliveryOperationsManager.ensureLoaded(this)
        OrderAlertSoundManager.ensureChannels(this)
        // Called on every creation of this activity, after the alert channels exist.
        OrderAlertSoundManager.stopOrderAlert()

        // Inspect runtime permissions
        AppPermissionManager.inspectPermissions(this)


        // The role is resolved with the same "ADMIN" string that the background sync is started
        // with on the next call, and it is resolved first.
        MultiPhoneLiveSyncManager.resolveLockedPhoneRole(this, "ADMIN")

        MultiPhoneLiveSyncManager.startBackgroundMultiPhoneSync(this, "ADMIN")

        // The launching intent is handed over here; onNewIntent and onResume pass the current
        // intent again, so the same intent can reach this handler more than once.
        FcmOrderNotificationManager.handleLaunchIntent(intent)

        enableEdgeToEdge()
        setContent {
            QuickDeliveryTheme {
                LocalizedContextProvider {
                    // Both values are observed state, so a session save or sign-out through the
                    // operations manager reruns the allowlist and PIN checks below.
                    val adminSignedInEmail by QuickDeliveryOperationsManager.signedInAdminEmail.collectAsState()
                    val remoteConfig by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
                    val isAllowlistedEmail = QuickDeliveryOperationsManager.isEmailAllowlistedForAdmin(adminSignedInEmail)

                    // SECURITY PIN GATES: entered PIN is reset whenever the signed-in email changes
                    var unlockedAdminPin by remember(adminSignedInEmail) { mutableStateOf("") }

                    // The lock is active only when the configured PIN is exactly 4 characters
                    // long; an empty value or a 5-character value such as "12345" turns the PIN
                    // screen off entirely.
                    val isPinRequired = remoteConfig.adminSecurityPin.length == 4
                    // Stays true until the remembered entry equals the configured PIN. If the
                    // remote PIN later changes from "1234" to "5678", the stored "1234" no longer
                    // matches and the lock comes back.
                    val requiresPinLock = isPinRequired && unlockedAdminPin != remoteConfig.adminSecurityPin

                    // The sync bar stands above the gates and the console, which take the height left.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.statusBars)
                            .windowInsetsPadding(WindowInsets.navigationBars)
                    ) {
                    // Placed above the when, so the sync bar shows on the allowlist gate, the PIN
                    // screen and the console alike.
                    QuickDeliveryCloudSyncBar(compactMode = false)

                    // The branch order matters: the allowlist is checked first, so the PIN screen
                    // is never offered to an email that is not allowlisted.
                    when {
                        !isAllowlistedEmail -> {
                            // The gate holds no session itself; on success it hands the email to
                            // the operations manager to persist as the admin session.
                            AdminAllowlistSecurityGateScreen(
                                onAdminAuthenticated = { authenticatedEmail ->
                                    QuickDeliveryOperationsManager.saveSignedInAdminSession(this@AdminMainActivity, authenticatedEmail)
                                }
                            )
                        }
                        requiresPinLock -> {
                            // On unlock the configured PIN, not the typed text, is stored, which
                            // makes requiresPinLock false. Sign-out swallows any Firebase failure
                            // so the admin session is still cleared.
                            AdminSecurityPinUnlockScreen(
                                expectedPin = remoteConfig.adminSecurityPin,
                                onPinUnlocked = { unlockedAdminPin = remoteConfig.adminSecurityPin },
                                onSignOut = {
                                    try {
                                        Firebase.auth.signOut()
                                    } catch (e: Throwable) { }
                                    QuickDeliveryOperationsManager.signOutAdminSession(this@AdminMainActivity)
                                }
                            )
                        }
                        else -> {
                            // Because remember has no key and sits inside this branch, the
                            // repository lookup and the clean-state call run each time the console
                            // branch enters composition. Leaving it through a gate and returning
                            // runs them again.
                            val repository = remember {
                                SharedOrderRepository.getInstance(this@AdminMainActivity).also {
                                    AutomatedFairRiderAssignmentEngine.ensureCleanInitialDatabaseState(it)
                                }
                            }
                            // The collected order list is passed down, so the console recomposes
                            // whenever the repository emits.
                            val orders by repository.orders.collectAsState()

                            // Location and camera permission status
                            val areHardwarePermsGranted = remember(this@AdminMainActivity) {
                                // Checked once per entry of this branch (keyed on the activity),
                                // so granting a permission later does not hide the notice until
                                // the branch is composed afresh or the activity is recreated.
                                ContextCompat.checkSelfPermission(this@AdminMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(this@AdminMainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            }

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
                                    // Shown when either fine location or camera is not granted.
                                    AdminLivePermissionsAndTrackingBar()
                                }

                                // weight(1f) gives the console all the height left below the
                                // optional permission notice.
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    // Test reset clears local orders first and then tells the
                                    // other phones. Sign-out clears the unlocked PIN explicitly
                                    // because the remember key only resets it when the email
                                    // changes, so the same admin signing back in would otherwise
                                    // skip the PIN.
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
    }

    /**
     * setIntent keeps the activity's intent current, so the handler call in onResume, which
     * follows, sees the new intent rather than the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
    }

    /**
     * onResume also runs after first creation and on every return to the foreground, so each
     * return triggers a sync and re-handles the current intent.
     */
    override fun onResume() {
        super.onResume()
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
    }
}

/**
 * Offers two ways in: Google sign-in, where the returned account must be allowlisted or it is
 * signed out again, and typed verification, where the typed email must be allowlisted and must
 * also match the account already signed in with Firebase. Only success calls onAdminAuthenticated;
 * each failure sets a visible error.
 */
@Composable
fun AdminAllowlistSecurityGateScreen(
    onAdminAuthenticated: (String) -> Unit
) {
    var emailInput by remember { mutableStateOf("") }
    // A null value means no error card is shown.
    var authError by remember { mutableStateOf<String?>(null) }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A2E36)).windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars).padding(20.dp), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.fillMaxWidth().testTag("admin_allowlist_login_card"), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.5.dp, Color(0xFF0F766E))) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(modifier = Modifier.size(60.dp), shape = CircleShape, color = Color(0xFF0F766E).copy(alpha = 0.12f)) { Box(contentAlignment = Alignment.Center) { Text("🛡️", fontSize = 28.sp) } }
                Text("Quick Delivery Admin Console", fontWeight = FontWeight.ExtraBold, color = Color(0xFF0F172A), style = MaterialTheme.typography.titleLarge)
                Text("Authorized Ops Sign-In Required • Protected Operations, KYC & Settlement Access", color = Color(0xFF475569), style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                // Google accounts that are not on the admin allowlist are signed out again.
                GoogleSignInButton(modifier = Modifier.fillMaxWidth().height(48.dp), onAuthSuccess = {
                    val googleEmail = runCatching { Firebase.auth.currentUser?.email }.getOrNull(); if (QuickDeliveryOperationsManager.isEmailAllowlistedForAdmin(googleEmail)) { authError = null; onAdminAuthenticated(googleEmail.orEmpty()) } else { runCatching { Firebase.auth.signOut() }; authError = "Access Denied (${googleEmail ?: "Unknown"}): Not in Quick Delivery Admin allowlist." }
                }, onAuthError = { msg -> authError = msg })
                // Divider row that separates the Google button from the typed-email path.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(modifier = Modifier.weight(1f))
                    Text("  OR VERIFY ADMIN EMAIL  ", color = Color(0xFF64748B), style = MaterialTheme.typography.labelSmall)
                    HorizontalDivider(modifier = Modifier.weight(1f))
                }
                // Any edit clears the previous error so stale denials do not linger while typing.
                OutlinedTextField(value = emailInput, onValueChange = { emailInput = it; authError = null }, modifier = Modifier.fillMaxWidth().testTag("admin_login_email_input"), enabled = true, label = { Text("Verify Admin Mail Address") }, placeholder = { Text("e.g. name@mail.example", fontSize = 12.sp) }, leadingIcon = { Text("📧") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, shape = RoundedCornerShape(12.dp))
                authError?.let { msg -> Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFFEF2F2), border = BorderStroke(1.dp, Color(0xFFDC2626))) { Text(msg, modifier = Modifier.padding(10.dp), color = Color(0xFF991B1B), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) } }
                val submitVerify = {
                    val clean = emailInput.trim().lowercase()
                    val signedInEmail = runCatching { Firebase.auth.currentUser?.email }.getOrNull()?.trim()?.lowercase()
                    if (!QuickDeliveryOperationsManager.isEmailAllowlistedForAdmin(clean)) { authError = "Access Denied: Only allowlisted Admin emails are permitted." } else if (signedInEmail != clean) { authError = "Access Denied: Sign in with the allowlisted Admin account for this email first." } else { authError = null; onAdminAuthenticated(clean) }
                }
                // Disabled while the field is blank or whitespace only.
                Button(onClick = submitVerify, modifier = Modifier.fillMaxWidth().height(48.dp).testTag("admin_verify_email_signin_btn"), enabled = emailInput.isNotBlank(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))) {
                    Text("Verify Email Access 🔒", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Collects a 4-digit PIN and calls onPinUnlocked when it equals expectedPin, either as soon as the
 * fourth matching digit is typed or when the button is pressed; the button also reports a
 * mismatch. The sign-out button leaves the screen through the caller's own handler.
 */
@Composable
fun AdminSecurityPinUnlockScreen(expectedPin: String, onPinUnlocked: () -> Unit, onSignOut: () -> Unit) {
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A2E36)).windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars).padding(24.dp), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.fillMaxWidth().testTag("admin_pin_unlock_card"), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.5.dp, Color(0xFF0F766E))) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(modifier = Modifier.size(58.dp), shape = CircleShape, color = Color(0xFF0F766E).copy(alpha = 0.12f)) { Box(contentAlignment = Alignment.Center) { Text("🔒", fontSize = 26.sp) } }
                Text("Enter 4-Digit Admin PIN", fontWeight = FontWeight.ExtraBold, color = Color(0xFF0F172A), style = MaterialTheme.typography.titleMedium)
                Text("Security Lock is enabled in Admin Settings", color = Color(0xFF475569), style = MaterialTheme.typography.bodySmall)
                // Input keeps only digits and at most four of them, so typing "12a345" leaves
                // "1234". A full match unlocks at once. A wrong 4-digit entry shows no error here;
                // that comes only from the button.
                OutlinedTextField(value = pinInput, onValueChange = { next -> val clean = next.filter { it.isDigit() }.take(4); pinInput = clean; pinError = null; if (clean.length == 4 && clean == expectedPin) { onPinUnlocked() } }, modifier = Modifier.fillMaxWidth().testTag("admin_pin_unlock_input"), label = { Text("Security PIN Unlock") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true, shape = RoundedCornerShape(12.dp))
                pinError?.let { msg -> Text(msg, color = Color(0xFFDC2626), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
                // Enabled only at four digits; an explicit mismatch sets the error text, which the
                // next edit clears.
                Button(onClick = { if (pinInput == expectedPin) { onPinUnlocked() } else { pinError = "Incorrect 4-digit Admin PIN" } }, modifier = Modifier.fillMaxWidth().height(48.dp).testTag("admin_pin_unlock_submit_btn"), enabled = pinInput.length == 4, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))) { Text("Unlock Admin Gear 🗝️", fontWeight = FontWeight.Bold) }
                // Hands control to the caller's sign-out, which in this activity clears the
                // Firebase and admin sessions and so returns to the allowlist gate.
                OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Sign Out / Verify Email") }
            }
        }
    }
}
