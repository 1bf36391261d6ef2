/*
 * Hosts the Compose UI in an activity whose base context is localized to the saved language before
 * creation. It sets up the catalog cache and network client, then handles deep links arriving at
 * launch or as new intents. An auth link stores a collector session only after the server confirms
 * it, and a billing link syncs status or records telemetry depending on its outcome. Greeting
 * renders a formatted string resource, previewed inside the app theme.
 */
package com.example.poc_android_app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.example.poc_android_app.ui.theme.Poc_android_appTheme
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Runs before onCreate, so the language has to be resolved from storage here; the wrapped
     * context makes every resource lookup in this activity use that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LanguageHelper.getSavedLanguage(newBase)
        super.attachBaseContext(LanguageHelper.createLocalizedContext(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize offline caches & shared network engine globally
        CatalogCacheManager.init(this)
        NetworkClient.init(this)
        
        handleMagicLinkIntent(intent)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the link that is about to be
        // handled.
        setIntent(intent)
        handleMagicLinkIntent(intent)
    }

    private fun handleMagicLinkIntent(intent: Intent?) {
        // Intents without a data URI, such as a normal launcher start, are ignored, and scheme and
        // host are compared case-insensitively.
        val uri = intent?.data ?: return
        if (uri.scheme.equals("mildex", ignoreCase = true)) {
            if (uri.host.equals("auth", ignoreCase = true)) {
                val email = uri.getQueryParameter("email")?.trim() ?: ""
                val customerId = uri.getQueryParameter("cid")?.trim() ?: ""
                
                // Both parameters must be non-empty after trimming; the check runs in
                // lifecycleScope, so it is cancelled if the activity is destroyed first.
                if (email.isNotEmpty() && customerId.isNotEmpty()) lifecycleScope.launch {
                    // The link carries no secret: the server must confirm the sign-in of this
                    // address for this collector, and hands over its access token.
                    val status = runCatching { NetworkClient.api.pollAuthStatus(email) }.getOrNull()
                    // runCatching turns a thrown network error into null, so a failed call, an
                    // unverified status or a collector id that differs from cid all stop here with
                    // nothing saved.
                    if (status?.verified != true || status.collectorId?.trim() != customerId) return@launch

                    // Persist the login session
                    CatalogPreferences.saveCollectorSession(this@MainActivity, customerId, email, status.accessToken)
                    
                    // Send login telemetry event
                    CatalogPreferences.sendTelemetry(
                        this@MainActivity,
                        "app_login",
                        message = "1-Klick Magic Link Entriegelung ($customerId)"
                    )
                    
                    // Flag the pending magic-link unlock
                    CatalogPreferences.pendingMagicUnlock = true
                }
            } else if (uri.host.equals("billing", ignoreCase = true)) {
                val status = uri.getQueryParameter("status")?.trim() ?: ""
                val customerId = uri.getQueryParameter("cid")?.trim() ?: ""
                
                // Only "success" and "cancel" are handled, case-insensitively, and any other or
                // empty status does nothing; cid may be empty because it only labels the telemetry
                // message.
                if (status.equals("success", ignoreCase = true)) {
                    // Sync billing status
                    CatalogPreferences.syncBillingStatus(this)
                    
                    CatalogPreferences.sendTelemetry(
                        this,
                        "billing_checkout_success",
                        message = "Stripe Checkout Rückkehr ($customerId)"
                    )
                } else if (status.equals("cancel", ignoreCase = true)) {
                    CatalogPreferences.sendTelemetry(
                        this,
                        "billing_checkout_cancelled",
                        message = "Stripe Checkout Abbruch ($customerId)"
                    )
                }
            }
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    // The text comes from the greeting_format resource with name filled in, so it follows the
    // activity's localized resources.
    Text(
        text = stringResource(R.string.greeting_format, name),
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    Poc_android_appTheme {
        Greeting("Android")
    }
}
