/*
 * Lists the five upload targets: four identity or vehicle documents plus a live selfie.
 */
package com.example.ui.rider

enum class UploadTargetField { AADHAAR, PAN, DRIVING_LICENCE, VEHICLE_RC, LIVE_SELFIE }
