/*
 * Hosts the admin console shell. AdminEnterpriseControlCenter creates one AdminConsoleState per
 * repository, starts the dashboard poller for it, and lays out a top bar, the dismissible banner,
 * a side rail and the selected page. Pages receive that state and the palette, read its
 * MutableStates and write back into them, so the poller, the pages and the banner share one set of
 * values. The palette follows the theme manager's dark-mode flow and is rebuilt on each change.
 * AdminConsoleCard and AdminSectionTitle give every page the same card and heading look.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.CustomerOrder
import com.example.data.model.FirewallConfig
import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.repository.SharedOrderRepository
import com.example.ui.screens.admin.pollAdminDashboard

/**
 * Shared state of the admin console: the admin session token, the action banner, and the lists
 * the dashboard poller keeps fresh (seeded from the repository so the first frame is not empty).
 */
internal class AdminConsoleState(val repository: SharedOrderRepository) {
    /**
     * Issued once when the state is built; every admin call on the console passes this same token.
     */
    val adminToken: String = repository.issueAdminPreviewSessionToken()
    /**
     * Blank means no banner; any page may set a message, and tapping the banner clears it.
     */
    val banner = mutableStateOf("")
    /**
     * Seeded from the repository's current flow values so the first frame has data before the
     * poller runs.
     */
    val complaints = mutableStateOf(repository.complaints.value)
    val riders = mutableStateOf(repository.riders.value)
    val customers = mutableStateOf(repository.customers.value)
    val pricing = mutableStateOf(repository.pricingConfig.value)
    /**
     * The security fields start empty or null until the poller fills them, which is why pages
     * check them before use.
     */
    val securitySummary = mutableStateOf<SecurityShieldSummary?>(null)
    val securityThreats = mutableStateOf<List<SecurityThreatEvent>>(emptyList())
    val firewall = mutableStateOf<FirewallConfig?>(null)
    val blacklist = mutableStateOf<List<BlacklistedIpEntry>>(emptyList())
}

/** The admin palette for light or dark mode. */
internal fun adminExecColors(isDark: Boolean): AdminExecColors = if (isDark) {
    // Dark palette: the same fields as the light one, with a separate top bar color.
    AdminExecColors(
        isDark = true,
        background = Color(0xFF0B1120),
        surface = Color(0xFF111827),
        surfaceSubtle = Color(0xFF1F2937),
        hairlineBorder = Color(0xFF334155),
        textPrimary = Color(0xFFF1F5F9),
        textSecondary = Color(0xFF94A3B8),
        topBarBg = Color(0xFF020617),
        accentTeal = Color(0xFF2DD4BF),
        accentEmerald = Color(0xFF34D399),
        accentIndigo = Color(0xFF818CF8),
        accentAmber = Color(0xFFFBBF24),
        accentCrimson = Color(0xFFF87171),
    )
} else {
    // Light palette; the top bar stays dark in both modes, and its title is drawn in white.
    AdminExecColors(
        isDark = false,
        background = Color(0xFFF1F5F9),
        surface = Color.White,
        surfaceSubtle = Color(0xFFF8FAFC),
        hairlineBorder = Color(0xFFE2E8F0),
        textPrimary = Color(0xFF0F172A),
        textSecondary = Color(0xFF64748B),
        topBarBg = Color(0xFF0F172A),
        accentTeal = Color(0xFF0F766E),
        accentEmerald = Color(0xFF059669),
        accentIndigo = Color(0xFF4F46E5),
        accentAmber = Color(0xFFD97706),
        accentCrimson = Color(0xFFDC2626),
    )
}

/**
 * The admin console. It fills the box it is given: a top bar with the page title, Reset and Sign
 * out (each only when the caller gives it), the action banner, and a side navigation over the
 * twelve [AdminDedicatedPage] pages beside the selected page, which scrolls on its own.
 * MainActivity passes onResetOrders/onSeedOrders, AdminMainActivity onResetTestData/onSignOut;
 * onSeedOrders is accepted for MainActivity's call and has no control of its own.
 */
@Composable
fun AdminEnterpriseControlCenter(
    repository: SharedOrderRepository,
    orders: List<CustomerOrder>,
    onResetOrders: (() -> Unit)? = null,
    onSeedOrders: (() -> Unit)? = null,
    onResetTestData: (() -> Unit)? = null,
    onSignOut: (() -> Unit)? = null
) {
    // The context is needed to load the stored theme preference.
    val context = LocalContext.current
    // Keyed on the context, so the theme preference is loaded once per context rather than on
    // every recomposition.
    remember(context) { AdminExecutiveThemeManager.ensureLoaded(context) }
    val isDark by AdminExecutiveThemeManager.isDarkMode.collectAsState()
    // Rebuilt on each dark-mode change, and every page reads its colors from this value.
    val palette = adminExecColors(isDark)
    // One state, and so one admin token, per repository instance; a new repository gives a fresh
    // state.
    val state = remember(repository) { AdminConsoleState(repository) }
    // Saved across configuration changes as the page's index, then mapped back to the enum entry
    // below.
    var pageIndex by rememberSaveable { mutableStateOf(AdminDedicatedPage.DASHBOARD.pageIndex) }
    // first throws if no entry has this index, so every saved index must match an
    // AdminDedicatedPage entry.
    val page = AdminDedicatedPage.entries.first { it.pageIndex == pageIndex }
    // When both are given, onResetOrders wins over onResetTestData; the single Reset button calls
    // whichever is chosen.
    val onReset = onResetOrders ?: onResetTestData

    // Keyed on the state, so polling starts when the console enters composition and is cancelled
    // when it leaves or the state is replaced.
    LaunchedEffect(state) {
        pollAdminDashboard(
            state.repository, state.adminToken, state.complaints, state.riders, state.customers,
            state.pricing, state.securitySummary, state.securityThreats, state.firewall, state.blacklist
        )
    }

    // The console fills the space it is given, and the tag lets tests find the whole console.
    Column(modifier = Modifier.fillMaxSize().background(palette.background).testTag("admin_enterprise_control_center")) {
        // The top bar shows the current page's icon and title, with the reset and sign-out
        // controls at its end.
        Row(
            modifier = Modifier.fillMaxWidth().background(palette.topBarBg).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(page.icon, contentDescription = null, tint = palette.accentTeal, modifier = Modifier.size(20.dp))
            // The title takes the free width, pushing the buttons to the end of the bar.
            Text(page.title, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // With neither reset callback given, the Reset button is left out entirely.
            if (onReset != null) {
                TextButton(onClick = onReset, modifier = Modifier.testTag("admin_reset_btn")) {
                    Text("Reset", color = palette.accentAmber, fontWeight = FontWeight.Bold)
                }
            }
            // Shown only when the caller supplies onSignOut.
            if (onSignOut != null) {
                OutlinedButton(onClick = onSignOut, modifier = Modifier.testTag("admin_sign_out_btn"), border = BorderStroke(1.dp, palette.accentCrimson)) {
                    Text("Sign Out", color = palette.accentCrimson, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The banner takes no space while the message is blank.
        if (state.banner.value.isNotBlank()) {
            // Tapping anywhere on the banner clears the message, which hides it.
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("admin_action_banner").clickable { state.banner.value = "" },
                color = palette.accentEmerald.copy(alpha = 0.14f)
            ) {
                Text(state.banner.value, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = palette.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }
        // weight(1f) gives this row the height left below the top bar and the banner.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // A fixed 84 dp rail that scrolls on its own, so all twelve pages stay reachable on
            // short screens.
            Column(
                modifier = Modifier.width(84.dp).fillMaxHeight().background(palette.surface).verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Tapping an item only changes pageIndex, which recomposes the shell with the new
                // page.
                AdminDedicatedPage.entries.forEach { item ->
                    val selected = item == page
                    // The selected item gets a tinted rounded background; all others stay
                    // transparent.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                            .background(if (selected) palette.accentTeal.copy(alpha = 0.16f) else Color.Transparent, RoundedCornerShape(10.dp))
                            .clickable { pageIndex = item.pageIndex }
                            .testTag(item.navTestTag)
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon carries the page title as its content description, which screen
                        // readers announce.
                        Icon(item.icon, contentDescription = item.title, tint = if (selected) palette.accentTeal else palette.textSecondary, modifier = Modifier.size(22.dp))
                        // The label carries the legacy tab tag, while its parent column carries
                        // the nav tag, so tests can use either.
                        Text(
                            item.shortLabel,
                            modifier = Modifier.testTag(item.legacyTabTag),
                            color = if (selected) palette.accentTeal else palette.textSecondary,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // The page area scrolls independently of the rail. Its tag is built from the
            // lowercased enum name, for example admin_page_settings.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(10.dp).testTag("admin_page_${page.name.lowercase()}"),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Pages emit their cards straight into this column, so they are spaced 10 dp
                // apart.
                when (page) {
                    AdminDedicatedPage.DASHBOARD -> AdminDashboardPage(state, orders, palette)
                    AdminDedicatedPage.ORDERS -> AdminOrdersPage(state, orders, palette)
                    // Live tracking gets only the orders, and KYC (below) gets only the state.
                    AdminDedicatedPage.LIVE_TRACKING -> AdminLiveTrackingPage(orders, palette)
                    AdminDedicatedPage.RIDERS -> AdminRidersPage(state, orders, palette)
                    AdminDedicatedPage.CUSTOMERS -> AdminCustomersPage(state, orders, palette)
                    AdminDedicatedPage.KYC -> AdminKycPage(state, palette)
                    AdminDedicatedPage.PAYMENTS_SETTLEMENTS -> AdminPaymentsPage(state, orders, palette)
                    AdminDedicatedPage.COMMISSION_EARNINGS -> AdminCommissionPage(state, orders, palette)
                    AdminDedicatedPage.COMPLAINTS_SOS -> AdminComplaintsPage(state, orders, palette)
                    AdminDedicatedPage.REPORTS -> AdminReportsPage(state, orders, palette)
                    AdminDedicatedPage.NOTIFICATIONS -> AdminNotificationsPage(state, orders, palette)
                    AdminDedicatedPage.SETTINGS -> AdminSettingsPage(state, palette)
                }
            }
        }
    }
}

/** A console card in the palette: a surface with a hairline border around the given content. */
@Composable
internal fun AdminConsoleCard(palette: AdminExecColors, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is added after the caller's modifier, so every card spans the full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = palette.surface),
        border = BorderStroke(1.dp, palette.hairlineBorder),
        content = content
    )
}

/** A section heading of a console page. */
@Composable
internal fun AdminSectionTitle(text: String, palette: AdminExecColors) {
    // Uses the palette's primary text color so headings follow dark mode.
    Text(text, color = palette.textPrimary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
}
