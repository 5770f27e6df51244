/*
 * Gathers the brand's public web addresses and contact mailboxes as compile-time constants. It
 * also builds a support e-mail intent from them.
 */
package com.example.data.cloud

import android.content.Intent
import android.net.Uri

/**
 * Public brand endpoints and contact addresses.
 */
object QuickDeliveryBrandLinks {
    const val PUBLIC_BASE_URL = "https://parcel-hub.example"
    /**
     * Each URL constant below is built on PUBLIC_BASE_URL with string templates, so changing the
     * base moves them all. const val permits this because every part is itself a constant.
     */
    const val LIVE_SYNC_API_URL = "$PUBLIC_BASE_URL/api/live-sync"
    const val CUSTOMER_APK_URL = "$PUBLIC_BASE_URL/customer-apk"
    const val RIDER_APK_URL = "$PUBLIC_BASE_URL/rider-apk"
    const val ADMIN_APK_URL = "$PUBLIC_BASE_URL/admin-apk"
    /** Owner / store public contact e-mail. */
    const val OWNER_CONTACT_EMAIL = "owner.contact@mail.example"
    /** Brand admin mailbox. */
    const val ADMIN_BRAND_EMAIL = "admin@parcel-hub.example"
    const val TERMS_OF_SERVICE_URL = "$PUBLIC_BASE_URL/terms"
    const val PRIVACY_POLICY_URL = "$PUBLIC_BASE_URL/privacy-policy"
    const val DELETE_ACCOUNT_URL = "$PUBLIC_BASE_URL/delete-account"
    /** Customer support address. */
    const val SUPPORT_EMAIL = "support@parcel-hub.example"
    const val BACKUP_EXPORT_URL = "$PUBLIC_BASE_URL/api/backup-export"
    const val PRIMARY_DOMAIN = "parcel-hub.example"

    /** Builds a mail intent addressed to support with prefilled subject / body. */
    fun buildSupportMailtoIntent(subject: String, body: String): Intent {
        // Subject and body are percent-encoded with Uri.encode so spaces, ampersands or question
        // marks cannot break the mailto query. For example, "Late & cold" becomes
        // Late%20%26%20cold.
        val uri = Uri.parse(
            "mailto:$SUPPORT_EMAIL" +
                "?subject=${Uri.encode(subject)}" +
                "&body=${Uri.encode(body)}"
        )
        // ACTION_SENDTO with a mailto URI offers the intent only to mail apps. The address,
        // subject and body are also put in extras for apps that read those instead of the URI.
        return Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity Context, such
            // as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
