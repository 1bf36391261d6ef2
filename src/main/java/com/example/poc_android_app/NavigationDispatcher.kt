/*
 * Falls back to the home route when popping the back stack fails, and returns whether the pop
 * succeeded.
 */
package com.example.poc_android_app

object NavigationDispatcher {

    fun navigateBackOrHome(
        popBackStack: () -> Boolean,
        navigateHome: () -> Unit
    ): Boolean {
        return if (popBackStack()) {
            true
        } else {
            navigateHome()
            false
        }
    }
}
