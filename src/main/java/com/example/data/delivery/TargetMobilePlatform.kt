/*
 * Lists the two target platforms, each with a display name, separate customer and rider app
 * identifiers, and a text description of its runtime.
 */
package com.example.data.delivery

enum class TargetMobilePlatform(
    val displayName: String,
    val customerAppIdentifier: String,
    val riderAppIdentifier: String,
    val runtimeEngine: String
) {
    /**
     * The Android identifiers carry no platform suffix.
     */
    ANDROID(
        displayName = "Android (Jetpack Compose)",
        customerAppIdentifier = "com.aistudio.quickdelivery.customer",
        riderAppIdentifier = "com.aistudio.quickdelivery.rider",
        runtimeEngine = "Native Android APK + Firestore SDK"
    ),
    /**
     * Each iOS identifier is the Android one plus an ios suffix, so no identifier repeats across
     * platforms.
     */
    IOS(
        displayName = "iOS (iPhone & iPad)",
        customerAppIdentifier = "com.aistudio.quickdelivery.customer.ios",
        riderAppIdentifier = "com.aistudio.quickdelivery.rider.ios",
        runtimeEngine = "KMP Shared Core + iOS Safari Home-Screen PWA"
    )
}
