/*
 * Firestore model of a flags document, holding a JSON string of flags plus three explicit booleans
 * and who last updated it.
 */
package com.example.data.cloud

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Stored fields with no matching property are ignored, and a missing boolean reads as false.
 */
@IgnoreExtraProperties
data class CloudRemoteConfigDoc(
    @DocumentId
    val id: String = "global_flags",
    val flagsJson: String = "{}",
    val b2bPostpaidEnabled: Boolean = false,
    val razorpayRouteSplitEnabled: Boolean = false,
    val autoKycApiEnabled: Boolean = false,
    val updatedByEmail: String? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
