/*
 * Localizes Compose content by language and lets the user change it.
 * AppLanguageManager.currentLanguage is shared state: every composable here collects it, so a
 * change made by any selector recomposes every reader. LocalizedContextProvider swaps in a
 * locale-specific Context and Configuration for its content and publishes an optional forced
 * language. rememberAppStrings resolves AppStrings from that forced language, falling back to the
 * manager's value. The pill, inline chip bar and dialog read the manager's language directly,
 * ignoring any forced language, and write the user's choice back through setLanguage.
 */
package com.example.ui.i18n

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the language forced by the nearest LocalizedContextProvider; null means no override, so
 * readers fall back to the manager's language. Because it is a static local, giving it a new value
 * recomposes the whole providing subtree rather than tracking individual readers.
 */
val LocalForcedAppLanguage = staticCompositionLocalOf<AppLanguage?> { null }

/**
 * Makes content render in forcedLanguage if one is given, otherwise in the manager's current
 * language. It replaces LocalContext and LocalConfiguration with locale-specific values for that
 * language.
 */
@Composable
fun LocalizedContextProvider(
    forcedLanguage: AppLanguage? = null,
    content: @Composable () -> Unit
) {
    // The outer context and owners are captured before LocalContext is replaced below, so content
    // keeps the same owners it would see outside this provider.
    val context = LocalContext.current
    val activityResultRegistryOwner = LocalActivityResultRegistryOwner.current
    val onBackPressedDispatcherOwner = LocalOnBackPressedDispatcherOwner.current

    // Initialize the language manager once per context.
    remember(context) {
        AppLanguageManager.ensureInitialized(context)
        // remember needs a value; this true is never read, and the block exists only for its side
        // effect on first composition and whenever context changes.
        true
    }

    // collectAsState subscribes to the manager's flow, so each new language emitted triggers
    // recomposition here.
    val userOrSystemLanguage by AppLanguageManager.currentLanguage.collectAsState()
    // A forced language always wins; with forcedLanguage null the user's or system language is
    // used.
    val effectiveLanguage = forcedLanguage ?: userOrSystemLanguage

    // Keyed on both inputs, so a new wrapped context is built only when the base context or
    // language changes. Reusing the same instance avoids providing a new LocalContext on every
    // recomposition, which would recompose all of content.
    val wrappedContext = remember(context, effectiveLanguage) {
        AppLanguageManager.applyLocaleConfigurationOverride(context, effectiveLanguage)
    }

    // Read from the wrapped context so LocalConfiguration reports the same locale as LocalContext.
    val localizedConfiguration = remember(wrappedContext, effectiveLanguage) {
        wrappedContext.resources.configuration
    }

    // The spread adds the two owner providers only when they were found; a null owner is left out
    // instead of being provided.
    CompositionLocalProvider(
        LocalContext provides wrappedContext,
        LocalConfiguration provides localizedConfiguration,
        LocalForcedAppLanguage provides forcedLanguage,
        *listOfNotNull(
            activityResultRegistryOwner?.let { LocalActivityResultRegistryOwner provides it },
            onBackPressedDispatcherOwner?.let { LocalOnBackPressedDispatcherOwner provides it }
        ).toTypedArray()
    ) {
        content()
    }
}

/**
 * Returns strings for the forced language of the enclosing LocalizedContextProvider, or for the
 * manager's language when none is forced. For example, inside a provider forcing language X while
 * the user chose ENGLISH, this yields X's strings. It repeats the initialization guard so it also
 * works outside any provider.
 */
@Composable
fun rememberAppStrings(): AppStrings {
    val context = LocalContext.current
    remember(context) {
        AppLanguageManager.ensureInitialized(context)
        true
    }
    val forcedLanguage = LocalForcedAppLanguage.current
    val userOrSystemLanguage by AppLanguageManager.currentLanguage.collectAsState()
    val effectiveLanguage = forcedLanguage ?: userOrSystemLanguage

    // Keyed only on the language, so AppStrings.forLanguage runs again only when the effective
    // language changes.
    return remember(effectiveLanguage) {
        AppStrings.forLanguage(effectiveLanguage)
    }
}

/**
 * Compact button showing the current language's native name; tapping it opens
 * LanguageSelectionDialog. It shows the manager's language even under a forced-language provider.
 */
@Composable
fun LanguageSwitcherPill(
    accentColor: Color = Color(0xFF00A896),
    testTag: String = "top_language_switcher_pill",
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val currentLanguage by AppLanguageManager.currentLanguage.collectAsState()
    // Local state, so the dialog is closed again if the pill leaves and re-enters composition.
    var showDialog by remember { mutableStateOf(false) }

    // clip comes before clickable so the touch ripple stays inside the rounded shape.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable { showDialog = true }
            .heightIn(min = 36.dp)
            .testTag(testTag),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1E293B),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, accentColor)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = "Select Language",
                modifier = Modifier.size(16.dp),
                tint = accentColor
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "${currentLanguage.nativeName} ▾",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    // The dialog exists only while showDialog is true; both dismissal and a selection set it back
    // to false.
    if (showDialog) {
        LanguageSelectionDialog(
            currentLanguage = currentLanguage,
            onDismiss = { showDialog = false },
            onSelectLanguage = { lang ->
                AppLanguageManager.setLanguage(lang, context)
                showDialog = false
            }
        )
    }
}

/**
 * Card with a "Language: native (English name)" header and a horizontally scrolling row of chips,
 * one per AppLanguage entry. Tapping a chip sets the language at once, with no confirmation step.
 */
@Composable
fun InlineLanguageSelectorBar(
    accentColor: Color = Color(0xFF00A896),
    testTagPrefix: String = "lang_chip",
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val currentLanguage by AppLanguageManager.currentLanguage.collectAsState()
    // Strings follow the manager's language, not LocalForcedAppLanguage, so the header is in the
    // user's chosen language.
    val strings = remember(currentLanguage) {
        AppStrings.forLanguage(currentLanguage)
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("${testTagPrefix}_card"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Language,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = accentColor
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "${strings.languageLabel}: ${currentLanguage.nativeName} (${currentLanguage.englishName})",
                        color = Color(0xFF0D1B2A),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // horizontalScroll lets the chips run past the card's width instead of being squeezed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips appear in enum declaration order. Each tag is the prefix, an underscore
                // and the language code, for example "lang_chip_" followed by the code.
                AppLanguage.entries.forEach { lang ->
                    val isSelected = currentLanguage == lang
                    // The ENGLISH chip always reads "English", while the others show native and
                    // English names. Tapping the already-selected chip calls setLanguage again
                    // with the same value.
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            AppLanguageManager.setLanguage(lang, context)
                        },
                        label = {
                            Text(
                                text = if (lang == AppLanguage.ENGLISH) "English" else "${lang.nativeName} (${lang.englishName})",
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                style = MaterialTheme.typography.labelSmall
                            )
                        },
                        modifier = Modifier.testTag("${testTagPrefix}_${lang.code}"),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = accentColor.copy(alpha = 0.16f),
                            selectedLabelColor = Color(0xFF0D1B2A)
                        )
                    )
                }
            }
        }
    }
}

/**
 * Stateless chooser: the caller supplies the highlighted language and decides what selection and
 * dismissal do. Tapping a row only calls onSelectLanguage, so closing after a choice is up to the
 * caller, as the pill does.
 */
@Composable
fun LanguageSelectionDialog(
    currentLanguage: AppLanguage,
    onSelectLanguage: (AppLanguage) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on the parameter, so the dialog's own text switches language as soon as the caller
    // passes a new currentLanguage.
    val strings = remember(currentLanguage) {
        AppStrings.forLanguage(currentLanguage)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null
            )
        },
        title = {
            Text(
                text = strings.selectLanguageTitle,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = strings.selectLanguageSubtitle,
                    color = Color.DarkGray,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The column scrolls vertically, so a long list of entries stays reachable inside
                // the dialog's height.
                AppLanguage.entries.forEach { lang ->
                    val isSelected = lang == currentLanguage
                    // The selected row gets a tinted fill and a thicker accent border; clip
                    // precedes clickable so the ripple follows the rounded corners.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onSelectLanguage(lang) }
                            .testTag("dialog_select_lang_${lang.code}"),
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSelected) Color(0xFFECFDF5) else Color(0xFFF8FAFC),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border = BorderStroke(
                            width = if (isSelected) 1.5.dp else 1.dp,
                            color = if (isSelected) Color(0xFF00A896) else Color(0xFFE2E8F0)
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = lang.nativeName,
                                    color = Color(0xFF0D1B2A),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // Shows the English name with the upper-cased code in parentheses,
                                // for example code "xy" becomes "(XY)"; only ENGLISH gets the " •
                                // Default" suffix.
                                Text(
                                    text = "${lang.englishName} (${lang.code.uppercase()})" + if (lang == AppLanguage.ENGLISH) " • Default" else "",
                                    color = Color.DarkGray,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // The check icon marks the selected row only; other rows show nothing
                            // on the right.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = "Selected",
                                    modifier = Modifier.size(20.dp),
                                    tint = Color(0xFF00A896)
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("language_dialog_close_btn")
            ) {
                // The only button closes the dialog through onDismiss without selecting a
                // language.
                Text(
                    text = strings.closeText,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    )
}
