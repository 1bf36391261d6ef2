package com.example.poc_android_app

// Helpers for the maker detail screen: recognising unknown maker text, grouping award variants
// by maker, finding a maker group that matches a search query, and building a short title for
// a variant.

private val CAT_TYPE_PAREN_REGEX = Regex(
    "\\s*\\((?:Kat\\.-Nr\\.|Cat\\.\\s*No\\.|Typ|Type)\\s*[^)]+\\)",
    RegexOption.IGNORE_CASE
)
/**
 * Matches a comma that is not followed by a ")" before the next "(", so commas inside parentheses
 * are kept: "A (B, C), D" splits only before " D".
 */
private val COMMA_OUTSIDE_PARENS_REGEX = Regex(",(?![^(]*\\))")
private val CATALOG_NO_REGEX = Regex("(\\d+\\.\\d+(?:\\.\\d+[a-z]?)?)", RegexOption.IGNORE_CASE)

private val UNKNOWN_MAKER_KEYWORDS_ANDROID = listOf(
    "unbekannt", "unknown", "unmarkiert", "unmarked",
    "ohne hersteller", "ohne markierung", "ohne punze",
    "privatfertigung", "privatstueck", "privatstück", "einzelstueck", "einzelstück",
    "einzelanfertigung", "einzelfertigung", "sonderanfertigung", "juwelierfertigung",
    "kunstgewerbe", "zeitgenoessisch", "zeitgenössisch", "diverse hersteller",
    "diverse", "keine angabe", "so-called", "wiener design", "vienna design",
    "design", "daisy", "crimp", "flatback", "dishback", "seven wheeler", "egghead"
)

fun isUnknownMakerTextAndroid(text: String?): Boolean {
    val lower = text?.trim()?.lowercase() ?: ""
    if (lower.isBlank()) return true
    // Keywords match as substrings, so any name containing e.g. "design" counts as unknown.
    return UNKNOWN_MAKER_KEYWORDS_ANDROID.any { lower.contains(it) }
}

fun isSingleUnmarkedMakerGroupListAndroid(groups: List<MakerGroupResponse>): Boolean {
    return groups.size == 1 && groups[0].makerCategory == "unknown_design"
}

fun resolveMakerGroupsForAward(
    award: AwardResponse,
    isGerman: Boolean
): List<MakerGroupResponse> {
    // Groups from the award take precedence and the variants are not regrouped.
    if (award.makerGroups.isNotEmpty()) {
        return award.makerGroups.map { group ->
            val noCodes = group.pkzNumber.isNullOrBlank()
                && group.ldoNumber.isNullOrBlank()
                && group.rzmCode.isNullOrBlank()
            // A known maker with no PKZ, LDO or RZM code and a name matching an unknown keyword is
            // shown as an unknown design.
            if (group.makerCategory == "known_maker" && noCodes && isUnknownMakerTextAndroid(group.name)) {
                group.copy(makerCategory = "unknown_design")
            } else {
                group
            }
        }
    }

    // Group variants by cleaned maker name and original/fake status
    val fallbackGroups = award.variants.groupBy { variant ->
        val rawName = if (isGerman) (variant.makerNameDe ?: variant.makerName) else (variant.makerNameEn ?: variant.makerName)
        var cleanName = rawName.replace(CAT_TYPE_PAREN_REGEX, "")
        cleanName = cleanName.substringBefore("•")
        cleanName = cleanName.split(COMMA_OUTSIDE_PARENS_REGEX, limit = 2).first().trim()
        val openCount = cleanName.count { it == '(' }
        val closeCount = cleanName.count { it == ')' }
        // Cutting at "•" or a comma can leave an open parenthesis; only one ")" is added even if
        // several are unclosed.
        if (openCount > closeCount) cleanName += ")"
        // All variants with a blank cleaned name share one localized "unknown" key.
        val keyName = if (cleanName.isBlank()) (if (isGerman) "Unbekannter Hersteller" else "Unknown Maker") else cleanName
        // The original/fake suffix splits one maker into two groups, and lowercasing makes
        // grouping case-insensitive.
        keyName.lowercase() + "_" + (if (variant.isOriginal) "orig" else "fake")
    }.map { (groupKey, variantsInGroup) ->
        val headerVariant = variantsInGroup.first()
        val fullMakerName = if (isGerman) (headerVariant.makerNameDe ?: headerVariant.makerName) else (headerVariant.makerNameEn ?: headerVariant.makerName)
        var namePart = fullMakerName.replace(CAT_TYPE_PAREN_REGEX, "")
        namePart = namePart.substringBefore("•").trim()
        // The text after the first top-level comma becomes the location only when the variant has
        // none.
        val locationParts = namePart.split(COMMA_OUTSIDE_PARENS_REGEX, limit = 2)
        var showName = locationParts.first().trim()
        val open = showName.count { it == '(' }
        val close = showName.count { it == ')' }
        if (open > close) showName += ")"
        if (showName.isBlank()) showName = fullMakerName

        MakerGroupResponse(
            makerId = headerVariant.makerId,
            groupKey = groupKey,
            name = showName,
            makerLocation = headerVariant.makerLocation ?: locationParts.getOrNull(1)?.trim(),
            makerCategory = if (headerVariant.isOriginal) {
                val low = fullMakerName.lowercase()
                // Fake wording is checked first, so an original named as a copy is still
                // "fake_type".
                if (low.contains("kopie") || low.contains("fälschung") || low.contains("fake")) {
                    "fake_type"
                } else if (isUnknownMakerTextAndroid("$showName $fullMakerName")) {
                    "unknown_design"
                } else {
                    "known_maker"
                }
            } else {
                "fake_type"
            },
            isOriginalGroup = headerVariant.isOriginal,
            variantCount = variantsInGroup.size,
            imageUrlFront = variantsInGroup.firstNotNullOfOrNull { it.imageUrlFront } ?: award.imageUrlFront ?: award.imageUrl,
            imageUrlMark = variantsInGroup.firstNotNullOfOrNull { it.imageUrlMark },
            variants = variantsInGroup
        )
    }
    return fallbackGroups
}

fun findMatchingMakerGroupAndroid(
    groups: List<MakerGroupResponse>,
    query: String?
): MakerGroupResponse? {
    val qLower = query?.trim()?.lowercase().orEmpty()
    if (qLower.isBlank()) return null

    val catNoMatch = CATALOG_NO_REGEX.find(qLower)?.groupValues?.get(1)?.lowercase()
    // An exact catalog-number match wins over name and code matching.
    if (catNoMatch != null) {
        groups.firstOrNull { group ->
            group.variants.any { v -> v.catalogNo?.lowercase() == catNoMatch }
        }?.let { return it }
    }

    val nameBeforeParens = qLower.substringBefore("(").substringBefore("•").substringBefore(",").trim()
    // Query names shorter than three characters skip name matching.
    if (nameBeforeParens.length >= 3) {
        groups.firstOrNull { group ->
            val gName = group.name.lowercase()
            gName.contains(nameBeforeParens) || nameBeforeParens.contains(gName) || qLower.contains(gName)
        }?.let { return it }
    }

    for (group in groups) {
        for (code in group.shortCodes ?: emptyList()) {
            val codeLower = code.lowercase().trim()
            if (codeLower.length < 2) continue
            val matchesSingleQuotes = qLower.contains("'$codeLower'")
            val matchesDoubleQuotes = qLower.contains("\"$codeLower\"")
            // A code must be bounded by non-alphanumerics or the ends: "ab" matches "x ab" but not
            // "xaby".
            val wordBoundaryMatch = Regex("(^|[^a-z0-9])${Regex.escape(codeLower)}([^a-z0-9]|$)").containsMatchIn(qLower)
            if (matchesSingleQuotes || matchesDoubleQuotes || wordBoundaryMatch) {
                return group
            }
        }
        val ldo = group.ldoNumber?.lowercase()
        if (!ldo.isNullOrBlank() && qLower.contains(ldo)) {
            return group
        }
    }
    return null
}

fun getVariantShortTitleAndroid(
    v: VariantResponse,
    idx: Int,
    isGerman: Boolean
): String {
    val defaultTitle = if (isGerman) "Variante ${idx + 1}" else "Variant ${idx + 1}"
    val rawVar = v.variantName?.trim() ?: ""
    if (rawVar.isNotBlank() && rawVar != v.catalogNo && !rawVar.contains("prägung", ignoreCase = true)) {
        // Drops a leading catalog number and separator: "1.2.3a - Gold" becomes "Gold".
        val cleanNoNumbers = rawVar.replace(Regex("^\\d+\\.\\d+(?:\\.\\d+[a-z]?)?\\s*[-·•:]?\\s*"), "").trim()
        // Names over 28 characters fall back to the numbered default.
        if (cleanNoNumbers.isNotBlank() && cleanNoNumbers.length <= 28) {
            return cleanNoNumbers
        }
    }
    return defaultTitle
}
