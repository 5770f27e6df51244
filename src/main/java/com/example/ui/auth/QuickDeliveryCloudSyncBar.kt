/*
 * Shows a status strip and, for a signed-in Firebase user, keeps Firestore-backed order lists and
 * account data current. A Firebase auth-state listener writes the user id into composition state.
 * A launched effect keyed on that id, the repository and the locked phone role starts five
 * collectors. Three fill local order lists, whose sizes appear in the strip. The other two pass
 * the remote flags and the B2B accounts to mergers that take the Android context. The connection
 * and counter text comes from the live sync manager's status flow, even when Firebase is
 * unavailable.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.CloudDeliveryOrder
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryCloudRepository
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * The cloud sync strip above each role's screen. While a Firebase user is signed in it collects that user's
 * orders, the rider's assigned orders and the open pool from Firestore, and merges the remote flags and the
 * B2B accounts into the operations manager. It shows the multi-phone live sync status, on one line when
 * [compactMode] is set.
 */
@Composable
fun QuickDeliveryCloudSyncBar(modifier: Modifier = Modifier, compactMode: Boolean = false) {
    // The context is used to build the repository and is handed to the flag and B2B mergers.
    val context = LocalContext.current
    val status by MultiPhoneLiveSyncManager.syncStatus.collectAsState()
    // The role is a key of the launched effect below, so a role change restarts every collection
    // and switches which B2B stream is read.
    val role by MultiPhoneLiveSyncManager.lockedPhoneRole.collectAsState()
    // Null when Firebase cannot be initialised; the bar then shows the live sync status only.
    val repository = remember { runCatching { QuickDeliveryCloudRepository(context) }.getOrNull() }
    // Written only by the auth-state listener; while it is null, nothing is collected and the
    // cloud counts line is hidden.
    var signedInUid by remember { mutableStateOf<String?>(null) }
    // Each list holder is passed to its collector below, and only its size is shown in the strip.
    val customerCloudOrders = remember { mutableStateOf(emptyList<CloudDeliveryOrder>()) }
    val assignedRiderCloudOrders = remember { mutableStateOf(emptyList<CloudDeliveryOrder>()) }
    val openPoolCloudOrders = remember { mutableStateOf(emptyList<CloudDeliveryOrder>()) }

    // Keyed on the repository, so the listener is registered once per repository instance. When
    // there is no repository or Firebase.auth fails, nothing is registered.
    DisposableEffect(repository) {
        val auth = repository?.let { runCatching { Firebase.auth }.getOrNull() }
        if (auth == null) {
            NoOpDisposableEffectResult()
        } else {
            // Firebase calls the listener when it is registered and on each sign-in or sign-out,
            // so signedInUid follows the current user.
            val listener = FirebaseAuth.AuthStateListener { signedInUid = it.currentUser?.uid }
            auth.addAuthStateListener(listener)
            // The listener is handed to AuthStateListenerDisposable, which is the effect's result
            // when it is disposed.
            AuthStateListenerDisposable(listener)
        }
    }

    // A change to any key cancels all five child coroutines and starts again. After a sign-out the
    // effect returns early, so no stream keeps running, but the lists keep their last values.
    LaunchedEffect(repository, signedInUid, role) {
        val repo = repository ?: return@LaunchedEffect
        val uid = signedInUid ?: return@LaunchedEffect
        // Each stream runs in its own child coroutine so that a slow one does not hold up the
        // others. Upstream errors go to that stream's catch handler instead of escaping from
        // collect.
        launch {
            repo.observeCustomerOrders(uid).catch { CustomerOrdersCatchHandler()(this, it) }
                .collect(CustomerOrdersCollector(customerCloudOrders))
        }
        launch {
            repo.observeAssignedOrdersForRider(uid).catch { AssignedRiderOrdersCatchHandler()(this, it) }
                .collect(AssignedRiderOrdersCollector(assignedRiderCloudOrders))
        }
        launch {
            // The open pool is not filtered by user, so it is the one order stream that does not
            // take the uid.
            repo.observeAvailableOrdersForRider().catch { OpenPoolOrdersCatchHandler()(this, it) }
                .collect(OpenPoolOrdersCollector(openPoolCloudOrders))
        }
        launch {
            repo.observeRemoteConfigFlags().catch<AdminRemoteFeatureFlags?> { RemoteFlagsCatchHandler()(this, it) }
                .collect(RemoteFlagsMerger(context))
        }
        launch {
            // Only the exact role "ADMIN" reads every B2B account. Any other role, including a
            // null one, reads only the accounts of the signed-in uid.
            val accounts = if (role == "ADMIN") repo.observeAllB2bAccountsForAdmin() else repo.observeMyB2bAccounts(uid)
            accounts.catch { B2bAccountsCatchHandler()(this, it) }.collect(B2bAccountsMerger(context))
        }
    }

    // In compact mode a smaller style is used and the vertical padding drops from 6dp to 2dp.
    val style = if (compactMode) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium
    val connection = if (status.isConnected) "🟢 Connected" else "🔴 Not connected"
    Surface(modifier = modifier.fillMaxWidth(), color = DeepNavy, contentColor = Color.White) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = if (compactMode) 2.dp else 6.dp)) {
            // Compact mode puts everything on one ellipsised line and leaves out the roles summary
            // and the cloud counts. Full mode uses two or three lines.
            if (compactMode) {
                Text(
                    text = "$connection • ${status.activePhoneRole} • ${status.connectedPhonesCount} phones • " +
                        "${status.syncedOrdersCount} orders • ${status.lastSyncTimeLabel}",
                    style = style,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Text(
                    text = "$connection • ${status.activePhoneRole} • ${status.connectedPhonesCount} phones: ${status.connectedRolesSummary}",
                    style = style
                )
                Text(text = "${status.syncedOrdersCount} orders synced • Last sync ${status.lastSyncTimeLabel}", style = style)
                // The cloud counts appear only while a user is signed in.
                if (signedInUid != null) {
                    Text(
                        text = "☁ ${customerCloudOrders.value.size} my orders • ${assignedRiderCloudOrders.value.size} assigned • " +
                            "${openPoolCloudOrders.value.size} open",
                        style = style
                    )
                }
            }
            // A non-blank sync error adds a warning line, limited to 1 line in compact mode and 2
            // in full mode.
            if (status.lastSyncError.isNotBlank()) {
                Text(
                    text = "⚠ ${status.lastSyncError}",
                    style = style,
                    color = BrandOrange,
                    maxLines = if (compactMode) 1 else 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
