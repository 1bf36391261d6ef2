/*
 * Sends home-button, error return-home and system-back events all to the single onHomeClick
 * callback.
 */
package com.example.poc_android_app

class AwardsNavigationController(
    val onHomeClick: () -> Unit = {}
) {
    fun onHomeButtonClicked() {
        onHomeClick()
    }

    fun onErrorReturnHomeClicked() {
        onHomeClick()
    }

    fun onSystemBack() {
        onHomeClick()
    }
}
