/*
 * Defines the fixed set of photo slots a scan collects, in declaration order. Each slot carries
 * paired German and English text for its title, subtitle, capture hint and angle badge, plus a
 * default camera zoom, a macro flag and a required flag. The four localized getters choose between
 * the De and En fields with a single boolean. The icon property maps every constant to a Material
 * icon through an exhaustive when, so each new constant needs its own branch there.
 */
package com.example.poc_android_app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.FlipToBack
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * isRequired defaults to false, so a constant must opt in explicitly. In the constants below,
 * isMacro is true exactly when defaultZoom is above 1.0.
 */
enum class ScanPhotoSlotType(
    val key: String,
    val titleDe: String,
    val titleEn: String,
    val subtitleDe: String,
    val subtitleEn: String,
    val hintDe: String,
    val hintEn: String,
    val angleBadgeDe: String,
    val angleBadgeEn: String,
    val defaultZoom: Float,
    val isMacro: Boolean,
    val isRequired: Boolean = false,
) {
    /**
     * OBVERSE is the only constant that sets isRequired to true. It shares the plain 1.0x,
     * non-macro setup with REVERSE.
     */
    OBVERSE(
        key = "obverse",
        titleDe = "Vorderseite",
        titleEn = "Obverse",
        subtitleDe = "Avers • 90° Draufsicht",
        subtitleEn = "Front • 90° Top-Down",
        hintDe = "Vorderseite im 90°-Winkel (ca. 15 cm Abstand) zentrieren",
        hintEn = "Center obverse at 90° angle (~15 cm distance)",
        angleBadgeDe = "📐 90° Draufsicht • ~15 cm Abstand",
        angleBadgeEn = "📐 90° Top-Down • ~15 cm distance",
        defaultZoom = 1.0f,
        isMacro = false,
        isRequired = true,
    ),
    /**
     * REVERSE uses the same top-down geometry as OBVERSE but stays optional through the default
     * isRequired.
     */
    REVERSE(
        key = "reverse",
        titleDe = "Rückseite",
        titleEn = "Reverse",
        subtitleDe = "Revers • 90° Draufsicht",
        subtitleEn = "Back • 90° Top-Down",
        hintDe = "Rückseite inkl. Nadelsystem im 90°-Winkel (~15 cm Abstand) erfassen",
        hintEn = "Capture full reverse at 90° angle (~15 cm distance)",
        angleBadgeDe = "📐 90° Draufsicht (Revers) • ~15 cm Abstand",
        angleBadgeEn = "📐 90° Top-Down (Reverse) • ~15 cm distance",
        defaultZoom = 1.0f,
        isMacro = false,
    ),
    /**
     * This is a macro slot at 2.5x. Its hint asks for 12–15 cm of distance rather than moving
     * closer, so the camera keeps focus.
     */
    EAGLE_SWASTIKA(
        key = "eagle_swastika",
        titleDe = "Adlerkopf & HK",
        titleEn = "Eagle & Swastika",
        subtitleDe = "Makro 2.5x • 90°",
        subtitleEn = "Macro 2.5x • 90°",
        hintDe = "MAKRO 2.5x (90°): ~12–15 cm Abstand halten (nicht zu nah!), Adlerkopf & HK fokussieren",
        hintEn = "MACRO 2.5x (90°): Keep ~12–15 cm distance for crisp focus on eagle head & swastika",
        angleBadgeDe = "📐 90° Makro 2.5x • ~12–15 cm für Schärfe",
        angleBadgeEn = "📐 90° Macro 2.5x • ~12–15 cm for sharp focus",
        defaultZoom = 2.5f,
        isMacro = true,
    ),
    /**
     * HINGE and CATCH share a 2.0x zoom and a 45° tilt, and they differ only in their texts and
     * icon.
     */
    HINGE(
        key = "hinge",
        titleDe = "Nadelbock",
        titleEn = "Hinge Block",
        subtitleDe = "Makro 2x • 45° Winkel",
        subtitleEn = "Macro 2x • 45° Angle",
        hintDe = "MAKRO 2x (45° Schrägwinkel): Leicht seitlich kippen, damit Scharnierfuß & Lötstelle sichtbar sind",
        hintEn = "MACRO 2x (45° Side Angle): Tilt slightly to show hinge block foot & solder/crimp",
        angleBadgeDe = "📐 45° Schrägwinkel • Scharnierfuß & Lötung",
        angleBadgeEn = "📐 45° Side Angle • Hinge foot & solder",
        defaultZoom = 2.0f,
        isMacro = true,
    ),
    /**
     * Like HINGE, this slot asks for a tilt so that the profile of the part shows instead of a
     * flat top-down view.
     */
    CATCH(
        key = "catch",
        titleDe = "Nadelhaken / Öse",
        titleEn = "Catch / Hook",
        subtitleDe = "Makro 2x • 45° Winkel",
        subtitleEn = "Macro 2x • 45° Angle",
        hintDe = "MAKRO 2x (45° Schrägwinkel): Leicht kippen, damit Hakenform & Grundplatte sichtbar sind",
        hintEn = "MACRO 2x (45° Side Angle): Tilt slightly to show catch hook profile & baseplate",
        angleBadgeDe = "📐 45° Schrägwinkel • Haken & Grundplatte",
        angleBadgeEn = "📐 45° Side Angle • Catch hook & baseplate",
        defaultZoom = 2.0f,
        isMacro = true,
    ),
    /**
     * MAKER_MARK is the last constant, and the semicolon after it ends the list. Its hints state
     * that the slot can be skipped when the piece is unmarked.
     */
    MAKER_MARK(
        key = "maker_mark",
        titleDe = "Punze (falls vorh.)",
        titleEn = "Maker Mark (opt.)",
        subtitleDe = "Makro 2.5x • 75°–90°",
        subtitleEn = "Macro 2.5x • 75°–90°",
        hintDe = "MAKRO 2.5x (75°–90° leicht gegen Licht): Herstellerpunze erfassen (falls unmarkiert: überspringbar)",
        hintEn = "MACRO 2.5x (75°–90° angled light): Capture maker stamp (optional if unmarked)",
        angleBadgeDe = "📐 75°–90° Schräglicht • Punze (optional)",
        angleBadgeEn = "📐 75°–90° Angled Light • Stamp (optional)",
        defaultZoom = 2.5f,
        isMacro = true,
    );

    /**
     * Each getter returns the German field when isGerman is true and the English one otherwise,
     * with no other language handled. For example, HINGE.getTitle(false) yields "Hinge Block".
     */
    fun getTitle(isGerman: Boolean): String = if (isGerman) titleDe else titleEn
    fun getSubtitle(isGerman: Boolean): String = if (isGerman) subtitleDe else subtitleEn
    fun getHint(isGerman: Boolean): String = if (isGerman) hintDe else hintEn
    fun getAngleBadge(isGerman: Boolean): String = if (isGerman) angleBadgeDe else angleBadgeEn

    /** Icon drawn in the slot's card while it holds no photo. */
    val icon: ImageVector
        get() = when (this) {
            // The when has no else branch and covers all six constants, so adding a constant
            // without a branch here stops compilation.
            OBVERSE -> Icons.Filled.MilitaryTech
            REVERSE -> Icons.Filled.FlipToBack
            EAGLE_SWASTIKA -> Icons.Filled.ZoomIn
            HINGE -> Icons.Filled.Build
            CATCH -> Icons.Filled.Link
            MAKER_MARK -> Icons.Filled.Verified
        }
}
