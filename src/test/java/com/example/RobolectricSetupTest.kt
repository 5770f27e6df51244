/*
 * Checks under Robolectric that the app's string resources, its FileProvider entry and Compose
 * rendering work in the unit-test build. Two tests read from the application context; the Compose
 * test renders into the rule's activity.
 */
package com.example

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.QuickDeliveryTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build's Android side under Robolectric: the linked resources, the manifest and Compose. */
@RunWith(RobolectricTestRunner::class)
class RobolectricSetupTest {

    /**
     * The rule launches a bare ComponentActivity so that setContent has a host.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun shippedRClassesMatchTheLinkedResources() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Quick Delivery", context.getString(R.string.app_name))
        // The same string read through the app's R and the core module's R must agree, which holds
        // only when both point at one merged resource.
        assertEquals(
            context.getString(R.string.firestore_database_id),
            context.getString(com.example.core.R.string.firestore_database_id)
        )
        // Comparing the generated id with a lookup by name fails if R was generated against
        // resources other than the linked ones.
        assertEquals(
            R.string.default_web_client_id,
            context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        )
    }

    @Test
    fun fileProviderServesThePdfCacheFolder() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pdf = File(File(context.cacheDir, "pdfs"), "receipt.pdf")
        // The authority must match the one the manifest registers, and getUriForFile throws for a
        // folder the provider's paths do not cover.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdf)
        assertEquals("com.example.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/receipt.pdf"))
    }

    @Test
    fun composeContentRendersInTheAppTheme() {
        compose.setContent {
            QuickDeliveryTheme { Text("Quick Delivery is running") }
        }
        compose.onNodeWithText("Quick Delivery is running").assertExists()
    }
}
