package com.example.poc_android_app

/**
 * Falls back to the untranslated name when the localized one is null.
 */
fun AwardResponse.getDisplayName(isGerman: Boolean): String? {
    return if (isGerman) nameDe ?: name else nameEn ?: name
}

/**
 * Same fallback as getDisplayName, applied to the category fields.
 */
fun AwardResponse.getDisplayCategory(isGerman: Boolean): String? {
    return if (isGerman) categoryDe ?: category else categoryEn ?: category
}
