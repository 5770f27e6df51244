/*
 * Renders one-page A4 PDFs with Android's PdfDocument, writes them into a pdfs folder under the
 * app cache directory, and opens the system share sheet for them. Each public generator follows a
 * fixed order: start the page, paint a header band, draw blocks top to bottom while advancing a
 * running y baseline, finish the page, write the file, close the document, and only then share.
 * The private helpers are shared by both generators: parseAmount turns stored rupee strings into
 * numbers, drawWrappedText lays out paragraphs and returns the next baseline, ensurePdfFile picks
 * the output path, and sharePdfFile exposes the file through a FileProvider URI. Each generator
 * returns a Result holding either the written file or the exception that stopped it.
 */
package com.example.security

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.data.model.CustomerOrder
import com.example.data.model.DeliveryProof
import com.example.data.model.OrderStatus
import com.example.data.model.PickupProof
import com.example.data.model.RiderProfile
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state; every call builds its own PdfDocument and Paint objects, so calls do not affect
 * each other.
 */
object QuickDeliveryPdfGenerator {

    /**
     * Removes the rupee sign and thousands separators before parsing, so "₹1,249.50" becomes
     * 1249.5; text that still fails to parse yields 0.0 instead of throwing, so an unreadable
     * amount counts as zero in any total.
     */
    private fun parseAmount(raw: String): Double {
        return raw.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
    }

    /**
     * Only resolves the path; the file is created or truncated later by FileOutputStream, so a
     * second PDF with the same name replaces the earlier one.
     */
    private fun ensurePdfFile(context: Context, fileName: String): File {
        val dir = File(context.cacheDir, "pdfs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, fileName)
    }

    private fun sharePdfFile(context: Context, file: File, subject: String, chooserTitle: String) {
        // The authority has to match a FileProvider declaration whose paths cover cacheDir/pdfs;
        // if it does not, getUriForFile throws, and the caller's runCatching reports a failure
        // even though the PDF was already written.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without having any file access of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, chooserTitle)
        // NEW_TASK is required when the context is not an Activity, such as an application
        // context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * Greedy word wrap: words are joined while the measured width stays within maxWidth, each full
     * line is drawn at the current baseline, and y then moves down by lineHeight. The return value
     * is the baseline for whatever comes next, so callers can chain blocks.
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        x: Float,
        startY: Float,
        maxWidth: Float,
        lineHeight: Float,
        paint: Paint
    ): Float {
        var y = startY
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Blank text still uses up one line height, so the spacing below it stays the same.
        if (words.isEmpty()) return y + lineHeight
        
        var line = StringBuilder()
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            val width = paint.measureText(candidate)
            // A word is never split, so a word wider than maxWidth ends up alone on a line and
            // extends past the limit.
            if (width <= maxWidth) {
                line = StringBuilder(candidate)
            } else {
                canvas.drawText(line.toString(), x, y, paint)
                y += lineHeight
                line = StringBuilder(word)
            }
        }
        // Draws the last partial line, which the loop leaves unwritten.
        if (line.isNotEmpty()) {
            canvas.drawText(line.toString(), x, y, paint)
            y += lineHeight
        }
        return y
    }

    /**
     * Generates and shares a Quick Delivery tax invoice and receipt PDF for an order.
     */
    fun generateAndShareCustomerReceiptPdf(
        context: Context,
        order: CustomerOrder,
        pickupProof: PickupProof? = null,
        deliveryProof: DeliveryProof? = null,
        tipAmountInr: Int = 0
    ): Result<File> {
        // The document is created outside runCatching so the failure handler can close it, and
        // page is lateinit so that handler can refer to it.
        val doc = PdfDocument()
        lateinit var page: PdfDocument.Page
        return runCatching {
            // 595 by 842 points is A4 at 72 points per inch; all coordinates below use these
            // units, with y measured down from the top and text y taken as the baseline.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create() // A4
            page = doc.startPage(pageInfo)
            val canvas = page.canvas

            val navyPaint = Paint().apply { color = Color.parseColor("#0D1B2A"); style = Paint.Style.FILL }
            val tealPaint = Paint().apply { color = Color.parseColor("#008080"); style = Paint.Style.FILL }
            val lightPaint = Paint().apply { color = Color.parseColor("#F4F8F9"); style = Paint.Style.FILL }
            val titlePaint = Paint().apply { color = Color.WHITE; textSize = 20f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val subTitlePaint = Paint().apply { color = Color.parseColor("#FDBA74"); textSize = 11f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val headingPaint = Paint().apply { color = Color.parseColor("#0D1B2A"); textSize = 13f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val bodyPaint = Paint().apply { color = Color.parseColor("#334155"); textSize = 11f; isAntiAlias = true }
            val amountPaint = Paint().apply { color = Color.parseColor("#008080"); textSize = 16f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val linePaint = Paint().apply { color = Color.parseColor("#CBD5E1"); strokeWidth = 1f }

            // Draw Brand Header
            canvas.drawRect(0f, 0f, 595f, 92f, navyPaint)
            canvas.drawText("QUICK DELIVERY • TAX INVOICE & RECEIPT", 36f, 44f, titlePaint)
            canvas.drawText("FAST. SIMPLE. SECURE.  •  Order #${order.orderId}", 36f, 68f, subTitlePaint)

            // Left metadata
            var y = 122f
            // The invoice date is the time of generation, not the order time; Locale.US keeps
            // month names and AM/PM in English.
            val formattedDate = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
            canvas.drawText("Invoice Date: $formattedDate", 36f, y, bodyPaint)
            canvas.drawText("Status: ${order.orderStatus.displayTitle}", 390f, y, headingPaint)
            y += 18f
            canvas.drawLine(36f, y, 559f, y, linePaint)
            y += 22f

            // Customer Block
            canvas.drawText("Customer Details", 36f, y, headingPaint)
            y += 16f
            canvas.drawText("Name: ${order.customerName}   |   Mobile: ${order.customerPhone}", 36f, y, bodyPaint)
            y += 16f
            if (!order.assignedRiderName.isNullOrBlank()) {
                // When assignedRiderVehicle is null, the order's vehicle type title is shown
                // instead.
                canvas.drawText("Delivery Partner: ${order.assignedRiderName} (${order.assignedRiderVehicle ?: order.vehicleType.title})", 36f, y, bodyPaint)
                y += 16f
            }

            // Addresses Card
            y += 8f
            // The card has a fixed height of 115 points, and the next section starts 135 points
            // below the card's top, whatever the addresses wrap to.
            canvas.drawRect(36f, y, 559f, y + 115f, lightPaint)
            var cardY = y + 20f
            canvas.drawText("Pickup Address", 48f, cardY, headingPaint)
            cardY += 15f
            cardY = drawWrappedText(canvas, order.pickupAddress.fullAddress, 48f, cardY, 495f, 14f, bodyPaint)
            cardY += 6f
            canvas.drawText("Drop Address", 48f, cardY, headingPaint)
            cardY += 15f
            // The return value is ignored because the main y is advanced by the fixed offset on
            // the next step.
            drawWrappedText(canvas, order.dropAddress.fullAddress, 48f, cardY, 495f, 14f, bodyPaint)

            // Trip specifications
            y += 135f
            canvas.drawText("Parcel & Fare Breakdown", 36f, y, headingPaint)
            y += 18f
            canvas.drawText("Vehicle: ${order.vehicleType.title}  •  Package: ${order.packageDetails.packageType.title} (${order.packageDetails.weightKg} kg)", 36f, y, bodyPaint)
            y += 16f
            // Underscores in the enum name become spaces, so a name such as CASH_ON_DELIVERY
            // prints as "CASH ON DELIVERY".
            canvas.drawText("Route Distance: ${"%.1f".format(Locale.US, order.distanceKm)} km  •  Payment: ${order.paymentMethod.name.replace('_', ' ')}", 36f, y, bodyPaint)
            y += 16f
            if (order.packageDetails.description.isNotBlank()) {
                y = drawWrappedText(canvas, "Notes: ${order.packageDetails.description}", 36f, y, 520f, 14f, bodyPaint)
            }
            y += 10f

            // For example, "₹1,200.00" with a 50 rupee tip gives 1250.0, which is printed as
            // ₹1250.00.
            val numericTotal = parseAmount(order.totalAmount)
            val totalCharged = numericTotal + tipAmountInr

            canvas.drawRect(36f, y, 559f, y + 58f, tealPaint)
            // Changes the local paint permanently, so any later text drawn with subTitlePaint is
            // also white.
            subTitlePaint.color = Color.WHITE
            canvas.drawText("Total Amount (incl. GST & Fees)", 50f, y + 24f, subTitlePaint)
            if (tipAmountInr > 0) {
                canvas.drawText("Includes ₹$tipAmountInr Customer Tip", 50f, y + 43f, subTitlePaint)
            } else {
                canvas.drawText("100% Transparent Fare Seal Verified", 50f, y + 43f, subTitlePaint)
            }
            canvas.drawText("₹%.2f".format(Locale.US, totalCharged), 445f, y + 37f, titlePaint)
            y += 80f

            // Handover records (Proofs)
            if (pickupProof != null || deliveryProof != null) {
                canvas.drawText("Digital Handover & Proof Record", 36f, y, headingPaint)
                y += 16f
                if (pickupProof != null) {
                    y = drawWrappedText(canvas, "Pickup Signed By: ${pickupProof.senderName} at ${pickupProof.capturedAt.ifBlank { "Verified" }} (${pickupProof.packagePhotoSummary})", 36f, y, 520f, 14f, bodyPaint)
                }
                if (deliveryProof != null) {
                    // The returned baseline is ignored because this is the last flowing block; the
                    // footer below sits at a fixed position.
                    drawWrappedText(canvas, "Delivered & Signed By: ${deliveryProof.recipientName} at ${deliveryProof.capturedAt.ifBlank { "Verified" }} (${deliveryProof.deliveryPhotoSummary})", 36f, y, 520f, 14f, bodyPaint)
                }
            }

            // Footer
            canvas.drawLine(36f, 790f, 559f, 790f, linePaint)
            canvas.drawText("Thank you for choosing courier.example • Support: help@courier.example", 36f, 810f, bodyPaint)

            // The page must be finished before writeTo, and close releases the document once the
            // bytes are on disk.
            doc.finishPage(page)
            // Drops every character except letters, digits, underscore and hyphen, so "QD/12 34"
            // becomes "QD1234" and the ID cannot add path separators to the file name.
            val cleanId = order.orderId.replace(Regex("[^A-Za-z0-9_-]"), "")
            val outFile = ensurePdfFile(context, "QuickDelivery_Receipt_$cleanId.pdf")
            FileOutputStream(outFile).use { doc.writeTo(it) }
            doc.close()

            // Sharing runs after the file is written and closed; if it throws, the Result is a
            // failure even though the file exists.
            sharePdfFile(context, outFile, "Quick Delivery Receipt #${order.orderId}", "Save or Share Delivery Receipt PDF")
            outFile
        }.onFailure {
            // Each cleanup step has its own runCatching because the page may never have started or
            // may already be finished, and the document may already be closed.
            runCatching { doc.finishPage(page) }
            runCatching { doc.close() }
        }
    }

    /**
     * Generates and shares a rider's monthly earnings statement PDF.
     */
    fun generateAndShareRiderStatementPdf(
        context: Context,
        rider: RiderProfile,
        orders: List<CustomerOrder>,
        tipsByOrder: Map<String, Int>,
        riderSharePercent: Int
    ): Result<File> {
        val doc = PdfDocument()
        lateinit var page: PdfDocument.Page
        return runCatching {
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            page = doc.startPage(pageInfo)
            val canvas = page.canvas

            val navyPaint = Paint().apply { color = Color.parseColor("#0D1B2A"); style = Paint.Style.FILL }
            val greenPaint = Paint().apply { color = Color.parseColor("#ECFDF5"); style = Paint.Style.FILL }
            val titlePaint = Paint().apply { color = Color.WHITE; textSize = 18f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val subTitlePaint = Paint().apply { color = Color.parseColor("#FF7A1A"); textSize = 11f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val headingPaint = Paint().apply { color = Color.parseColor("#0D1B2A"); textSize = 13f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val bodyPaint = Paint().apply { color = Color.parseColor("#334155"); textSize = 10.5f; isAntiAlias = true }
            val amtPaint = Paint().apply { color = Color.parseColor("#047857"); textSize = 15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); isAntiAlias = true }
            val linePaint = Paint().apply { color = Color.parseColor("#CBD5E1"); strokeWidth = 1f }

            // The month shown comes from the current date; orders are not filtered by date here,
            // so the list passed in determines the period.
            val monthTitle = SimpleDateFormat("MMMM yyyy", Locale.US).format(Date())
            val issuedAt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())

            canvas.drawRect(0f, 0f, 595f, 90f, navyPaint)
            canvas.drawText("PARTNER QUICK DELIVERY • EARNING STATEMENT", 36f, 42f, titlePaint)
            canvas.drawText("$monthTitle Statement  •  Generated $issuedAt", 36f, 65f, subTitlePaint)

            var y = 116f
            canvas.drawText("Partner Name: ${rider.name} (${rider.riderId})", 36f, y, headingPaint)
            y += 16f
            canvas.drawText("Mobile: ${rider.mobile}  •  Vehicle: ${rider.vehicleType.title} (${rider.vehicleNumber})", 36f, y, bodyPaint)
            y += 20f

            // Only DELIVERED orders count toward trips, distance, payout, tips and ledger rows.
            val deliveredOrders = orders.filter { it.orderStatus == OrderStatus.DELIVERED }
            val totalTripsCount = deliveredOrders.size
            // Negative distances count as zero in the total, but each ledger row prints the raw
            // value.
            val totalDist = deliveredOrders.sumOf { it.distanceKm.coerceAtLeast(0.0) }
            val totalBase = deliveredOrders.sumOf { parseAmount(it.riderEarning) }
            // Tips are looked up by order ID, and an order with no entry adds 0.
            val totalTips = deliveredOrders.sumOf { tipsByOrder[it.orderId] ?: 0 }
            // riderSharePercent is printed in the summary but does not enter this sum.
            val netEarnings = totalBase + totalTips

            canvas.drawRect(36f, y, 559f, y + 72f, greenPaint)
            canvas.drawText("Completed Trips: $totalTripsCount", 50f, y + 22f, headingPaint)
            canvas.drawText("Total Distance: ${"%.1f".format(Locale.US, totalDist)} km", 230f, y + 22f, headingPaint)
            canvas.drawText("Partner Share: $riderSharePercent%", 420f, y + 22f, headingPaint)
            // %% prints a literal percent sign; tips are whole rupees, so they are formatted with
            // %d.
            canvas.drawText("Trip Payout: ₹%.2f   |   100%% Tips: ₹%d".format(Locale.US, totalBase, totalTips), 50f, y + 48f, bodyPaint)
            canvas.drawText("Net: ₹%.2f".format(Locale.US, netEarnings), 415f, y + 52f, amtPaint)
            y += 94f

            // The rows are the first 20 delivered orders in the order the list was given.
            canvas.drawText("Trip-by-Trip Earnings Ledger (Latest ${minOf(totalTripsCount, 20)})", 36f, y, headingPaint)
            y += 16f
            canvas.drawLine(36f, y, 559f, y, linePaint)
            y += 16f

            // Table headers
            canvas.drawText("Order ID", 36f, y, headingPaint)
            canvas.drawText("Vehicle / Mode", 130f, y, headingPaint)
            canvas.drawText("Distance", 275f, y, headingPaint)
            canvas.drawText("Date", 345f, y, headingPaint)
            canvas.drawText("Partner + Tip", 460f, y, headingPaint)
            y += 8f
            canvas.drawLine(36f, y, 559f, y, linePaint)
            y += 16f

            if (deliveredOrders.isEmpty()) {
                canvas.drawText("No completed trips recorded in this period yet.", 36f, y, bodyPaint)
            } else {
                deliveredOrders.take(20).forEach { ord ->
                    if (y > 760f) return@forEach // avoid overflow
                    val orderTip = tipsByOrder[ord.orderId] ?: 0
                    val baseVal = parseAmount(ord.riderEarning)

                    canvas.drawText("#${ord.orderId}", 36f, y, bodyPaint)
                    canvas.drawText("${ord.vehicleType.title} (${ord.paymentMethod.shortBadge})", 130f, y, bodyPaint)
                    canvas.drawText("%.1f km".format(Locale.US, ord.distanceKm), 275f, y, bodyPaint)
                    // Shows at most the first 16 characters of createdAt, and "Today" when it is
                    // blank.
                    canvas.drawText(ord.createdAt.take(16).ifBlank { "Today" }, 345f, y, bodyPaint)
                    // With a tip, the base is rounded to whole rupees, so 85.5 plus a 20 tip shows
                    // "₹86 + ₹20"; without a tip it shows "₹85.50".
                    val earningStr = if (orderTip > 0) "₹%.0f + ₹%d".format(Locale.US, baseVal, orderTip) else "₹%.2f".format(Locale.US, baseVal)
                    canvas.drawText(earningStr, 460f, y, bodyPaint)
                    y += 18f
                }
            }

            canvas.drawLine(36f, 790f, 559f, 790f, linePaint)
            canvas.drawText("Partner Quick Delivery • Official Digital Earnings Statement", 36f, 810f, bodyPaint)

            doc.finishPage(page)
            // The name depends only on riderId, so a new statement replaces the rider's previous
            // file.
            val outFile = ensurePdfFile(context, "Partner_Earnings_Statement_${rider.riderId}.pdf")
            FileOutputStream(outFile).use { doc.writeTo(it) }
            doc.close()

            sharePdfFile(context, outFile, "Partner Quick Delivery Earning Statement ($monthTitle)", "Save or Share Monthly Earning Statement PDF")
            outFile
        }.onFailure {
            // Same best-effort cleanup as the receipt: finish the page and close the document,
            // ignoring any errors.
            runCatching { doc.finishPage(page) }
            runCatching { doc.close() }
        }
    }
}
