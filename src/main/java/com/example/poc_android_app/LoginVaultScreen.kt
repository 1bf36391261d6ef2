/*
 * Unlocks the app behind a splash and exit animation, chiefly by a one-time code sent to an email
 * address. All state lives in remembered values: Animatable values drive the medal intro, the
 * vault fade-in and the closing card fade, glow and vortex, while mutable states hold the email,
 * the code, the sent flag, the busy and unlocking flags and the error text. Effects keyed on the
 * splash phase, the pending magic unlock and the sent flag relaunch their coroutines whenever
 * those values change. A successful code check saves the session and ends in playVortexAndEnter,
 * which animates and then calls onUnlockSuccess.
 */
package com.example.poc_android_app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Karte ausfaden, Portal leuchten lassen, Vortex abspielen, dann [onUnlockSuccess]. */
internal fun playVortexAndEnter(
    coroutineScope: CoroutineScope,
    onUnlockSuccess: () -> Unit,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    portalGlow: Animatable<Float, AnimationVector1D>,
    vortexProgress: Animatable<Float, AnimationVector1D>,
) {
    // The card fade runs to the end first; the glow then runs in a child coroutine beside the
    // vortex, and onUnlockSuccess follows as soon as the vortex returns, without waiting for the
    // glow.
    coroutineScope.launch {
        cardFadeCoroutine(cardAlpha)
        launch { portalGlowCoroutine(portalGlow) }
        vortexProgressCoroutine(vortexProgress)
        onUnlockSuccess()
    }
}

/** The server's "detail" of a failed call, else its body or message. */
internal fun serverErrorText(e: Exception): String {
    // Only a retrofit HttpException carries a body; any other exception leaves body null.
    val body = (e as? HttpException)?.response()?.errorBody()?.string()
    // A body with no "detail" key, or one that is not a JSON object, throws inside runCatching and
    // yields null, so the raw body is used instead.
    val detail = body?.let { runCatching { JsonParser.parseString(it).asJsonObject.get("detail").asString }.getOrNull() }
    // For example, a body of {"detail":"Invalid code"} gives "Invalid code", and a network failure
    // with no body gives its message.
    return detail ?: body ?: e.message ?: ""
}

@Composable
fun LoginVaultScreen(onUnlockSuccess: () -> Unit) {
    val context = LocalContext.current
    val activity = remember(context) { context.findFragmentActivity() }
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    // Read on each composition and used only for the two button labels; the field labels stay
    // fixed.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"

    // Starts on the medal intro; splashTimelineCoroutine gets this state to move it on.
    val splashPhaseState = remember { mutableStateOf(SplashPhase.MEDAL_INTRO) }
    val medalRotationY = remember { Animatable(0f) }
    val introFadeOut = remember { Animatable(1f) }
    val vaultFadeIn = remember { Animatable(0f) }
    val cardAlpha = remember { Animatable(1f) }
    val portalGlow = remember { Animatable(0f) }
    val vortexProgress = remember { Animatable(0f) }

    // The field starts with the email saved from the last session.
    val emailState = remember { mutableStateOf(CatalogPreferences.getCollectorEmail(context)) }
    val codeState = remember { mutableStateOf("") }
    val otpSentState = remember { mutableStateOf(false) }
    val isUnlockingState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    // Both are read once on first composition and handed to the coroutines below, which receive
    // them as state.
    val hasSavedSessionState = remember { mutableStateOf(CatalogPreferences.hasActiveSession(context)) }
    val savedCollectorIdState = remember { mutableStateOf(CatalogPreferences.getCollectorId(context)) }

    // Keyed on Unit, so this runs once per entry into composition, and the splash starts only
    // after initBillingPrefs returns.
    LaunchedEffect(Unit) {
        CatalogPreferences.initBillingPrefs(context)
        splashTimelineCoroutine(medalRotationY, introFadeOut, vaultFadeIn, splashPhaseState)
    }
    // Each change of the splash phase cancels the running coroutine and starts a new one with the
    // new phase.
    LaunchedEffect(splashPhaseState.value) {
        biometricPromptCoroutine(
            activity, context, splashPhaseState, hasSavedSessionState, errorMessageState, focusManager,
            isUnlockingState, coroutineScope, onUnlockSuccess, cardAlpha, portalGlow, vortexProgress,
        )
    }
    // The key is read at composition; a changed value cancels and relaunches the coroutine.
    LaunchedEffect(CatalogPreferences.pendingMagicUnlock) {
        pendingMagicUnlockCoroutine(
            context, isUnlockingState, hasSavedSessionState, savedCollectorIdState, emailState,
            coroutineScope, onUnlockSuccess, cardAlpha, portalGlow, vortexProgress,
        )
    }
    // Flipping the sent flag, in either direction, cancels and restarts this coroutine.
    LaunchedEffect(otpSentState.value) {
        magicLinkPollCoroutine(
            context, emailState, otpSentState, isUnlockingState, coroutineScope, onUnlockSuccess,
            cardAlpha, portalGlow, vortexProgress,
        )
    }

    fun requestCode() = coroutineScope.launch {
        busyState.value = true
        errorMessageState.value = ""
        try {
            // Only surrounding spaces are dropped from the sent email; the field keeps what was
            // typed.
            NetworkClient.api.requestOtp(OtpRequestPayload(emailState.value.trim()))
            // Set only after the request succeeds; it swaps the email field for the code field and
            // restarts the poll effect.
            otpSentState.value = true
        } catch (e: Exception) {
            errorMessageState.value = serverErrorText(e)
        } finally {
            busyState.value = false
        }
    }

    fun verifyCode() = coroutineScope.launch {
        busyState.value = true
        errorMessageState.value = ""
        try {
            val res = NetworkClient.api.verifyOtp(
                OtpVerifyPayload(
                    emailState.value.trim(),
                    codeState.value.trim(),
                    CatalogPreferences.getDeviceInfo(),
                    CatalogPreferences.APP_VERSION_STRING,
                )
            )
            // The session is stored before the animation starts, so it is saved by the time
            // onUnlockSuccess runs; a throw here or in the report shows the error and leaves the
            // buttons usable again.
            CatalogPreferences.saveCollectorSession(
                context, res.collectorId, res.email, res.accessToken, res.subscriptionTier, res.freeScansRemaining,
            )
            CatalogPreferences.reportAppSessionAndUpdate(context)
            focusManager.clearFocus()
            // This flag is never reset here, so both buttons stay disabled after busy clears in
            // finally.
            isUnlockingState.value = true
            // This returns at once after launching, so finally clears busy while the animation is
            // still running.
            playVortexAndEnter(coroutineScope, onUnlockSuccess, cardAlpha, portalGlow, vortexProgress)
        } catch (e: Exception) {
            errorMessageState.value = serverErrorText(e)
        } finally {
            busyState.value = false
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The glow circle sits behind everything and is invisible until portalGlow rises above 0.
        Box(
            Modifier
                .size(240.dp)
                .alpha(portalGlow.value)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.3f), CircleShape)
        )
        // Any phase other than the medal intro shows the vault form.
        if (splashPhaseState.value == SplashPhase.MEDAL_INTRO) {
            Icon(
                Icons.Filled.MilitaryTech,
                contentDescription = stringResource(R.string.app_name),
                tint = GoldAccent,
                modifier = Modifier
                    .size(120.dp)
                    .alpha(introFadeOut.value)
                    .graphicsLayer { rotationY = medalRotationY.value },
            )
        } else {
            // The two fades multiply: with vaultFadeIn at 1 and cardAlpha at 0.5 the form is half
            // transparent, and either at 0 hides it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .alpha(vaultFadeIn.value * cardAlpha.value)
                    .graphicsLayer {
                        // At progress 0.5 the form is half size and turned 180°; at 1 it shrinks
                        // to nothing after a full turn.
                        scaleX = 1f - vortexProgress.value
                        scaleY = 1f - vortexProgress.value
                        rotationZ = 360f * vortexProgress.value
                    },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.settings_vault_title), color = GoldAccent)
                if (!otpSentState.value) {
                    OutlinedTextField(
                        value = emailState.value,
                        onValueChange = { emailState.value = it },
                        label = { Text("E-Mail") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Disabled while a request is running and for good once unlocking has begun.
                    Button(onClick = { requestCode() }, enabled = !busyState.value && !isUnlockingState.value) {
                        Text(if (isGerman) "Code anfordern" else "Request code")
                    }
                } else {
                    // After a code is sent the email is only shown, not editable.
                    Text(emailState.value)
                    OutlinedTextField(
                        value = codeState.value,
                        onValueChange = { codeState.value = it },
                        label = { Text("Code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(onClick = { verifyCode() }, enabled = !busyState.value && !isUnlockingState.value) {
                        Text(if (isGerman) "Entriegeln" else "Unlock")
                    }
                }
                // Both actions clear this text when they start, so an old error disappears on each
                // new try.
                if (errorMessageState.value.isNotBlank()) {
                    Text(errorMessageState.value, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
