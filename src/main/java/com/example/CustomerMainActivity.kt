/*
 * Hosts the customer screen, rendering QuickDeliveryRoot only after a fixed chain of startup calls
 * has run in onCreate. The device's sync role is resolved as "CUSTOMER" before background
 * multi-phone sync starts. The current intent is handed to FcmOrderNotificationManager on create,
 * on every new intent and on every resume. onNewIntent and onResume also request an immediate
 * sync.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryFirebaseInitializer
import com.example.security.AppPermissionManager
import com.example.security.OrderAlertSoundManager
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.i18n.AppLanguageManager

class CustomerMainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(
            runCatching { AppLanguageManager.wrapActivityBaseContext(newBase) }.getOrDefault(newBase)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPermissionManager.installCrashPreventionGuard()
        QuickDeliveryFirebaseInitializer.ensureInitialized(this)
        OrderAlertSoundManager.ensureChannels(this)
        // Unlike the rider activity, this one stops any order alert sound whenever it is created.
        OrderAlertSoundManager.stopOrderAlert()
        AppPermissionManager.inspectPermissions(this)
        // The role is resolved before background sync starts, so sync begins with the locked role
        // in place.
        MultiPhoneLiveSyncManager.resolveLockedPhoneRole(this, "CUSTOMER")
        MultiPhoneLiveSyncManager.startBackgroundMultiPhoneSync(this, "CUSTOMER")
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        enableEdgeToEdge()
        setContent {
            QuickDeliveryRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes the later onResume call read this intent instead of the one
        // the activity was first launched with.
        setIntent(intent)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
    }

    override fun onResume() {
        super.onResume()
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
        // This passes the stored intent again, so an intent already handled in onCreate or
        // onNewIntent reaches the handler a second time here.
        FcmOrderNotificationManager.handleLaunchIntent(intent)
    }
}
