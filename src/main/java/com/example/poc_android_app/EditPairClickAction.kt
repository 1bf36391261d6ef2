/*
 * Serves as a no-argument callback that stores one fixed entry and award into shared state.
 */
package com.example.poc_android_app

import androidx.compose.runtime.MutableState

private class EditPairClickAction(
    private val entry: PersonalVaultEntry,
    private val award: AwardResponse,
    private val editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>
) : () -> Unit {

    override fun invoke() {
        // Overwrites any pair stored before.
        editingPair.value = entry to award
    }
}
