/*
 * Immutable value holding a file name, byte size, nullable Uri, URL string and status text.
 */
package com.example.security

import android.net.Uri

data class ApkDownloadOutcome(
    val fileName: String,
    val fileSizeBytes: Long,
    val savedDownloadsUri: Uri?,
    val browserDownloadUrl: String,
    val statusMessage: String,
)
