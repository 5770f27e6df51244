/*
 * Enumerates four mobile app variants, each pairing an APK file name with the title, subtitle and
 * badge text used to describe it.
 */
package com.example.security

/**
 * Logical mobile product variants (customer / rider / admin / all-in-one hub).
 */
enum class MobileApkVariant(
    val fileName: String,
    val title: String,
    val subtitle: String,
    val badgeText: String
) {
    /**
     * Titles carry number prefixes 1 to 4 that match declaration order, so reordering the
     * constants changes their ordinal and entries order but not the titles' numbers.
     */
    CUSTOMER(
        fileName = "QuickDelivery-Customer.apk",
        title = "1. Customer Booking App",
        subtitle = "Customer parcel booking, live GPS radar & OTP handover",
        badgeText = "Customer.apk"
    ),
    RIDER(
        fileName = "QuickDelivery-Rider-Partner.apk",
        title = "2. Partner Quick Delivery (Rider)",
        subtitle = "80% Rider share dispatch, live route & digital signature",
        badgeText = "Rider.apk"
    ),
    ADMIN(
        fileName = "QuickDelivery-Admin-Enterprise.apk",
        title = "3. Admin Enterprise Console",
        subtitle = "Live fleet radar, 20% commission wallet & SLA control",
        badgeText = "Admin.apk"
    ),
    /**
     * Its badge text keeps the Hub suffix from its file name, unlike the other three badges.
     */
    ALL_IN_ONE(
        fileName = "QuickDelivery-AllInOne-Hub.apk",
        title = "4. All-In-One 3-App Hub",
        subtitle = "Combined Customer + Rider + Admin switcher APK",
        badgeText = "AllInOne-Hub.apk"
    )
}
