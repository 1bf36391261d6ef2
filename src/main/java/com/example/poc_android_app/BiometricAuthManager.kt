/*
 * Checks whether a strong biometric or a device credential can authenticate, then shows the system
 * prompt for them. isBiometricAvailable turns the BiometricManager result into a flag and a German
 * message, and promptBiometricAuth routes prompt outcomes to the caller's callbacks. Both use the
 * same authenticator set, so the check matches what the prompt accepts.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuthManager {

    /**
     * Prüft die Verfügbarkeit der Biometrie / Gerätesperre auf dem Endgerät.
     */
    fun isBiometricAvailable(context: Context): Pair<Boolean, String> {
        val biometricManager = BiometricManager.from(context)
        // BIOMETRIC_STRONG or DEVICE_CREDENTIAL lets a PIN, pattern or password succeed when no
        // strong biometric is enrolled.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

        when (biometricManager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                return Pair(true, "Biometrie verfügbar")
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                return Pair(false, "Kein biometrischer Sensor vorhanden")
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                return Pair(false, "Biometrie-Sensor derzeit nicht verfügbar")
            }
            // With the combined authenticators, this result means nothing usable is enrolled,
            // which matches the message about biometrics or PIN.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                return Pair(false, "Keine Biometrie oder PIN im System hinterlegt")
            }
            else -> {
                return Pair(false, "Biometrische Authentifizierung nicht möglich")
            }
        }
    }

    /**
     * Startet den System-Sperrbildschirm (Fingerabdruck, Gesichtsscan, PIN).
     */
    fun promptBiometricAuth(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Callbacks run on the main executor, so onSuccess and onError can touch the UI directly.
        val executor = ContextCompat.getMainExecutor(activity)

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("MilDex Archiv Entriegeln")
            .setSubtitle("Biometrische Authentifizierung")
            .setDescription("Bestätige deine Identität per Fingerabdruck, Gesichtsscan oder Gerätesperre.")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Ignoriere Nutzerabbruch (z.B. User klickt "Abbrechen")
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // Other errors, such as lockout or no hardware, pass the system's message text
                    // to onError.
                    onError(errString.toString())
                }
            }

            // Fires for each rejected attempt while the prompt stays open, so onError can be
            // called several times before success or an error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                onError("Authentifizierung fehlgeschlagen. Bitte erneut versuchen.")
            }
        })

        biometricPrompt.authenticate(promptInfo)
    }
}
