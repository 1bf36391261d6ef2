package com.example.poc_android_app

/** Entry in the Personal Vault collection. */
data class PersonalVaultEntry(
    val entryKey: String,
    val awardId: Int,
    val variantId: Int? = null,
    val makerSlug: String? = null,
    val catalogNo: String? = null,
    val variantName: String = "",
    val imageUrl: String? = null,
    val condition: String = "worn",
    val purchasePriceEur: Int? = null,
    val notes: String = "",
    val addedAt: String = "",
    val quantity: Int = 1,
)
