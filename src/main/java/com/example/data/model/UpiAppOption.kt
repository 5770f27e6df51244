/*
 * UPI payment app choices, each pairing a display name with an Android package name and a handle
 * suffix beginning with @.
 */
package com.example.data.model

/**
 * Indian UPI Payment Apps Configuration
 */
enum class UpiAppOption(val displayName: String, val packageName: String, val handleSuffix: String) {
    GOOGLE_PAY("Google Pay (GPay)", "com.google.android.apps.nbu.paisa.user", "@okaxis"),
    PHONEPE("PhonePe", "com.phonepe.app", "@ybl"),
    PAYTM("Paytm UPI", "net.one97.paytm", "@paytm"),
    BHIM_OTHER("BHIM / Other UPI App", "in.org.npci.upiapp", "@upi")
}
