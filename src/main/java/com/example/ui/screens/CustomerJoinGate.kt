/*
 * Takes a customer into the app through a sign-up or sign-in form, the OTP confirmation behind it,
 * and the permissions step that follows. CustomerJoinGate keeps every field and OTP flag in
 * remembered state, seeded from the MotivationAndPromoManager cache. It launches OTP send and
 * verify calls on its own coroutine scope, and calls completeCustomerSignIn only once the submit
 * checks pass and, for sign-in, the code verifies. completeCustomerSignIn writes the login into
 * the manager, saving it to storage when keep me signed in is on, then copies the cached values
 * into the screen state and sets s.isSignedIn last. CustomerPermissionsStep shows live grant
 * status from AppPermissionManager and sets s.permissionsStepDone when the user continues.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.repository.CustomerAuthRepository
import com.example.security.AppPermissionManager
import com.example.security.QuickDeliverySecurityGuard
import com.example.security.RuntimePermissionsControlCard
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.components.sendSignUpEmailOtpAndUpdateState
import com.example.ui.components.verifySignUpEmailOtpAndUpdateState
import com.example.ui.i18n.DynamicUiStrings
import com.example.ui.i18n.InlineLanguageSelectorBar
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.LightBackground
import com.example.ui.theme.PrimaryTeal
import kotlinx.coroutines.launch

/**
 * Sign up (name, phone, e-mail confirmed by the sign-up e-mail OTP) or sign in (phone or e-mail,
 * confirmed by the mobile OTP or the e-mail OTP), keep me signed in, and the mandatory privacy acceptance.
 */
@Composable
internal fun CustomerJoinGate(s: CustomerAppScreenState, strings: DynamicUiStrings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The repository is remembered, so the same instance serves every send and verify call while
    // this gate stays composed.
    val authRepository = remember { CustomerAuthRepository() }
    // A logout asks for the sign-in tab on the next open.
    val isSignUpTab = remember { mutableStateOf(!MotivationAndPromoManager.forceSignInTabNextOpen) }
    // The fields start from the cached customer details, so a returning customer sees them
    // pre-filled. Each cache value is read once when the state is created; later cache changes do
    // not reach these fields.
    val name = remember { mutableStateOf(MotivationAndPromoManager.cachedCustomerName) }
    val phone = remember { mutableStateOf(MotivationAndPromoManager.cachedCustomerPhone) }
    val email = remember { mutableStateOf(MotivationAndPromoManager.cachedCustomerEmail) }
    // Used only on the sign-in tab, where it may hold either a phone number or an e-mail address.
    val identifier = remember { mutableStateOf("") }
    // Keep me signed in starts on. Privacy acceptance starts off and must be ticked each time this
    // gate is composed.
    val keepSignedIn = remember { mutableStateOf(true) }
    val privacyAccepted = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The emailOtp states are shared by both tabs. On sign-in they also carry the mobile OTP, and
    // emailOtpSentTo records the phone or address the last code was sent to; blank means no code
    // has been sent.
    val emailOtpSending = remember { mutableStateOf(false) }
    val emailOtpSentTo = remember { mutableStateOf("") }
    val emailOtpIsError = remember { mutableStateOf(false) }
    val emailOtpStatus = remember { mutableStateOf("") }
    val emailOtpInput = remember { mutableStateOf("") }
    val emailOtpVerifying = remember { mutableStateOf(false) }
    // Holds the sanitized address that passed verification. Sign-up is allowed only while the
    // e-mail field sanitizes to exactly this value.
    val verifiedOtpEmail = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LightBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("customer_join_gate"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(CUSTOMER_APP_TITLE, color = DeepNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
        Text(strings.topBarSlogan, color = BrandOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        InlineLanguageSelectorBar(accentColor = PrimaryTeal)
        // Index 0 is sign up and 1 is sign in. A switch keeps emailOtpInput and verifiedOtpEmail,
        // so a verified sign-up address is still verified after a round trip to the other tab.
        TabRow(selectedTabIndex = if (isSignUpTab.value) 0 else 1, containerColor = Color.White) {
            // Each tab sends its own code, so a switch forgets the one sent on the other.
            Tab(selected = isSignUpTab.value, onClick = { isSignUpTab.value = true; errorMessage.value = null; emailOtpSentTo.value = ""; emailOtpStatus.value = "" }, text = { Text(strings.joinTabNew) })
            Tab(selected = !isSignUpTab.value, onClick = { isSignUpTab.value = false; errorMessage.value = null; emailOtpSentTo.value = ""; emailOtpStatus.value = "" }, text = { Text(strings.joinTabExist) })
        }
        // The subtitle string is used as a format pattern, with CUSTOMER_APP_TITLE as its
        // argument.
        Text(
            (if (isSignUpTab.value) strings.joinSubtitleSignUp else strings.joinSubtitleSignIn).format(CUSTOMER_APP_TITLE),
            color = DeepNavy,
            style = MaterialTheme.typography.bodyMedium
        )

        if (isSignUpTab.value) {
            JoinField(name, strings.joinNameLabel, strings.joinNamePlaceholder, "join_name")
            JoinField(phone, strings.joinPhoneLabel, strings.joinPhonePlaceholder, "join_phone", KeyboardType.Phone)
            JoinField(email, strings.joinEmailLabel, "", "join_email", KeyboardType.Email)
            // Recomputed from the typed text on each composition. Editing the address after
            // verifying therefore makes emailVerified false again, which re-enables the send
            // button and hides the check mark.
            val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email.value)
            val emailVerified = cleanEmail.isNotBlank() && verifiedOtpEmail.value == cleanEmail
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The send button is disabled while a send is in flight or while the current
                // address is already verified.
                OutlinedButton(
                    enabled = !emailOtpSending.value && !emailVerified,
                    onClick = {
                        if (!QuickDeliverySecurityGuard.isValidEmail(cleanEmail)) {
                            // An invalid address only sets the error. No request is made, and the
                            // sending flag stays false.
                            errorMessage.value = "⚠️ ${strings.joinEmailLabel}"
                        } else {
                            // The sending flag is raised before the launch, which disables the
                            // button. The helper is given this flag and the sent-to, error and
                            // status states, so it can update them with the result.
                            emailOtpSending.value = true
                            scope.launch {
                                sendSignUpEmailOtpAndUpdateState(
                                    context, cleanEmail, "customer", emailOtpSending, emailOtpSentTo,
                                    emailOtpIsError, emailOtpStatus
                                )
                            }
                        }
                    },
                    modifier = Modifier.testTag("join_send_email_otp")
                ) { Text(if (emailOtpSentTo.value.isBlank()) "Send Email OTP" else "Resend Email OTP") }
                if (emailVerified) {
                    Text("✓ $cleanEmail", color = PrimaryTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                }
            }
            // The code row appears only after a code has been sent and while the current address
            // is not yet verified.
            if (emailOtpSentTo.value.isNotBlank() && !emailVerified) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = emailOtpInput.value,
                        onValueChange = { emailOtpInput.value = it.filter { c -> c.isDigit() }.take(6) },
                        label = { Text("Email OTP") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.weight(1f).testTag("join_email_otp")
                    )
                    Button(
                        enabled = !emailOtpVerifying.value,
                        onClick = {
                            // The code field leaves the screen once verified, so it gives up focus first.
                            focusManager.clearFocus()
                            emailOtpVerifying.value = true
                            scope.launch {
                                // The code is checked against emailOtpSentTo, the address it was
                                // sent to, rather than the current field text. The helper is
                                // handed verifiedOtpEmail and errorMessage so it can set them.
                                verifySignUpEmailOtpAndUpdateState(
                                    context, emailOtpSentTo.value, "customer", emailOtpInput, emailOtpVerifying,
                                    verifiedOtpEmail, emailOtpIsError, emailOtpStatus, errorMessage
                                )
                            }
                        },
                        modifier = Modifier.testTag("join_verify_email_otp")
                    ) { Text("Verify OTP") }
                }
            }
        } else {
            // The sign-in identifier is classified only when the send button is tapped.
            JoinField(identifier, strings.joinIdentifierLabel, strings.joinIdentifierPlaceholder, "join_identifier")
            // A phone gets the mobile OTP (the sandbox hands it back and fills it in, as at rider login);
            // an e-mail address gets the e-mail OTP.
            OutlinedButton(
                enabled = !emailOtpSending.value,
                onClick = {
                    val id = identifier.value.trim()
                    emailOtpSending.value = true
                    scope.launch {
                        // A valid phone number goes to requestOtp in sanitized form, together with
                        // the current privacy acceptance and the CUSTOMER role. Any other
                        // identifier takes the e-mail path after sanitizeEmail.
                        if (QuickDeliverySecurityGuard.isValidPhoneNumber(id)) {
                            authRepository.requestOtp(QuickDeliverySecurityGuard.sanitizePhoneNumber(id), privacyAccepted.value, "CUSTOMER")
                                .onSuccess { resp ->
                                    emailOtpSentTo.value = id
                                    // A sandbox code, when one is returned, is placed straight
                                    // into the input. Without one, the input is cleared.
                                    emailOtpInput.value = resp.sandboxOtp ?: ""
                                    emailOtpIsError.value = false
                                    emailOtpStatus.value = "${resp.message} (Sandbox OTP: ${resp.sandboxOtp})"
                                }
                                .onFailure { err ->
                                    emailOtpIsError.value = true
                                    // When the error carries no message, a fixed fallback text is
                                    // used.
                                    emailOtpStatus.value = err.message ?: "Failed to send OTP"
                                }
                            // The phone path lowers the sending flag itself after either outcome.
                            // The e-mail path leaves that to sendSignUpEmailOtpAndUpdateState,
                            // which receives the flag.
                            emailOtpSending.value = false
                        } else {
                            sendSignUpEmailOtpAndUpdateState(
                                context, QuickDeliverySecurityGuard.sanitizeEmail(id), "customer", emailOtpSending, emailOtpSentTo,
                                emailOtpIsError, emailOtpStatus
                            )
                        }
                    }
                },
                modifier = Modifier.testTag("join_signin_send_otp")
            ) { Text(if (emailOtpSentTo.value.isBlank()) "Send OTP" else "Resend OTP") }
            // The code field appears once a code has been sent. It is bound to emailOtpInput, so a
            // sandbox code shows up here already filled in.
            if (emailOtpSentTo.value.isNotBlank()) {
                JoinField(emailOtpInput, "OTP", "", "join_signin_otp", KeyboardType.NumberPassword)
            }
        }
        // Status from either tab's OTP send or verify appears here: red when emailOtpIsError is
        // set, teal otherwise.
        if (emailOtpStatus.value.isNotBlank()) {
            Text(
                emailOtpStatus.value,
                color = if (emailOtpIsError.value) Color(0xFFB91C1C) else PrimaryTeal,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("join_email_otp_status")
            )
        }

        // The whole row is toggleable, so a tap anywhere flips the setting. The Switch has a null
        // handler and only mirrors the value.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .toggleable(value = keepSignedIn.value, role = Role.Switch, onValueChange = { keepSignedIn.value = it })
                .testTag("join_keep_signed_in")
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(strings.joinKeepSignedIn, fontWeight = FontWeight.Bold, color = DeepNavy)
                Text(
                    if (keepSignedIn.value) strings.joinKeepSignedInDesc else strings.joinKeepSignedInDescUnlock,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF64748B)
                )
            }
            Switch(checked = keepSignedIn.value, onCheckedChange = null)
        }

        // As with the switch row, the row handles the tap and the Checkbox only mirrors
        // privacyAccepted.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .toggleable(value = privacyAccepted.value, role = Role.Checkbox, onValueChange = { privacyAccepted.value = it })
                .testTag("join_privacy_checkbox")
        ) {
            Checkbox(checked = privacyAccepted.value, onCheckedChange = null)
            Text(strings.joinPrivacyAgreeLabel, style = MaterialTheme.typography.bodySmall, color = DeepNavy)
        }
        // Only sets the flag; the dialog itself is composed at the end of this function, outside
        // the column.
        TextButton(onClick = { s.showPrivacyDialog.value = true }) {
            Text(if (isSignUpTab.value) strings.joinViewPrivacyLink else strings.joinViewPrivacyInline, color = PrimaryTeal, style = MaterialTheme.typography.labelSmall)
        }
        if (!privacyAccepted.value) {
            Text(strings.joinAgreeWarning, color = BrandOrange, style = MaterialTheme.typography.bodySmall)
        }
        errorMessage.value?.let {
            Text(it, color = Color(0xFFB91C1C), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("join_error"))
        }

        // Submit first stores the first failing check in errorMessage, or null when every check
        // passes. Only a null result goes on to sign in.
        Button(
            onClick = {
                errorMessage.value = if (isSignUpTab.value) {
                    val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email.value)
                    // The checks run in order: privacy, name, phone, e-mail format, then verified
                    // e-mail, and only the first failure is shown. For example, with privacy
                    // unticked and the name blank, only the agree warning appears.
                    when {
                        !privacyAccepted.value -> strings.joinAgreeWarning
                        name.value.isBlank() -> "⚠️ ${strings.joinNamePlaceholder}"
                        !QuickDeliverySecurityGuard.isValidPhoneNumber(phone.value) -> "⚠️ ${strings.joinPhonePlaceholder}"
                        !QuickDeliverySecurityGuard.isValidEmail(cleanEmail) -> "⚠️ ${strings.joinEmailLabel}"
                        verifiedOtpEmail.value != cleanEmail -> "⚠️ Verify the Email OTP sent to $cleanEmail first."
                        else -> null
                    }
                } else {
                    val id = identifier.value.trim()
                    // sentTo is the trimmed identifier when it is a valid phone, or its sanitized
                    // e-mail form otherwise. It must equal emailOtpSentTo, so changing the
                    // identifier after sending fails the check until a new code is sent.
                    val sentTo = if (QuickDeliverySecurityGuard.isValidPhoneNumber(id)) id else QuickDeliverySecurityGuard.sanitizeEmail(id)
                    when {
                        !privacyAccepted.value -> strings.joinAgreeWarning
                        !QuickDeliverySecurityGuard.isValidPhoneNumber(id) && !QuickDeliverySecurityGuard.isValidEmail(id) ->
                            "⚠️ ${strings.joinIdentifierPlaceholder}"
                        emailOtpSentTo.value != sentTo -> "⚠️ Send the OTP to $id first."
                        else -> null
                    }
                }
                if (errorMessage.value == null) {
                    if (isSignUpTab.value) {
                        // Sign-up makes no further call here, because the e-mail was verified
                        // beforehand. The raw field values are passed to completeCustomerSignIn.
                        completeCustomerSignIn(context, s, name.value, phone.value, email.value, keepSignedIn.value, isNewSignUp = true)
                    } else {
                        val id = identifier.value.trim()
                        val isPhone = QuickDeliverySecurityGuard.isValidPhoneNumber(id)
                        // Sign-in verification runs asynchronously, and the account is not opened
                        // until it returns.
                        scope.launch {
                            // The code sent to the phone or e-mail is checked before the account opens.
                            val verified: Result<Any> = if (isPhone) {
                                // A phone is verified through the repository with the trimmed
                                // code. An e-mail is verified against emailOtpSentTo through
                                // MultiPhoneLiveSyncManager.
                                authRepository.verifyOtp(QuickDeliverySecurityGuard.sanitizePhoneNumber(id), emailOtpInput.value.trim(), role = "CUSTOMER")
                            } else {
                                MultiPhoneLiveSyncManager.verifySignUpEmailOtp(context, emailOtpSentTo.value, emailOtpInput.value, "CUSTOMER")
                            }
                            // On failure, the error message is shown and sign-in stops.
                            // completeCustomerSignIn runs only on success.
                            verified.onFailure { errorMessage.value = "⚠️ ${it.message ?: "OTP verification failed"}" }.onSuccess {
                                // The account saved on this phone keeps its name and other contact when it matches.
                                val savedPhone = MotivationAndPromoManager.cachedCustomerPhone
                                val savedEmail = MotivationAndPromoManager.cachedCustomerEmail
                                // The sanitized identifier is compared with the cached phone or
                                // e-mail. For example, signing in by phone with the cached number
                                // keeps the cached name and e-mail, while a different number signs
                                // in with an empty name and an empty e-mail.
                                val matchesSaved = if (isPhone) {
                                    QuickDeliverySecurityGuard.sanitizePhoneNumber(id) == savedPhone
                                } else {
                                    QuickDeliverySecurityGuard.sanitizeEmail(id) == savedEmail
                                }
                                completeCustomerSignIn(
                                    context, s,
                                    name = if (matchesSaved) MotivationAndPromoManager.cachedCustomerName else "",
                                    phone = if (isPhone) id else if (matchesSaved) savedPhone else "",
                                    email = if (!isPhone) id else if (matchesSaved) savedEmail else "",
                                    keepSignedIn = keepSignedIn.value,
                                    isNewSignUp = false
                                )
                            }
                        }
                    }
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
            modifier = Modifier.fillMaxWidth().testTag("join_submit_btn")
        ) {
            Text(if (isSignUpTab.value) strings.joinSignUpBtn else strings.joinSignInBtn, fontWeight = FontWeight.Bold)
        }
    }
    // The privacy dialog is composed over the gate whenever s.showPrivacyDialog is set, and its
    // dismiss clears that flag.
    if (s.showPrivacyDialog.value) {
        CustomerPrivacyTermsDialog(strings) { s.showPrivacyDialog.value = false }
    }
}

/**
 * A single-line field bound directly to the given state. A blank placeholder passes null, so no
 * placeholder is drawn.
 */
@Composable
private fun JoinField(
    state: MutableState<String>,
    label: String,
    placeholder: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = if (placeholder.isNotBlank()) ({ Text(placeholder) }) else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * Signs the customer in for this session; with keep me signed in the login is also saved to the
 * phone's storage, where restoreSavedLoginFromPhoneStorage finds it on the next start.
 */
internal fun completeCustomerSignIn(
    context: Context,
    s: CustomerAppScreenState,
    name: String,
    phone: String,
    email: String,
    keepSignedIn: Boolean,
    isNewSignUp: Boolean
) {
    // With keep signed in, the values go through grantPhoneStorageAndSaveLogin with storage
    // allowed. Otherwise they are sanitized and set directly on the cache fields, with the name
    // limited by maxLength 80.
    if (keepSignedIn) {
        MotivationAndPromoManager.grantPhoneStorageAndSaveLogin(context, "customer", name, phone, email, storageAllowed = true)
    } else {
        MotivationAndPromoManager.cachedCustomerName = QuickDeliverySecurityGuard.sanitizeText(name, maxLength = 80)
        MotivationAndPromoManager.cachedCustomerPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone)
        MotivationAndPromoManager.cachedCustomerEmail = QuickDeliverySecurityGuard.sanitizeEmail(email)
    }
    // forceSignInTabNextOpen is cleared here, so the next open of the gate starts on the sign-up
    // tab again.
    MotivationAndPromoManager.customerAuthenticatedInSession = true
    MotivationAndPromoManager.lastAuthWasNewSignUp = isNewSignUp
    MotivationAndPromoManager.forceSignInTabNextOpen = false
    // The screen state is copied from the cache rather than from the arguments, so it holds
    // whatever the save or sanitizing produced. isSignedIn is set last, after every value is in
    // place.
    s.customerName.value = MotivationAndPromoManager.cachedCustomerName
    s.customerPhone.value = MotivationAndPromoManager.cachedCustomerPhone
    s.customerEmail.value = MotivationAndPromoManager.cachedCustomerEmail
    s.isSignedIn.value = true
}

/** Location, camera and notifications, asked for once after joining. */
@Composable
internal fun CustomerPermissionsStep(s: CustomerAppScreenState, strings: DynamicUiStrings) {
    // Collected as state, so the rows below update when a permission is granted or revoked.
    val permissionsStatus by AppPermissionManager.permissionsState.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LightBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("customer_permissions_step"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(strings.permTitle, color = DeepNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        Text(strings.permSubtitle.format(CUSTOMER_APP_TITLE), color = Color(0xFF64748B), style = MaterialTheme.typography.bodyMedium)
        // Shows one row per permission, in the order location, camera and notifications.
        listOf(
            strings.permLocationTitle to permissionsStatus.locationGranted,
            strings.permCameraTitle to permissionsStatus.cameraGranted,
            strings.permNotifTitle to permissionsStatus.notificationsGranted
        ).forEach { (title, granted) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (granted) "✅" else "⬜", modifier = Modifier.padding(end = 8.dp))
                Text(title, color = DeepNavy, fontWeight = FontWeight.SemiBold)
            }
        }
        // hideWhenAllGranted is false, so the control card stays visible even after every
        // permission is granted.
        RuntimePermissionsControlCard(accentColor = PrimaryTeal, hideWhenAllGranted = false, testTagPrefix = "customer_permissions_card")
        // Continue marks the step done whatever the current grant state.
        Button(
            onClick = { s.permissionsStepDone.value = true },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
            modifier = Modifier.fillMaxWidth().testTag("customer_permissions_continue")
        ) {
            Text(strings.permGrantAllBtn, fontWeight = FontWeight.Bold)
        }
    }
}
