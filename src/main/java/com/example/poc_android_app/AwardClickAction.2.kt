package com.example.poc_android_app

/**
 * Only the award id reaches the callback.
 */
private fun AwardClickAction(award: AwardResponse, onAwardClick: (Int) -> Unit) {
    onAwardClick(award.id)
}
