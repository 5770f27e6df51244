package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.example.CustomerMainActivity
import com.example.data.repository.SharedOrderRepository
import com.example.security.QuickDeliverySecurityGuard
import com.example.ui.components.MotivationAndPromoManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Drives the customer app from its start (CustomerMainActivity) the way the host does: Compose's clock is
 * advanced by hand, frame by frame with the main looper, so the app's endless effects never block a wait.
 * Nodes are reached through their semantics actions; the test window is tall enough that step 1's list is
 * composed whole (qualifiers on each test class).
 */
abstract class CustomerScreenTestSupport {

    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val repo: SharedOrderRepository get() = SharedOrderRepository.getInstance(app)
    private var scenario: ActivityScenario<CustomerMainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
    }

    protected fun grantAllPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    /** A customer whose login was saved with keep me signed in on an earlier run. */
    protected fun savedLogin(name: String, phone: String, email: String) {
        MotivationAndPromoManager.grantPhoneStorageAndSaveLogin(app, "customer", name, phone, email)
        MotivationAndPromoManager.customerAuthenticatedInSession = false
    }

    /** Starts the customer app as the launcher does; the one-time launch overlay is left to [showLaunchOverlay]. */
    protected fun launch(showLaunchOverlay: Boolean = false) {
        MotivationAndPromoManager.customerIntroCompleted = !showLaunchOverlay
        // The overlay shows once per process; a test that wants it starts a fresh session of overlays.
        (ReflectionHelpers.getField<MutableSet<String>>(MotivationAndPromoManager, "shownLaunchOverlaysInSession")).clear()
        QuickDeliverySecurityGuard.resetRateLimitsForTesting()
        // FileProvider keeps the first test's data folder per authority; each test has its own.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(CustomerMainActivity::class.java)
        settle(500)
    }

    /** Lets [ms] of app time pass on Compose's clock and the main looper; [realMs] of wall time for IO work. */
    protected fun settle(ms: Long = 250, realMs: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        var done = 0L
        while (done < ms) {
            looper.idleFor(16, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(16, ignoreFrameDuration = true)
            done += 16
        }
        if (realMs > 0) {
            val end = System.currentTimeMillis() + realMs
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50)
                looper.idleFor(16, TimeUnit.MILLISECONDS)
                compose.mainClock.advanceTimeBy(16, ignoreFrameDuration = true)
            }
        }
        looper.idle()
    }

    protected fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag)

    protected fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring = substring)

    protected fun hasText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /** Fails with the texts on screen when [text] is not among them. */
    protected fun assertShown(text: String, substring: Boolean = false) {
        if (!hasText(text, substring)) {
            val shown = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
                .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { s -> s.text } }
            throw AssertionError("'$text' is not on screen; shown: $shown")
        }
    }

    /** Waits up to [timeoutMs] of wall time (IO work such as geocoding or the network) for [text]. */
    protected fun awaitShown(text: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!hasText(text) && System.currentTimeMillis() < end) settle(16, realMs = 100)
        assertShown(text)
    }

    protected fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction {
        performSemanticsAction(SemanticsActions.OnClick)
        settle()
        return this
    }

    protected fun typeInto(tag: String, value: String) {
        tag(tag).performTextReplacement(value)
        settle(50)
    }

    /** Signs in through the gate's sign-in tab with a phone number. */
    protected fun signInWithPhone(phone: String) {
        text("Existing • Sign In").tap()
        typeInto("join_identifier", phone)
        tag("join_privacy_checkbox").tap()
        tag("join_signin_send_otp").tap()
        tag("join_submit_btn").tap()
    }

    /** Step 1's required fields, typed in. */
    protected fun typeRoute(weight: String = "3", note: String = "Documents folder") {
        typeInto("pickup_flat", "12")
        typeInto("pickup_building", "Lotus Apartments")
        typeInto("pickup_area", "MG Road Bengaluru")
        typeInto("pickup_pin", "560001")
        typeInto("drop_receiver_name", "Ravi Kumar")
        typeInto("drop_receiver_phone", "9898989898")
        typeInto("drop_flat", "45")
        typeInto("drop_building", "Green Towers")
        typeInto("drop_area", "Indiranagar Bengaluru")
        typeInto("drop_pin", "560038")
        typeInto("parcel_weight", weight)
        typeInto("parcel_note", note)
    }
}
