/*
 * Renders a profile card where the user picks an app language from a two-column grid of tiles or
 * from a dialog, saves the choice through AppLanguageManager, and relabels the card in that
 * language. The card first calls AppLanguageManager.ensureInitialized and then collects
 * AppLanguageManager.currentLanguage as Compose state. From that state it builds a
 * locale-overridden context and reads its header and button strings through it. Every tile click,
 * dialog pick and English reset goes through one handler. The handler calls setLanguage, sets a
 * confirmation banner and calls the caller's callback. A new value from currentLanguage then
 * recomposes the card with fresh strings and a new selection highlight. LocaleOptionTile draws one
 * option and passes its click back to the card.
 */
package com.example.ui.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.R
import java.util.Locale

/**
 * Reusable user profile language preference card.
 *
 * Wiring:
 *  - Displays the [AppLanguage] options as tappable locale option tiles plus a
 *    locale dialog, showing native + English names and language codes
 *  - On select the choice is persisted via [AppLanguageManager.setLanguage]
 *  - Recomposes via [AppLanguageManager.currentLanguage] so the UI updates instantly
 *  - Looks up translated strings through a locale-overridden context
 *
 * Usage:
 * ```
 * UserProfileLanguageSettingsCard(
 *     userRoleLabel = "Admin Profile"
 * )
 * ```
 */
@Composable
fun UserProfileLanguageSettingsCard(
    userName: String? = null,
    userRoleLabel: String = "User Profile Settings",
    accentColor: Color = Color(0xFF00A896),
    testTagPrefix: String = "profile_language_settings",
    initiallyExpanded: Boolean = true,
    /**
     * Optional callback invoked after the user selects and persists a new
     * language, with the localized context for that language.
     */
    onLanguagePersisted: ((
        updatedLanguage: AppLanguage,
        updatedLocalizedContext: Context
    ) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The context is read from composition so the manager setup, the override context and the
    // handler can all be keyed on it.
    val context = LocalContext.current
    // The block runs on first composition and again only when the context changes, so
    // ensureInitialized runs before currentLanguage is read below. The returned true is only a
    // value for remember to hold.
    remember(context) {
        AppLanguageManager.ensureInitialized(context)
        true
    }

    // collectAsState with no initial value requires a StateFlow, so its current value is read
    // immediately. Each new emission recomposes this card.
    val currentLanguage by AppLanguageManager.currentLanguage.collectAsState()
    // Keyed on both context and language, so the override context is rebuilt only when one of them
    // changes. Every translated label below is read through this context.
    val selectedLanguageOverrideContext = remember(context, currentLanguage) {
        AppLanguageManager.applyLocaleConfigurationOverride(context, currentLanguage)
    }
    // The configuration comes from composition, not from the override context. It reflects the
    // locale the activity is actually running with.
    val configuration: Configuration = LocalConfiguration.current
    // The configuration's first locale is used, falling back to the selected language's Locale
    // when it is null. The badge pairs currentLanguage's native name with this locale's language
    // code, so the two can show different languages when the activity configuration has not
    // switched to the selected language.
    val currentConfigLocale: Locale = configuration.locales[0] ?: currentLanguage.toLocale()

    // Localize descriptive UI label text via translated resources resolved
    // through the locale-overridden context of the selected language.
    val headerLabel = remember(selectedLanguageOverrideContext, currentLanguage) {
        // Keyed on the override context, so a language change re-reads the title in the new
        // language, while plain recompositions reuse the cached string.
        selectedLanguageOverrideContext.getString(R.string.profile_language_settings_title)
    }
    val headerSubtitle = remember(selectedLanguageOverrideContext, currentLanguage) {
        selectedLanguageOverrideContext.getString(R.string.profile_language_settings_subtitle)
    }
    val localeBadgeText = remember(selectedLanguageOverrideContext, currentLanguage) {
        selectedLanguageOverrideContext.getString(R.string.profile_language_active_badge)
    }
    val openDialogLabel = remember(selectedLanguageOverrideContext, currentLanguage) {
        selectedLanguageOverrideContext.getString(R.string.profile_language_change_btn)
    }
    val resetLabel = remember(selectedLanguageOverrideContext, currentLanguage) {
        selectedLanguageOverrideContext.getString(R.string.profile_language_reset_btn)
    }

    // Local UI state: grid expansion, dialog visibility and confirmation message
    var isGridExpanded by remember { mutableStateOf(initiallyExpanded) }
    // When true, this state shows LanguageSelectionDialog below the card. It is cleared by a pick
    // in the dialog or by dismissing it.
    var showModalDialog by remember { mutableStateOf(false) }
    // Null hides the success banner. The handler sets it on every selection, and nothing else in
    // this function clears it, so each later pick replaces the text.
    var appliedConfirmationMessage by remember { mutableStateOf<String?>(null) }

    // Persists the chosen language, records a confirmation message and notifies the caller
    val handleLanguageSelect: (AppLanguage) -> Unit = remember(
        context,
        selectedLanguageOverrideContext,
        onLanguagePersisted
    ) {
        { selected: AppLanguage ->
            val updatedOverrideContext = AppLanguageManager.setLanguage(selected, context)
                ?: selectedLanguageOverrideContext

            // The banner text is built from a fixed English template, not from resources, so it
            // does not follow the selected locale. For example, a language with nativeName
            // "Français", englishName "French" and code "fr" gives "Français (French) saved •
            // Locale('fr') applied".
            appliedConfirmationMessage =
                "${selected.nativeName} (${selected.englishName}) saved • Locale('${selected.code}') applied"

            // The callback runs after setLanguage. When setLanguage returns null, it receives the
            // override context that was current before the selection, which may still be in the
            // previous language.
            onLanguagePersisted?.invoke(selected, updatedOverrideContext)
        }
    }

    // The caller's modifier starts the chain, so its settings apply before fillMaxWidth and the
    // "_card" test tag.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("${testTagPrefix}_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.5.dp, accentColor.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // --------------------------------------------------------
            // Header with Translatable Titled Descriptive Chips
            // --------------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the icon and titles all the width the locale badge does not use,
                // so the badge keeps its natural size at the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Surface(
                        modifier = Modifier.size(40.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = accentColor.copy(alpha = 0.14f)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ManageAccounts,
                            contentDescription = null,
                            modifier = Modifier.padding(8.dp).size(24.dp),
                            tint = accentColor
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // A null or blank userName shows only the role label. Otherwise the name
                        // is appended, so "Admin Profile" with userName "Sam" shows "Admin Profile
                        // • Sam".
                        Text(
                            text = userName?.takeIf { it.isNotBlank() }?.let { "$userRoleLabel • $it" } ?: userRoleLabel,
                            color = accentColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // The title reads the string resolved through the override context, so it
                        // changes language together with the selection.
                        Text(
                            text = headerLabel,
                            modifier = Modifier.testTag("${testTagPrefix}_title"),
                            color = Color(0xFF0D1B2A),
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }

                // Current runtime locale chip indicator
                Surface(
                    modifier = Modifier.testTag("${testTagPrefix}_active_locale_badge"),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF0D1B2A) // Dark contrast chip
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Language,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = accentColor
                        )
                        Spacer(Modifier.width(4.dp))
                        // This line shows the selected language's native name next to the
                        // configuration locale's code in upper case. With a German-named selection
                        // and an English configuration it reads, for example, "Deutsch (EN)".
                        Text(
                            text = "${currentLanguage.nativeName} (${currentConfigLocale.language.uppercase()})",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // This line joins the translated subtitle and badge word with the English name and
            // code of the current language, for example "… (Active: German [de])" if the badge
            // string is "Active".
            Text(
                text = "$headerSubtitle ($localeBadgeText: ${currentLanguage.englishName} [${currentLanguage.code}])",
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodySmall
            )

            // --------------------------------------------------------
            // Success Banner Confirming Persisted Language Change
            // --------------------------------------------------------
            appliedConfirmationMessage?.let { confirmationMsg ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("${testTagPrefix}_status_banner"),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFECFDF5),
                    border = BorderStroke(1.dp, Color(0xFF10B981))
                ) {
                    // The check mark is added here, so the stored message itself holds only the
                    // plain text.
                    Text(
                        text = "✓ $confirmationMsg",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color(0xFF065F46),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // The divider separates the header and banner from the option grid and controls.
            HorizontalDivider(color = Color(0xFFE2E8F0))

            // --------------------------------------------------------
            // Expandable Language Options Grid
            // --------------------------------------------------------
            AnimatedVisibility(visible = isGridExpanded) {
                // The grid is built inside AnimatedVisibility, so collapsing it animates and
                // removes the tiles from the layout instead of only hiding them.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val languages = AppLanguage.entries
                    // The loop steps two entries at a time, so each Row holds entries index and
                    // index + 1. With five languages, index takes 0, 2 and 4, giving three rows.
                    for (index in languages.indices step 2) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // index is always below size inside this loop, so the left tile always
                            // exists.
                            val leftLang = languages[index]
                            LocaleOptionTile(
                                language = leftLang,
                                isSelected = currentLanguage == leftLang,
                                accentColor = accentColor,
                                testTag = "${testTagPrefix}_option_${leftLang.code}",
                                onClick = { handleLanguageSelect(leftLang) },
                                modifier = Modifier.weight(1f)
                            )

                            // An odd count leaves the last row with one language. In the
                            // five-language example, index 4 fails this check and the else branch
                            // adds a Spacer.
                            if (index + 1 < languages.size) {
                                val rightLang = languages[index + 1]
                                LocaleOptionTile(
                                    language = rightLang,
                                    isSelected = currentLanguage == rightLang,
                                    accentColor = accentColor,
                                    testTag = "${testTagPrefix}_option_${rightLang.code}",
                                    onClick = { handleLanguageSelect(rightLang) },
                                    modifier = Modifier.weight(1f)
                                )
                            } else {
                                // Fills the empty second column so the last tile keeps half width
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // --------------------------------------------------------
            // Compact Action Controls Row
            // --------------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Standalone locale selection dialog trigger
                OutlinedButton(
                    onClick = { showModalDialog = true },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("${testTagPrefix}_open_dialog_btn"),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF0D1B2A)),
                    border = BorderStroke(1.dp, accentColor)
                ) {
                    // The globe icon is tinted with the accent color, while the label uses the
                    // button's dark content color.
                    Icon(
                        imageVector = Icons.Filled.Language,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = accentColor
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = openDialogLabel,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // English reset button, shown only while another language is active
                    if (currentLanguage != AppLanguage.ENGLISH) {
                        // The reset button uses the same handler as the tiles, so resetting to
                        // English also saves the choice, updates the banner and calls
                        // onLanguagePersisted.
                        TextButton(
                            onClick = { handleLanguageSelect(AppLanguage.ENGLISH) },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("${testTagPrefix}_reset_english_btn")
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = accentColor
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = resetLabel,
                                color = Color(0xFF0D1B2A),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    // This button only flips grid visibility and changes nothing about the
                    // language. The grid starts in the state given by initiallyExpanded.
                    TextButton(
                        onClick = { isGridExpanded = !isGridExpanded },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("${testTagPrefix}_toggle_expand_btn")
                    ) {
                        // The icon and its spoken description follow the current grid state: when
                        // the grid is expanded, they show collapse.
                        Icon(
                            imageVector = if (isGridExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = if (isGridExpanded) "Collapse language options" else "Expand language options",
                            tint = Color(0xFF334155)
                        )
                    }
                }
            }
        }
    }

    // Standalone language selection dialog
    if (showModalDialog) {
        // The dialog is composed outside the Card, after it. A pick saves the language through the
        // shared handler before closing, while dismissing closes it without any change.
        LanguageSelectionDialog(
            currentLanguage = currentLanguage,
            onSelectLanguage = { selected ->
                handleLanguageSelect(selected)
                showModalDialog = false
            },
            onDismiss = { showModalDialog = false }
        )
    }
}

/**
 * Selectable tile showing a language's native name, English name and code.
 */
@Composable
private fun LocaleOptionTile(
    language: AppLanguage,
    isSelected: Boolean,
    accentColor: Color,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A selected tile gets a light accent fill, a wider accent border and a check icon. Unselected
    // tiles use a neutral fill and a grey 1dp border.
    val surfaceColor = if (isSelected) accentColor.copy(alpha = 0.14f) else Color(0xFFF8FAFC)
    val borderWidth = if (isSelected) 1.5.dp else 1.dp
    val selectionBorder = BorderStroke(
        width = borderWidth,
        color = if (isSelected) accentColor else Color(0xFFCBD5E1)
    )

    // The clip comes before clickable, so the click ripple stays inside the rounded corners. The
    // minimum height of 48dp keeps each tile at least a 48dp touch target.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .testTag(testTag),
        shape = RoundedCornerShape(10.dp),
        color = surfaceColor,
        border = selectionBorder
    ) {
        // SpaceBetween with a weighted text column pushes the check icon to the right edge, and
        // long names wrap instead of overlapping it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = language.nativeName,
                    color = Color(0xFF0D1B2A),
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.bodySmall
                )
                // The second line shows the English name with the language code, for example
                // "French (fr)".
                Text(
                    text = "${language.englishName} (${language.code})",
                    color = Color(0xFF475569),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // The icon is present only for the selected tile. Its content description tells
            // accessibility services which language is selected, since the tile's colors alone do
            // not.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Selected language ${language.englishName}",
                    modifier = Modifier.size(18.dp),
                    tint = accentColor
                )
            }
        }
    }
}
