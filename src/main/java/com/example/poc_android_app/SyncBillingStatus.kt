/*
 * Fetches the billing status, trying the local development API first and falling back to the main
 * API on any exception. It then stores the tier and remaining free scans in CatalogPreferences and
 * shows a localized success toast. Any failure, including a failed fallback call, shows an error
 * toast instead. The loading flag is cleared in every case.
 */
package com.example.poc_android_app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun syncBillingStatus(
    collectorId: String,
    context: Context,
    isGerman: Boolean,
    collectorEmail: MutableState<String>,
    restoreLoading: MutableState<Boolean>
) {
    // A blank email is sent as null.
    val email = collectorEmail.value.ifBlank { null }
    // The dash placeholder means there is no collector id, so it is sent as null.
    val cid = if (collectorId == "—") null else collectorId
    try {
        val res = try {
            NetworkClient.localDevApi.getBillingStatus(email, cid)
        } catch (e: Exception) {
            NetworkClient.api.getBillingStatus(email, cid)
        }
        CatalogPreferences.setSubscriptionTier(context, res.subscriptionTier, res.freeScansRemaining)
        val successMsg = if (isGerman) {
            "✓ Abo-Status (${res.subscriptionTier.uppercase()}) erfolgreich mit MilDex Cloud synchronisiert."
        } else {
            "✓ Subscription status (${res.subscriptionTier.uppercase()}) synced with MilDex Cloud."
        }
        Toast.makeText(context, successMsg, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        val errorMsg = if (isGerman) {
            "Abgleich fehlgeschlagen. Bitte Internetverbindung prüfen."
        } else {
            "Sync failed. Please check connection."
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after both success and failure, so the restore spinner always stops.
        restoreLoading.value = false
    }
}
