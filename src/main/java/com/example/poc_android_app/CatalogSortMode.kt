/*
 * Lists the catalog sort choices. Each choice carries a German and an English display label.
 */
package com.example.poc_android_app

/**
 * Callers choose between labelDe and labelEn themselves.
 */
enum class CatalogSortMode(val labelDe: String, val labelEn: String) {
    DEFAULT(       "Katalog-Standard", "Catalog Default"),
    NEWEST(        "Neueste zuerst",  "Newest First"),
    UPDATED(       "Zuletzt aktualisiert", "Recently Updated"),
    PRICE_ASC(     "Preis: Aufsteigend",   "Price: Low to High"),
    PRICE_DESC(    "Preis: Absteigend",    "Price: High to Low"),
    VARIANTS_DESC( "Meiste Varianten",     "Most Variants"),
    NAME_ASC(      "Alphabetisch (A–Z)",  "Alphabetical (A–Z)")
}
