/*
 * Lists the twelve admin pages in a fixed order. Each page is paired with its display text, a
 * Material icon and two test-tag strings. Each constant supplies all of its values through the
 * constructor, so a new page must provide every field. Nothing here computes or validates those
 * values, and the enum defines no behavior beyond storing them.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * pageIndex is set by hand and runs 0 to 11 in declaration order, so it matches ordinal; inserting
 * or reordering a constant without renumbering would make the two disagree.
 */
enum class AdminDedicatedPage(
    val pageIndex: Int,
    val title: String,
    val shortLabel: String,
    val icon: ImageVector,
    val navTestTag: String,
    val legacyTabTag: String
) {
    /**
     * navTestTag and legacyTabTag are separate strings, and the legacy tag often follows
     * shortLabel rather than title, as "admin_tab_overview" does here.
     */
    DASHBOARD(0, "Dashboard", "Overview", Icons.Default.Dashboard, "admin_nav_dashboard", "admin_tab_overview"),
    ORDERS(1, "Orders", "Live Orders", Icons.Default.LocalShipping, "admin_nav_orders", "admin_tab_live_orders"),
    LIVE_TRACKING(2, "Live Tracking", "Live Tracking", Icons.Default.GpsFixed, "admin_nav_live_tracking", "admin_tab_live_tracking"),
    RIDERS(3, "Riders", "Riders", Icons.AutoMirrored.Filled.DirectionsBike, "admin_nav_riders", "admin_tab_riders"),
    CUSTOMERS(4, "Customers", "Customers", Icons.Default.People, "admin_nav_customers", "admin_tab_customers"),
    KYC(5, "KYC Verification", "KYC Verification", Icons.Default.VerifiedUser, "admin_nav_kyc", "admin_tab_kyc_verify"),
    PAYMENTS_SETTLEMENTS(6, "Payments & Settlements", "Payments & Settlements", Icons.Default.Payments, "admin_nav_payments", "admin_tab_settlements"),
    /**
     * The 20%/80% figures are only display text in title and shortLabel; nothing in this enum
     * computes that split.
     */
    COMMISSION_EARNINGS(7, "20% Commission / 80% Earnings", "20% / 80% Split", Icons.Default.PieChart, "admin_nav_commission_earnings", "admin_tab_commission_earnings"),
    COMPLAINTS_SOS(8, "Complaints & SOS", "Complaints & SOS", Icons.Default.Warning, "admin_nav_complaints_sos", "admin_tab_complaints"),
    REPORTS(9, "Reports & Excel (.xlsx)", "Excel Sheet", Icons.Default.BarChart, "admin_nav_reports", "admin_tab_excel_sheet"),
    NOTIFICATIONS(10, "Notifications (FCM)", "Notifications", Icons.Default.NotificationsActive, "admin_nav_notifications", "admin_tab_notifications"),
    SETTINGS(11, "Settings & Pricing", "Settings", Icons.Default.Settings, "admin_nav_settings", "admin_tab_settings")
}
