/*
 * Hosts the rider screen, drawing RiderAppRoot once onCreate has run the same startup sequence as
 * the customer activity, except that it does not stop a playing order alert. The device is marked
 * "RIDER" for multi-phone sync before that sync starts. Notification intents go to
 * FcmOrderNotificationManager at creation, on each new intent and on each resume, and every new
 * intent or resume requests an immediate sync.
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

class RiderMainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: android.content.Context) {
        // Falls back to newBase if language wrapping throws, so a failure there does not stop the
        // activity from attaching.
        super.attachBaseContext(
            runCatching { AppLanguageManager.wrapActivityBaseContext(newBase) }.getOrDefault(newBase)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPermissionManager.installCrashPreventionGuard()
        QuickDeliveryFirebaseInitializer.ensureInitialized(this)
        OrderAlertSoundManager.ensureChannels(this)
        AppPermissionManager.inspectPermissions(this)
        // The role must be resolved before startBackgroundMultiPhoneSync, which is given the same
        // "RIDER" label.
        MultiPhoneLiveSyncManager.resolveLockedPhoneRole(this, "RIDER")
        MultiPhoneLiveSyncManager.startBackgroundMultiPhoneSync(this, "RIDER")
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        enableEdgeToEdge()
        setContent {
            RiderAppRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent lets onResume, which reads intent, act on the newest
        // notification.
        setIntent(intent)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
    }

    override fun onResume() {
        super.onResume()
        // The sync request comes before the intent is handled, the reverse of the order used in
        // onNewIntent.
        MultiPhoneLiveSyncManager.triggerImmediateSync(this)
        FcmOrderNotificationManager.handleLaunchIntent(intent)
    }
}
