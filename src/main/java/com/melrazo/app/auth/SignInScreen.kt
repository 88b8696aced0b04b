/*
 * Runs the VAULT sign-in and sign-up flow as one Compose screen. All state lives in remembered
 * variables inside SignInScreen, and the private composables below only receive values and
 * callbacks. The user picks a mode and fills either the identifier form or the sign-up form. A
 * coroutine then asks AuthSession to send a code or create the account; on success the identifier
 * is stored in pendingIdentity and the step switches to Code. CodeStep verifies against that
 * stored identifier, can resend, or can move delivery to email once a timed flag allows it.
 * Failures show session.lastError first, then the exception message, then a fixed text.
 */
package com.melrazo.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultBrandLockup
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultPalette
import com.melrazo.app.ui.theme.vaultBackdrop
import com.melrazo.app.ui.theme.vaultCard
import com.melrazo.app.ui.theme.vaultSelectionSurface
import com.melrazo.app.ui.theme.vaultTextFieldColors
import com.melrazo.app.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * VAULT sign-in and sign-up screen: an identifier entry step, followed by a six-digit code step.
 */

/** Login identifier → the request `identifier` (handle or phone, as typed). */
internal fun activeLoginIdentifier(idKind: IdKind, handle: String, phone: String): String =
    if (idKind == IdKind.Handle) handle else phone

/** Normalise a phone to E.164: a number already starting with `+` is kept, otherwise the country code is prefixed to its digits. */
internal fun phoneE164(phone: String, countryCode: String): String {
    // Trimming first means a number typed with leading spaces before its + still counts as already
    // international.
    val t = phone.trim()
    // Returned as typed apart from the trim, so "+44 20 7946" keeps its inner spaces.
    if (t.startsWith("+")) return t
    // Keeps only digits, so "(555) 123-4567" becomes "5551234567".
    val digits = t.filter { it.isDigit() }
    // Accepts the code with or without a plus: "1" and " +1 " both give "+1", and an empty code
    // gives just "+".
    val cc = countryCode.trim().let { if (it.startsWith("+")) it else "+$it" }
    // Example: phone "(555) 123-4567" with code "1" gives "+15551234567". An empty phone returns
    // the code alone.
    return cc + digits
}

/**
 * Holds every piece of auth state and hands slices of it to SignInEntry, SignUpEntry and CodeStep.
 * State survives recomposition through remember, but not leaving the composition.
 */
@Composable
fun SignInScreen(session: AuthSession) {
    // Colours come from the composition local, read both through palette.tokens and through direct
    // palette fields such as red and gold.
    val palette = LocalVaultPalette.current
    // The scope is tied to this composition, so a request still in flight is cancelled if the
    // screen leaves composition, and its result never reaches the state below.
    val scope = rememberCoroutineScope()

    // Mode and step together choose the body. Entry with SignIn shows SignInEntry, Entry with any
    // other mode shows SignUpEntry, and Code shows CodeStep whatever the mode.
    var mode by remember { mutableStateOf(AuthMode.SignIn) }
    var step by remember { mutableStateOf(AuthStep.Entry) }

    // Handle and phone keep separate values, so switching the tab doesn't lose what was typed in
    // the other field. Only the one that idKind selects is sent.
    var idKind by remember { mutableStateOf(IdKind.Handle) }
    var handle by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var codeChannel by remember { mutableStateOf("") }   // "sms", "email" or "magic"
    // Holds digits only, because onCodeChange filters every edit before storing it.
    var code by remember { mutableStateOf("") }
    // Confirmation text shown above the code field; when it is blank, CodeStep shows nothing
    // there.
    var sentTo by remember { mutableStateOf("") }

    // Sign-up fields. `refereeHandle` is the handle of the active VAULT member who referred this person.
    var signUpHandle by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Starts as "+1". It is sent trimmed and is also folded into the normalised phone by
    // phoneE164.
    var countryCode by remember { mutableStateOf("+1") }
    var phoneNumber by remember { mutableStateOf("") }
    var refereeHandle by remember { mutableStateOf("") }

    // One flag shared by the first request, sign-up, resend and email fallback. While any of these
    // is running, the buttons and links of the others are disabled too.
    var sending by remember { mutableStateOf(false) }
    // Kept apart from sending, so verifying only disables the sign-in button and not the resend
    // links.
    var verifying by remember { mutableStateOf(false) }
    // Null hides the red message. Every field edit and every new request clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Held between request and verify: `pendingIdentity` is the identifier the code was requested for.
    var pendingIdentity by remember { mutableStateOf("") }
    // Gates the "Send by email instead" link in CodeStep, which only appears for the sms channel.
    var emailFallbackReady by remember { mutableStateOf(false) }
    // When true, the effect below marks the email fallback ready at once. Each successful request
    // resets it to false.
    var smsDispatchFailed by remember { mutableStateOf(false) }

    // Email fallback: offered at once for email or a failed SMS dispatch, otherwise 25 s after an SMS was sent.
    LaunchedEffect(step, codeChannel, smsDispatchFailed) {
        // Outside the code step the effect does nothing, and the flag keeps whatever value it last
        // had.
        if (step != AuthStep.Code) return@LaunchedEffect
        // A channel other than "email" or "sms", such as "magic", matches neither branch and
        // leaves the flag as the request handler set it.
        if (codeChannel == "email") {
            emailFallbackReady = true
        } else if (codeChannel == "sms") {
            if (smsDispatchFailed) {
                emailFallbackReady = true
            } else {
                // Reset before waiting so the link stays hidden during the delay. A change to
                // step, codeChannel or smsDispatchFailed cancels the wait and restarts the effect.
                // For example, switching to email after 10 s takes the email branch at once.
                emailFallbackReady = false
                // Waits 25 000 ms, then shows the link unless the effect was restarted first.
                delay(25_000)
                emailFallbackReady = true
            }
        }
    }

    // The backdrop comes before the inset padding, so it fills behind the system bars while the
    // content stays clear of them.
    Box(
        modifier = Modifier.fillMaxSize().vaultBackdrop(palette.tokens).windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 592 dp for wide screens. The padding comes after verticalScroll, so
        // it sits inside the scrolling content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 592.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VaultBrandLockup()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .vaultCard(palette.tokens, raised = true, radius = 26f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Adds one tab for each AuthMode, in enum order. A tap goes back to Entry and
                // clears code and error, but keeps typed fields and pendingIdentity.
                AuthMode.values().forEach { m ->
                    val selected = mode == m
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { mode = m; step = AuthStep.Entry; code = ""; error = null }
                            .vaultSelectionSurface(palette.tokens, selected, 16f)
                            .padding(vertical = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only SignIn gets "Member login"; any other mode is labelled "Create
                        // account".
                        Text(
                            if (m == AuthMode.SignIn) "Member login" else "Create account",
                            color = if (selected) palette.tokens.text else palette.tokens.text2,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // A 1 dp divider between the tabs and the body.
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.tokens.edge))
            // The 16 dp spacedBy here also spaces the children that the entry and code composables
            // emit, because they add no container of their own.
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 52 dp badge; clip, gradient and border all use the same 16 dp rounded shape so
                // their edges line up.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(listOf(palette.tokens.selectionFillStart, palette.tokens.selectionFillEnd)),
                            RoundedCornerShape(16.dp),
                        )
                        .border(1.dp, palette.tokens.selectionEdge, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Lock icon for sign-in, sparkles otherwise. It is decorative, so
                    // contentDescription is null.
                    Icon(
                        painter = painterResource(if (mode == AuthMode.SignIn) R.drawable.lucide_lock else R.drawable.lucide_sparkles),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = palette.tokens.gold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (mode == AuthMode.SignIn) "Welcome back" else "Create your VAULT identity",
                        color = palette.tokens.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        if (mode == AuthMode.SignIn)
                            "Choose how VAULT should find your membership."
                        else
                            "Tell us about you and the VAULT member who referred you.",
                        color = palette.tokens.text2,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            // The explanatory card appears only on the sign-in entry step.
            if (mode == AuthMode.SignIn && step == AuthStep.Entry) {
                Text(
                    "Your VAULT identity connects private messages, calls, and optional AI tools. " +
                        "You decide where every fresh six-digit code is delivered.",
                    color = palette.tokens.text2,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .vaultCard(palette.tokens)
                        .padding(14.dp),
                )
            }
            when {
                // Branch order matters: the next branch tests only step == Entry and relies on
                // this one having already taken SignIn.
                step == AuthStep.Entry && mode == AuthMode.SignIn -> SignInEntry(
                    palette = palette,
                    kind = idKind, onKindChange = { idKind = it; error = null },
                    handleValue = handle, onHandleChange = { handle = it; error = null },
                    phoneValue = phone, onPhoneChange = { phone = it; error = null },
                    sending = sending,
                    onSend = {
                        error = null
                        sending = true
                        scope.launch {
                            // The identifier is read when the coroutine runs, from whichever field
                            // idKind selects.
                            val identifier = activeLoginIdentifier(idKind, handle, phone)
                            // runCatching turns a thrown error into a failed Result. Only the
                            // reply's channel is kept.
                            val r = runCatching { session.requestLoginOTP(identifier).channel }
                            // Cleared before the branch so the button re-enables whether the
                            // request succeeded or failed.
                            sending = false
                            if (r.isSuccess) {
                                val channel = r.getOrNull()!!
                                // Saved so that verify, and resend in sign-up mode, use the exact
                                // identifier the code went to.
                                pendingIdentity = identifier
                                codeChannel = channel
                                smsDispatchFailed = false
                                // An email delivery shows the fallback state at once. For anything
                                // else it stays false until the effect's timer finishes.
                                emailFallbackReady = channel == "email"
                                // Every channel other than "email", including "magic", gets the
                                // texted-code message.
                                sentTo = if (channel == "email") "We emailed a 6-digit code — check your inbox." else "We texted a 6-digit code — check your phone."
                                // Moving to Code starts the fallback effect above.
                                step = AuthStep.Code
                            } else error = session.lastError ?: r.exceptionOrNull()?.message ?: "Couldn't send the code"
                        }
                    },
                )

                // Reached only in sign-up mode, because sign-in entry was matched by the branch
                // above.
                step == AuthStep.Entry -> SignUpEntry( // mode == SignUp
                    palette = palette,
                    handleValue = signUpHandle, onHandleChange = { signUpHandle = it; error = null },
                    firstName = firstName, onFirstNameChange = { firstName = it; error = null },
                    lastName = lastName, onLastNameChange = { lastName = it; error = null },
                    email = email, onEmailChange = { email = it; error = null },
                    countryCode = countryCode, onCountryCodeChange = { countryCode = it; error = null },
                    phoneNumber = phoneNumber, onPhoneNumberChange = { phoneNumber = it; error = null },
                    refereeHandle = refereeHandle, onRefereeChange = { refereeHandle = it; error = null },
                    sending = sending,
                    onSubmit = {
                        error = null
                        sending = true
                        scope.launch {
                            // Works on the raw inputs because phoneE164 trims them itself. The
                            // server receives the country code and this normalised form.
                            val phoneE164 = phoneE164(phoneNumber, countryCode)
                            // Every text field is trimmed before sending, and the referee handle
                            // is sent as referral.
                            val r = runCatching { session.signUp(
                                handle = signUpHandle.trim(),
                                firstName = firstName.trim(), lastName = lastName.trim(),
                                email = email.trim(), phone = phoneE164,
                                countryCode = countryCode.trim(),
                                referral = refereeHandle.trim(),
                            ) }
                            // Cleared before the branch, as in the sign-in request, so the submit
                            // button comes back on both outcomes.
                            sending = false
                            if (r.isSuccess) {
                                // After sign-up the code is always emailed; the new handle is the
                                // identity for verify and resend.
                                pendingIdentity = r.getOrNull()!!.handle ?: signUpHandle.trim()
                                // The channel is set to email here without reading one from the
                                // reply. Since CodeStep only offers the email link for sms, the
                                // link stays hidden.
                                codeChannel = "email"
                                smsDispatchFailed = false
                                emailFallbackReady = true
                                sentTo = "We emailed a 6-digit code — check your inbox."
                                step = AuthStep.Code
                            } else error = session.lastError ?: r.exceptionOrNull()?.message ?: "Couldn't create account"
                        }
                    },
                )

                else -> CodeStep(
                    palette = palette,
                    channel = codeChannel,
                    sentTo = sentTo,
                    codeValue = code,
                    onCodeChange = { code = it.filter(Char::isDigit).take(10); error = null },
                    verifying = verifying,
                    onVerify = {
                        error = null
                        verifying = true
                        scope.launch {
                            // Sends the identity stored at request time together with the filtered
                            // code. On success the session itself moves to SignedIn.
                            val ok = session.verifyLoginOTP(pendingIdentity, code)
                            // Cleared as soon as the call returns, whatever its result.
                            verifying = false
                            // A false result shows lastError, or a fixed text when that is null.
                            if (!ok) error = session.lastError ?: "Verification failed"
                        }
                    },
                    onBack = { step = AuthStep.Entry; code = ""; error = null },
                    onResend = {
                        error = null
                        sending = true
                        scope.launch {
                            // In sign-in mode the identifier is rebuilt from the current handle or
                            // phone field; in sign-up mode the stored handle is used.
                            val identifier = if (mode == AuthMode.SignIn) activeLoginIdentifier(idKind, handle, phone) else pendingIdentity
                            // Called without a channel argument, so the session picks the delivery
                            // channel.
                            val r = runCatching { session.requestLoginOTP(identifier) }
                            sending = false
                            // Only the message changes; codeChannel stays the same, so the
                            // fallback timer isn't restarted.
                            if (r.isSuccess) { sentTo = if (r.getOrNull()!!.channel == "email") "Resent — check your inbox." else "Resent — check your phone." }
                            else error = session.lastError ?: r.exceptionOrNull()?.message ?: "Couldn't resend"
                        }
                    },
                    onSendByEmail = {
                        error = null
                        sending = true
                        scope.launch {
                            val identifier = if (mode == AuthMode.SignIn) activeLoginIdentifier(idKind, handle, phone) else pendingIdentity
                            // Explicitly asks for email delivery.
                            val r = runCatching { session.requestLoginOTP(identifier, "email") }
                            sending = false
                            if (r.isSuccess) {
                                // Changing the channel restarts the effect, which marks the
                                // fallback ready. CodeStep then hides the sms-only links.
                                codeChannel = "email"
                                sentTo = "We emailed a 6-digit code — check your inbox."
                            } else error = session.lastError ?: r.exceptionOrNull()?.message ?: "Couldn't send email"
                        }
                    },
                    sending = sending,
                    emailFallbackReady = emailFallbackReady,
                )
            }
            // Shown under whichever step is active, so each request's failure appears in the same
            // place.
            error?.let { Text(it, color = palette.red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp)) }
            }
        }
            // Bottom spacing after the card inside the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Holds no state. It emits the tab toggle, one field and the button straight into the caller's
 * Column.
 */
@Composable
private fun SignInEntry(
    palette: VaultPalette,
    kind: IdKind,
    onKindChange: (IdKind) -> Unit,
    handleValue: String, onHandleChange: (String) -> Unit,
    phoneValue: String, onPhoneChange: (String) -> Unit,
    sending: Boolean,
    onSend: () -> Unit,
) {
    // A segmented toggle: a bordered field-coloured track, with the active option drawn as a
    // selection surface.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, palette.tokens.edge, RoundedCornerShape(14.dp))
            .background(palette.tokens.field)
            .padding(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The explicit list fixes the order as Handle, then Phone.
        listOf(IdKind.Handle, IdKind.Phone).forEach { k ->
            val active = kind == k
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onKindChange(k) }
                    .vaultSelectionSurface(palette.tokens, active, 10f)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (k == IdKind.Handle) "@HANDLE" else "PHONE",
                    color = if (active) palette.tokens.text else palette.tokens.text2,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                )
            }
        }
    }
    // Only the selected field is shown; the other value stays in the parent state.
    if (kind == IdKind.Handle) {
        VaultField(handleValue, onHandleChange, "Handle", "@yourhandle", palette, KeyboardType.Ascii)
    } else {
        VaultField(phoneValue, onPhoneChange, "Phone number", "+15551234567", palette, KeyboardType.Phone)
    }
    // While sending, the button is disabled and shows a spinner in place of its label.
    PrimaryButton(if (sending) "SENDING CODE…" else "SEND CODE", sending, palette, onSend)
}

/**
 * Passes raw values up. Trimming and phone normalisation happen in the parent's onSubmit, and the
 * handle rule appears only as placeholder text.
 */
@Composable
private fun SignUpEntry(
    palette: VaultPalette,
    handleValue: String, onHandleChange: (String) -> Unit,
    firstName: String, onFirstNameChange: (String) -> Unit,
    lastName: String, onLastNameChange: (String) -> Unit,
    email: String, onEmailChange: (String) -> Unit,
    countryCode: String, onCountryCodeChange: (String) -> Unit,
    phoneNumber: String, onPhoneNumberChange: (String) -> Unit,
    refereeHandle: String, onRefereeChange: (String) -> Unit,
    sending: Boolean,
    onSubmit: () -> Unit,
) {
    // Muted helper text, drawn with primaryText at reduced alpha.
    Text("Create your VAULT account. Required fields go through SMS / email verification.",
        color = palette.primaryText.copy(alpha = 0.55f), fontSize = 11.sp)
    VaultField(handleValue, onHandleChange, "Handle", "@yourhandle (3–20 lowercase / digits / _)", palette, KeyboardType.Ascii)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row between first and last name.
        VaultField(firstName, onFirstNameChange, "First name", "First name", palette, KeyboardType.Text, Modifier.weight(1f))
        VaultField(lastName, onLastNameChange, "Last name", "Last name", palette, KeyboardType.Text, Modifier.weight(1f))
    }
    VaultField(email, onEmailChange, "Email", "you@example.com", palette, KeyboardType.Email)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The country code has a fixed 90 dp width. VaultField's later fillMaxWidth stays within
        // that, so the field is 90 dp wide.
        VaultField(countryCode, onCountryCodeChange, "Code", "+1", palette, KeyboardType.Phone, Modifier.width(90.dp))
        VaultField(phoneNumber, onPhoneNumberChange, "Phone number", "555 555 5555", palette, KeyboardType.Phone, Modifier.weight(1f))
    }
    VaultField(refereeHandle, onRefereeChange, "Referee handle", "@handle of an active VAULT member", palette, KeyboardType.Ascii)
    // Shares the parent's sending flag, so a second submit can't start while one is in flight.
    PrimaryButton(if (sending) "CREATING ACCOUNT…" else "CREATE & SEND CODE", sending, palette, onSubmit)
    Text("By signing up you agree that VAULT is in beta. We're not a substitute for licensed professionals.",
        color = palette.primaryText.copy(alpha = 0.4f), fontSize = 10.sp)
}

/**
 * The resend and email callbacks are optional; when both are null the whole link row is left out.
 */
@Composable
private fun CodeStep(
    palette: VaultPalette, channel: String, sentTo: String,
    codeValue: String, onCodeChange: (String) -> Unit,
    verifying: Boolean,
    onVerify: () -> Unit,
    onBack: () -> Unit,
    onResend: (() -> Unit)? = null, onSendByEmail: (() -> Unit)? = null,
    sending: Boolean = false, emailFallbackReady: Boolean = false,
) {
    // The "magic" channel shows a demo header and also hides the resend row below.
    Text(
        if (channel == "magic") "DEMO ACCOUNT" else "ENTER THE CODE",
        color = palette.gold.copy(alpha = 0.85f), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
    )
    // A blank sentTo means no confirmation line is shown.
    if (sentTo.isNotBlank()) Text(sentTo, color = palette.primaryText.copy(alpha = 0.7f), fontSize = 13.sp)
    // Opens a numeric password keyboard. The parent keeps only digits, up to ten characters.
    OutlinedTextField(
        value = codeValue, onValueChange = onCodeChange,
        label = { Text("Code") },
        placeholder = { Text("123456", color = palette.dimText) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = vaultTextFieldColors(palette.tokens),
        modifier = Modifier.width(220.dp),
    )
    // The label reads "SIGN IN" in both modes.
    PrimaryButton(if (verifying) "VERIFYING…" else "SIGN IN", verifying, palette, onVerify)
    // The link row needs a channel other than "magic" and at least one callback.
    if (channel != "magic" && (onResend != null || onSendByEmail != null)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier.padding(top = 4.dp)) {
            // The resend link stays visible but can't be clicked while any request is sending.
            if (onResend != null) {
                Text(
                    if (sending) "Sending…" else "Resend code",
                    color = palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !sending, onClick = onResend).padding(4.dp),
                )
            }
            // The email link needs the sms channel and a ready fallback. For the email channel
            // neither branch matches, so only Resend appears.
            if (onSendByEmail != null && channel == "sms" && emailFallbackReady) {
                Text("·", color = palette.primaryText.copy(alpha = 0.35f), fontSize = 12.sp)
                Text(
                    "Send by email instead",
                    color = palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !sending, onClick = onSendByEmail).padding(4.dp),
                )
            } else if (channel == "sms" && !emailFallbackReady) {
                // During the sms wait this notice stands in for the email link.
                Text("·", color = palette.primaryText.copy(alpha = 0.35f), fontSize = 12.sp)
                Text(
                    "Email option available shortly",
                    color = palette.primaryText.copy(alpha = 0.45f), fontSize = 11.sp,
                )
            }
        }
    }
    // Back runs onBack, which returns to Entry and clears code and error but keeps the typed
    // fields.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable(onClick = onBack).padding(8.dp),
    ) {
        Icon(
            painter = painterResource(R.drawable.lucide_chevron_left),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = palette.primaryText.copy(alpha = 0.55f),
        )
        Spacer(Modifier.width(5.dp))
        Text("Back", color = palette.primaryText.copy(alpha = 0.55f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The caller's modifier comes before fillMaxWidth, so a weight or fixed width applied by the
 * caller sets the size first.
 */
@Composable
private fun VaultField(
    value: String, onValueChange: (String) -> Unit, label: String, placeholder: String,
    palette: VaultPalette, keyboard: KeyboardType, modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 12.sp) },
        placeholder = { Text(placeholder, color = palette.dimText, fontSize = 13.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = vaultTextFieldColors(palette.tokens),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * When busy, the button is disabled and shows an 18 dp spinner in place of the text. The label is
 * still passed to VaultButton.
 */
@Composable
private fun PrimaryButton(text: String, busy: Boolean, palette: VaultPalette, onClick: () -> Unit) {
    VaultButton(
        label = text,
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.height(18.dp), color = palette.tokens.textOnGold, strokeWidth = 2.dp)
        } else {
            Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
