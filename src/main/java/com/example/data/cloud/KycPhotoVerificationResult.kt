/*
 * Holds the outcome of checking one document photo: validity, a clarity percentage, individual
 * check flags, a perceptual hash and a message.
 */
package com.example.data.cloud

data class KycPhotoVerificationResult(
    val docType: KycDocFieldType,
    val isValid: Boolean,
    val clarityScorePercent: Int,
    val isBlurry: Boolean = false,
    val isTooDarkOrBright: Boolean = false,
    val isDuplicatePhoto: Boolean = false,
    val structurePassed: Boolean = false,
    val perceptualHash: Long = 0L,
    val message: String = ""
)
