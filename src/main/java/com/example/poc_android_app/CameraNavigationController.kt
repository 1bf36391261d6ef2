/*
 * Forwards header back, cancel, done and system back events all to the single onBack callback.
 */
package com.example.poc_android_app

class CameraNavigationController(
    val onBack: () -> Unit = {}
) {
    fun onHeaderBackClicked() {
        onBack()
    }

    fun onCancelButtonClicked() {
        onBack()
    }

    fun onDoneButtonClicked() {
        onBack()
    }

    fun onSystemBack() {
        onBack()
    }
}
