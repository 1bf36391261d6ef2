package com.example.poc_android_app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The paid tiers that the gates of [CatalogPreferences] open. */
private val paywallPlans = listOf("PASS_72H", "COLLECTOR", "PRO")

@Composable
fun PaywallModal() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val close = {
        CatalogPreferences.showPaywallModalState = false
        CatalogPreferences.paywallTriggerContextState = null
    }

    AlertDialog(
        onDismissRequest = close,
        title = { Text(CatalogPreferences.paywallTriggerContextState ?: stringResource(R.string.app_name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                paywallPlans.forEach { plan ->
                    Button(enabled = !busy.value, onClick = {
                        busy.value = true
                        error.value = ""
                        scope.launch {
                            try {
                                val cid = CatalogPreferences.getCollectorId(context)
                                val res = NetworkClient.api.createCheckoutSession(
                                    CheckoutSessionRequest(
                                        planId = plan.lowercase(),
                                        email = CatalogPreferences.getCollectorEmail(context).ifBlank { null },
                                        collectorId = cid.ifBlank { null },
                                        locale = LanguageHelper.getActiveLanguageCode(),
                                        successUrl = "mildex://billing?status=success&cid=$cid",
                                        cancelUrl = "mildex://billing?status=cancel&cid=$cid",
                                    )
                                )
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(res.checkoutUrl)))
                                close()
                            } catch (e: Exception) {
                                error.value = context.getString(R.string.api_error_format, serverErrorText(e))
                            } finally {
                                busy.value = false
                            }
                        }
                    }) { Text(plan) }
                }
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.cd_close)) } },
    )
}
