/*
 * Provides a settings button that asks the backend for a subscription portal URL and opens it in
 * an external viewer. A click clears any old error, sets the loading flag (which disables the
 * button) and launches openManageSubscriptionPortal in a composition-bound coroutine. That
 * function reports back only through the shared MutableState objects: it writes a message into
 * portalError on failure and resets portalLoading in every case.
 */
package com.example.poc_android_app

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** Settings entry that opens the subscription portal; its error is shown below it. */
@Composable
fun ManageSubscriptionButton(isGerman: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no error; the message text is shown only when it is non-blank.
    val portalError = remember { mutableStateOf("") }
    val portalLoading = remember { mutableStateOf(false) }
    TextButton(enabled = !portalLoading.value, onClick = {
        portalError.value = ""
        portalLoading.value = true
        scope.launch { openManageSubscriptionPortal(context, {}, isGerman, portalError, portalLoading) }
    }) { Text(if (isGerman) "Abo verwalten" else "Manage subscription") }
    if (portalError.value.isNotBlank()) Text(portalError.value, color = MaterialTheme.colorScheme.error)
}

private suspend fun openManageSubscriptionPortal(
    context: Context,
    onDismiss: () -> Unit,
    isGerman: Boolean,
    portalError: MutableState<String>,
    portalLoading: MutableState<Boolean>,
) {
    try {
        // A blank stored collector id or email is sent as null.
        val portalRequest = PortalSessionRequest(
            collectorId = CatalogPreferences.getCollectorId(context).ifBlank { null },
            email = CatalogPreferences.getCollectorEmail(context).ifBlank { null },
        )
        // Try the local dev backend first, fall back to the regular API
        val response = try {
            // Any exception from the local dev API, including a failed connection, causes exactly
            // one attempt against NetworkClient.api. If that also throws, the outer catch shows
            // the no-subscription message.
            NetworkClient.localDevApi.createPortalSession(portalRequest)
        } catch (_: Exception) {
            NetworkClient.api.createPortalSession(portalRequest)
        }

        // A blank URL means no portal is available, so the server's detail is preferred and a
        // localized fallback is used otherwise.
        if (response.portalUrl.isNotBlank()) {
            // An exception here, such as having no app to handle the URL, also ends in the outer
            // catch.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.portalUrl)))
            onDismiss()
        } else {
            portalError.value = response.detail
                ?: (if (isGerman)
                    "Kundenportal konnte nicht geladen werden. Bitte zuerst einen Tarif buchen."
                else
                    "Could not open portal. Please subscribe first.")
        }
    } catch (_: Exception) {
        portalError.value = if (isGerman)
            "Kein aktives Stripe-Abonnement für dieses Konto gefunden. Bitte buche zuerst einen Tarif."
        else
            "No active Stripe subscription found for this account. Please subscribe first."
    } finally {
        // The button is re-enabled after success, failure or an exception alike.
        portalLoading.value = false
    }
}
