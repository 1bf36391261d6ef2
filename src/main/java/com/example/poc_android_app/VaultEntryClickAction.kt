/*
 * Turns a one-argument entry handler into a no-argument callback by binding one fixed entry.
 */
package com.example.poc_android_app

private class VaultEntryClickAction(
    private val onVaultEntryClick: (PersonalVaultEntry) -> Unit,
    private val entry: PersonalVaultEntry
) : () -> Unit {

    override fun invoke() {
        onVaultEntryClick(entry)
    }
}
