/*
 * Sets up the Firebase app and hands out Firestore and OAuth settings from Android resources.
 * ensureInitialized first reuses an app that already exists, then tries automatic setup. If that
 * fails, it builds options by hand from string resources when an API key resource is present.
 * getFirestore always runs that step before choosing the database named by a resource.
 */
package com.example.data.cloud

import android.content.Context
import com.example.core.R
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.FirebaseFirestore

object QuickDeliveryFirebaseInitializer {
    /** Cloud Firestore database for this deployment. */
    const val EXPECTED_DATABASE_ID = "YOUR_FIRESTORE_DATABASE_ID"

    /** Cloud project for this deployment. */
    const val EXPECTED_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"

    /**
     * Returns the default app, initializing it from string resources when automatic
     * initialization did not; null when initialization fails.
     */
    fun ensureInitialized(context: Context): FirebaseApp? {
        // The application context is used for every lookup, so a short-lived Activity passed in is
        // not held by Firebase.
        val app = context.applicationContext
        // A failure while listing apps is treated as no apps, which leads to an initialization
        // attempt.
        val existing = runCatching { FirebaseApp.getApps(app) }.getOrDefault(emptyList())
        if (existing.isNotEmpty()) {
            return FirebaseApp.getInstance()
        }
        return runCatching {
            // initializeApp returns null when no default options can be found in resources, which
            // triggers the manual path.
            var initialized = FirebaseApp.initializeApp(app)
            if (initialized == null) {
                // getIdentifier returns 0 when no resource of that name exists, and that leaves
                // the key empty.
                val apiKeyId = app.resources.getIdentifier("google_api_key", "string", app.packageName)
                val apiKey = if (apiKeyId != 0) app.getString(apiKeyId) else ""
                if (apiKey.isNotBlank()) {
                    // The options come from the R.string project, application, sender and storage
                    // values together with the key found above.
                    val options = FirebaseOptions.Builder()
                        .setProjectId(app.getString(R.string.firebase_project_id))
                        .setApplicationId(app.getString(R.string.firebase_application_id))
                        .setGcmSenderId(app.getString(R.string.firebase_gcm_sender_id))
                        .setStorageBucket(app.getString(R.string.firebase_storage_bucket))
                        .setApiKey(apiKey)
                        .build()
                    initialized = FirebaseApp.initializeApp(app, options)
                }
            }
            // Null here, or any exception in the block, makes the method return null.
            initialized
        }.getOrNull()
    }

    /** Web OAuth client id, preferring the generated default_web_client_id resource. */
    fun resolveWebClientId(context: Context): String {
        // The resource is found by name at runtime because it exists only when generated; 0 means
        // absent.
        val desktopWebId = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        return if (desktopWebId != 0) {
            context.getString(desktopWebId)
        } else {
            context.getString(R.string.firebase_web_client_id)
        }
    }

    fun getFirestore(context: Context): FirebaseFirestore {
        ensureInitialized(context)
        // The result of ensureInitialized is not checked, and the database is chosen by the
        // firestore_database_id resource.
        return FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    }
}
