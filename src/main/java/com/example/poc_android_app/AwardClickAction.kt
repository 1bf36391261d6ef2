/*
 * Wraps one award in a no-argument callback that passes that award's id to the given click
 * handler.
 */
package com.example.poc_android_app

internal class AwardClickAction(
    private val onAwardClick: (Int) -> Unit,
    private val award: AwardResponse
) : () -> Unit {
    override fun invoke() {
        onAwardClick(award.id)
    }
}

private fun performAwardClick(award: AwardResponse, onAwardClick: (Int) -> Unit) {
    onAwardClick(award.id)
}
