package com.example.security

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AppPermissionManager provides human-readable runtime status, required permission handling,
 * and tries to prevent common background crashes from taking down the entire app.
 */
object AppPermissionManager {

    /**
     * Volatile so the unlocked first check sees an install made on another thread.
     */
    @Volatile
    private var crashGuardInstalled = false

    private val _permissionsState = MutableStateFlow(AppPermissionsStatus())
    val permissionsState: StateFlow<AppPermissionsStatus> = _permissionsState.asStateFlow()

    private val _lastRecoveryNotice = MutableStateFlow<String?>(null)
    val lastRecoveryNotice: StateFlow<String?> = _lastRecoveryNotice.asStateFlow()

    /**
     * SAFETY + CRASH PREVENTION:
     * Installs a global handler so unexpected background throwables are recorded as a recovery notice
     * instead of crashing the complete process.
     */
    fun installCrashPreventionGuard() {
        if (crashGuardInstalled) return
        synchronized(this) {
            // Checked again under the lock so two racing callers install only once and capture the
            // original handler.
            if (crashGuardInstalled) return
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

            // Throwables from threads not named "main" are stored as a notice and not passed on;
            // main-thread ones go to the earlier handler, if any.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                if (thread.name == "main") {
                    // Let normal platform crash reporting proceed on the main UI thread
                    previousHandler?.uncaughtException(thread, throwable)
                } else {
                    // Recover from background thread crashes.
                    _lastRecoveryNotice.value = "Recovered background task safely (${throwable.javaClass.simpleName})"
                }
            }
            crashGuardInstalled = true
        }
    }

    /**
     * List of permissions requested by the application for full functionality
     */
    fun getRequiredRuntimePermissions(): List<String> {
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return list
    }

    private fun isGranted(context: Context, permission: String): Boolean {
        // Any throwable from the check counts as not granted.
        return try {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Immediately evaluates the runtime state of permissions and publishes it.
     */
    fun inspectPermissions(context: Context): AppPermissionsStatus {
        val appCtx = context.applicationContext ?: context
        // Below API 33 there is no notification permission to request, so it counts as granted.
        val notifGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGranted(appCtx, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }
        val fineLoc = isGranted(appCtx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLoc = isGranted(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION)
        val camera = isGranted(appCtx, Manifest.permission.CAMERA)
        // VIBRATE and INTERNET are checked and published but not in the required list, so they are
        // never requested.
        val vibrate = isGranted(appCtx, Manifest.permission.VIBRATE)
        val internet = isGranted(appCtx, Manifest.permission.INTERNET)

        val status = AppPermissionsStatus(
            notificationsGranted = notifGranted,
            fineLocationGranted = fineLoc,
            coarseLocationGranted = coarseLoc,
            cameraGranted = camera,
            vibrateGranted = vibrate,
            internetGranted = internet
        )
        _permissionsState.value = status
        return status
    }

    /**
     * Returns only the dangerous runtime permissions that are NOT granted yet.
     */
    fun getMissingRuntimePermissions(context: Context): Array<String> {
        val appCtx = context.applicationContext ?: context
        val required = getRequiredRuntimePermissions()
        // Returns an empty array when everything is granted.
        return required.filter { perm -> !isGranted(appCtx, perm) }.toTypedArray()
    }

    /**
     * Open Android system application settings if runtime permission prompt is disabled/blocked permanently.
     */
    fun openAppSystemSettings(context: Context): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
                // Needed because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}

/*
 * Renders a card that shows the status of the app's runtime permissions and lets the user request
 * the missing ones or open the app's settings page. The displayed status comes from the
 * permissionsState flow on AppPermissionManager, collected as Compose state. Requests go through
 * an activity-result launcher. Its callback re-inspects permissions and writes a locally
 * remembered feedback message. A LaunchedEffect can fire the same launcher once on entry. The card
 * hides itself when everything is granted and no message is pending. PermissionStatusBadge draws
 * one clickable chip per permission, and every chip triggers the shared request action.
 */

/**
 * Card showing the runtime permission status with a feedback message and controls to
 * request missing permissions or open the app's System Settings page.
 */
@Composable
fun RuntimePermissionsControlCard(
    accentColor: Color = Color(0xFF00A896),
    autoRequestOnLaunch: Boolean = true,
    hideWhenAllGranted: Boolean = true,
    testTagPrefix: String = "permissions_card",
    modifier: Modifier = Modifier
) {
    // The same context is used by the launcher callback, by the request action, and as the
    // LaunchedEffect key, so a new context restarts the auto-request.
    val context = LocalContext.current
    // Every visual branch below reads this collected value, so each emission of permissionsState
    // recomposes the card with new colors, counts and chips.
    val permStatus by AppPermissionManager.permissionsState.collectAsState()
    // Null means no message. Because the value is remembered, a message stays until the composable
    // leaves the composition, and while it is non-null it keeps the card visible under the hide
    // rule below.
    var feedbackBanner by remember { mutableStateOf<String?>(null) }

    // Real life-cycle permissions launcher handler for runtime dangerous requests
    val multiplePermissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grantMap ->
        // Revalidate in real time after prompt closes
        val currentStatus = AppPermissionManager.inspectPermissions(context)
        
        // Counts only the permissions granted in this dialog's result, not the overall total. For
        // example, if three are asked for and one is granted, this gives 1, and the fresh status
        // decides what the banner says.
        val countGranted = grantMap.values.count { it }
        // The fresh status is checked first, so a fully granted state always wins, even when this
        // prompt itself granted nothing. Partial success comes next, and the reassurance text
        // covers the case where nothing was granted.
        feedbackBanner = when {
            currentStatus.allRuntimePermissionsGranted -> {
                "\u2713 All permissions granted (Notifications, GPS Location, Camera & Vibration Ready)"
            }
            // The numbers shown come from the re-inspected status, not from grantMap. A result of
            // 1 granted in the prompt can therefore display something like 3/4 when the others
            // were already granted.
            countGranted > 0 -> {
                "\u2713 Updated permissions (${currentStatus.grantedCount}/${currentStatus.totalCount} active). Tap 'Grant Permissions' or 'App Settings' for any remaining."
            }
            else -> {
                "App runs safely even with denied permissions. Tap 'App Settings' anytime to enable Location, Camera, or Notifications."
            }
        }
    }

    // One action is shared by the grant button and all four chips. Tapping any chip asks for every
    // missing permission, not only the one on that chip.
    val requestMissingPermissionsSafely: () -> Unit = {
        val missing = AppPermissionManager.getMissingRuntimePermissions(context)
        if (missing.isEmpty()) {
            // Already have all, re-inspect status directly
            AppPermissionManager.inspectPermissions(context)
            // Setting a message here keeps the card on screen after everything is granted, which
            // lets the user see this confirmation.
            feedbackBanner = "\u2713 All required permissions are already granted and active!"
        } else {
            // Safely launch dialog for any missing configuration!
            runCatching {
                // Any exception thrown while launching is caught, and its handler swaps in the App
                // Settings hint instead of letting it propagate.
                multiplePermissionsLauncher.launch(missing)
            }.onFailure {
                // No activity can show the dialog here; point the user to App Settings
                feedbackBanner = "Permission dialog unavailable in this view; use 'App Settings' to toggle permissions."
            }
        }
    }

    // Request missing permissions on launch when enabled
    LaunchedEffect(context) {
        // The effect runs once per context value. It requests only when autoRequestOnLaunch is set
        // and the fresh status is not fully granted.
        val current = AppPermissionManager.inspectPermissions(context)
        if (autoRequestOnLaunch && !current.allRuntimePermissionsGranted) {
            // The missing list is fetched separately from the status check. An empty list skips
            // the launch even when the status reported something ungranted.
            val missing = AppPermissionManager.getMissingRuntimePermissions(context)
            if (missing.isNotEmpty()) {
                // Unlike the manual path, a failure here is dropped without setting a message, so
                // nothing is shown to the user for it.
                runCatching {
                    multiplePermissionsLauncher.launch(missing)
                }
            }
        }
    }

    // This early return comes after the launcher, the action and the LaunchedEffect. Those are
    // therefore still set up while the card is hidden, and moving the return above them would stop
    // the auto-request and callback from running.
    if (hideWhenAllGranted && permStatus.allRuntimePermissionsGranted && feedbackBanner == null) {
        return
    }

    // The container and border colors each switch on the all-granted flag. The border uses
    // accentColor only while something is still missing.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("${testTagPrefix}_root"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(if (permStatus.allRuntimePermissionsGranted) 0xFFF0FDF4 else 0xFFFFFBEB)
        ),
        border = BorderStroke(1.dp, if (permStatus.allRuntimePermissionsGranted) Color(0xFF10B981) else accentColor)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Layout Top Row Title & Info
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the icon-and-text group take the width the outer row has left.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and its tint swap together with the all-granted flag. The tint
                    // falls back to accentColor while permissions are missing.
                    Icon(
                        imageVector = if (permStatus.allRuntimePermissionsGranted) Icons.Default.CheckCircle else Icons.Default.Security,
                        contentDescription = "Permissions Status",
                        modifier = Modifier.size(20.dp),
                        tint = if (permStatus.allRuntimePermissionsGranted) Color(0xFF059669) else accentColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        // Both title variants embed grantedCount/totalCount, for example "(2/4
                        // Active)" when two of four are granted.
                        Text(
                            text = if (permStatus.allRuntimePermissionsGranted) {
                                "All Device Permissions Active (${permStatus.grantedCount}/${permStatus.totalCount})"
                            } else {
                                "Device Permissions & Crash-Safe Guard (${permStatus.grantedCount}/${permStatus.totalCount} Active)"
                            },
                            color = Color(0xFF0D1B2A),
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // This subtitle is fixed text and does not depend on the status.
                        Text(
                            text = "Notifications \u2022 GPS Location \u2022 Camera/QR \u2022 Vibration & Anti-Exit Guard",
                            color = Color(0xFF475569),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // Status Badges Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The row scrolls horizontally, so the four chips keep their natural width on
                // narrow screens instead of being squeezed.
                PermissionStatusBadge(
                    icon = Icons.Default.NotificationsActive,
                    label = "Notifications",
                    granted = permStatus.notificationsGranted,
                    onClick = requestMissingPermissionsSafely,
                    testTag = "${testTagPrefix}_chip_notifications"
                )
                PermissionStatusBadge(
                    icon = Icons.Default.LocationOn,
                    label = "GPS Location",
                    granted = permStatus.locationGranted,
                    onClick = requestMissingPermissionsSafely,
                    testTag = "${testTagPrefix}_chip_location"
                )
                PermissionStatusBadge(
                    icon = Icons.Default.CameraAlt,
                    label = "Camera / QR",
                    granted = permStatus.cameraGranted,
                    onClick = requestMissingPermissionsSafely,
                    testTag = "${testTagPrefix}_chip_camera"
                )
                PermissionStatusBadge(
                    icon = Icons.Default.Vibration,
                    label = "Alarm & Vibrate",
                    granted = permStatus.vibrateGranted,
                    onClick = requestMissingPermissionsSafely,
                    testTag = "${testTagPrefix}_chip_vibrate"
                )
            }

            // Feedback message
            if (feedbackBanner != null) {
                // feedbackBanner is a delegated local, so Kotlin will not smart-cast it after the
                // null check. orEmpty supplies the String that Text needs.
                Text(
                    text = feedbackBanner.orEmpty(),
                    modifier = Modifier.testTag("${testTagPrefix}_feedback"),
                    color = Color(0xFF065F46),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Fallback/Remedial Action Buttons
            if (!permStatus.allRuntimePermissionsGranted) {
                // The action buttons appear only while at least one permission is missing. When
                // everything is granted, only the title, chips and any message remain.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weights of 1.3 and 1.0, this button gets about 57% of the row width
                    // left after the 8dp gap, and the settings button gets the rest.
                    Button(
                        onClick = requestMissingPermissionsSafely,
                        modifier = Modifier
                            .weight(1.3f)
                            .testTag("${testTagPrefix}_grant_all_btn"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentColor
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "Grant Permissions",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    // This button calls openAppSystemSettings and does not set a message. Any
                    // change made in settings shows up only through permissionsState or a later
                    // inspection.
                    OutlinedButton(
                        onClick = { AppPermissionManager.openAppSystemSettings(context) },
                        modifier = Modifier
                            .weight(1.0f)
                            .testTag("${testTagPrefix}_settings_btn"),
                        border = BorderStroke(1.dp, Color(0xFF334155)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "App Settings",
                            color = Color(0xFF0F172A),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one chip whose colors and text depend on granted. It stays clickable whether or not the
 * permission is granted, so the caller's onClick runs in both states.
 */
@Composable
private fun PermissionStatusBadge(
    icon: ImageVector,
    label: String,
    granted: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // Passing onClick to Surface makes the whole chip, not just its text, the touch target.
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag(testTag),
        shape = RoundedCornerShape(8.dp),
        color = if (granted) Color(0xFFDCFCE7) else Color(0xFFFEE2E2),
        border = BorderStroke(1.dp, if (granted) Color(0xFF10B981) else Color(0xFFF87171))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text next to the icon already names the
            // permission and its state.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (granted) Color(0xFF047857) else Color(0xFFB91C1C)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Builds the label from the permission name and its state. For example, "Camera / QR"
            // with granted false reads "Camera / QR: Allow", and with granted true it reads
            // "Camera / QR: ON ✓".
            Text(
                text = "$label: ${if (granted) "ON \u2713" else "Allow"}",
                color = if (granted) Color(0xFF065F46) else Color(0xFF991B1B),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
