/*
 * Walks the customer booking flow from route entry to a live order: validation of the route form,
 * vehicle and payment choices, the confirm dialog, and the order, gateway record, tip and chat
 * message that placing it leaves in the repository and managers. The first test also plays the
 * payment gateway: it signs a success callback and feeds it back, which is what moves the order
 * from pending to paid. The second test seeds a GPS fix through Robolectric's LocationManager
 * shadow before launch, so the capture button can read it. The third sets admin coupons, flags and
 * pricing policy before launch and puts the flags and policy back in a finally block.
 */
package com.example.ui.screens

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.OrderStatus
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.VehicleType
import com.example.host.HostGeocoder
import com.example.host.HostLocationServices
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.RiderFeedbackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Step 1 and 2 of the customer screen: route, fare, options, payment and the order they place. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class CustomerBookingTest : CustomerScreenTestSupport() {

    @Test
    fun typedAddressesBookAnOrderPaidOnlineThroughToTracking() {
        grantAllPermissions()
        savedLogin("Asha Verma", "9812345670", "asha@mail.example")
        launch()

        // An empty required field is refused with the app's message, and so is a missing weight.
        tag("route_next_btn").tap()
        assertShown("⚠️ Please fill House / Flat No.")
        // weight = "" fills every route field except the weight, so the next refusal must come
        // from the weight rule.
        typeRoute(weight = "")
        tag("route_next_btn").tap()
        assertShown("⚠️ Please enter parcel weight in kg (maximum 20 kg allowed).")

        typeRoute()
        typeInto("parcel_instructions", "Ring the bell twice")
        tag("vehicle_chip_SCOOTER").tap()
        tag("route_next_btn").tap()
        // Step 2 only shows after the route step has settled, so the assertion waits for it.
        settle(500, realMs = 500)
        assertShown("Step 2 • Parcel Photo Verification")

        tag("pay_method_GATEWAY_UPI").tap()
        tag("upi_app_PHONEPE").tap()
        tag("tip_chip_20").tap()
        tag("review_confirm_btn").tap()
        assertShown("Quick Delivery • Confirm Booking")
        assertShown("Online UPI (Gateway) • PhonePe")
        tag("confirm_place_order_btn").tap()

        val order = repo.orders.value.first { it.customerPhone == "9812345670" }
        assertEquals(OrderStatus.SEARCHING_RIDER, order.orderStatus)
        assertEquals(VehicleType.SCOOTER, order.vehicleType)
        assertEquals("12, Lotus Apartments, MG Road Bengaluru, 560001", order.pickupAddress.fullAddress)
        assertEquals("Ravi Kumar", order.dropAddress.contactName)
        // The gateway is asked for the total the button showed (fare and tip); until it calls back, the order is unpaid.
        assertEquals(PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION, order.paymentStatus)
        // The order keeps the gateway order id; the matching gateway record is found through it.
        val gateway = repo.gatewayOrders.value.first { it.gatewayOrderId == order.gatewayOrderId }
        assertEquals(GatewayCallbackStatus.PENDING, gateway.status)
        // totalAmount is stored as text with a leading ₹ and excludes the tip, so the 20 from
        // tip_chip_20 is added. For example, "₹85.00" gives 105.0.
        val totalInr = order.totalAmount.removePrefix("₹").toDouble() + 20
        // rint rounds to the nearest whole paise, so a sum like 104.99999 still gives 10500 rather
        // than being cut down to 10499.
        assertEquals(Math.rint(totalInr * 100).toLong(), gateway.amountPaise)
        // Locale.US keeps the decimal point as a dot, so the expected text does not depend on the
        // JVM's default locale.
        assertShown("Order #${order.orderId} confirmed • ₹%.2f • Pending".format(java.util.Locale.US, totalInr), substring = true)
        assertEquals(CustomerPaymentMethod.GATEWAY_UPI, gateway.paymentMethod)
        // The test stands in for the gateway: its signed success callback pays the order.
        val signature = repo.signGatewayCallback(gateway.gatewayOrderId, "pay_test_1").getOrThrow()
        repo.verifyAndProcessGatewayCallback(gateway.gatewayOrderId, "pay_test_1", GatewayCallbackStatus.SUCCESS, signature).getOrThrow()
        assertEquals(PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY, repo.orders.value.first { it.orderId == order.orderId }.paymentStatus)
        settle()
        // Read after the callback and a settle: the tip of 20 chosen in step 2 is recorded against
        // this order id.
        assertEquals(20, RiderFeedbackManager.getTipForOrder(order.orderId))
        // The parcel instruction becomes the newest chat message of the order; the !! fails the
        // test if the order has no chat at all.
        assertEquals("Ring the bell twice", OrderLiveChatManager.messagesByOrder.value[order.orderId]!!.last().messageText)

        // Step 3 shows the order live.
        assertShown("Active Order #${order.orderId}")
        assertShown("Pickup OTP: ${order.pickupOtp} • Drop OTP: ${order.deliveryOtp}")
        assertShown(PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY.displayTitle, substring = true)
    }

    @Test
    @Config(shadows = [HostLocationServices::class, HostGeocoder::class])
    fun gpsCaptureLocksThePickupAndSavedPlacesFillIt() {
        grantAllPermissions()
        savedLogin("Ravi Kumar", "9811122233", "")
        // The same fix is fed to both the GPS and the network provider, so whichever one the app
        // asks returns these coordinates.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            locations.setProviderEnabled(provider, true)
            locations.simulateLocation(Location(provider).apply {
                latitude = 12.9352
                longitude = 77.6245
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        launch()

        tag("pickup_auto_capture_btn").tap()
        settle(500, realMs = 300)
        // The banner prints the coordinates to five decimal places: 12.9352 shows as 12.93520.
        assertShown("✅ GPS Captured (12.93520, 77.62450)")

        // Home saves the typed pickup once, then fills it back in.
        typeInto("pickup_flat", "7")
        typeInto("pickup_building", "Rose Villa")
        typeInto("pickup_area", "Koramangala")
        typeInto("pickup_pin", "560034")
        tag("saved_place_Home").tap()
        assertShown("✅ Home saved")
        // The saved Home place keeps the captured GPS latitude, not just the typed address.
        val home = QuickDeliveryOperationsManager.savedAddresses.value.first { it.label == "Home" }
        assertEquals(12.9352, home.lat, 1e-6)
        // Clearing one field and tapping Home again checks that a saved place refills the whole
        // address.
        typeInto("pickup_area", "")
        tag("saved_place_Home").tap()
        assertShown("📍 Home: 7, Rose Villa, Koramangala, 560034")
        // A place saved without coordinates lets go of the GPS fix, so its address is looked up instead.
        QuickDeliveryOperationsManager.saveCustomerAddress(app, "Office", "3", "Tech Park", "Whitefield", "560066", "", 0.0, 0.0)
        settle()
        tag("saved_place_Office").tap()
        assertShown("📍 Office: 3, Tech Park, Whitefield, 560066")
        assertTrue(!hasText("✅ GPS Captured", substring = true))
    }

    @Test
    fun promoReferralRemoteFlagsAndVehiclePolicyShapeTheFare() {
        grantAllPermissions()
        savedLogin("Meera Nair", "9822113344", "meera@mail.example")
        QuickDeliveryOperationsManager.upsertPromoCouponFromAdmin(app, "FESTIVE", 0, 50, 20, "Festive offer", true)
        QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(
            app, QuickDeliveryOperationsManager.remoteFeatureFlags.value.copy(codEnabled = false, helperAddonEnabled = false)
        )
        // Bike is switched off in the pricing policy the fare engine reads, which is why the chip
        // shows it as Paused.
        AutomatedFairRiderAssignmentEngine.updateLivePricingAndWeightPolicyFromAdmin(repository = repo, bikeEnabled = false)
        launch()
        // The finally block puts the pricing policy and the two flags back even when an assertion
        // fails.
        try {
            checkPromoReferralFlagsAndPolicy()
        } finally {
            AutomatedFairRiderAssignmentEngine.resetPricingAndWeightPolicyToDefaults(repo)
            QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(
                app, QuickDeliveryOperationsManager.remoteFeatureFlags.value.copy(codEnabled = true, helperAddonEnabled = true)
            )
        }
    }

    private fun checkPromoReferralFlagsAndPolicy() {

        // The admin paused Bike: the choice falls back to Scooter and the chip says Paused.
        assertShown("Bike • Paused")
        assertShown("Scooter • 1.0 km")
        // Helper add-on is off remotely, so it is not offered.
        assertTrue(!hasText("Loading Helper", substring = true))

        // The code is typed in lower case and shown as FESTIVE, so matching ignores case.
        typeInto("promo_code_field", "festive")
        tag("promo_apply_btn").tap()
        assertShown("🎁 FESTIVE", substring = true)
        assertShown("-₹20.00")

        typeInto("referral_code_field", "QDRAV9898")
        tag("referral_claim_btn").tap()
        assertShown("🎉 Referral bonus ₹50 added to your wallet bonus!")
        // The claimed bonus is only taken off the fare once the wallet bonus option is picked.
        tag("option_wallet_bonus").tap()
        assertShown("-₹50")

        // COD is off remotely: step 2 offers online payment only and has moved the choice to UPI.
        typeRoute()
        tag("route_next_btn").tap()
        settle(500, realMs = 300)
        // The cash option is still drawn but disabled, not removed.
        tag("pay_method_CASH_ON_DELIVERY").assertIsNotEnabled()
        assertShown("Instant verified UPI payment to Company via Indian Payment Gateway")
    }
}
