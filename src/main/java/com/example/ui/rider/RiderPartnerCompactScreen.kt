/*
 * Hosts the rider partner screen. It builds one RiderScreenState from remembered states and two
 * preference files, then derives the selected rider, the open offers and the rider's active orders
 * from the repository on every recomposition. A lazy list renders one section per name in
 * RiderMainListSections, passing the state and the camera callbacks wired here, where proof
 * photos, the go-online selfie and the profile photo share one permission request. The drawer and
 * top bar scroll that list, and dialogs for trip history, bank details, rejection, suspension and
 * going offline open from MutableState flags.
 */
package com.example.ui.rider

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.RiderSmartToolsPrefs
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.rider.screens.RejectOrderAction
import com.example.rider.screens.syncOrderAlarm
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.components.RiderGoOnlineAction
import com.example.ui.i18n.LanguageSwitcherPill
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Statuses in which an order assigned to this rider is still being worked on. */
internal val RiderActiveOrderStatuses = listOf(
    OrderStatus.RIDER_ASSIGNED,
    OrderStatus.ARRIVED_AT_PICKUP,
    OrderStatus.PICKED_UP,
    OrderStatus.IN_TRANSIT
)

/** Sections of the rider's main list, in list order; the active orders are item 4. */
internal val RiderMainListSections = listOf(
    "profile", "shift", "offers", "fair_dispatch", "active_orders", "safety",
    "wallet", "earnings", "smart_tools", "notifications", "suggestions", "settings"
)

/** What the rider screen's parts share: the repository, the banner and the per-order proof maps. */
internal class RiderScreenState(
    val context: Context,
    val scope: CoroutineScope,
    val repository: SharedOrderRepository,
    val riders: State<List<RiderProfile>>,
    val riderDisplayName: MutableState<String>,
    val riderPhone: MutableState<String>,
    val isErrorBanner: MutableState<Boolean>,
    val statusMessage: MutableState<String?>,
    val orderPhotoProofMap: SnapshotStateMap<String, String>,
    val orderPhotoBitmapMap: SnapshotStateMap<String, Bitmap>,
    val orderLiveGpsMap: SnapshotStateMap<String, String>,
    val archivedOrderPrefs: SharedPreferences,
    val rejectedOrderPrefs: SharedPreferences,
    val archivedCompletedOrderIds: MutableState<Set<String>>,
    val locallyRejectedOrderIds: MutableState<Set<String>>,
    val riderPickupMotivationMessage: MutableState<String?>,
    val showSuspendedDialog: MutableState<Boolean>,
    val showAutoOfflineAlert: MutableState<Boolean>,
    val orderPendingRejection: MutableState<CustomerOrder?>,
    val activePhotoOrderId: MutableState<String>,
    val listState: LazyListState,
) {
    // Shares the banner's two states with showError; callers use it as a function, e.g.
    // state.showStatus(text).
    val showStatus = StatusMessageHandler(isErrorBanner, statusMessage)

    // Sets the red style before the text. A null message leaves the banner hidden, since
    // RiderStatusBanner draws nothing without text, while the error flag stays set.
    fun showError(msg: String?) {
        isErrorBanner.value = true
        statusMessage.value = msg
    }
}

@Composable
fun RiderPartnerCompactScreen(modifier: Modifier = Modifier, onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository instance from getInstance, remembered so recomposition does not fetch it
    // again.
    val repository = remember { SharedOrderRepository.getInstance(context) }
    // These two files keep the ids under "archived_ids" and "rejected_ids"; both sets are read
    // once below to seed the in-memory states.
    val archivedPrefs = remember { context.getSharedPreferences("quick_delivery_rider_archived_orders", Context.MODE_PRIVATE) }
    val rejectedPrefs = remember { context.getSharedPreferences("quick_delivery_rider_rejected_orders", Context.MODE_PRIVATE) }
    val ridersState = repository.riders.collectAsState()
    // A new holder is built on every recomposition, but each field is a remembered state or a
    // stable object, so values survive; code should depend on the fields, not on the holder's
    // identity.
    val state = RiderScreenState(
        context = context,
        scope = scope,
        repository = repository,
        riders = ridersState,
        riderDisplayName = remember { mutableStateOf("") },
        riderPhone = remember { mutableStateOf("") },
        isErrorBanner = remember { mutableStateOf(false) },
        statusMessage = remember { mutableStateOf<String?>(null) },
        orderPhotoProofMap = remember { mutableStateMapOf() },
        orderPhotoBitmapMap = remember { mutableStateMapOf() },
        orderLiveGpsMap = remember { mutableStateMapOf() },
        archivedOrderPrefs = archivedPrefs,
        rejectedOrderPrefs = rejectedPrefs,
        archivedCompletedOrderIds = remember { mutableStateOf(archivedPrefs.getStringSet("archived_ids", emptySet()).orEmpty()) },
        locallyRejectedOrderIds = remember { mutableStateOf(rejectedPrefs.getStringSet("rejected_ids", emptySet()).orEmpty()) },
        riderPickupMotivationMessage = remember { mutableStateOf<String?>(null) },
        showSuspendedDialog = remember { mutableStateOf(false) },
        showAutoOfflineAlert = remember { mutableStateOf(false) },
        orderPendingRejection = remember { mutableStateOf<CustomerOrder?>(null) },
        activePhotoOrderId = remember { mutableStateOf("") },
        listState = rememberLazyListState()
    )

    // Loads the theme, profile photo and smart-tools preferences once when the screen first enters
    // composition.
    LaunchedEffect(Unit) {
        RiderThemeManager.ensureLoaded(context)
        RiderProfilePhotoManager.ensureLoaded(context)
        RiderSmartToolsPrefs.ensureLoaded(context)
    }
    val orders by repository.orders.collectAsState()
    // The selected rider id comes from the assignment engine rather than from this screen's state.
    val selectedRiderId by AutomatedFairRiderAssignmentEngine.selectedActiveRiderIdInApp.collectAsState()
    // Null when the selected id matches no rider in the repository; most filters and sections
    // below then fall back to empty values.
    val currentRider = ridersState.value.find { it.riderId == selectedRiderId }
    // Keyed on id, name and mobile, so an edited name or number refreshes the shared fields; with
    // no rider both become empty.
    LaunchedEffect(currentRider?.riderId, currentRider?.name, currentRider?.mobile) {
        state.riderDisplayName.value = currentRider?.name.orEmpty()
        state.riderPhone.value = currentRider?.mobile.orEmpty()
    }
    // Both smart-tools filters are read live, so changing them re-filters the offers on the next
    // recomposition.
    val minPayout by RiderSmartToolsPrefs.minPayoutFilterInr.collectAsState()
    val areaKeyword by RiderSmartToolsPrefs.preferredAreaKeyword.collectAsState()
    // An offer must be searching for a rider, not rejected on this device, not rejected by this
    // rider, pay at least the minimum filter and, when an area keyword is set, mention it in
    // either address, ignoring case. E.g. with a ₹40 minimum an order paying "₹35.00" is left out.
    // With no rider the rider check is skipped.
    val offers = orders.filter { order ->
        order.orderStatus == OrderStatus.SEARCHING_RIDER &&
            order.orderId !in state.locallyRejectedOrderIds.value &&
            (currentRider == null || currentRider.riderId !in order.rejectedByRiderIds) &&
            riderAmountInr(order.riderEarning) >= minPayout &&
            (areaKeyword.isBlank() ||
                order.pickupAddress.fullAddress.contains(areaKeyword, ignoreCase = true) ||
                order.dropAddress.fullAddress.contains(areaKeyword, ignoreCase = true))
    }
    // Active orders are assigned to this rider and either still in progress or delivered but not
    // yet archived; with no rider the list is empty.
    val activeOrders = orders.filter { order ->
        currentRider != null && order.assignedRiderId == currentRider.riderId &&
            (order.orderStatus in RiderActiveOrderStatuses ||
                (order.orderStatus == OrderStatus.DELIVERED && order.orderId !in state.archivedCompletedOrderIds.value))
    }
    // isOnline != false also holds when no rider is selected, so the first offer is still taken
    // then; an offline rider gets none.
    val pendingSearchingOrder = if (currentRider?.isOnline != false) offers.firstOrNull() else null
    // The order alarm and the voice alert follow the first offer on screen.
    LaunchedEffect(pendingSearchingOrder, currentRider) {
        // Reruns when the first offer or the rider changes; syncOrderAlarm is called even with no
        // offer, while the voice alert needs one.
        syncOrderAlarm(pendingSearchingOrder, currentRider, context)
        pendingSearchingOrder?.let { RiderSmartToolsPrefs.speakNewOrderIfRider(context, it) }
    }

    // Camera: proof photos, the go-online live selfie and the profile photo share one permission
    // request; the use waiting for it is kept in pendingCameraUse.
    val pendingCameraUse = remember { mutableStateOf("proof") }
    // On a result, the order is found from the id stored in activePhotoOrderId; a cancelled
    // capture gives a null bitmap and nothing is saved. Orders picked up, in transit or delivered
    // get the "Delivery" stage, any earlier status "Pickup".
    val proofCameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val orderId = state.activePhotoOrderId.value
        val order = orders.find { it.orderId == orderId }
        if (bitmap != null && order != null) {
            val stage = if (order.orderStatus in listOf(OrderStatus.PICKED_UP, OrderStatus.IN_TRANSIT, OrderStatus.DELIVERED)) "Delivery" else "Pickup"
            // Saving runs in the screen's scope; the banner then shows whatever the proof map
            // holds for this order after the saver returns, or empty text.
            scope.launch {
                RiderCameraProofSaver(
                    context, bitmap, orderId, stage, currentRider?.currentLat, currentRider?.currentLng,
                    state.orderPhotoBitmapMap, state.orderLiveGpsMap, state.orderPhotoProofMap,
                    currentRider, order, repository, state.riderDisplayName
                ).run()
                state.showStatus(state.orderPhotoProofMap[orderId].orEmpty())
            }
        }
    }
    // A live selfie takes the selected rider online, requests an immediate sync and confirms in
    // the banner; a cancelled capture or no rider does nothing.
    val selfieLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val rider = currentRider
        if (bitmap != null && rider != null) {
            RiderGoOnlineAction(context, rider, ridersState.value, repository, bitmap).invoke()
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            state.showStatus("🟢 ${rider.name}: ${RiderGoOnlineLabel}")
        }
    }
    // Saves a captured profile photo with the source "Camera"; cancelling saves nothing.
    val profilePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) RiderProfilePhotoManager.saveProfilePhoto(context, bitmap, "Camera")
    }
    // After a grant, resumes the use saved in pendingCameraUse: "selfie", "profile", or the proof
    // camera for any other value, which includes the default "proof". A denial launches nothing.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            when (pendingCameraUse.value) {
                "selfie" -> selfieLauncher.launch(null)
                "profile" -> profilePhotoLauncher.launch(null)
                else -> proofCameraLauncher.launch(null)
            }
        }
    }
    // Records the use first so a permission grant can resume it, then opens a camera directly when
    // permission is already held, or asks for it otherwise. The shift and settings cards receive
    // this callback.
    val launchCamera: (String) -> Unit = { use ->
        pendingCameraUse.value = use
        if (DeliveryProofAndGpsManager.hasCameraPermission(context)) {
            when (use) {
                "selfie" -> selfieLauncher.launch(null)
                else -> profilePhotoLauncher.launch(null)
            }
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // Handed to the active orders section together with the shared pending-use state.
    val cameraActions = RiderCameraActions(proofCameraLauncher, cameraPermissionLauncher, pendingCameraUse, launchCamera)

    // Read live, so toggling dark mode swaps the scheme below without restarting the screen.
    val isDarkMode by RiderThemeManager.isDarkMode.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Both dialog flags are set from the drawer; showTripHistory is also set from the earnings
    // section.
    val showTripHistory = remember { mutableStateOf(false) }
    val showBankDetails = remember { mutableStateOf(false) }

    // The dark scheme overrides only primary, onPrimary, background, surface and surfaceVariant;
    // every other color falls back to darkColorScheme's defaults. In light mode the surrounding
    // theme's scheme is used unchanged.
    val colors = if (isDarkMode) {
        darkColorScheme(
            primary = PrimaryTeal, onPrimary = Color.White, background = DeepNavy,
            surface = Color(0xFF1B263B), surfaceVariant = Color(0xFF243447)
        )
    } else {
        MaterialTheme.colorScheme
    }
    // The dialogs below sit inside this theme, so they follow dark mode too.
    MaterialTheme(colorScheme = colors) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            modifier = modifier,
            drawerContent = {
                RiderDrawerContent(state, drawerState, showTripHistory, showBankDetails, onLogout)
            }
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The top bar and banner stay fixed above the list, which takes the remaining
                    // height through weight(1f).
                    RiderTopBar(state, drawerState)
                    RiderStatusBanner(state)
                    LazyColumn(
                        state = state.listState,
                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("rider_main_list"),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Section names serve as keys, with the index as fallback when keyAt
                        // yields null. Each name must match a branch below exactly; an unmatched
                        // name renders an empty item.
                        val keyAt = RiderListKeyAt({ it }, RiderMainListSections)
                        items(
                            count = RiderMainListSections.size,
                            key = { index -> keyAt(index) ?: index },
                            contentType = RiderListContentTypeAt(RiderListDefaultKey, RiderMainListSections)
                        ) { index ->
                            when (RiderMainListSections[index]) {
                                "profile" -> RiderProfileHeaderCard(state, currentRider)
                                "shift" -> RiderShiftCard(state, currentRider, launchCamera)
                                "offers" -> RiderOffersSection(state, currentRider, offers)
                                "fair_dispatch" -> RiderFairDispatchSection(state, orders, currentRider)
                                "active_orders" -> RiderActiveOrdersSection(state, currentRider, activeOrders, cameraActions)
                                "safety" -> RiderSafetySection(state, currentRider, activeOrders)
                                "wallet" -> RiderWalletSection(state, currentRider)
                                "earnings" -> RiderEarningsSection(state, currentRider, orders, showTripHistory)
                                "smart_tools" -> RiderSmartToolsCard(state, currentRider)
                                "notifications" -> RiderNotificationsSection(activeOrders.firstOrNull())
                                "suggestions" -> RiderSuggestionBoxCard(state)
                                "settings" -> RiderSettingsSection(state, currentRider, launchCamera, showBankDetails, onLogout)
                            }
                        }
                    }
                }
            }
        }
        // Opened from the earnings section or the drawer; dismissing clears the flag.
        if (showTripHistory.value) {
            RiderTripHistoryDialog(currentRider, orders) { showTripHistory.value = false }
        }
        // The form scrolls inside the dialog; with no rider it gets null mobile and email and an
        // empty name and id.
        if (showBankDetails.value) {
            AlertDialog(
                onDismissRequest = { showBankDetails.value = false },
                confirmButton = { TextButton(onClick = { showBankDetails.value = false }) { Text("Close") } },
                text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        RiderBankDetailsForm(currentRider?.mobile, currentRider?.email, currentRider?.name.orEmpty(), currentRider?.riderId.orEmpty())
                    }
                }
            )
        }
        // Confirming clears the pending order before running RejectOrderAction, which gets the
        // banner states to report into; with no rider the dialog just closes.
        state.orderPendingRejection.value?.let { order ->
            AlertDialog(
                onDismissRequest = { state.orderPendingRejection.value = null },
                title = { Text("Reject Order #${order.orderId}?") },
                text = { Text("${order.pickupAddress.fullAddress} → ${order.dropAddress.fullAddress} • ${order.riderEarning}") },
                confirmButton = {
                    TextButton(onClick = {
                        state.orderPendingRejection.value = null
                        currentRider?.let { RejectOrderAction(repository, order, it, state.isErrorBanner, state.statusMessage).invoke() }
                    }) { Text("Reject") }
                },
                dismissButton = { TextButton(onClick = { state.orderPendingRejection.value = null }) { Text("Cancel") } }
            )
        }
        // The ₹-200 figure is only message text here; the flag is set elsewhere.
        if (state.showSuspendedDialog.value) {
            AlertDialog(
                onDismissRequest = { state.showSuspendedDialog.value = false },
                title = { Text("⛔ Account Suspended") },
                text = { Text("Wallet balance is ₹-200 or below. Repay your commission dues in the Rider Wallet to resume orders.") },
                confirmButton = { TextButton(onClick = { state.showSuspendedDialog.value = false }) { Text("OK") } }
            )
        }
        // The ₹-150 figure is only message text; the OK button and an outside tap both just clear
        // the flag.
        if (state.showAutoOfflineAlert.value) {
            AlertDialog(
                onDismissRequest = { state.showAutoOfflineAlert.value = false },
                title = { Text("⚠️ You are Offline") },
                text = { Text("Wallet balance is ₹-150 or below, so you were taken offline. Top up or repay dues to go online again.") },
                confirmButton = { TextButton(onClick = { state.showAutoOfflineAlert.value = false }) { Text("OK") } }
            )
        }
    }
}

/** Text of the banner after the live selfie check-in. */
internal const val RiderGoOnlineLabel = "Live selfie checked in • Online"

/** The proof camera and the shared camera permission request, handed to each order card. */
internal class RiderCameraActions(
    val proofCameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Void?, Bitmap?>,
    val cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    val pendingCameraUse: MutableState<String>,
    val launchCamera: (String) -> Unit
)

/** A card's light tint in the light theme; the dark surface variant in dark mode, so its text stays readable. */
@Composable
internal fun riderCardTint(light: Color): Color =
    if (RiderThemeManager.isDarkMode.collectAsState().value) MaterialTheme.colorScheme.surfaceVariant else light

/** Parses "₹1,234.50" to 1234.5; text that is no amount counts as 0. */
internal fun riderAmountInr(formatted: String): Double =
    formatted.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0

@Composable
private fun RiderTopBar(state: RiderScreenState, drawerState: DrawerState) {
    Row(
        modifier = Modifier.fillMaxWidth().background(DeepNavy).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Opening the drawer suspends, so it runs in the screen's coroutine scope.
        IconButton(onClick = { state.scope.launch { openDrawer(drawerState) } }) {
            Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
        }
        Text(
            text = "Rider Partner",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        LanguageSwitcherPill(accentColor = PrimaryTeal, testTag = "rider_language_pill")
        // The sync request is made first, then the list scroll helper runs in the screen's scope.
        IconButton(onClick = {
            MultiPhoneLiveSyncManager.triggerImmediateSync(state.context)
            state.scope.launch { RiderMainListScrollAfterRefresh(state.listState).run() }
        }) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
        }
    }
}

@Composable
private fun RiderStatusBanner(state: RiderScreenState) {
    // Draws nothing when no message is set.
    val message = state.statusMessage.value ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (state.isErrorBanner.value) Color(0xFFFEE2E2) else Color(0xFFDCFCE7))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("rider_status_banner")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = message,
                color = if (state.isErrorBanner.value) Color(0xFF991B1B) else Color(0xFF166534),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Clears only the text; isErrorBanner keeps its value until something sets it again.
            TextButton(onClick = { state.statusMessage.value = null }) { Text("✕") }
        }
    }
}

@Composable
private fun RiderDrawerContent(
    state: RiderScreenState,
    drawerState: DrawerState,
    showTripHistory: MutableState<Boolean>,
    showBankDetails: MutableState<Boolean>,
    onLogout: () -> Unit
) {
    // The drawer closes first, then the main list scrolls to the item's section.
    suspend fun scrollTo(section: String) {
        // indexOf gives -1 for a name not in RiderMainListSections, so callers must pass a listed
        // section.
        state.listState.animateScrollToItem(RiderMainListSections.indexOf(section))
    }
    // While the drawer is closed its items stay laid out (the sheet keeps its width) but are left
    // out of the semantics, so a closed drawer adds no texts to the screen.
    val isOpen = drawerState.currentValue == DrawerValue.Open || drawerState.targetValue == DrawerValue.Open
    // isOpen also holds while the drawer is animating toward open, so its items regain semantics
    // as soon as opening starts.
    ModalDrawerSheet(modifier = if (isOpen) Modifier else Modifier.clearAndSetSemantics { }) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Falls back to "Rider Partner" until a rider name is known.
            Text(
                text = state.riderDisplayName.value.ifBlank { "Rider Partner" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(16.dp)
            )
            // Each item calls its own drawer helper and then scrolls inside the same coroutine, so
            // the scroll starts only after that helper returns; Active Orders uses a scroll helper
            // instead of scrollTo.
            NavigationDrawerItem(label = { Text("Active Orders") }, selected = false, onClick = {
                state.scope.launch { closeDrawer2(drawerState); RiderMainListScrollAfterAction(state.listState).run() }
            })
            NavigationDrawerItem(label = { Text("Shift & Online") }, selected = false, onClick = {
                state.scope.launch { closeDrawer3(drawerState); scrollTo("shift") }
            })
            NavigationDrawerItem(label = { Text("Rider Wallet") }, selected = false, onClick = {
                state.scope.launch { closeDrawer4(drawerState); scrollTo("wallet") }
            })
            NavigationDrawerItem(label = { Text("Earnings") }, selected = false, onClick = {
                state.scope.launch { closeDrawer5(drawerState); scrollTo("earnings") }
            })
            // The dialog flag is set at once, without waiting for the launched drawer helper.
            NavigationDrawerItem(label = { Text("Trip History") }, selected = false, onClick = {
                state.scope.launch { closeDrawer6(drawerState) }; showTripHistory.value = true
            })
            NavigationDrawerItem(label = { Text("Safety & SOS") }, selected = false, onClick = {
                state.scope.launch { closeDrawer7(drawerState); scrollTo("safety") }
            })
            NavigationDrawerItem(label = { Text("Bank / UPI Details") }, selected = false, onClick = {
                state.scope.launch { closeDrawer8(drawerState) }; showBankDetails.value = true
            })
            NavigationDrawerItem(label = { Text("Profile & Settings") }, selected = false, onClick = {
                state.scope.launch { closeDrawer9(drawerState); scrollTo("settings") }
            })
            // Logout launches the drawer helper but does not wait for it: the rider is logged out
            // and onLogout runs right away.
            NavigationDrawerItem(label = { Text("Logout") }, selected = false, onClick = {
                state.scope.launch { closeDrawer17(drawerState) }
                MotivationAndPromoManager.logoutRider(state.context)
                onLogout()
            })
        }
    }
}
