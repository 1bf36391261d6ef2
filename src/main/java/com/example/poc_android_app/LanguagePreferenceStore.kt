/*
 * Read and write abstraction for the language, injectable into LanguageHelper.
 */
package com.example.poc_android_app

interface LanguagePreferenceStore {
    fun getLanguage(): String?
    fun saveLanguage(language: String?)
}
