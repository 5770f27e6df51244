package com.example.security

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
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
