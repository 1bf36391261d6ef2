/*
 * Finds collector glossary terms in free text and shows them as a row of selectable chips with a
 * two-language explanation panel. findMatchingGlossaryTermsAndroid joins the given texts and tests
 * every entry of the static table against the result, returning the hits ordered by
 * categoryPriority. CollectorGlossaryCardAndroid takes that list and keeps one selected id in
 * remembered state, keyed by resetKey. Tapping a chip selects or clears it, and the selected
 * entry's term and summary appear below the chips. isGerman picks the German or English fields on
 * every render, so switching language needs no state change.
 */
package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static lookup table; categoryPriority groups the entries as 0 for collector nicknames and strike
 * variants, 1 for hardware traits and 2 for materials and finishes. Every pattern is
 * case-insensitive, and an entry matches when any one of its patterns occurs. Entries are not
 * exclusive. For example, "scooped out flatback" matches both the scooped-out-flatback entry and
 * the flatback entry, because \bflat\s*back\b also finds "flatback" inside it. Both are then
 * shown, in table order. Some patterns have no closing \b, such as \bquetsch, so they also match
 * longer words like "Quetschbefestigung".
 */
private val COLLECTOR_GLOSSARY_ANDROID: List<GlossaryEntryAndroid> = listOf(
    // ── Sammlerbegriffe & Prägungsvarianten ──
    GlossaryEntryAndroid(
        id = "pillow-crimp",
        termDe = "Pillow Crimp",
        termEn = "Pillow Crimp",
        categoryPriority = 0,
        patterns = listOf(Regex("\\bpillow\\s*crimp\\b", RegexOption.IGNORE_CASE)),
        summaryDe = "Sammlerbegriff für eine charakteristische Quetschbefestigung, bei der Scharnier und Nadelhaken nicht verlötet, sondern in kissenförmig gewölbte („pillow“) Aussparungen im Zinkkörper eingequetscht („crimped“) sind.",
        summaryEn = "Collector nickname for a distinctive hardware attachment where hinge and catch are crimped into pillow-shaped pads cast into the zinc reverse rather than soldered."
    ),
    GlossaryEntryAndroid(
        id = "oval-crimp",
        termDe = "Oval Crimp",
        termEn = "Oval Crimp",
        categoryPriority = 0,
        patterns = listOf(Regex("\\boval\\s*crimp\\b", RegexOption.IGNORE_CASE)),
        summaryDe = "Quetschbefestigung, bei der Scharnierbock und/oder Nadelhaken in eine ovale Vertiefung auf der Rückseite eingequetscht wurden — typisch für späte Zink-Fertigungen ohne Lötnaht.",
        summaryEn = "Crimped-in hardware setup seated inside an oval recess on the reverse, typical of mid-to-late war zinc production without solder."
    ),
    GlossaryEntryAndroid(
        id = "scooped-out-flatback",
        termDe = "Scooped out Flatback",
        termEn = "Scooped out Flatback",
        categoryPriority = 0,
        patterns = listOf(
            Regex("\\bscooped\\s*out\\s*flat\\s*back\\b", RegexOption.IGNORE_CASE),
            Regex("\\bscooped\\s*out\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Variante der Flachrücken-Prägung („Flatback“), bei der das Zentrum der Rückseite muldenartig ausgehöhlt („scooped out“) wurde, um Material und Gewicht zu sparen.",
        summaryEn = "Variant of a flatback strike where the central reverse area is hollowed or scooped out to reduce metal usage and weight."
    ),
    GlossaryEntryAndroid(
        id = "flatback",
        termDe = "Flatback (Flachrücken)",
        termEn = "Flatback",
        categoryPriority = 0,
        patterns = listOf(
            Regex("\\bflat\\s*back\\b", RegexOption.IGNORE_CASE),
            Regex("\\bflachrücken\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Massiv geprägtes Abzeichen mit komplett ebener, glatter Rückseite (im Gegensatz zu hohl oder halbhohl geprägten Stücken).",
        summaryEn = "Solid-struck badge with a completely flat reverse surface, as opposed to hollow or semi-hollow strikes."
    ),
    GlossaryEntryAndroid(
        id = "dishback",
        termDe = "Dishback (Schüsselrücken)",
        termEn = "Dishback",
        categoryPriority = 0,
        patterns = listOf(
            Regex("\\bdish\\s*back\\b", RegexOption.IGNORE_CASE),
            Regex("\\bschüsselrücken\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Leicht konkav (schüsselförmig) eingewölbte Rückseite — charakteristisch für bestimmte unmarkierte Kampfabzeichen-Prägungen.",
        summaryEn = "Slightly concave, dish-shaped reverse profile characteristic of specific unmarked combat badge dies."
    ),
    GlossaryEntryAndroid(
        id = "seven-wheeler",
        termDe = "Seven Wheeler",
        termEn = "Seven Wheeler",
        categoryPriority = 0,
        patterns = listOf(
            Regex("\\bseven\\s*wheeler\\b", RegexOption.IGNORE_CASE),
            Regex("\\b7[- ]?wheeler\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Bekannter Sammler-Spitzname für ein unmarkiertes Panzerkampfabzeichen-Design, bei dem das Laufwerk des Panzers sieben statt der üblichen sechs Laufräder zeigt.",
        summaryEn = "Well-known collector nickname for an unmarked Panzer Assault Badge design depicting seven road wheels instead of six."
    ),
    GlossaryEntryAndroid(
        id = "daisy",
        termDe = "Daisy-Design",
        termEn = "Daisy Design",
        categoryPriority = 0,
        patterns = listOf(Regex("\\bdaisy\\b", RegexOption.IGNORE_CASE)),
        summaryDe = "Sammlerbegriff für eine markante Kranz- bzw. Eichel-/Blüten-Prägung (v. a. beim PKA), deren stilisierte Form an ein Gänseblümchen („Daisy“) erinnert.",
        summaryEn = "Collector nickname for a distinct wreath/acorn die pattern (notably on PAB variants) resembling a daisy flower."
    ),
    GlossaryEntryAndroid(
        id = "vienna-design",
        termDe = "Wiener Design",
        termEn = "Vienna Design",
        categoryPriority = 0,
        patterns = listOf(
            Regex("\\bwiener\\s*design\\b", RegexOption.IGNORE_CASE),
            Regex("\\bvienna\\s*design\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Sammelbezeichnung für eine gemeinsame Gestaltungslinie von Ordensherstellern aus dem Raum Wien (u. a. Souval, Orth, Hobacher, Frank & Reif).",
        summaryEn = "Collective term for a shared design lineage produced by Vienna-area manufacturers featuring distinctive eagle, wreath, and hardware traits."
    ),
    // ── Hardware-Merkmale ──
    GlossaryEntryAndroid(
        id = "ball-hinge",
        termDe = "Kugelscharnier",
        termEn = "Ball Hinge",
        categoryPriority = 1,
        patterns = listOf(
            Regex("\\bkugelscharnier\\b", RegexOption.IGNORE_CASE),
            Regex("\\bball\\s*hinge\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Massives, kugelförmig gerundetes Nadelscharnier (häufig auf runder oder rechteckiger Basisplatte verlötet) — wichtiges Hersteller-Erkennungsmerkmal.",
        summaryEn = "Solid rounded ball-shaped pin hinge (often soldered onto a round or rectangular baseplate) — a key maker attribution feature."
    ),
    GlossaryEntryAndroid(
        id = "shepherds-hook",
        termDe = "Hirtenstab-Haken",
        termEn = "Shepherd's Hook Catch",
        categoryPriority = 1,
        patterns = listOf(
            Regex("\\bhirtenstab\\b", RegexOption.IGNORE_CASE),
            Regex("\\bshepherd'?s?\\s*hook\\b", RegexOption.IGNORE_CASE),
            Regex("\\bfragezeichenförmig", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Typisch gebogener Nadelhaken in Form eines Hirtenstabs bzw. Fragezeichens („?“), häufig bei frühen bis mittleren Kriegsfertigungen.",
        summaryEn = "Distinctively curved catch shaped like a shepherd's crook or question mark (“?”), common on early-to-mid war hardware."
    ),
    GlossaryEntryAndroid(
        id = "crimped",
        termDe = "Quetsch-System",
        termEn = "Crimped Hardware",
        categoryPriority = 1,
        patterns = listOf(
            Regex("\\bquetsch", RegexOption.IGNORE_CASE),
            Regex("\\beingequetscht\\b", RegexOption.IGNORE_CASE),
            Regex("\\bcrimped\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Befestigungstechnik bei Zink-Abzeichen: Da Weichlot auf Zink schlecht haftet, wurden Scharnier und Nadelhaken mechanisch in vorgeprägte Aussparungen eingequetscht.",
        summaryEn = "Mechanical attachment method used on zinc badges where hinge and catch are crimped directly into cast recesses."
    ),
    // ── Materialien & Oberflächen ──
    GlossaryEntryAndroid(
        id = "cupal",
        termDe = "Cupal",
        termEn = "Cupal",
        categoryPriority = 2,
        patterns = listOf(Regex("\\bcupal\\b", RegexOption.IGNORE_CASE)),
        summaryDe = "Dreilagiges Verbundmetall aus Aluminiumkern mit beidseitig aufgewalzter Kupferschicht („Cu-Al“): ultraleicht bei erstklassiger Oberflächenveredelung.",
        summaryEn = "Three-layer clad metal consisting of an aluminum core sandwiched between thin copper layers (“Cu-Al”)."
    ),
    GlossaryEntryAndroid(
        id = "tombak",
        termDe = "Tombak / Buntmetall",
        termEn = "Tombak / Non-Ferrous",
        categoryPriority = 2,
        patterns = listOf(
            Regex("\\btombak\\b", RegexOption.IGNORE_CASE),
            Regex("\\btombac\\b", RegexOption.IGNORE_CASE),
            Regex("\\bbuntmetall\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Hochwertige, kupferreiche Messinglegierung mit hoher Prägeschärfe und dauerhafter Veredelung — typisch für frühe Kriegsfertigungen (ca. 1939–1941).",
        summaryEn = "High-copper brass alloy prized for razor-sharp die detail and durable plating, typical of early-war production (approx. 1939–1941)."
    ),
    GlossaryEntryAndroid(
        id = "feinzink",
        termDe = "Feinzink",
        termEn = "Fine Zinc",
        categoryPriority = 2,
        patterns = listOf(
            Regex("\\bfeinzink\\b", RegexOption.IGNORE_CASE),
            Regex("\\bkriegsmetall\\b", RegexOption.IGNORE_CASE),
            Regex("\\bfine\\s*zinc\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Ab ca. 1941/42 eingesetzter Ersatzwerkstoff für Buntmetall. Die Versilberung oder Bronzierung zieht über Jahrzehnte häufig in das Zink ein (graue Patina).",
        summaryEn = "Wartime substitute alloy introduced around 1941/42 to conserve brass. Finishes often absorb into the zinc over decades."
    ),
    GlossaryEntryAndroid(
        id = "neusilber",
        termDe = "Neusilber",
        termEn = "Nickel Silver",
        categoryPriority = 2,
        patterns = listOf(
            Regex("\\bneusilber\\b", RegexOption.IGNORE_CASE),
            Regex("\\bnickel\\s*silver\\b", RegexOption.IGNORE_CASE)
        ),
        summaryDe = "Silberweiß glänzende Kupfer-Nickel-Zink-Legierung (ohne echtes Silber), besonders korrosionsbeständig und beliebt für frühe EK-Zargen und Kampfabzeichen.",
        summaryEn = "Silvery copper-nickel-zinc alloy (containing no actual silver), corrosion-resistant and favored for early Iron Cross frames."
    )
)

/**
 * Returns each glossary entry at most once, even when several of its patterns match, so the result
 * never holds duplicates and is never longer than the table.
 */
fun findMatchingGlossaryTermsAndroid(texts: List<String?>): List<GlossaryEntryAndroid> {
    // Null texts are dropped before joining. The separator keeps the last word of one text from
    // fusing with the first word of the next, so \b still sees a boundary. Patterns built with \s*
    // can still match across the join, because \s also matches the separator. For example,
    // ["flat", "back"] becomes "flat \n back", which matches flatback.
    val haystack = texts.filterNotNull().joinToString(" \n ")
    // No texts, only nulls, or only whitespace gives an empty result without running any regex.
    if (haystack.isBlank()) return emptyList()
    // filter keeps table order, and sortedBy is stable. Entries with the same priority therefore
    // stay in table order, and all priority-0 hits come before hardware (1) and material (2) hits.
    return COLLECTOR_GLOSSARY_ANDROID
        .filter { entry -> entry.patterns.any { it.containsMatchIn(haystack) } }
        .sortedBy { it.categoryPriority }
}

/**
 * Renders nothing unless entries is non-empty. entries is shown in the order given, so the
 * caller's sorting decides chip order. resetKey is the only thing that resets the selection.
 */
@Composable
fun CollectorGlossaryCardAndroid(
    entries: List<GlossaryEntryAndroid>,
    isGerman: Boolean,
    resetKey: String,
    goldAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    textColorSecondary: Color
) {
    // With no entries the card frame is not emitted at all, not just left empty.
    if (entries.isEmpty()) return
    // Selection resets with resetKey; preselects the first priority-0 term, if any.
    var activeId by remember(resetKey) { mutableStateOf(entries.firstOrNull { it.categoryPriority == 0 }?.id) }
    // Resolved on every recomposition. It is null when nothing is selected, and also when the
    // remembered id is absent from the current entries. That happens if entries changes while
    // resetKey stays the same; then no chip looks active and no panel is shown.
    val activeEntry = entries.find { it.id == activeId }

    // The header title follows isGerman. The content lambda holds the chip row followed by the
    // optional detail panel.
    EncyclopediaCard(
        title = if (isGerman) "Sammler-Glossar · Begriffserklärung" else "Collector Glossary · Term Guide",
        icon = Icons.Default.Info,
        accent = goldAccent,
        cardBg = cardBg,
        borderColor = borderColor
    ) {
        // Chips wrap onto new lines when the row runs out of width, with 8dp gaps both across and
        // between lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip's look depends only on whether it is the selected one and whether its
            // entry has priority 0.
            entries.forEach { entry ->
                val isActive = entry.id == activeId
                val isPrimary = entry.categoryPriority == 0
                // Only one entry can be selected at a time. Tapping the selected chip sets
                // activeId to null, which hides the panel. Tapping any other chip replaces the
                // selection with that chip's id.
                Surface(
                    modifier = Modifier.clickable { activeId = if (isActive) null else entry.id },
                    shape = RoundedCornerShape(20.dp),
                    color = when {
                        // Fill precedence: selection wins over priority. A selected chip is solid
                        // goldAccent, an unselected priority-0 chip gets goldAccent at 14% alpha,
                        // and all others get a fixed dark fill.
                        isActive -> goldAccent
                        isPrimary -> goldAccent.copy(alpha = 0.14f)
                        else -> Color(0xFF121712)
                    },
                    border = BorderStroke(
                        1.dp,
                        when {
                            // The border follows the same precedence as the fill: full gold when
                            // selected, 55% gold for unselected priority-0 chips, and otherwise
                            // the caller's borderColor.
                            isActive -> goldAccent
                            isPrimary -> goldAccent.copy(alpha = 0.55f)
                            else -> borderColor
                        }
                    )
                ) {
                    // Padding and 4dp spacing lay the leading icon, the label and the expand arrow
                    // in one centred line inside the chip.
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The icon is decorative (contentDescription null), so accessibility
                        // services read only the label. On a selected chip its tint turns dark so
                        // that it stays visible on the gold fill.
                        Icon(
                            Icons.Default.Info, contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = if (isActive) Color(0xFF0A0D0A) else goldAccent
                        )
                        // The label uses termDe or termEn. Like the icons, its colour turns dark
                        // on the gold fill of a selected chip.
                        Text(
                            text = if (isGerman) entry.termDe else entry.termEn,
                            color = if (isActive) Color(0xFF0A0D0A) else textColor,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The arrow shows whether this chip's summary is the one open below:
                        // ExpandLess when selected, ExpandMore otherwise.
                        Icon(
                            if (isActive) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null, modifier = Modifier.size(14.dp),
                            tint = if (isActive) Color(0xFF0A0D0A) else textColorSecondary
                        )
                    }
                }
            }
        }
        // The panel exists only while the remembered id resolves to an entry in the current list.
        if (activeEntry != null) {
            // Keeps the panel from touching the last line of chips.
            Spacer(Modifier.height(10.dp))
            // The panel spans the full card width, so long summaries wrap within it instead of
            // widening the card.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF0D120D),
                border = BorderStroke(1.dp, goldAccent.copy(alpha = 0.3f))
            ) {
                // Title and summary are stacked with 12dp inner padding.
                Column(modifier = Modifier.padding(12.dp)) {
                    // The heading repeats the selected term in the active language, in bold gold,
                    // above its summary.
                    Text(
                        text = if (isGerman) activeEntry.termDe else activeEntry.termEn,
                        color = goldAccent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold
                    )
                    // Separates the heading from the summary text.
                    Spacer(Modifier.height(4.dp))
                    // The summary follows isGerman in the same way as the chip labels, so
                    // switching language swaps the text without changing the selection.
                    Text(
                        text = if (isGerman) activeEntry.summaryDe else activeEntry.summaryEn,
                        color = textColor.copy(alpha = 0.9f), fontSize = 12.sp, lineHeight = 17.sp
                    )
                }
            }
        }
    }
}
