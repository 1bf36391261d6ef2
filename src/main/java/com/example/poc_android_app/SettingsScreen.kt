/*
 * Builds the settings screen as one scrolling list in which every chip and switch writes its new
 * value both to local Compose state and to CatalogPreferences, so the screen redraws at once and
 * the choice is persisted. Initial values are read from CatalogPreferences only when the screen
 * first composes. Restoring purchases and changing the e-mail run as coroutines that are handed
 * shared MutableState holders and report back by writing to them. Locking the vault needs a
 * confirmation, then clears the collector session before calling onLock.
 */
package com.example.poc_android_app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onLock: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the activity is looked up again only if the context changes. The result
    // is nullable: with no activity, a language change is still saved, but nothing is recreated.
    val activity = remember(context) { context.findFragmentActivity() }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition. Only the exact code "de" selects the hard-coded German
    // texts below; any other code gets English.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    // Read once, with no key. A blank id becomes the dash, and that dash, not an empty string, is
    // what the billing sync and the e-mail dialog receive.
    val collectorId = remember { CatalogPreferences.getCollectorId(context).ifBlank { "—" } }
    // Kept as a MutableState object, not a delegate, so the billing sync and the e-mail dialog can
    // write it and the e-mail line below redraws.
    val collectorEmail = remember { mutableStateOf(CatalogPreferences.getCollectorEmail(context)) }
    // Set to true when a restore starts and handed to syncBillingStatus. Nothing in this function
    // sets it back to false, so re-enabling the button depends on that call.
    val restoreLoading = remember { mutableStateOf(false) }
    var metric by remember { mutableStateOf(CatalogPreferences.isMetricUnits(context)) }
    var scanMode by remember { mutableStateOf(CatalogPreferences.getScanMode(context)) }
    var haptic by remember { mutableStateOf(CatalogPreferences.isHapticEnabled(context)) }
    var reticle by remember { mutableStateOf(CatalogPreferences.isReticleEnabled(context)) }
    var shutterSound by remember { mutableStateOf(!CatalogPreferences.isMuteShutter(context)) }
    var biometric by remember { mutableStateOf(CatalogPreferences.isBiometricEnabled(context)) }
    var viewType by remember { mutableStateOf(CatalogPreferences.getViewType(context)) }
    var showEmailDialog by remember { mutableStateOf(false) }
    var showLockConfirm by remember { mutableStateOf(false) }

    val languages = listOf(
        LanguageItem(LanguageHelper.LANGUAGE_EN, "🇬🇧", stringResource(R.string.language_english)),
        LanguageItem(LanguageHelper.LANGUAGE_DE, "🇩🇪", stringResource(R.string.language_german)),
    )
    // Selecting a language saves its code, then recreates the activity so the UI is rebuilt in the
    // new language. Both onDismiss callbacks do nothing.
    val languageItemContent = LanguageItemContent(
        items = languages,
        normalizedActive = LanguageHelper.getActiveLanguageCode(),
        onSelectLanguage = { item ->
            LanguageSelectAction(
                onSelectLanguage = { code ->
                    LanguageHelper.saveLanguage(context, code)
                    activity?.recreate()
                },
                lang = item,
                onDismiss = {},
            ).invoke()
        },
        onDismiss = {},
    )

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 12.dp)) }
        item { Text(stringResource(R.string.settings_language), color = GoldAccent) }
        // Each row passes its item scope and index to languageItemContent, which is called as a
        // function rather than placed as a composable.
        items(languages.size) { index ->
            Box(Modifier.background(Color(0xFF1E1E1E))) { languageItemContent(this@items, index) }
        }
        item {
            OptionRow(stringResource(R.string.settings_units)) {
                // Positional FilterChip arguments are selected, onClick, label. The two chips read
                // one Boolean, so exactly one is always selected.
                FilterChip(metric, { metric = true; CatalogPreferences.setMetricUnits(context, true) }, { Text(stringResource(R.string.settings_units_metric)) })
                FilterChip(!metric, { metric = false; CatalogPreferences.setMetricUnits(context, false) }, { Text(stringResource(R.string.settings_units_imperial)) })
            }
        }
        item {
            OptionRow(stringResource(R.string.settings_scan_mode)) {
                // Modes are stored as plain strings. If the saved value matches none of the three
                // keys, no chip is selected until one is tapped.
                listOf(
                    "cloud" to R.string.settings_scan_mode_cloud,
                    "hybrid" to R.string.settings_scan_mode_hybrid,
                    "offline" to R.string.settings_scan_mode_offline,
                ).forEach { (mode, label) ->
                    FilterChip(scanMode == mode, { scanMode = mode; CatalogPreferences.setScanMode(context, mode) }, { Text(stringResource(label)) })
                }
            }
        }
        item {
            OptionRow(stringResource(R.string.catalog_title)) {
                // One chip per enum entry, labelled with the raw enum name, so these labels are
                // not translated.
                CatalogViewType.entries.forEach { type ->
                    FilterChip(viewType == type, { viewType = type; CatalogPreferences.saveViewType(context, type) }, { Text(type.name) })
                }
            }
        }
        item { SwitchRow(stringResource(R.string.settings_haptic_feedback), haptic) { haptic = it; CatalogPreferences.setHapticEnabled(context, it) } }
        item { SwitchRow(stringResource(R.string.settings_reticle), reticle) { reticle = it; CatalogPreferences.setReticleEnabled(context, it) } }
        // Writes !it, so turning shutter sound on stores mute as false.
        item { SwitchRow(stringResource(R.string.settings_shutter_sound), shutterSound) { shutterSound = it; CatalogPreferences.setMuteShutter(context, !it) } }
        item { SwitchRow(stringResource(R.string.settings_biometric_lock), biometric, stringResource(R.string.settings_biometric_desc)) { biometric = it; CatalogPreferences.setBiometricEnabled(context, it) } }
        item {
            Column(Modifier.padding(vertical = 8.dp)) {
                Text("${stringResource(R.string.settings_collector_id)}: $collectorId")
                // Reads collectorEmail.value during composition, so a write from the dialog or the
                // billing sync updates this line.
                Text("E-Mail: ${collectorEmail.value}")
                Text("${stringResource(R.string.settings_collector_status)}: ${CatalogPreferences.subscriptionTierState}")
                Text("${stringResource(R.string.settings_app_version)}: ${CatalogPreferences.APP_VERSION_STRING}")
            }
        }
        item {
            TextButton(onClick = { showEmailDialog = true }) { Text(if (isGerman) "E-Mail ändern" else "Change e-mail") }
        }
        item {
            // Disabled while restoreLoading is true, which blocks a second launch during a running
            // restore. The coroutine is tied to this screen's composition and is cancelled if the
            // screen leaves it.
            TextButton(enabled = !restoreLoading.value, onClick = {
                restoreLoading.value = true
                scope.launch { syncBillingStatus(collectorId, context, isGerman, collectorEmail, restoreLoading) }
            }) { Text(if (isGerman) "Käufe wiederherstellen" else "Restore purchases") }
        }
        item { ManageSubscriptionButton(isGerman) }
        item {
            // Uses context.getString because onClick is not a composable context, so
            // stringResource cannot be called there.
            TextButton(onClick = {
                CatalogPreferences.clearCache(context)
                Toast.makeText(context, context.getString(R.string.settings_cache_cleared), Toast.LENGTH_SHORT).show()
            }) { Text(stringResource(R.string.settings_clear_cache)) }
        }
        item {
            TextButton(onClick = { showLockConfirm = true }) { Text(stringResource(R.string.settings_lock_vault), color = MaterialTheme.colorScheme.error) }
        }
    }

    if (showEmailDialog) {
        ChangeEmailDialog(collectorId, collectorEmail, isGerman) { showEmailDialog = false }
    }
    // Closes the dialog first, then clears the session, and only then calls onLock, so the caller
    // sees a cleared session when it navigates.
    if (showLockConfirm) {
        AlertDialog(
            onDismissRequest = { showLockConfirm = false },
            text = { Text(stringResource(R.string.settings_lock_vault_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    showLockConfirm = false
                    CatalogPreferences.clearCollectorSession(context)
                    onLock()
                }) { Text(stringResource(R.string.settings_lock_vault)) }
            },
            dismissButton = { TextButton(onClick = { showLockConfirm = false }) { Text(stringResource(R.string.btn_cancel)) } },
        )
    }
}

@Composable
private fun OptionRow(title: String, chips: @Composable () -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(title)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { chips() }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, subtitle: String? = null, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch has a null onCheckedChange. A tap anywhere,
    // including on the Switch itself, runs onChange once through the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Two-step e-mail change driven by the string in step. "enter_email" asks for the current and new
 * address, "enter_otp" asks for a code, and any other value shows the stored e-mail with a Done
 * button. The step changes only through the request and confirm calls, which receive the step,
 * errorMsg and busy holders.
 */
@Composable
private fun ChangeEmailDialog(collectorId: String, collectorEmail: androidx.compose.runtime.MutableState<String>, isGerman: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf("enter_email") }
    val errorMsg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Pre-filled from the stored e-mail but editable. The value as typed, trimmed, is sent with
    // the request.
    var currentEmail by remember { mutableStateOf(collectorEmail.value) }
    var newEmail by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isGerman) "E-Mail ändern" else "Change e-mail") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (step.value) {
                    "enter_email" -> {
                        OutlinedTextField(currentEmail, { currentEmail = it }, label = { Text(if (isGerman) "Aktuelle E-Mail" else "Current e-mail") })
                        OutlinedTextField(newEmail, { newEmail = it }, label = { Text(if (isGerman) "Neue E-Mail" else "New e-mail") })
                    }
                    "enter_otp" -> OutlinedTextField(code, { code = it }, label = { Text("Code") })
                    else -> Text(collectorEmail.value)
                }
                // Shown only when non-blank. Each button press clears it before its request
                // starts, so an old error does not linger.
                if (errorMsg.value.isNotBlank()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            when (step.value) {
                "enter_email" -> TextButton(enabled = !busy.value, onClick = {
                    errorMsg.value = ""
                    busy.value = true
                    scope.launch { changeEmailOtpRequest(collectorId, currentEmail.trim(), newEmail.trim(), isGerman, step, errorMsg, busy) }
                }) { Text(if (isGerman) "Code senden" else "Send code") }
                "enter_otp" -> TextButton(enabled = !busy.value, onClick = {
                    errorMsg.value = ""
                    busy.value = true
                    scope.launch {
                        // The lambda is the only path by which the new e-mail reaches
                        // collectorEmail, and so the settings screen. The inputs are trimmed at
                        // call time.
                        confirmChangeEmailOtp(
                            collectorId, currentEmail.trim(), newEmail.trim(), code.trim(), context,
                            { collectorEmail.value = it }, isGerman, step, errorMsg, busy,
                        )
                    }
                }) { Text(if (isGerman) "Bestätigen" else "Confirm") }
                else -> TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_done)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
    )
}
