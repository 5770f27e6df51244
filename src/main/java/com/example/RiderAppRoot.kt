package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import android.content.Context
import com.example.data.cloud.RiderApprovalWorkflowStatus
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.repository.CustomerAuthRepository
import com.example.data.repository.SharedOrderRepository
import com.example.rider.screens.sendRiderOtp
import com.example.ui.auth.QuickDeliveryCloudSyncBar
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.i18n.LanguageSwitcherPill
import com.example.ui.i18n.LocalizedContextProvider
import com.example.ui.rider.RiderBankDetailsForm
import com.example.ui.rider.RiderPartnerCompactScreen
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal
import com.example.ui.theme.QuickDeliveryTheme
import kotlinx.coroutines.launch

/** Where the rider app stands: the login, the sign-up with KYC, waiting for approval, or working. */
internal enum class RiderAppStage { LOGIN, SIGN_UP_KYC, PENDING_APPROVAL, PARTNER }

@Composable
fun RiderAppRoot() {
    QuickDeliveryTheme {
        LocalizedContextProvider {
            val context = LocalContext.current
            val stage = remember {
                MotivationAndPromoManager.restoreSavedLoginFromPhoneStorage(context)
                mutableStateOf(
                    if (MotivationAndPromoManager.riderAuthenticatedInSession) {
                        resolveRiderStage(context, MotivationAndPromoManager.cachedRiderPhone, MotivationAndPromoManager.cachedRiderEmail)
                    } else {
                        RiderAppStage.LOGIN
                    }
                )
            }
            // The sync bar stays visible above the rider's screens, inside the system bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                QuickDeliveryCloudSyncBar(modifier = Modifier, false)
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    when (stage.value) {
                        RiderAppStage.LOGIN -> RiderLoginGate(stage)
                        RiderAppStage.SIGN_UP_KYC -> RiderSignUpAndKycScreen(stage)
                        RiderAppStage.PENDING_APPROVAL -> RiderPendingApprovalScreen(stage)
                        RiderAppStage.PARTNER -> RiderPartnerCompactScreen(
                            modifier = Modifier.fillMaxSize(),
                            onLogout = { stage.value = RiderAppStage.LOGIN }
                        )
                    }
                }
            }
        }
    }
}

/**
 * After login: a registration that is not approved yet goes to KYC or waits for approval; an
 * approved one, or a rider the repository already knows by this phone, becomes the active rider.
 */
internal fun resolveRiderStage(context: Context, phone: String, email: String): RiderAppStage {
    val phone10 = phone.filter { it.isDigit() }.takeLast(10)
    val record = RiderRegistrationApprovalManager.getRecordForIdentity(context, phone10, email.ifBlank { null })
    val repository = SharedOrderRepository.getInstance(context)
    when (record?.approvalStatus) {
        RiderApprovalWorkflowStatus.PENDING_APPROVAL -> return RiderAppStage.PENDING_APPROVAL
        RiderApprovalWorkflowStatus.NEEDS_KYC, RiderApprovalWorkflowStatus.REJECTED -> return RiderAppStage.SIGN_UP_KYC
        RiderApprovalWorkflowStatus.APPROVED -> {
            RiderRegistrationApprovalManager.markRiderReLoggedInAfterApproval(context, phone10, email.ifBlank { null })
            RiderRegistrationApprovalManager.ensureRiderProfileInRepository(repository, record)
            return RiderAppStage.PARTNER
        }
        null -> Unit
    }
    val known = repository.riders.value.firstOrNull { it.mobile.filter { c -> c.isDigit() }.takeLast(10) == phone10 }
        ?: return RiderAppStage.SIGN_UP_KYC
    AutomatedFairRiderAssignmentEngine.selectActiveRiderForPartnerApp(known.riderId)
    return RiderAppStage.PARTNER
}

@Composable
internal fun RiderAuthScaffold(title: String, content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.ExtraBold, color = DeepNavy, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                LanguageSwitcherPill(accentColor = PrimaryTeal, testTag = "rider_login_language_pill")
            }
            content()
        }
    }
}

@Composable
private fun RiderLoginGate(stage: MutableState<RiderAppStage>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authRepository = remember { CustomerAuthRepository() }
    val riderMobile = remember { mutableStateOf(MotivationAndPromoManager.cachedRiderPhone) }
    val termsAccepted = remember { mutableStateOf(false) }
    val otpSent = remember { mutableStateOf(false) }
    val sandboxOtpHint = remember { mutableStateOf<String?>(null) }
    val enteredOtp = remember { mutableStateOf("") }
    val isAuthError = remember { mutableStateOf(false) }
    val authStatusMessage = remember { mutableStateOf("") }
    RiderAuthScaffold(title = "Rider Partner Login") {
        OutlinedTextField(
            value = riderMobile.value,
            onValueChange = { riderMobile.value = it.filter { c -> c.isDigit() }.take(10) },
            label = { Text("Mobile Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .toggleable(value = termsAccepted.value, role = Role.Checkbox, onValueChange = { termsAccepted.value = it })
                .testTag("rider_terms_checkbox")
        ) {
            Checkbox(checked = termsAccepted.value, onCheckedChange = null)
            Text("I accept the Terms & Conditions", style = MaterialTheme.typography.bodySmall)
        }
        Button(
            onClick = {
                scope.launch {
                    sendRiderOtp(authRepository, riderMobile, termsAccepted, otpSent, sandboxOtpHint, enteredOtp, isAuthError, authStatusMessage)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (otpSent.value) "Resend OTP" else "Send OTP") }
        if (otpSent.value) {
            OutlinedTextField(
                value = enteredOtp.value,
                onValueChange = { enteredOtp.value = it.filter { c -> c.isDigit() }.take(6) },
                label = { Text("OTP") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    scope.launch {
                        val mobile = riderMobile.value
                        authRepository.verifyOtp(mobile, enteredOtp.value, termsAccepted = termsAccepted.value, role = "RIDER")
                            .onSuccess { resp ->
                                isAuthError.value = false
                                authStatusMessage.value = resp.message
                                val repository = SharedOrderRepository.getInstance(context)
                                val known = repository.riders.value.firstOrNull { it.mobile.filter { c -> c.isDigit() }.takeLast(10) == mobile }
                                val record = RiderRegistrationApprovalManager.getRecordForIdentity(context, mobile, null)
                                MotivationAndPromoManager.grantPhoneStorageAndSaveLogin(
                                    context, "rider", known?.name ?: record?.name.orEmpty(), mobile, known?.email ?: record?.email.orEmpty()
                                )
                                MotivationAndPromoManager.riderAuthenticatedInSession = true
                                stage.value = resolveRiderStage(context, mobile, "")
                            }
                            .onFailure { err ->
                                isAuthError.value = true
                                authStatusMessage.value = err.message ?: "OTP verification failed"
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Verify OTP & Login") }
        }
        if (authStatusMessage.value.isNotBlank()) {
            Text(
                authStatusMessage.value,
                color = if (isAuthError.value) Color(0xFFB91C1C) else Color(0xFF166534),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("rider_auth_status")
            )
        }
    }
}

@Composable
private fun RiderPendingApprovalScreen(stage: MutableState<RiderAppStage>) {
    val context = LocalContext.current
    val phone = MotivationAndPromoManager.cachedRiderPhone
    val email = MotivationAndPromoManager.cachedRiderEmail
    val record = remember { mutableStateOf(RiderRegistrationApprovalManager.getRecordForIdentity(context, phone, email.ifBlank { null })) }
    RiderAuthScaffold(title = "KYC Under Review") {
        val rec = record.value
        Text(
            "${rec?.name.orEmpty()} (${rec?.riderId.orEmpty()}) • ${rec?.approvalStatus?.name.orEmpty()} • ${rec?.submittedAtLabel.orEmpty()}",
            style = MaterialTheme.typography.bodyMedium,
            color = DeepNavy
        )
        rec?.autoVerificationReport?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        rec?.clarityScoresSummary?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        Button(onClick = {
            record.value = RiderRegistrationApprovalManager.getRecordForIdentity(context, phone, email.ifBlank { null })
            stage.value = resolveRiderStage(context, phone, email)
        }, modifier = Modifier.fillMaxWidth()) { Text("Check Approval Status") }
        RiderBankDetailsForm(phone, email, rec?.name.orEmpty(), rec?.riderId.orEmpty())
        OutlinedButton(onClick = {
            MotivationAndPromoManager.logoutRider(context)
            stage.value = RiderAppStage.LOGIN
        }, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
    }
}
