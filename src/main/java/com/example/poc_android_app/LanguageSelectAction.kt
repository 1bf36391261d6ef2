/*
 * Click action that reports the chosen language's code and then dismisses, in that order.
 */
package com.example.poc_android_app

class LanguageSelectAction(
    private val onSelectLanguage: (String) -> Unit,
    private val lang: LanguageItem,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelectLanguage(lang.code)
        onDismiss()
    }
}
