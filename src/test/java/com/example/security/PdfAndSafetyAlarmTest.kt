/*
 * Generates a customer receipt and a rider statement through QuickDeliveryPdfGenerator and checks
 * each file's name, folder and size, along with the share chooser the generator starts. A third
 * test drives RiderOverspeedAlarmManager with simulated speeds. HostPdfDocument is installed as a
 * shadow, so PdfDocument can start pages and write output under Robolectric. Before each test the
 * FileProvider path cache is emptied. After each test the simulated speed and the limit go back to
 * zero and the default, because the alarm object keeps its state between tests.
 */
package com.example.security

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.RiderProfile
import com.example.data.model.VehicleType
import com.example.host.HostPdfDocument
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The PDF receipt and rider statement files, and the rider's overspeed alarm.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPdfDocument::class])
class PdfAndSafetyAlarmTest {

    /**
     * A getter, so each use reads the current test's application and not one captured when the
     * class was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun order(id: String, status: OrderStatus) = CustomerOrder(
        orderId = id,
        pickupAddress = AddressDetails("Indiranagar 100ft Road"),
        dropAddress = AddressDetails("Koramangala 4th Block"),
        packageDetails = PackageDetails(),
        vehicleType = VehicleType.BIKE,
        orderStatus = status,
        totalAmount = "₹147.00",
        platformCommission = "₹28.00 (20%)",
        riderEarning = "₹112.00"
    )

    /** The shared file: the chooser the generator started, its send intent and the stream it carries. */
    private fun sharedPdf(): Uri {
        // Robolectric records the activities that were started. The next one must be a chooser
        // that wraps an application/pdf send intent, and the stream that intent carries is
        // returned.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Reading a parcelable extra without a class argument is deprecated from API 33, so the
        // warning is suppressed for this older call.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    private fun assertWritten(file: File) {
        // Files must sit directly under cacheDir/pdfs and must not be empty. The shadow's writeTo
        // writes a "%PDF-1.4" header line, so the length is above zero.
        assertEquals(File(context.cacheDir, "pdfs"), file.parentFile)
        assertTrue(file.length() > 0)
    }

    @Before
    fun forgetEarlierTestFolders() {
        // FileProvider keeps the paths it resolved per authority in a static map, while every Robolectric test gets its
        // own data folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun quietAlarm() {
        RiderOverspeedAlarmManager.setSimulatedSpeedKmh(context, 0)
        RiderOverspeedAlarmManager.updateSpeedLimit(context, RiderOverspeedAlarmManager.DEFAULT_SPEED_LIMIT_KMH)
    }

    @Test
    fun receiptIsWrittenUnderASafeNameAndShared() {
        // The order id "QD/70 01" has a slash and a space, and the expected file name holds only
        // QD7001, so both are dropped from the name.
        val file = QuickDeliveryPdfGenerator.generateAndShareCustomerReceiptPdf(context, order("QD/70 01", OrderStatus.DELIVERED), tipAmountInr = 20).getOrThrow()

        assertEquals("QuickDelivery_Receipt_QD7001.pdf", file.name)
        assertWritten(file)
        val uri = sharedPdf()
        // The content URI's authority is the package name plus ".fileprovider", and its path ends
        // with the file name.
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(file.name))
    }

    @Test
    fun riderStatementIsWrittenAndShared() {
        val rider = RiderProfile("RIDER-101", "Test Rider A", "9000000003")
        val orders = listOf(order("QD-1", OrderStatus.DELIVERED), order("QD-2", OrderStatus.CANCELLED))

        val file = QuickDeliveryPdfGenerator.generateAndShareRiderStatementPdf(context, rider, orders, mapOf("QD-1" to 30), 80).getOrThrow()

        // Unlike the slash and space in the receipt id, the hyphen in RIDER-101 stays in the
        // statement's file name.
        assertEquals("Partner_Earnings_Statement_RIDER-101.pdf", file.name)
        assertWritten(file)
        assertTrue(sharedPdf().path!!.endsWith(file.name))
    }

    @Test
    fun overspeedRingsTheAlarmUntilTheRiderIsBackUnderTheLimit() {
        val alarm = RiderOverspeedAlarmManager
        // With a limit of 50, a speed of 72 rings the alarm and sets simulation mode, and 45
        // silences it. Dropping the limit to 40 then rings again with no change of speed, so
        // updateSpeedLimit re-checks the current speed.
        alarm.updateSpeedLimit(context, 50)

        alarm.setSimulatedSpeedKmh(context, 72)
        assertTrue(alarm.state.value.isAlarmRinging)
        assertTrue(alarm.state.value.isSafetySimulationMode)

        alarm.setSimulatedSpeedKmh(context, 45)
        assertFalse(alarm.state.value.isAlarmRinging)

        // Lowering the limit below the present speed rings at once.
        alarm.updateSpeedLimit(context, 40)
        assertTrue(alarm.state.value.isAlarmRinging)
    }
}
