package com.example.poc_android_app

// Text helpers that trim, simplify and format material, pin system and weight
// strings for the maker detail screen.
fun stripExternalReferences(text: String?): String {
    if (text.isNullOrBlank()) return ""
    val blocked = listOf(
        "verifiziert nach", "fachmonographie", "tobias lindner", "laurent vermeer",
        "vermeer", "brandhorst", "castellano", "konrad ehlers", "fachbuch", "fachliteratur",
        "wolters", "ostrowski", "referenz:", "referenzdaten"
    )
    val sentences = text.split(Regex("")).map { it.trim() }
    val filtered = sentences.filter { s ->
        val low = s.lowercase()
        s.isNotBlank() && blocked.none { kw -> low.contains(kw) }
    }
    var joined = filtered.joinToString(" ")
    joined = joined.replace(Regex("", RegexOption.IGNORE_CASE), "")
    return joined.trim()
}

fun formatConciseMaterial(raw: String?, isGerman: Boolean): String {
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
    for (pat in stripPatterns) {
        s = s.replace(pat, "")
    }
    // Bereinige Kommas und Leerzeichen
    s = s.replace(Regex(""), ", ")
    s = s.replace(Regex(""), ",")
    s = s.replace(Regex(""), " ").trim(',', ' ')
    
    // 3. Kürze zu lange Angaben auf die erste Komponente
    if (s.length > 52) {
        s = s.substringBefore(",").trim()
    }
    
    return if (s.isBlank()) {
        if (isGerman) "Metalllegierung" else "Metal Alloy"
    } else {
        s
    }
}

fun formatConcisePinSystem(v: VariantResponse, award: AwardResponse, isGerman: Boolean): String {
    // Variant text first; fall back to the award's physical characteristics when missing or blank
    val rawText = (if (isGerman) v.pinSystemDe ?: v.pinSystem else v.pinSystemEn ?: v.pinSystem)
        ?.takeIf { it.isNotBlank() }
        ?: (if (isGerman) award.physicalCharacteristics?.pinSystemDe ?: award.physicalCharacteristics?.pinSystem
        else award.physicalCharacteristics?.pinSystemEn ?: award.physicalCharacteristics?.pinSystem)
        ?: ""
    
    if (rawText.isBlank()) return ""
    
    val low = rawText.lowercase()
    val isDense = low.contains("datenblock") || low.contains("material nadel") || 
                  low.contains("material scharnier") || low.contains("material haken") ||
                  low.contains("hakenmaterial") || low.contains("scharnier:") || 
                  low.contains("scharnier (") || low.contains("haken:") || 
                  low.contains("haken (") || low.contains("fliesstext") || 
                  low.contains("fließtext") || low.contains("") || 
                  low.contains("rückseitenfoto") || low.contains("makrofoto") || 
                  low.contains("magnetisch") || low.contains("originales nadelsystem")
                  
    if (isDense) {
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
            if (idx >= 0) idx to label else null
        }.sortedBy { it.first }.map { it.second }.distinct()
        
        val matStr = if (detected.isNotEmpty()) {
            detected.joinToString(" / ")
        } else {
            if (isGerman) "Buntmetall" else "Brass / Non-ferrous"
        }
        
        val mountStr = when {
            low.contains("gequetscht") -> if (isGerman) "eingequetscht" else "crimped"
            low.contains("vier gestauchte nieten") || low.contains("vernietet") -> if (isGerman) "vernietet" else "riveted"
            low.contains("runde fußplatte") || low.contains("runder fußplatte") || low.contains("runder fussplatte") -> if (isGerman) "runde Fußplatte" else "round baseplate"
            low.contains("plättchen") -> if (isGerman) "auf Plättchen" else "on baseplate"
            low.contains("kugelscharnier") -> if (isGerman) "Kugelscharnier" else "ball hinge"
            low.contains("blockscharnier") -> if (isGerman) "Blockscharnier" else "block hinge"
            low.contains("blechscharnier") -> if (isGerman) "Blechscharnier" else "sheet hinge"
            low.contains("verlötet") || low.contains("gelötet") -> if (isGerman) "verlötet" else "soldered"
            low.contains("magnetisch") && !matStr.contains("Eisen", true) -> if (isGerman) "magnetisch" else "magnetic"
            else -> null
        }
        
        val base = matStr
        return if (mountStr != null) "$base ($mountStr)" else base
    }
    
    // Cut off early vs later marker parts
    var s = rawText.replace(Regex("Early setup:\\s*", RegexOption.IGNORE_CASE), "")
        .substringBefore("Later setup:")
        .substringBefore("Spätere ")
        .substringBefore(";")
        .substringBefore("(")
        .trim()
        
    if (s.length > 48) {
        s = s.substringBefore(",").trim()
    }
    
    return if (s.isNotBlank()) s else ""
}

fun formatSingleTargetWeight(v: VariantResponse, award: AwardResponse, isGerman: Boolean, measurementSystem: MeasurementSystem): String {
    if (v.weightG != null && v.weightG > 0) {
        return UnitConverter.formatWeight(v.weightG.toString(), measurementSystem)
    }
    // Variant text first; fall back to the award's physical characteristics when missing or blank
    val rawText = (if (isGerman) v.weightTargetDe ?: v.weightTarget else v.weightTargetEn ?: v.weightTarget)
        ?.takeIf { it.isNotBlank() }
        ?: (if (isGerman) award.physicalCharacteristics?.weightDe ?: award.physicalCharacteristics?.weight
        else award.physicalCharacteristics?.weightEn ?: award.physicalCharacteristics?.weight)
        ?: ""
    
    if (rawText.isBlank()) return ""
    
    val match = Regex("", RegexOption.IGNORE_CASE).find(rawText)
    val numStr = match?.groupValues?.get(1) ?: rawText
    
    val converted = UnitConverter.formatWeight(numStr, measurementSystem)
    return converted.ifBlank { "" }
}
