/*
 * Immutable value pairing a language code with its flag and display name.
 */
package com.example.poc_android_app

data class LanguageItem(
    val code: String,
    val flag: String,
    val name: String
)
