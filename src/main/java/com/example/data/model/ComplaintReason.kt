/*
 * Fixed set of complaint categories, each pairing a constant with the title shown for it.
 */
package com.example.data.model

enum class ComplaintReason(val displayTitle: String) {
    QR_MISMATCH("Personal QR / Payment Mismatch"),
    OVERCHARGED_CASH("Rider Demanded Extra Cash"),
    FAKE_DELIVERY_MARKED("Marked Delivered Without Drop"),
    PACKAGE_DAMAGED("Parcel Damaged in Transit"),
    RUDE_BEHAVIOR("Unprofessional Behavior")
}
