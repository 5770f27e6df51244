/*
 * Checks, under Robolectric, that every AppLanguage gets its own DynamicUiStringsCatalog table,
 * that AppStrings reads its texts from that table, and that AppLanguageManager applies, saves and
 * restores the chosen language. The language is global state held by AppLanguageManager, so each
 * test begins and ends with English.
 */
package com.example.ui.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chosen language's texts: the DynamicUiStrings catalogue, AppStrings over it and AppLanguageManager's switch. */
@RunWith(RobolectricTestRunner::class)
class AppLanguageStringsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Running the reset both before and after each test keeps a language chosen here from leaking
     * into the next test or into other test classes.
     */
    @Before
    @After
    fun resetLanguage() = AppLanguageManager.resetToEnglishForTesting(context)

    @Test
    fun catalogueGivesEachLanguageItsOwnTableWithTheSamePlaceholders() {
        assertEquals("Change Language", DynamicUiStringsCatalog.forLanguage(AppLanguage.ENGLISH).menuChangeLanguage)
        assertEquals("भाषा बदलें", DynamicUiStringsCatalog.forLanguage(AppLanguage.HINDI).menuChangeLanguage)
        AppLanguage.entries.forEach { lang ->
            val s = DynamicUiStringsCatalog.forLanguage(lang)
            assertEquals(lang, s.lang)
            listOf(s.joinSubtitleSignUp, s.joinSubtitleSignIn, s.permSubtitle, s.route_track_direct_btn).forEach {
                // Formatting with "QD-7" only shows up in the result if each of these four texts
                // has a placeholder that takes the order id, in every language.
                assertTrue("$lang: $it", String.format(Locale.US, it, "QD-7").contains("QD-7"))
            }
            // Formatting 149.6 must end in "₹150" in every language, so the photo-confirm
            // placeholder rounds to whole rupees. Locale.US fixes the decimal separator for the
            // argument.
            assertTrue("$lang", String.format(Locale.US, s.photo_confirm_btn, 149.6).endsWith("₹150"))
        }
    }

    @Test
    fun appStringsFollowTheCatalogue() {
        val hindi = DynamicUiStringsCatalog.forLanguage(AppLanguage.HINDI)
        val strings = AppStrings.forLanguage(AppLanguage.HINDI)
        assertEquals(hindi.menuChangeLanguage, strings.selectLanguageTitle)
        assertEquals(hindi.dialog_close, strings.closeText)
        assertEquals("Close", AppStrings.forLanguage(AppLanguage.ENGLISH).closeText)
    }

    @Test
    fun chosenLanguageIsAppliedStoredAndRestoredOnTheNextStart() {
        val localized = AppLanguageManager.setLanguage(AppLanguage.TAMIL, context)!!
        assertEquals(AppLanguage.TAMIL, AppLanguageManager.currentLanguage.value)
        assertEquals(AppStrings.forLanguage(AppLanguage.TAMIL), AppLanguageManager.getCurrentStrings())
        assertEquals("ta", localized.resources.configuration.locales[0].language)

        AppLanguageManager.setLanguage(AppLanguage.ENGLISH) // in memory only: the stored choice stays Tamil
        assertEquals(AppLanguage.TAMIL, AppLanguageManager.getPersistedLanguage(context))
        // The language was stored as Tamil but only English is set in memory, so this checks that
        // wrapping a fresh base context reads the stored choice back and also resets
        // currentLanguage.
        val restarted = AppLanguageManager.wrapActivityBaseContext(context)
        assertEquals(AppLanguage.TAMIL, AppLanguageManager.currentLanguage.value)
        assertEquals("ta", restarted.resources.configuration.locales[0].language)
        // The admin wrapper gives English even though Tamil is stored.
        assertEquals("en", AppLanguageManager.wrapAdminEnglishOnlyBaseContext(context).resources.configuration.locales[0].language)
        // fromCode trims and ignores case, and an unknown code falls back to English.
        assertEquals(AppLanguage.HINDI, AppLanguage.fromCode(" HI "))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromCode("xx"))
    }
}
