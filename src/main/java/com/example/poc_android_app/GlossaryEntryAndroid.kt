/*
 * Holds a glossary term in German and English, with regex patterns and a category priority.
 */
package com.example.poc_android_app

data class GlossaryEntryAndroid(
    val id: String,
    val termDe: String,
    val termEn: String,
    val categoryPriority: Int,
    val patterns: List<Regex>,
    val summaryDe: String,
    val summaryEn: String
)
