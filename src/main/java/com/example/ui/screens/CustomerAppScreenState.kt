/*
 * Holds the customer screen's state as separate Compose MutableState fields, grouped by account,
 * navigation and overlays, pickup, drop, parcel, order options, payment and B2B. Callers read and
 * write the fields directly, so each write recomposes whatever reads that field. The account
 * fields start from the values MotivationAndPromoManager holds when the holder is created. The two
 * methods set or reset groups of fields together.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.example.data.cloud.AdminPromoCoupon
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.PackageType
import com.example.data.model.UpiAppOption
import com.example.data.model.VehicleType
import com.example.ui.components.MotivationAndPromoManager

/** App title of the customer app: it picks the customer terms and fills the join and permission subtitles. */
internal const val CUSTOMER_APP_TITLE = "Quick Delivery"

/**
 * The customer screen's state, held as the MutableState objects the ui/screens helpers take. The
 * account starts from the identity MotivationAndPromoManager restored from the phone's storage.
 */
internal class CustomerAppScreenState {
    // Account
    val isSignedIn = mutableStateOf(MotivationAndPromoManager.customerAuthenticatedInSession)
    /**
     * Held only here and false in every new holder, so the permissions step can show again unless
     * all runtime permissions are already granted.
     */
    val permissionsStepDone = mutableStateOf(false)
    /**
     * These start values are read once, when the holder is built; later changes to the cached
     * values do not reach these fields.
     */
    val customerName = mutableStateOf(MotivationAndPromoManager.cachedCustomerName)
    val customerPhone = mutableStateOf(MotivationAndPromoManager.cachedCustomerPhone)
    val customerEmail = mutableStateOf(MotivationAndPromoManager.cachedCustomerEmail)

    // Navigation, banner and overlays
    val currentStep = mutableIntStateOf(1)
    /**
     * Null means no banner is shown. Setting it through showBanner writes the error flag in the
     * same call.
     */
    val statusBanner = mutableStateOf<String?>(null)
    val isErrorBanner = mutableStateOf(false)
    val showBookingConfirmationScreen = mutableStateOf(false)
    val showOrderHistoryScreen = mutableStateOf(false)
    val showCustomerTopOptionsDialog = mutableStateOf(false)
    val showCustomerSupportTicketDialog = mutableStateOf(false)
    val showSuggestionDialog = mutableStateOf(false)
    val showPrivacyDialog = mutableStateOf(false)
    val showLogoutDialog = mutableStateOf(false)
    val showDeleteAccountDialog = mutableStateOf(false)
    val showProfileScreen = mutableStateOf(false)
    val showWalletScreen = mutableStateOf(false)
    /**
     * Null means the screen tracks the active order instead.
     */
    val selectedTrackingOrderId = mutableStateOf<String?>(null)
    val lastAlertedDeclineKey = mutableStateOf<String?>(null)

    // Pickup
    val pickupHouseFlat = mutableStateOf("")
    val pickupBuilding = mutableStateOf("")
    val pickupAddressText = mutableStateOf("")
    val pickupPinCode = mutableStateOf("")
    val pickupLandmark = mutableStateOf("")
    /**
     * Pickup and drop start at the same coordinates, so until either is changed the fare is
     * computed for a route of zero distance.
     */
    val pickupLat = mutableDoubleStateOf(12.9716)
    val pickupLng = mutableDoubleStateOf(77.5946)
    val pickupLiveGpsVerified = mutableStateOf(false)
    val isCapturingPickupLocation = mutableStateOf(false)

    // Drop
    val receiverFullName = mutableStateOf("")
    val receiverMobilePhone = mutableStateOf("")
    val dropHouseFlat = mutableStateOf("")
    val dropBuilding = mutableStateOf("")
    val dropAddressText = mutableStateOf("")
    val dropPinCode = mutableStateOf("")
    val dropLandmark = mutableStateOf("")
    val dropLat = mutableDoubleStateOf(12.9716)
    val dropLng = mutableDoubleStateOf(77.5946)
    val dropLiveGpsVerified = mutableStateOf(false)
    val isCapturingDropLocation = mutableStateOf(false)
    val pendingGpsTarget = mutableStateOf("PICKUP")
    val isResolvingStep1Route = mutableStateOf(false)

    // Parcel and vehicle
    val selectedVehicle = mutableStateOf(VehicleType.BIKE)
    val selectedPackageType = mutableStateOf(PackageType.DOCUMENTS)
    /**
     * Kept as typed text, and the fare engine receives this raw string as its weight input.
     */
    val packageWeightKg = mutableStateOf("")
    val parcelNote = mutableStateOf("")
    val riderInstructions = mutableStateOf("")
    val promoCodeInput = mutableStateOf("")
    /**
     * Only this applied coupon feeds the discount; the promo code text alone changes no price.
     */
    val appliedCoupon = mutableStateOf<AdminPromoCoupon?>(null)
    val referralCodeInput = mutableStateOf("")

    // Order options (remote flags)
    val isScheduledDelivery = mutableStateOf(false)
    val isMultiDropEnabled = mutableStateOf(false)
    val isParcelInsured = mutableStateOf(false)
    val isHelperAdded = mutableStateOf(false)
    val useWalletBonus = mutableStateOf(false)
    val useB2bPostpaid = mutableStateOf(false)

    // Step 2
    val parcelPhotoSummary = mutableStateOf<String?>(null)
    /**
     * This is also the method clearBookingForm restores after an order.
     */
    val selectedPaymentMethod = mutableStateOf(CustomerPaymentMethod.CASH_ON_DELIVERY)
    val selectedUpiApp = mutableStateOf(UpiAppOption.GOOGLE_PAY)
    val tipAmountInr = mutableIntStateOf(0)
    val isPlacingOrder = mutableStateOf(false)

    // B2B
    val b2bShopName = mutableStateOf("")
    val b2bGstin = mutableStateOf("")
    val b2bShopAddress = mutableStateOf("")
    val bulkDropAddresses = mutableStateOf("")

    /**
     * Setting the same message and severity again changes neither value, so the effects keyed on
     * them are not restarted.
     */
    fun showBanner(message: String, isError: Boolean) {
        isErrorBanner.value = isError
        statusBanner.value = message
    }

    /** Everything typed in step 1 and 2 goes back to its start value once an order is placed. */
    fun clearBookingForm() {
        // Only the typed strings are listed here. The selected vehicle, package type, coordinates,
        // UPI app and the scheduled, multi-drop, wallet and postpaid options keep their values.
        listOf<MutableState<String>>(
            pickupHouseFlat, pickupBuilding, pickupAddressText, pickupPinCode, pickupLandmark,
            receiverFullName, receiverMobilePhone, dropHouseFlat, dropBuilding, dropAddressText, dropPinCode,
            dropLandmark, packageWeightKg, parcelNote, riderInstructions, promoCodeInput, referralCodeInput
        ).forEach { it.value = "" }
        pickupLiveGpsVerified.value = false
        dropLiveGpsVerified.value = false
        appliedCoupon.value = null
        parcelPhotoSummary.value = null
        tipAmountInr.intValue = 0
        isParcelInsured.value = false
        isHelperAdded.value = false
        selectedPaymentMethod.value = CustomerPaymentMethod.CASH_ON_DELIVERY
    }
}
