/*
 * Picks an award's German or English name and category, falling back to the untranslated field
 * when the localized one is null.
 */
package com.example.poc_android_app

fun AwardResponse.getDisplayName(isGerman: Boolean): String? {
    return if (isGerman) nameDe ?: name else nameEn ?: name
}

fun AwardResponse.getDisplayCategory(isGerman: Boolean): String? {
    return if (isGerman) categoryDe ?: category else categoryEn ?: category
}

/**
 * When both fields are null, the caller gets an empty string instead.
 */
@JvmName("displayNameOf")
fun getDisplayName(award: AwardResponse, isGerman: Boolean): String = award.getDisplayName(isGerman).orEmpty()

@JvmName("displayCategoryOf")
fun getDisplayCategory(award: AwardResponse, isGerman: Boolean): String = award.getDisplayCategory(isGerman).orEmpty()
