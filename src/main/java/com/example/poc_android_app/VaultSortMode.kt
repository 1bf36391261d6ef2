package com.example.poc_android_app

/**
 * Sort orders of the vault list, with their German and English labels; the sort chip lists them in
 * this order.
 */
enum class VaultSortMode(val labelDe: String, val labelEn: String) {
    ADDED_DESC(    "Neueste zuerst",       "Newest First"),
    PRICE_ASC(     "Preis: Aufsteigend",   "Price: Low to High"),
    PRICE_DESC(    "Preis: Absteigend",    "Price: High to Low"),
    VARIANTS_DESC( "Meiste Varianten",     "Most Variants"),
    NAME_ASC(      "Alphabetisch (A–Z)",  "Alphabetical (A–Z)"),
    CATEGORY(      "Kategorie",            "Category"),
    DATE(          "Datum",                "Date"),
    MAKER(         "Hersteller",           "Maker")
}
