/*
 * Builds maker groups from an award's data and shows either the award's maker directory or one
 * chosen maker's header and specifications. resolveMakerGroupsForAward either reuses the award's
 * own maker groups, relabelling some of them, or builds groups from the variants, keyed by cleaned
 * maker name and original status. MakerDetailScreen caches that list and passes it to the
 * directory, or to the header section and the specifications card. Text helpers shorten the
 * material, pin system, weight and dimension strings before the card shows them, and UnitConverter
 * formats weights and dimensions for the chosen measurement system. The chosen maker group and
 * variant index are MutableState objects owned by the caller. Forward maker navigation and variant
 * chips after the first are gated by CatalogPreferences access checks, which open a paywall
 * instead.
 */
package com.example.poc_android_app

import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

// Helpers for the maker detail screen: recognising unknown maker text, grouping award variants
// by maker, finding a maker group that matches a search query, and building a short title for
// a variant.

private val CAT_TYPE_PAREN_REGEX = Regex(
    "\\s*\\((?:Kat\\.-Nr\\.|Cat\\.\\s*No\\.|Typ|Type)\\s*[^)]+\\)",
    RegexOption.IGNORE_CASE
)
/**
 * The negative lookahead skips a comma when a ')' follows before any '('. In "Maker (Berlin,
 * Wien), Ort" the first comma is followed by " Wien)" and is skipped, so only the second comma
 * splits.
 */
private val COMMA_OUTSIDE_PARENS_REGEX = Regex(",(?![^(]*\\))")
/**
 * Captures a dotted number of two or three parts, and the third part may end in one letter, e.g.
 * "3.12" or "3.12.4a". find returns only the first such number in the text.
 */
private val CATALOG_NO_REGEX = Regex("(\\d+\\.\\d+(?:\\.\\d+[a-z]?)?)", RegexOption.IGNORE_CASE)

/**
 * Entries are matched as lowercase substrings, so short entries such as "design" or "diverse" flag
 * any name that merely contains them. Umlaut and ae/oe spellings are both listed because the match
 * is literal.
 */
private val UNKNOWN_MAKER_KEYWORDS_ANDROID = listOf(
    "unbekannt", "unknown", "unmarkiert", "unmarked",
    "ohne hersteller", "ohne markierung", "ohne punze",
    "privatfertigung", "privatstueck", "privatstück", "einzelstueck", "einzelstück",
    "einzelanfertigung", "einzelfertigung", "sonderanfertigung", "juwelierfertigung",
    "kunstgewerbe", "zeitgenoessisch", "zeitgenössisch", "diverse hersteller",
    "diverse", "keine angabe", "so-called", "wiener design", "vienna design",
    "design", "daisy", "crimp", "flatback", "dishback", "seven wheeler", "egghead"
)

/**
 * Returns true for null, empty or whitespace-only text, and for any text that contains one of the
 * keywords after lowercasing.
 */
fun isUnknownMakerTextAndroid(text: String?): Boolean {
    // Null becomes an empty string, so the blank check below also covers null.
    val lower = text?.trim()?.lowercase() ?: ""
    if (lower.isBlank()) return true
    return UNKNOWN_MAKER_KEYWORDS_ANDROID.any { lower.contains(it) }
}

/**
 * Only a list of exactly one group whose category is "unknown_design" counts. An empty list
 * returns false.
 */
fun isSingleUnmarkedMakerGroupListAndroid(groups: List<MakerGroupResponse>): Boolean {
    return groups.size == 1 && groups[0].makerCategory == "unknown_design"
}

/**
 * Has two paths. If the award already has maker groups, those are returned with one relabelling
 * rule. Otherwise groups are built from award.variants, one group per cleaned maker name and
 * original/fake status, in first-seen order.
 */
fun resolveMakerGroupsForAward(
    award: AwardResponse,
    isGerman: Boolean
): List<MakerGroupResponse> {
    // When the award carries its own groups, the variants are not regrouped at all.
    if (award.makerGroups.isNotEmpty()) {
        return award.makerGroups.map { group ->
            val noCodes = group.pkzNumber.isNullOrBlank()
                && group.ldoNumber.isNullOrBlank()
                && group.rzmCode.isNullOrBlank()
            // A "known_maker" group with no PKZ, LDO or RZM code whose name reads as unknown is
            // relabelled "unknown_design". copy keeps every other field, so a group named
            // "Unbekannt" with all three codes null comes back as unknown_design.
            if (group.makerCategory == "known_maker" && noCodes && isUnknownMakerTextAndroid(group.name)) {
                group.copy(makerCategory = "unknown_design")
            } else {
                group
            }
        }
    }

    // Group variants by cleaned maker name and original/fake status
    return award.variants.groupBy { variant ->
        val rawName = if (isGerman) (variant.makerNameDe ?: variant.makerName) else (variant.makerNameEn ?: variant.makerName)
        // Removes catalog-number or type parentheticals such as " (Typ 2)" so that variants of one
        // maker share a key.
        var cleanName = rawName.replace(CAT_TYPE_PAREN_REGEX, "")
        // Drops everything from the first bullet onward.
        cleanName = cleanName.substringBefore("•")
        // Keeps only the text before the first comma outside parentheses, so a trailing location
        // does not split groups.
        cleanName = cleanName.split(COMMA_OUTSIDE_PARENS_REGEX, limit = 2).first().trim()
        // If a cut left a '(' unclosed, one ')' is appended, even when more than one is missing.
        // For "Maker (Wien, Ort" the comma lies inside the open parenthesis but has no ')' after
        // it, so it splits the text to "Maker (Wien", which then becomes "Maker (Wien)".
        val openCount = cleanName.count { it == '(' }
        val closeCount = cleanName.count { it == ')' }
        if (openCount > closeCount) cleanName += ")"
        // Every variant with a blank cleaned name shares one localized placeholder key, so they
        // land in a single group.
        val keyName = if (cleanName.isBlank()) (if (isGerman) "Unbekannter Hersteller" else "Unknown Maker") else cleanName
        // The key is the lowercased name plus "_orig" or "_fake". "Maker A" originals give "maker
        // a_orig" and its fakes give a second group "maker a_fake". Names that differ only in case
        // merge.
        keyName.lowercase() + "_" + (if (variant.isOriginal) "orig" else "fake")
    }.map { (groupKey, variantsInGroup) ->
        val headerVariant = variantsInGroup.first()
        // The displayed name, location and category all come from the header variant alone.
        val fullMakerName = if (isGerman) (headerVariant.makerNameDe ?: headerVariant.makerName) else (headerVariant.makerNameEn ?: headerVariant.makerName)
        var namePart = fullMakerName.replace(CAT_TYPE_PAREN_REGEX, "")
        // Same cleanup as the key, except that the text after the first outer comma is kept as a
        // fallback location.
        namePart = namePart.substringBefore("•").trim()
        val locationParts = namePart.split(COMMA_OUTSIDE_PARENS_REGEX, limit = 2)
        var showName = locationParts.first().trim()
        val open = showName.count { it == '(' }
        val close = showName.count { it == ')' }
        if (open > close) showName += ")"
        // If cleanup leaves nothing, the raw name is shown, while the key used the placeholder.
        if (showName.isBlank()) showName = fullMakerName

        // The slug is the grouping key, not a server value. MakerDetailHeaderSection and
        // MakerDetailScreen locate groups by this slug.
        MakerGroupResponse(
            makerId = headerVariant.makerId,
            slug = groupKey,
            name = showName,
            location = headerVariant.makerLocation ?: locationParts.getOrNull(1)?.trim(),
            makerCategory = if (headerVariant.isOriginal) {
                // Even an original header is typed "fake_type" when its full name mentions copy or
                // fake words. Unknown-maker keywords are checked against the shown and full names
                // together.
                val low = fullMakerName.lowercase()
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
            isOriginal = headerVariant.isOriginal,
            variantsCount = variantsInGroup.size,
            previewImageUrl = variantsInGroup.firstNotNullOfOrNull { it.imageUrlFront } ?: award.imageUrlFront ?: award.imageUrl,
            hallmarkImageUrl = variantsInGroup.firstNotNullOfOrNull { it.imageUrlMark },
            variants = variantsInGroup
        )
    }
}

/**
 * Tries three strategies in order, and the first hit wins: a catalog number in the query, then the
 * name part of the query, then each group's short codes and LDO number in list order.
 */
fun findMatchingMakerGroupAndroid(
    groups: List<MakerGroupResponse>,
    query: String?
): MakerGroupResponse? {
    // A null, empty or blank query matches nothing.
    val qLower = query?.trim()?.lowercase().orEmpty()
    if (qLower.isBlank()) return null

    // Uses only the first dotted number in the query. If no group's variants carry that catalog
    // number, matching falls through to the name step.
    val catNoMatch = CATALOG_NO_REGEX.find(qLower)?.groupValues?.get(1)?.lowercase()
    if (catNoMatch != null) {
        groups.firstOrNull { group ->
            group.variants.any { v -> v.catalogNo?.lowercase() == catNoMatch }
        }?.let { return it }
    }

    // The name part is the query cut at the first '(', bullet or comma.
    val nameBeforeParens = qLower.substringBefore("(").substringBefore("•").substringBefore(",").trim()
    // Name parts shorter than 3 characters skip this step, so tiny fragments do not match by
    // substring.
    if (nameBeforeParens.length >= 3) {
        groups.firstOrNull { group ->
            val gName = group.name.lowercase()
            // Matches when either name contains the other, or when the whole query contains the
            // group name.
            gName.contains(nameBeforeParens) || nameBeforeParens.contains(gName) || qLower.contains(gName)
        }?.let { return it }
    }

    // Within each group, short codes are tried before the LDO number, and the first group with a
    // hit is returned.
    for (group in groups) {
        for (code in group.shortCodes ?: emptyList()) {
            val codeLower = code.lowercase().trim()
            // Codes shorter than 2 characters are ignored.
            if (codeLower.length < 2) continue
            val matchesSingleQuotes = qLower.contains("'$codeLower'")
            val matchesDoubleQuotes = qLower.contains("\"$codeLower\"")
            // The code must not touch an ASCII letter or digit on either side. Code "ab" matches
            // "typ ab 1" but not "tab", and an umlaut next to the code counts as a boundary.
            val wordBoundaryMatch = Regex("(^|[^a-z0-9])${Regex.escape(codeLower)}([^a-z0-9]|$)").containsMatchIn(qLower)
            if (matchesSingleQuotes || matchesDoubleQuotes || wordBoundaryMatch) {
                return group
            }
        }
        val ldo = group.ldoNumber?.lowercase()
        // The LDO number is matched as a plain substring, with no boundary check.
        if (!ldo.isNullOrBlank() && qLower.contains(ldo)) {
            return group
        }
    }
    return null
}

/**
 * Prefers the variant's own name, stripped of a leading catalog number, and otherwise uses a
 * numbered default.
 */
fun getVariantShortTitleAndroid(
    v: VariantResponse,
    idx: Int,
    isGerman: Boolean
): String {
    // idx is zero-based, so index 0 is shown as "Variant 1".
    val defaultTitle = if (isGerman) "Variante ${idx + 1}" else "Variant ${idx + 1}"
    val rawVar = v.variantName?.trim() ?: ""
    // The variant name is skipped when it is blank, equals the catalog number, or mentions
    // "prägung" in any case.
    if (rawVar.isNotBlank() && rawVar != v.catalogNo && !rawVar.contains("prägung", ignoreCase = true)) {
        // Removes a leading catalog number and one optional separator, so "3.12 - Frühe Form"
        // becomes "Frühe Form".
        val cleanNoNumbers = rawVar.replace(Regex("^\\d+\\.\\d+(?:\\.\\d+[a-z]?)?\\s*[-·•:]?\\s*"), "").trim()
        // A remainder longer than 28 characters falls back to the default title.
        if (cleanNoNumbers.isNotBlank() && cleanNoNumbers.length <= 28) {
            return cleanNoNumbers
        }
    }
    return defaultTitle
}

// Text helpers that trim, simplify and format material, pin system and weight
// strings for the maker detail screen.
fun stripExternalReferences(text: String?): String {
    // Null or blank input returns an empty string.
    if (text.isNullOrBlank()) return ""
    // Lowercase keywords for reference and attribution phrases. A piece containing any of them is
    // dropped.
    val blocked = listOf(
        "verifiziert nach", "fachmonographie", "tobias lindner", "laurent vermeer",
        "vermeer", "brandhorst", "castellano", "konrad ehlers", "fachbuch", "fachliteratur",
        "wolters", "ostrowski", "referenz:", "referenzdaten"
    )
    val sentences = text.split(Regex("")).map { it.trim() }
    // A piece survives only if it is non-blank and its lowercased text contains none of the
    // keywords.
    val filtered = sentences.filter { s ->
        val low = s.lowercase()
        s.isNotBlank() && blocked.none { kw -> low.contains(kw) }
    }
    // The surviving pieces are rejoined with single spaces.
    var joined = filtered.joinToString(" ")
    joined = joined.replace(Regex("", RegexOption.IGNORE_CASE), "")
    return joined.trim()
}

/**
 * Produces a short material label: the text before any semicolon, with construction words removed,
 * limited in length, and a generic alloy label when nothing remains.
 */
fun formatConciseMaterial(raw: String?, isGerman: Boolean): String {
    // Null or blank input returns an empty string, not the generic label.
    if (raw.isNullOrBlank()) return ""
    // 1. Nimm nur den Teil bis zum Semikolon, falls vorhanden
    var s = raw.substringBefore(";").trim()
    
    // 2. Entferne spezifische Füll-Wörter und Prägungsangaben
    val stripPatterns = listOf(
        Regex(",?\\s*(?:massive|hohle|mehrteilige|flache)\\s+prägung", RegexOption.IGNORE_CASE),
        Regex(",?\\s*(?:massiv|hohl|flach|mehrteilig|einteilig|zweiteilig|dreiteilig)\\s+geprägt", RegexOption.IGNORE_CASE),
        Regex("\\b(?:massiv|hohlgeprägt|hohl|mehrteilig|einteilig|zweiteilig|dreiteilig)\\b,?", RegexOption.IGNORE_CASE),
        Regex("\\s*/\\s*(?:massive|hohle|mehrteilige|flache)\\s+prägung", RegexOption.IGNORE_CASE),
        Regex("")
    )
    // The patterns run in list order. The phrase patterns remove "massiv geprägt" whole before the
    // single-word pattern could strip "massiv" alone and leave "geprägt".
    for (pat in stripPatterns) {
        s = s.replace(pat, "")
    }
    // Bereinige Kommas und Leerzeichen
    s = s.replace(Regex(""), ", ")
    s = s.replace(Regex(""), ",")
    // The final trim strips leading and trailing commas and spaces left by the removals.
    s = s.replace(Regex(""), " ").trim(',', ' ')
    
    // 3. Kürze zu lange Angaben auf die erste Komponente
    if (s.length > 52) {
        // Text over 52 characters keeps only its first comma-separated component.
        s = s.substringBefore(",").trim()
    }
    
    // If stripping left nothing, a generic alloy label is returned, so input made only of
    // construction words yields "Metalllegierung" in German.
    return if (s.isBlank()) {
        if (isGerman) "Metalllegierung" else "Metal Alloy"
    } else {
        s
    }
}

/**
 * Takes the localized variant pin text, or the award's text when the variant's is missing or
 * blank. Dense text is summarised as material plus mount, and any other text is cut at the first
 * later-setup marker, semicolon or parenthesis.
 */
fun formatConcisePinSystem(v: VariantResponse, award: AwardResponse, isGerman: Boolean): String {
    // Variant text first; fall back to the award's physical characteristics when missing or blank
    val rawText = (if (isGerman) v.pinSystemDe ?: v.pinSystem else v.pinSystemEn ?: v.pinSystem)
        ?.takeIf { it.isNotBlank() }
        ?: (if (isGerman) award.physicalCharacteristics?.pinSystemDe ?: award.physicalCharacteristics?.pinSystem
        else award.physicalCharacteristics?.pinSystemEn ?: award.physicalCharacteristics?.pinSystem)
        ?: ""
    
    // Returns an empty string when neither the variant nor the award has pin text.
    if (rawText.isBlank()) return ""
    
    val low = rawText.lowercase()
    // Keywords that mark structured or long descriptive text, which is summarised below rather
    // than cut.
    val isDense = low.contains("datenblock") || low.contains("material nadel") || 
                  low.contains("material scharnier") || low.contains("material haken") ||
                  low.contains("hakenmaterial") || low.contains("scharnier:") || 
                  low.contains("scharnier (") || low.contains("haken:") || 
                  low.contains("haken (") || low.contains("fliesstext") || 
                  low.contains("fließtext") || low.contains("") || 
                  low.contains("rückseitenfoto") || low.contains("makrofoto") || 
                  low.contains("magnetisch") || low.contains("originales nadelsystem")
                  
    if (isDense) {
        // Each keyword is paired with its localized label. "Tombak" is the same in both languages.
        val materials = listOf(
            "Buntmetall" to if (isGerman) "Buntmetall" else "Brass / Non-ferrous",
            "Eisen" to if (isGerman) "Eisen" else "Iron / Steel",
            "Stahl" to if (isGerman) "Stahl" else "Steel",
            "Neusilber" to if (isGerman) "Neusilber" else "Nickel Silver",
            "Tombak" to "Tombak",
            "Messing" to if (isGerman) "Messing" else "Brass",
            "Zink" to if (isGerman) "Zink" else "Zinc",
            "Kupfer" to if (isGerman) "Kupfer" else "Copper"
        )
        // Materials in the order they first appear in the text
        val detected = materials.mapNotNull { (keyword, label) ->
            val idx = low.indexOf(keyword.lowercase())
            // Each material found is ranked by the position of its first occurrence, and identical
            // labels are removed. In English, "Nadel aus Eisen, Haken Buntmetall" gives "Iron /
            // Steel / Brass / Non-ferrous".
            if (idx >= 0) idx to label else null
        }.sortedBy { it.first }.map { it.second }.distinct()
        
        val matStr = if (detected.isNotEmpty()) {
            detected.joinToString(" / ")
        } else {
            // If no listed material appears, non-ferrous metal is assumed.
            if (isGerman) "Buntmetall" else "Brass / Non-ferrous"
        }
        
        // The first matching mount in this order wins, so text with both "vernietet" and
        // "kugelscharnier" reads as riveted.
        val mountStr = when {
            low.contains("gequetscht") -> if (isGerman) "eingequetscht" else "crimped"
            low.contains("vier gestauchte nieten") || low.contains("vernietet") -> if (isGerman) "vernietet" else "riveted"
            low.contains("runde fußplatte") || low.contains("runder fußplatte") || low.contains("runder fussplatte") -> if (isGerman) "runde Fußplatte" else "round baseplate"
            low.contains("plättchen") -> if (isGerman) "auf Plättchen" else "on baseplate"
            low.contains("kugelscharnier") -> if (isGerman) "Kugelscharnier" else "ball hinge"
            low.contains("blockscharnier") -> if (isGerman) "Blockscharnier" else "block hinge"
            low.contains("blechscharnier") -> if (isGerman) "Blechscharnier" else "sheet hinge"
            low.contains("verlötet") || low.contains("gelötet") -> if (isGerman) "verlötet" else "soldered"
            // The magnetic note is left out when the localized material label contains "Eisen".
            low.contains("magnetisch") && !matStr.contains("Eisen", true) -> if (isGerman) "magnetisch" else "magnetic"
            else -> null
        }
        
        // With German text this gives e.g. "Eisen (vernietet)", and without a mount just the
        // material.
        return if (mountStr != null) "$matStr ($mountStr)" else matStr
    }
    
    // Cut off early vs later marker parts
    var s = rawText.replace(Regex("Early setup:\\s*", RegexOption.IGNORE_CASE), "")
        .substringBefore("Later setup:")
        .substringBefore("Spätere ")
        .substringBefore(";")
        .substringBefore("(")
        .trim()
        
    // A cut result over 48 characters keeps only the text before its first comma.
    if (s.length > 48) {
        s = s.substringBefore(",").trim()
    }
    
    return if (s.isNotBlank()) s else ""
}

/**
 * Returns a weight string formatted by UnitConverter, or an empty string when no weight is known.
 */
fun formatSingleTargetWeight(v: VariantResponse, award: AwardResponse, isGerman: Boolean, measurementSystem: MeasurementSystem): String {
    // A positive numeric weight wins and is passed as "<n> g". Zero or negative weights fall
    // through to the text fields.
    if (v.weightG != null && v.weightG > 0) {
        return UnitConverter.formatWeight("${v.weightG} g", measurementSystem)
    }
    // Variant text first; fall back to the award's physical characteristics when missing or blank
    val rawText = (if (isGerman) v.weightTargetDe ?: v.weightTarget else v.weightTargetEn ?: v.weightTarget)
        ?.takeIf { it.isNotBlank() }
        ?: (if (isGerman) award.physicalCharacteristics?.weightDe ?: award.physicalCharacteristics?.weight
        else award.physicalCharacteristics?.weightEn ?: award.physicalCharacteristics?.weight)
        ?: ""
    
    // Returns an empty string when neither the variant nor the award has weight text.
    if (rawText.isBlank()) return ""
    
    val match = Regex("", RegexOption.IGNORE_CASE).find(rawText)
    // When the pattern finds nothing, the whole raw text goes to UnitConverter.
    val numStr = match?.groupValues?.getOrNull(1) ?: rawText
    
    val converted = UnitConverter.formatWeight(numStr, measurementSystem)
    return converted.ifBlank { "" }
}

// The functions here turn raw maker measurement text into short, readable dimension strings.
fun extractSingleMetricForMakerAndroid(raw: String?, makerName: String?): String {
    // Null or blank input returns an empty string.
    if (raw.isNullOrBlank()) return ""
    // Generic tokens that would match many maker names, so they never select a measurement.
    val blockedTokens = setOf("adolf", "ernst", "rudolf", "wilhelm", "gebr", "type", "design")
    // Splits the maker name on spaces, commas, parentheses, slashes, dots and hyphens, and keeps
    // tokens of 4 or more characters. "Gebr. Beispiel, Wien" yields "Beispiel" and "Wien", since
    // "Gebr" is blocked.
    val tokens = (makerName ?: "")
        .split(Regex("[\\s,()/.-]+"))
        .map { it.trim() }
        .filter { it.length >= 4 && it.lowercase(Locale.ROOT) !in blockedTokens }
    // Tokens are tried in maker-name order. For each, the after-name pattern is tried before the
    // before-name pattern, and the first hit returns.
    for (tok in tokens) {
        val esc = Regex.escape(tok)
        // pattern: MakerName ... "= X mm" (measurement follows maker name)
        val afterRe = Regex("${esc}[^0-9]{0,20}(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)", RegexOption.IGNORE_CASE)
        // The token, then up to 20 non-digits, then a number and unit. "Wien: 42,5 mm" returns
        // "42,5 mm", with number and unit as written.
        afterRe.find(raw)?.let { return "${it.groupValues[1]} ${it.groupValues[2]}" }
        // pattern: "X mm (... MakerName ...)" (maker name appears later in parentheses; value before it)
        val beforeRe = Regex("(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)\\s*\\([^)]*${esc}", RegexOption.IGNORE_CASE)
        // A number and unit directly followed by a parenthesis that contains the token before its
        // closing ')'.
        beforeRe.find(raw)?.let { return "${it.groupValues[1]} ${it.groupValues[2]}" }
    }
    // If no per-maker hit and the text has no blade/head-size wording (klinge/kopfgröße),
    // return the first mm/cm value as a clean short token.
    val first = Regex("(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)\\b", RegexOption.IGNORE_CASE).find(raw)
    // The first mm/cm value is used only when the text mentions neither "klinge" nor "kopfgröße"
    // in any case.
    if (first != null && !raw.contains("klinge", true) && !raw.contains("kopfgröße", true)) {
        return "${first.groupValues[1]} ${first.groupValues[2]}"
    }
    // generic fallback: cut off parenthetical and semicolon sections
    return raw.substringBefore("(").substringBefore(";").trim()
}

// ── Helpers ───────────────────────────────────────────────────────────────────

// Picks the concise descriptive dimensions line:
// 1) Prefer height_mm × width_mm if both present.
// 2) Else parse weight_target for "A mm × B mm|cm".
// 3) Else use the per-maker height/width values from the physical characteristics.
// 4) If both of those are blank, use the physical characteristics dimensions text.
fun formatConciseDimensions(
    v: VariantResponse,
    award: AwardResponse,
    isGerman: Boolean,
    measurementSystem: MeasurementSystem
): String {
    // 1) numeric fields
    val h = v.heightMm
    // Both numeric fields must be present and positive. Otherwise the text sources below are
    // tried.
    val w = v.widthMm
    if (h != null && w != null && h > 0.0 && w > 0.0) {
        // Kotlin prints Doubles with a decimal, so 45 and 38 are passed as "45.0 mm × 38.0 mm"
        // before unit conversion.
        return UnitConverter
            .formatDimensions("${h} mm × ${w} mm", measurementSystem)
            .ifBlank { "—" }
    }

    // 2) weight_target raw string – parse "A mm × B <unit>"
    val wtRaw = if (isGerman) v.weightTargetDe ?: v.weightTarget else v.weightTargetEn ?: v.weightTarget
    // The localized weight-target text is scanned for a size pair even though it is a weight
    // field.
    val wtMatch = wtRaw?.let {
        // The first value's unit is optional and the second's is required. "×", "x" and "X" are
        // accepted as separators.
        Regex("(\\d+(?:[.,]\\d+)?)\\s*(?:mm|cm)?\\s*[×xX]\\s*(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)", RegexOption.IGNORE_CASE).find(it)
    }
    if (wtMatch != null) {
        // Both values take the unit written after the second number, group 3, so "130 x 80 mm"
        // becomes "130 mm × 80 mm".
        val firstVal = wtMatch.groupValues[1]
        val firstUnit = wtMatch.groupValues[3]
        val secondVal = wtMatch.groupValues[2]
        val secondUnit = wtMatch.groupValues[3]
        // format as "130 mm × 80 mm" using the detected unit for both values, then convert units
        return UnitConverter
            .formatDimensions("$firstVal $firstUnit × $secondVal $secondUnit", measurementSystem)
            .ifBlank { "—" }
    }

    // 3) physical_characteristics fields
    val pc = award.physicalCharacteristics
    // Localized height and width texts from the award, each falling back to the unlocalized field.
    val rawH = if (isGerman) (pc?.heightDe ?: pc?.height) else (pc?.heightEn ?: pc?.height)
    val rawW = if (isGerman) (pc?.widthDe ?: pc?.width) else (pc?.widthEn ?: pc?.width)

    // 4) no height/width text at all: fall back to the dimensions text
    if (rawH.isNullOrBlank() && rawW.isNullOrBlank()) {
        // Used only when both height and width texts are null or blank.
        val d = if (isGerman) (pc?.dimensionsDe ?: pc?.dimensions) else (pc?.dimensionsEn ?: pc?.dimensions)
        val dimRaw = if (!d.isNullOrBlank()) {
            val pairMatch = Regex(
                "(\\d+(?:[.,]\\d+)?\\s*(?:mm|cm)?\\s*[×xX]\\s*\\d+(?:[.,]\\d+)?\\s*(?:mm|cm)?)",
                RegexOption.IGNORE_CASE
            ).find(d)
            // Uses the first size pair found, or else the text cut at its first '(' or ';'.
            pairMatch?.groupValues?.get(1) ?: d.substringBefore("(").substringBefore(";").trim()
        } else ""
        // A blank result from UnitConverter is shown as "—".
        return UnitConverter.formatDimensions(dimRaw, measurementSystem).ifBlank { "—" }
    }

    // extract per-maker measurement fragments (or a short token) from height and width
    val hVal = extractSingleMetricForMakerAndroid(rawH, v.makerName)
    val wVal = extractSingleMetricForMakerAndroid(rawW, v.makerName)
    // Joins both values with "×" when both exist. Otherwise it uses whichever exists, or an empty
    // string.
    val descRaw = if (hVal.isNotBlank() && wVal.isNotBlank()) "$hVal × $wVal"
                  else if (hVal.isNotBlank()) hVal
                  else if (wVal.isNotBlank()) wVal
                  else ""
    // Convert units (mm ↔ cm) depending on the active measurement system, then apply safe fallback.
    val converted = UnitConverter.formatDimensions(descRaw, measurementSystem)
    return converted.ifBlank { "—" }
}

/**
 * Draws the navigation row, then a card with the maker name, a subline, variant chips and a year
 * line. Variant and maker changes are only reported through the callbacks.
 */
@Composable
fun MakerDetailHeaderSection(
    awardId: Int = 1,
    makerGroup: MakerGroupResponse,
    allMakerGroups: List<MakerGroupResponse>,
    selectedVariantIdx: Int,
    onSelectVariantIdx: (Int) -> Unit,
    isGerman: Boolean,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    textColorSecondary: Color,
    onBackToMakers: () -> Unit,
    onSelectMaker: (MakerGroupResponse) -> Unit
) {
    val variants = makerGroup.variants
    // Forensic access is checked per award id and switches the year line between exact years and
    // approximate labels.
    val hasForensicAccess = CatalogPreferences.canAccessForensicDetails(awardId)
    // Finds the group by slug. An unknown slug gives -1, which shows neither a previous nor a next
    // arrow.
    val idx = allMakerGroups.indexOfFirst { it.slug == makerGroup.slug }
    val prevMaker = if (idx > 0) allMakerGroups[idx - 1] else null
    // A next maker exists only when the current one is before the last index.
    val nextMaker = if (idx in 0 until allMakerGroups.lastIndex) allMakerGroups[idx + 1] else null
    val isSingleUnmarked = isSingleUnmarkedMakerGroupListAndroid(allMakerGroups)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Back and prev/next navigation is hidden when there is only a single unmarked maker group
        if (!isSingleUnmarked) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only calls onBackToMakers. Clearing the selection is up to the caller.
                OutlinedButton(
                    onClick = onBackToMakers,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, oliveAccent),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(if (isGerman) "‹ Alle Maker" else "‹ All makers", fontWeight = FontWeight.Medium, fontSize = 14.sp, color = oliveAccent)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    if (prevMaker != null) {
                        // The selection is reported to onSelectMaker, which may gate it.
                        IconButton(onClick = { onSelectMaker(prevMaker) }, modifier = Modifier.size(34.dp)) {
                            Icon(painterResource(id = R.drawable.ic_chevron_left), null, tint = textColor, modifier = Modifier.size(32.dp))
                        }
                    }
                    if (nextMaker != null) {
                        IconButton(onClick = { onSelectMaker(nextMaker) }, modifier = Modifier.size(34.dp)) {
                            Icon(painterResource(id = R.drawable.ic_chevron_right), null, tint = textColor, modifier = Modifier.size(32.dp))
                        }
                    }
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            border = BorderStroke(1.5.dp, oliveAccent)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = makerGroup.displayName, color = textColor, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    text = buildMakerDetailSubline(makerGroup, isGerman),
                    color = textColorSecondary,
                    fontSize = 15.sp
                )
                // Chips appear only when the group has more than one variant.
                if (variants.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chips report their list index, and selection is compared by index, not
                        // by variant id.
                        variants.forEachIndexed { variantIdx, v ->
                            val sel = variantIdx == selectedVariantIdx
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = if (sel) oliveAccent.copy(alpha = 0.2f) else Color.Transparent,
                                border = BorderStroke(1.dp, if (sel) oliveAccent else borderColor)
                            ) {
                                // A blank variant name is replaced by a label word and the
                                // variant's id, not its position.
                                Text(
                                    text = v.variantName.orEmpty().ifBlank { "${isGerman.ifTrueGerman("Variante", "Variant")} ${v.id}" },
                                    color = if (sel) oliveAccent else textColorSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { onSelectVariantIdx(variantIdx) }.padding(horizontal = 10.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                }

                // With access, a variant with yearFrom shows a range, or "since" when yearTo is
                // null, and one without yearFrom is skipped. Without access, the first non-blank
                // of decadeLabel and estimatedYearRange is used. Duplicates are removed.
                val years = variants.mapNotNull { v ->
                    if (hasForensicAccess) {
                        v.yearFrom?.let {
                            if (v.yearTo != null) "${isGerman.ifTrueGerman("Jahr", "Year")} $it–${v.yearTo}"
                            else "${isGerman.ifTrueGerman("Seit", "Since")} $it"
                        }
                    } else listOfNotNull(v.decadeLabel.ifBlank { null }, v.estimatedYearRange.ifBlank { null }).firstOrNull()
                }.distinct()
                if (years.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(painterResource(R.drawable.ic_calendar_detail), null, tint = textColorSecondary, modifier = Modifier.size(12.dp))
                        // Without access, each entry gets a "~" prefix to mark it as approximate.
                        Text(years.joinToString(" · ") { if (hasForensicAccess) it else "~$it" }, color = textColorSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

// Header navigation: back and forward icons and the maker-selection actions they trigger.

@Composable
fun RowScope.makerCountButtonContent(
    oliveAccent: Color,
    isGerman: Boolean,
    allMakerGroups: List<MakerGroupResponse>
) {
    // Lays out a back arrow, a gap and a label that includes the number of maker groups.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(16.dp), tint = oliveAccent)
    Spacer(modifier = Modifier.width(6.dp))
    // For three groups in English this reads "All Makers (3)".
    Text(
        text = if (isGerman) "Alle Hersteller (${allMakerGroups.size})" else "All Makers (${allMakerGroups.size})",
        color = oliveAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold
    )
}

/**
 * Back arrow tinted with the given colour, announced as "Prev".
 */
@Composable
fun prevMakerIcon(textColor: Color) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Prev", tint = textColor)
}

/**
 * Forward arrow tinted with the given colour, announced as "Next".
 */
@Composable
fun nextMakerIcon(textColor: Color) {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next", tint = textColor)
}

/**
 * Passes the maker straight to onSelectMaker with no access check.
 */
fun selectMakerAction(onSelectMaker: (MakerGroupResponse) -> Unit, prevMaker: MakerGroupResponse) { onSelectMaker(prevMaker) }

// Without forensic access the paywall opens instead of switching to the next maker.
fun nextMakerAction(
    hasForensicAccess: Boolean,
    isGerman: Boolean,
    onSelectMaker: (MakerGroupResponse) -> Unit,
    nextMaker: MakerGroupResponse
) {
    // Without access, the paywall opens with a localized message and the maker is not selected.
    if (!hasForensicAccess) CatalogPreferences.openPaywallModal(if (isGerman) "Weitere Hersteller-Dossiers freischalten" else "Unlock all Maker Dossiers")
    else onSelectMaker(nextMaker)
}

// Tap on a variant chip: a locked variant opens the paywall, any other one gets selected.
private fun onVariantChipClick(isLocked: Boolean, isGerman: Boolean, onSelectVariantIdx: (Int) -> Unit, idx: Int) {
    // A locked chip opens the paywall and leaves the current index unchanged.
    if (isLocked) {
        CatalogPreferences.openPaywallModal(
            if (isGerman) "Alle Präge-Varianten & Rückseiten freischalten" else "Unlock all die variants & reverse details"
        )
    } else {
        onSelectVariantIdx(idx)
    }
}

// A single variant chip title; locked variants get a lock prefix, the selected one a dark text color.
@Composable
private fun VariantTitleText(v: VariantResponse, idx: Int, isGerman: Boolean, isLocked: Boolean, isSel: Boolean, textColor: Color) {
    // The short title falls back to a numbered "Variant n" label.
    val title = getVariantShortTitleAndroid(v, idx, isGerman)
    // The lock glyph prefixes the title, and a selected chip uses a fixed dark text colour
    // whatever textColor is.
    Text(
        text = if (isLocked) "\uD83D\uDD12 $title" else title,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (isSel) Color(0xFF0A0B0E) else textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Picks the hardware spec label from the award's category and name: blades, head gear and
 * equipment, or pinned awards.
 */
fun getHardwareSpecLabelAndroid(award: AwardResponse, isGerman: Boolean): String {
    // Searches category, German category and name together, lowercased with Locale.ROOT.
    val hay = "${award.category} ${award.categoryDe.orEmpty()} ${award.name}".lowercase(Locale.ROOT)
    // Blade words are checked first, so a name with both "Dolch" and "Helm" gets the blade label.
    // Anything unmatched gets the pin system label.
    return if (hay.contains("blankwaffe") || hay.contains("dolch") || hay.contains("messer") || hay.contains("hauer") || hay.contains("bajonett") || hay.contains("seitengewehr") || hay.contains("degen") || hay.contains("säbel")) {
        if (isGerman) "Klinge & Beschläge" else "Blade & Fittings"
    } else if (hay.contains("kopfbedeckung") || hay.contains("helm") || hay.contains("mütze") || hay.contains("ärmelband") || hay.contains("ärmelbänder") || hay.contains("koppelschl") || hay.contains("ausrüstung") || hay.contains("dokument") || hay.contains("ringkragen")) {
        if (isGerman) "Aufbau & Montage" else "Construction & Mount"
    } else if (isGerman) "Nadelsystem" else "Pin System"
}

/**
 * Computes concise spec strings for the selected variant, cleans marks, features and notes, and
 * renders up to three cards: specifications, features and checkpoints, and glossary. Requires a
 * group with at least one variant.
 */
@Composable
fun MakerSpecificationsCard(
    award: AwardResponse,
    makerGroup: MakerGroupResponse,
    selectedVariantIdx: Int,
    isGerman: Boolean,
    measurementSystem: MeasurementSystem,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color
) {
    val variants = makerGroup.variants
    // An out-of-range index falls back to the first variant. first() throws on an empty list,
    // which MakerDetailScreen avoids by checking for variants.
    val activeVariant = if (selectedVariantIdx in variants.indices) variants[selectedVariantIdx] else variants.first()

    val dim = formatConciseDimensions(activeVariant, award, isGerman, measurementSystem)
    val wt = formatSingleTargetWeight(activeVariant, award, isGerman, measurementSystem)
    val rawMat = if (isGerman) activeVariant.materialDe ?: activeVariant.material else activeVariant.materialEn ?: activeVariant.material
    // A null or blank material yields an empty string from formatConciseMaterial, not the alloy
    // label.
    val mat = formatConciseMaterial(rawMat, isGerman)
    
    val localizedPinSystem = if (isGerman) activeVariant.pinSystemDe ?: activeVariant.pinSystem else activeVariant.pinSystemEn ?: activeVariant.pinSystem
    // Collapses all whitespace runs to single spaces after removing reference sentences.
    val rawPinFull = stripExternalReferences(localizedPinSystem).replace(Regex("\\s+"), " ").trim()
    // Keep the pin system fully intact if it's relatively concise (up to 160 characters).
    // Otherwise, fall back to the concise formatter.
    val isShortEnough = rawPinFull.length in 1..160
    // Text of 1 to 160 characters is shown whole. Empty or longer text goes to the concise
    // formatter, which can also fall back to the award's pin data.
    val pin = if (isShortEnough) rawPinFull else formatConcisePinSystem(activeVariant, award, isGerman)
    
    val hingeStr = stripExternalReferences(activeVariant.hingeType).trim()
    
    // A blank hinge, or one equal to the pin text ignoring case, counts as a duplicate.
    val isHingeDup = if (hingeStr.isBlank() || hingeStr.equals(pin, ignoreCase = true)) {
        true
    } else {
        // Check whether a prefix of either string is already inside the other
        val pinLower = pin.lowercase()
        val hingeLower = hingeStr.lowercase()
        // Compares the first 28 characters in both directions, so pin "Nadel mit Kugelscharnier"
        // and hinge "Kugelscharnier" count as duplicates.
        pinLower.contains(hingeLower.take(28)) || hingeLower.contains(pinLower.take(28))
    }
    
    // Catch type, catch material and a magnetic flag, each only if present, joined with " · ".
    val catchStr = buildList {
        val cleanCatchType = stripExternalReferences(activeVariant.catchType).trim()
        val cleanCatchMaterial = stripExternalReferences(activeVariant.catchMaterial).trim()
        if (cleanCatchType.isNotBlank()) add(cleanCatchType)
        if (cleanCatchMaterial.isNotBlank()) add(cleanCatchMaterial)
        // A null isCatchMagnetic counts as not magnetic.
        if (activeVariant.isCatchMagnetic == true) add(if (isGerman) "magnetisch" else "magnetic")
    }.joinToString(" · ")
    
    // Makerzeichen cleaner for dict-like entries such as {'text': ...}
    val marksClean = remember(activeVariant.id, activeVariant.makerMarks) {
        // Recomputed only when the variant id or its marks change.
        val raw = activeVariant.makerMarks ?: emptyList()
        val collected = raw.flatMap { item ->
            val trimmed = item.trim()
            val hasDictText = trimmed.contains("'text'") || trimmed.contains("\"text\"")
            if (hasDictText) {
                // Extracts every quoted value under a "text" key, so "{'text': 'A 12'}" gives "A
                // 12". A value stops at the first quote character.
                val matches = Regex("""['"]text['"]\s*:\s*['"]([^'"]+)['"]""").findAll(trimmed)
                matches.map { it.groupValues[1].trim() }.filter { it.isNotBlank() }.toList()
            } else {
                // Plain entries are passed through stripExternalReferences, and empty results are
                // dropped.
                val cleaned = stripExternalReferences(trimmed).trim()
                listOf(cleaned).filter { it.isNotBlank() }
            }
        }.distinctBy { it.lowercase() }
        
        // Drop "unmarked" entries only when at least one real mark remains
        val unmarkedRegex = Regex("""^(unmarkiert|unmarked|ohne\s)""", RegexOption.IGNORE_CASE)
        // ["Unmarkiert", "A 12"] becomes ["A 12"], but ["Unmarked"] alone is kept. Earlier,
        // distinctBy dropped case-only duplicates and kept the first.
        if (collected.any { !unmarkedRegex.containsMatchIn(it) }) {
            collected.filterNot { unmarkedRegex.containsMatchIn(it) }
        } else {
            collected
        }
    }
    
    val rarityStr = stripExternalReferences(activeVariant.rarityNote).trim()
    
    // Distinguishing features parsing
    val featuresClean = remember(activeVariant.id, activeVariant.distinguishingFeatures, isGerman) {
        // isGerman is a key because it decides which JSON field is read.
        val raw = activeVariant.distinguishingFeatures ?: emptyList()
        raw.mapNotNull { featureStr ->
            val trimmed = featureStr.trim()
            val isJsonLike = trimmed.startsWith("{")
            // For JSON-like entries, German reads "feature" and English reads "feature_en",
            // falling back to "feature". With no match the whole string is kept.
            val extracted = if (isJsonLike && trimmed.contains("feature")) {
                val key = if (isGerman) "feature" else "feature_en"
                val match = Regex("""\"$key\"\s*:\s*\"([^\"]+)\"""").find(trimmed)
                    ?: Regex("""\"feature\"\s*:\s*\"([^\"]+)\"""").find(trimmed)
                match?.groupValues?.get(1) ?: trimmed
            } else {
                trimmed
            }
            // A leading "[PUNZE]" tag is removed in any case.
            val cleaned = stripExternalReferences(extracted)
                .replace(Regex("^\\[PUNZE]\\s*", RegexOption.IGNORE_CASE), "")
                .trim()
            cleaned.takeIf { it.isNotBlank() }
        }
    }
    
    val localizedFakeNotes = if (isGerman) activeVariant.fakeNotesDe ?: activeVariant.fakeNotes else activeVariant.fakeNotesEn ?: activeVariant.fakeNotes
    val rawNote = stripExternalReferences(localizedFakeNotes).trim()
    // The note is kept only if it has at least 20 characters and does not contain a ')' without a
    // '('.
    val variantNote = if (rawNote.length >= 20 && (!rawNote.contains(")") || rawNote.contains("("))) rawNote else ""

    // The glossary lookup reruns only when one of these keys changes.
    val glossaryEntries = remember(
        makerGroup.slug,
        activeVariant.id,
        mat,
        pin,
        hingeStr,
        catchStr,
        featuresClean
    ) {
        // Searches the maker's name and location, the variant names, the formatted spec strings
        // and every cleaned feature.
        findMatchingGlossaryTermsAndroid(
            listOf(
                makerGroup.name,
                makerGroup.location,
                activeVariant.makerName,
                activeVariant.variantName,
                mat,
                pin,
                hingeStr,
                catchStr,
            ) + featuresClean
        )
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        EncyclopediaCard(
            if (isGerman) "Spezifikationen" else "Specifications",
            Icons.Default.Tune,
            oliveAccent, cardBg, borderColor
        ) {
            // Passes the prepared strings, plus isHingeDup so the hinge can be left out when the
            // pin text already covers it.
            specificationRows(
                isGerman,
                dim,
                textColor,
                wt,
                mat,
                award,
                pin,
                isHingeDup,
                hingeStr,
                catchStr,
                marksClean,
                rarityStr,
            )
        }

        // Key Features & Checkpoints Card
        if (featuresClean.isNotEmpty() || variantNote.isNotBlank()) {
            // Counts as original only if the variant is original and the group is not typed
            // "fake_type".
            val isOriginal = activeVariant.isOriginal && makerGroup.makerCategory != "fake_type"
            // Non-original content is accented in red, and original content in GoldAccent.
            val accent = if (isOriginal) GoldAccent else Color(0xFFEF5350)
            EncyclopediaCard(
                if (isGerman) "Besonderheiten & Prüfmerkmale" else "Key Features & Checkpoints",
                Icons.Default.Verified,
                accent, cardBg, borderColor
            ) {
                featuresAndNote(
                    featuresClean,
                    variantNote,
                    isOriginal,
                    accent,
                    oliveAccent,
                    textColor,
                    isGerman,
                )
            }
        }

        // The card is hidden when no glossary term matched.
        if (glossaryEntries.isNotEmpty()) {
            // resetKey combines slug and variant id, so it changes whenever the maker or the
            // variant changes.
            CollectorGlossaryCardAndroid(
                entries = glossaryEntries,
                isGerman = isGerman,
                resetKey = "${makerGroup.slug}-${activeVariant.id}",
                goldAccent = GoldAccent,
                cardBg = cardBg,
                borderColor = borderColor,
                textColor = textColor,
                textColorSecondary = textColor.copy(alpha = 0.65f),
            )
        }
    }
}

/**
 * The makers of an award: the directory while no maker is chosen, else the chosen maker's header
 * and specifications. The selection lives with the caller, which adds the chosen variant to the vault.
 */
@Composable
fun MakerDetailScreen(
    award: AwardResponse,
    isGerman: Boolean,
    selectedMakerGroup: MutableState<MakerGroupResponse?>,
    selectedVariantIdx: MutableIntState,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    textColorSecondary: Color,
    initialVariantId: Int? = null,
    initialMakerQuery: String? = null
) {
    val context = LocalContext.current
    // Rebuilt only when the award or the language changes.
    val makerGroups = remember(award, isGerman) { resolveMakerGroupsForAward(award, isGerman) }
    // Held across recompositions so the callbacks passed below can clear them once they are used.
    val pendingVariantId = remember { mutableStateOf(initialVariantId) }
    val pendingMakerQuery = remember { mutableStateOf(initialMakerQuery) }
    // Keyed on the group list, so the initial selection is applied again with whatever pending
    // values remain whenever the groups are rebuilt.
    LaunchedEffect(makerGroups) {
        applyInitialMakerSelection(
            makerGroups, pendingVariantId.value, pendingMakerQuery.value,
            { pendingMakerQuery.value = null }, { pendingVariantId.value = null },
            isSingleUnmarkedMakerGroupListAndroid(makerGroups), selectedMakerGroup, selectedVariantIdx
        )
    }
    val hasForensicAccess = CatalogPreferences.canAccessForensicDetails(award.id)
    // Read once on first composition. A later change to the setting is not seen while this screen
    // stays composed.
    val measurementSystem = remember { CatalogPreferences.getMeasurementSystem(context) }
    // Choosing a maker always resets the variant index to 0.
    val select: (MakerGroupResponse) -> Unit = { selectedMakerGroup.value = it; selectedVariantIdx.intValue = 0 }

    val group = selectedMakerGroup.value
    // With no maker chosen, the directory is shown and receives the same select lambda.
    if (group == null) {
        AwardMakerDirectorySection(
            awardId = award.id, makerGroups = makerGroups, isGerman = isGerman,
            oliveAccent = oliveAccent, cardBg = cardBg, borderColor = borderColor,
            textColor = textColor, textColorSecondary = textColorSecondary, onSelectMaker = select
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Variant 0 is always selectable, and later chips are locked without forensic access.
            // A maker earlier in the list is selected directly, while any other target goes
            // through nextMakerAction and its paywall check.
            MakerDetailHeaderSection(
                awardId = award.id, makerGroup = group, allMakerGroups = makerGroups,
                selectedVariantIdx = selectedVariantIdx.intValue,
                onSelectVariantIdx = { idx -> onVariantChipClick(!hasForensicAccess && idx > 0, isGerman, { selectedVariantIdx.intValue = it }, idx) },
                isGerman = isGerman, oliveAccent = oliveAccent, cardBg = cardBg, borderColor = borderColor,
                textColor = textColor, textColorSecondary = textColorSecondary,
                onBackToMakers = { selectedMakerGroup.value = null },
                onSelectMaker = { target ->
                    // Stepping back is free; stepping forward is gated like the directory.
                    if (makerGroups.indexOf(target) < makerGroups.indexOfFirst { it.slug == group.slug }) selectMakerAction(select, target)
                    else nextMakerAction(hasForensicAccess, isGerman, select, target)
                }
            )
            // The specifications card is skipped for a group without variants, because it reads
            // the first variant.
            if (group.variants.isNotEmpty()) {
                MakerSpecificationsCard(
                    award, group, selectedVariantIdx.intValue, isGerman, measurementSystem,
                    oliveAccent, cardBg, borderColor, textColor
                )
            }
        }
    }
}
