/*
 * Shows the customer app: the top-level composable sends the user to the join gate, the
 * permissions step or the signed-in screen, based on the shared state object and the
 * runtime-permission flow. The signed-in screen collects the order list, pricing, remote flags,
 * vehicle policy, notification tap and account flows. It keeps only this customer's orders, prices
 * the current form and applies each deduction and surcharge, then packs the results into one
 * CustomerBookingContext that each tab's items and every overlay receive. Side work runs in
 * separate LaunchedEffects, each keyed on its own inputs, so a change restarts only the effects
 * that depend on it.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.B2bDukaanAccountRecord
import com.example.data.cloud.B2bDukaanStatus
import com.example.data.cloud.QuickDeliveryBrandLinks
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AdminVehicleAndWeightPolicy
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.delivery.DetailedVehicleFareBreakdown
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.repository.SharedOrderRepository
import com.example.security.AppPermissionManager
import com.example.security.QuickDeliverySecurityGuard
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.i18n.DynamicUiStrings
import com.example.ui.i18n.rememberDynamicUiStrings
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.LightBackground
import com.example.ui.theme.PrimaryTeal
import kotlinx.coroutines.CoroutineScope

/**
 * What the customer screen's sections read besides the state: the account's orders, the live fare
 * from the engine and the totals the order options, promo, wallet bonus and tip make of it.
 */
internal class CustomerBookingContext(
    val context: Context,
    val scope: CoroutineScope,
    val repository: SharedOrderRepository,
    val myCustomerId: String,
    val normalizedCustomerPhone: String,
    val customerOrders: List<CustomerOrder>,
    val activeOrder: CustomerOrder?,
    val trackedOrder: CustomerOrder?,
    val remoteFlags: AdminRemoteFeatureFlags,
    val vehiclePolicy: AdminVehicleAndWeightPolicy,
    val fare: DetailedVehicleFareBreakdown,
    val fareTotalInr: Double,
    val promoDiscountInr: Double,
    val walletBonusInr: Int,
    val walletBonusUsedInr: Int,
    val insuranceFeeInr: Int,
    val helperFeeInr: Int,
    val totalWithTipInr: Double,
    val isCodAllowedForOrder: Boolean,
    val myB2bAccount: B2bDukaanAccountRecord?,
    val approvedB2bAccount: B2bDukaanAccountRecord?
)

/** The customer's account id: the phone number when there is one, else the e-mail. */
internal fun customerIdFor(normalizedPhone: String, email: String): String =
    "CUST-" + normalizedPhone.ifBlank { QuickDeliverySecurityGuard.sanitizeIdentifier(email, 40) }

/** "₹123.45 (…)" or "₹123.45" as a number of rupees. */
internal fun parseRupees(formatted: String): Double =
    formatted.substringBefore("(").replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0

/**
 * The order of checks matters: a user who is not signed in always sees the join gate. The
 * permissions step shows only while it is not marked done and some runtime permission is still
 * missing, so once every permission is granted it is skipped even if the flag stays false.
 */
@Composable
fun CustomerAppScreen() {
    val context = LocalContext.current
    // Keyed on the context, so the same repository instance is reused across recompositions and is
    // fetched again only when the context changes.
    val repository = remember(context) { SharedOrderRepository.getInstance(context) }
    val strings = rememberDynamicUiStrings()
    // Remembered without keys, so the one state holder lives as long as this composable stays
    // composed and is shared by the gate, the permissions step and the signed-in screen.
    val s = remember { CustomerAppScreenState() }
    val permissionsStatus by AppPermissionManager.permissionsState.collectAsState()

    when {
        !s.isSignedIn.value -> CustomerJoinGate(s, strings)
        !s.permissionsStepDone.value && !permissionsStatus.allRuntimePermissionsGranted ->
            CustomerPermissionsStep(s, strings)
        else -> CustomerSignedInScreen(s, strings, repository)
    }
}

/**
 * Works out everything the booking flow needs from the collected flows and the state, then lays
 * out the top bar, tabs, banner and the current step's list, with any open overlays above them.
 */
@Composable
private fun CustomerSignedInScreen(
    s: CustomerAppScreenState,
    strings: DynamicUiStrings,
    repository: SharedOrderRepository
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val customerMainListState = rememberLazyListState()
    // Delegated with by, so every read below recomposes when the repository publishes a new list
    // or pricing config.
    val allOrders by repository.orders.collectAsState()
    val pricingConfig by repository.pricingConfig.collectAsState()
    // Kept as State objects rather than unwrapped values, so the effect helpers below receive the
    // State itself and read its current value.
    val remoteFlags = QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    val vehiclePolicy = AutomatedFairRiderAssignmentEngine.vehicleAndWeightPolicy.collectAsState()
    val pendingNotificationTap = FcmOrderNotificationManager.pendingNotificationTap.collectAsState()
    val customerStorageGranted = MotivationAndPromoManager.customerStoragePermissionGranted.collectAsState()
    val b2bAccounts by QuickDeliveryOperationsManager.b2bAccounts.collectAsState()
    val walletBonusInr by QuickDeliveryOperationsManager.customerWalletBonusInr.collectAsState()

    // Rebuilt on every recomposition from what the user typed. A normalized phone P gives the id
    // "CUST-" + P, and a blank phone falls back to a sanitized form of the e-mail.
    val normalizedCustomerPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(s.customerPhone.value)
    val myCustomerId = customerIdFor(normalizedCustomerPhone, s.customerEmail.value)
    // An order belongs to this customer when its id matches or, only if a phone is known, when its
    // phone matches. The blank check stops an empty phone from matching orders that have no phone.
    // The keys rerun the filter only when the list or the identity changes.
    val customerOrders = remember(allOrders, myCustomerId, normalizedCustomerPhone) {
        allOrders.filter {
            it.customerId == myCustomerId ||
                (normalizedCustomerPhone.isNotBlank() && it.customerPhone == normalizedCustomerPhone)
        }
    }
    // The first open order in list order counts as active, meaning the first that is neither
    // delivered nor cancelled. It is null when no order is open.
    val activeOrder = customerOrders.firstOrNull {
        it.orderStatus != OrderStatus.DELIVERED && it.orderStatus != OrderStatus.CANCELLED
    }
    // A chosen tracking id wins. If none of this customer's orders has that id, or no id is
    // chosen, the active order is tracked instead.
    val trackedOrder = s.selectedTrackingOrderId.value
        ?.let { id -> customerOrders.firstOrNull { it.orderId == id } } ?: activeOrder

    // The keys cover every argument of the fare call. They also include pricingConfig and the
    // vehicle policy, which are not arguments, so a new value from either also recomputes the
    // fare.
    val fare = remember(
        s.pickupLat.doubleValue, s.pickupLng.doubleValue, s.dropLat.doubleValue, s.dropLng.doubleValue,
        s.packageWeightKg.value, s.selectedVehicle.value, s.selectedPackageType.value, s.parcelNote.value,
        pricingConfig, vehiclePolicy.value
    ) {
        AutomatedFairRiderAssignmentEngine.calculateDetailedVehicleFare(
            pickupLat = s.pickupLat.doubleValue,
            pickupLng = s.pickupLng.doubleValue,
            dropLat = s.dropLat.doubleValue,
            dropLng = s.dropLng.doubleValue,
            weightKgInput = s.packageWeightKg.value,
            vehicleType = s.selectedVehicle.value,
            packageType = s.selectedPackageType.value,
            packageDescription = s.parcelNote.value
        )
    }
    // The total is parsed back from the display string. For example, "₹1,234.50 (…)" gives 1234.5.
    // A string that cannot be parsed gives 0.0, which leaves only fees and tip in the total.
    val fareTotalInr = parseRupees(fare.formattedTotalFare)
    // With no coupon applied there is no discount; otherwise the coupon works out its discount
    // from the parsed fare total.
    val promoDiscountInr = s.appliedCoupon.value?.computeDiscountInr(fareTotalInr) ?: 0.0
    val walletBonusUsedInr = if (s.useWalletBonus.value) {
        // The wallet covers at most the fare left after the promo, truncated to whole rupees and
        // never below 0. With fare 180.7 and promo 50, a bonus of 100 uses min(100, 130) = 100,
        // while a bonus of 500 uses 130.
        minOf(walletBonusInr, (fareTotalInr - promoDiscountInr).toInt().coerceAtLeast(0))
    } else 0
    // Each fee is read from the remote flags only while its option is on, so a flag change also
    // reprices an option that is already selected.
    val insuranceFeeInr = if (s.isParcelInsured.value) remoteFlags.value.insuranceFeeInr else 0
    val helperFeeInr = if (s.isHelperAdded.value) remoteFlags.value.helperFeeInr else 0
    // For example, fare 200, promo 20, wallet 30, insurance 10, helper 0 and tip 15 give 175. The
    // floor at 0.0 stops a large promo from producing a negative total.
    val totalWithTipInr = (fareTotalInr - promoDiscountInr - walletBonusUsedInr + insuranceFeeInr + helperFeeInr +
        s.tipAmountInr.intValue).coerceAtLeast(0.0)
    // Cash on delivery needs the flag on and the final total, tip included, at or below the limit.
    // A total exactly equal to the limit is still allowed.
    val isCodAllowedForOrder = remoteFlags.value.codEnabled && totalWithTipInr <= remoteFlags.value.maxCodLimitInr
    // Only the first account whose owner phone matches is used. The blank check stops a customer
    // without a phone from matching an account whose owner phone is also blank.
    val myB2bAccount = b2bAccounts.firstOrNull {
        normalizedCustomerPhone.isNotBlank() && it.ownerPhone == normalizedCustomerPhone
    }
    // Any status but APPROVED leaves this null while myB2bAccount still holds the record, so the
    // order options see only an approved account.
    val approvedB2bAccount = myB2bAccount?.takeIf { it.status == B2bDukaanStatus.APPROVED }

    // Built fresh on every recomposition, so all sections read values from the same pass.
    val env = CustomerBookingContext(
        context = context,
        scope = scope,
        repository = repository,
        myCustomerId = myCustomerId,
        normalizedCustomerPhone = normalizedCustomerPhone,
        customerOrders = customerOrders,
        activeOrder = activeOrder,
        trackedOrder = trackedOrder,
        remoteFlags = remoteFlags.value,
        vehiclePolicy = vehiclePolicy.value,
        fare = fare,
        fareTotalInr = fareTotalInr,
        promoDiscountInr = promoDiscountInr,
        walletBonusInr = walletBonusInr,
        walletBonusUsedInr = walletBonusUsedInr,
        insuranceFeeInr = insuranceFeeInr,
        helperFeeInr = helperFeeInr,
        totalWithTipInr = totalWithTipInr,
        isCodAllowedForOrder = isCodAllowedForOrder,
        myB2bAccount = myB2bAccount,
        approvedB2bAccount = approvedB2bAccount
    )

    // One effect per helper, each keyed on what it reads.
    LaunchedEffect(s.customerPhone.value, s.customerEmail.value) {
        // Reruns whenever the typed phone or e-mail changes; the helper gets the MutableStates
        // themselves rather than their values.
        customerAppScreenAccountEffect(context, s.customerPhone, s.customerEmail)
    }
    LaunchedEffect(vehiclePolicy.value) {
        // Restarts on each new policy value and gets the selected-vehicle state, not a copy of its
        // value.
        customerAppScreenVehicleFallbackEffect(vehiclePolicy, s.selectedVehicle)
    }
    // Keyed only on the tap, so customerOrders and activeOrder are the values from the composition
    // in which the tap arrived. Later order changes do not rerun it.
    LaunchedEffect(pendingNotificationTap.value) {
        customerAppScreenNotificationTapEffect(
            customerOrders = customerOrders,
            activeOrder = activeOrder,
            context = context,
            pendingNotificationTap = pendingNotificationTap,
            showBookingConfirmationScreen = s.showBookingConfirmationScreen,
            showOrderHistoryScreen = s.showOrderHistoryScreen,
            showCustomerTopOptionsDialog = s.showCustomerTopOptionsDialog,
            showCustomerSupportTicketDialog = s.showCustomerSupportTicketDialog,
            selectedTrackingOrderId = s.selectedTrackingOrderId,
            currentStep = s.currentStep,
            isErrorBanner = s.isErrorBanner,
            statusBanner = s.statusBanner,
            customerMainListState = customerMainListState
        )
    }
    // A customerOrders list that is not equal to the last one cancels the running call and starts
    // a new one.
    LaunchedEffect(customerOrders) {
        observeOrdersForNotifications(customerOrders, context)
    }
    // lastAlertedDeclineKey is passed as state, so whatever the helper stores there survives later
    // reruns of this effect.
    LaunchedEffect(activeOrder) {
        reportDeclinedReSearch(activeOrder, s.lastAlertedDeclineKey, s.isErrorBanner, s.statusBanner)
    }
    // Any new message or change of severity cancels the previous run and starts the helper again.
    LaunchedEffect(s.statusBanner.value, s.isErrorBanner.value) {
        clearStatusBannerAfterDelay(s.statusBanner, s.isErrorBanner)
    }
    LaunchedEffect(customerStorageGranted.value, s.statusBanner.value) {
        clearPermissionBannerIfGranted(customerStorageGranted, s.statusBanner, s.isErrorBanner)
    }
    // The keys include the derived total and the cash-on-delivery result, so a tip or fare change
    // that crosses the limit reruns the helper with the new values.
    LaunchedEffect(remoteFlags.value, approvedB2bAccount, totalWithTipInr, isCodAllowedForOrder) {
        applyRemoteFeatureFlagsToOrderOptions(
            approvedB2bAccount = approvedB2bAccount,
            totalWithTipInr = totalWithTipInr,
            isCodAllowedForOrder = isCodAllowedForOrder,
            remoteFlags = remoteFlags,
            isScheduledDelivery = s.isScheduledDelivery,
            isMultiDropEnabled = s.isMultiDropEnabled,
            isParcelInsured = s.isParcelInsured,
            isHelperAdded = s.isHelperAdded,
            useWalletBonus = s.useWalletBonus,
            useB2bPostpaid = s.useB2bPostpaid,
            selectedPaymentMethod = s.selectedPaymentMethod
        )
    }

    // The Box stacks the overlays and dialogs, placed after the Column, above the tabs and the
    // list.
    Box(modifier = Modifier.fillMaxSize().background(LightBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            CustomerTopBar(
                strings = strings,
                onShareLink = { shareCustomerAppLink(context, strings.actionShareLink) },
                onOpenMenu = { s.showCustomerTopOptionsDialog.value = true }
            )
            val tabs = listOf(strings.tabBook, strings.tabPhoto, strings.tabTrack, strings.tabHistory)
            // Steps are numbered from 1 and tabs from 0. coerceIn keeps TabRow's index valid for
            // any step; for example, step 5 selects the last tab.
            TabRow(selectedTabIndex = (s.currentStep.intValue - 1).coerceIn(0, 3), containerColor = Color.White) {
                // Tab i selects step i + 1 and carries the test tag customer_tab_{i+1}.
                tabs.forEachIndexed { index, label ->
                    Tab(
                        selected = s.currentStep.intValue == index + 1,
                        onClick = { s.currentStep.intValue = index + 1 },
                        text = { Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1) },
                        modifier = Modifier.testTag("customer_tab_${index + 1}")
                    )
                }
            }
            CustomerStatusBanner(s)
            // Remembered per focus manager, so the same connection instance stays attached across
            // recompositions.
            val scrollConnection = remember(focusManager) { ClearFocusOnUserScrollConnection(focusManager) }
            LazyColumn(
                state = customerMainListState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .nestedScroll(scrollConnection)
                    .testTag("customer_main_list"),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Any step other than 1, 2 or 3 builds the history items, which matches the last
                // tab that coerceIn selects.
                when (s.currentStep.intValue) {
                    1 -> customerRouteStepItems(s, strings, env)
                    2 -> customerPhotoStepItems(s, strings, env)
                    3 -> customerTrackingStepItems(s, strings, env)
                    else -> customerHistoryStepItems(s, strings, env)
                }
            }
        }

        // Each overlay has its own flag, so several can be open at once. Later ones draw above
        // earlier ones, and the menu drawer draws above all the screens.
        if (s.showBookingConfirmationScreen.value) {
            CustomerBookingConfirmationOverlay(s, strings, env)
        }
        if (s.showOrderHistoryScreen.value) {
            CustomerOrderHistoryOverlay(s, strings, env)
        }
        if (s.showProfileScreen.value) {
            CustomerProfileOverlay(s, strings, env)
        }
        if (s.showWalletScreen.value) {
            CustomerWalletOverlay(s, env)
        }
        if (s.showCustomerTopOptionsDialog.value) {
            CustomerMenuDrawer(s, strings, env)
        }
        // Called every time and placed last, so anything it shows sits above the list and every
        // overlay.
        CustomerAccountDialogs(s, strings, env)
    }
}

/**
 * The title and slogan column takes the free width, which pushes the share and menu buttons to the
 * right end.
 */
@Composable
private fun CustomerTopBar(strings: DynamicUiStrings, onShareLink: () -> Unit, onOpenMenu: () -> Unit) {
    Surface(color = DeepNavy, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    CUSTOMER_APP_TITLE,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    strings.topBarSlogan,
                    color = BrandOrange,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            TextButton(onClick = onShareLink, modifier = Modifier.testTag("customer_share_link_btn")) {
                Text(strings.actionShareLink, color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onOpenMenu, modifier = Modifier.testTag("customer_menu_btn")) {
                Text(strings.actionMenu, color = PrimaryTeal, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun CustomerStatusBanner(s: CustomerAppScreenState) {
    // Nothing is drawn while there is no message; the error flag only picks the background and
    // text colours.
    val banner = s.statusBanner.value ?: return
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (s.isErrorBanner.value) Color(0xFFFEE2E2) else Color(0xFFE6FFFA),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("customer_status_banner")
    ) {
        Text(
            banner,
            modifier = Modifier.padding(10.dp),
            color = if (s.isErrorBanner.value) Color(0xFF991B1B) else DeepNavy,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Shares the customer app's download link through the system share sheet. */
internal fun shareCustomerAppLink(context: Context, chooserTitle: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, CUSTOMER_APP_TITLE)
        putExtra(Intent.EXTRA_TEXT, QuickDeliveryBrandLinks.CUSTOMER_APK_URL)
    }
    // runCatching drops a failed start, such as ActivityNotFoundException, so the tap cannot crash
    // the screen. FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the chooser.
    runCatching {
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
