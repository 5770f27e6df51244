package com.example.data.cloud

/** Expiry state of a tracked document. */
enum class DocExpirySeverity { VALID, EXPIRING_SOON, EXPIRED, NOT_SET }
