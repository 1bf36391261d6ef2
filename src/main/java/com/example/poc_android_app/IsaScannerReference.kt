/*
 * Supplies award-identification text for a prompt: one fixed forensic block for a handful of item
 * ids, and a builder that turns catalog data for every other award into short maker summaries. The
 * builder reads a list of AwardResponse, drops the awards the fixed block already handles and any
 * without maker groups, and formats each remaining award's original maker groups into one indented
 * line. The line indentation and bullet characters copy the nested outline style of the fixed
 * block, with the header bullet at one depth and the item lines one level deeper. Neither member
 * keeps state, so they can be called in any order.
 */
package com.example.poc_android_app

/**
 * Static scanner reference prompt blocks. No logic should live here besides simple,
 * pure formatting helpers.
 */
object IsaScannerReference {

    /**
     * Detailed forensic prompt block covering the silver items (1, 2, 8) and the
     * cross-referenced bronze items (54, 55).
     */
    val ISA_FORENSIC_PROMPT_BLOCK: String = """* For Item 1 (Panzerkampfabzeichen in Silber) AND Item 54 (Panzerkampfabzeichen in Bronze):
  - First determine finish grade carefully: silvery/white/grey finish -> matched_id = 1 (Silber); bronze/chocolate-brown/golden-brown finish -> matched_id = 54 (Bronze).
  - In addition to the De Bock Design Types I–V above, match exact hallmarks & hardware across all 29 cataloged makers: Paul Meybauer, Berlin (hollow 7-wheeler); Rudolf Richter, Gablonz ('R.R.S.'); Arno Wallpach, Salzburg ('1942 / A.W.S.'); EWE ('EWE'); Friedrich Orth, Wien ('f.o.'); E.F. Wiedmann ('W' lilypad hinge); Rudolf Souval ('R.S.'); Rudolf Karneth ('R.K.' ball hinge); Schauerte & Höhfeld (hollow Tombak); Hymmen & Co. (central 'L/53'); Hermann Aurich ('HA' circular crimp); Gebr. Wegerhoff ('GWL' hollow); Friedrich Linden ('FLL 43'); Steinhauer & Lück (recessed oval hinge); F.W. Assmann ('A' hollow/Cupal/Kokille); Karl Wurster ('w' block hinge); C.E. Juncker (hollow Neusilber / EZ 25/50); Josef Feix & Söhne ('JFS' EZ 25/50); Adolf Scholze ('A.S.'); Unknown Maker 'AS in Triangle'; 'Semihollow Daisy'; 'Seven Wheeler'; 'Flatback'; 'Pillow Crimp'; 'Dishback'.
* For Item 2 (Infanterie-Sturmabzeichen in Silber) AND Item 55 (Infanterie-Sturmabzeichen in Bronze) – Sascha Weber / MilDex Reference Matrix:
  - First determine finish grade carefully: silvery/white/grey zinc finish -> matched_id = 2 (Silber); bronze/chocolate-brown/golden-brown finish -> matched_id = 55 (Bronze).
  - Inspect hallmark (Punze), hinge (Nadelbock), catch (Nadelhaken), hollow vs. solid strike, and eagle head profile. NEVER default to Frank & Reif unless its stepped hinge footplate is actually present! Match against all 31 documented ISA manufacturers/designs:
    • Adolf Scholze, Grünwald/Gablonz ('AS' in triangle, Kat. 1.02.1): Solid zinc (~32g), crimped ball hinge (eingequetschtes Kugelscharnier), raised "AS" in triangle below hinge, crimped catch, reverse bayonet scoop.
    • Arbeitsgemeinschaft Metall u. Kunststoff, Gablonz (A.G.M.u.K., Kat. 1.03.1–1.03.7): Solid zinc (~29g), raised "M.K. 1" .. "M.K. 7" or "M.K." in triangle, Gablonz ball hinge or sheet hinge.
    • Brüder Schneider AG, Wien ('BSW', PKZ 106, Kat. 1.04.1–1.04.3): Solid zinc, three-leaf cloverleaf "BSW" hallmark on reverse, sheet block hinge, catch on round baseplate.
    • B.H. Mayer, Pforzheim (PKZ 26 / L/18, Kat. 1.05.1–1.05.2): Thin hollow Tombak/Neusilber (~16–18g), soldered sheet hinge and round-wire '?' catch, sharp Pforzheim eagle.
    • Carl Wild, Hamburg (PKZ 107, Kat. 1.06.1): Solid zinc (~31g), raised "CW" monogram on reverse, soldered block hinge, round-wire catch on plate.
    • Deschler & Sohn, München (PKZ 1 / L/10, Kat. 1.07.1–1.07.2): Solid Tombak or zinc, unmarked or '1', distinctive Munich eagle head, catch on soldered round/oval baseplate.
    • Ernst L. Müller, Pforzheim (PKZ 76, Kat. 1.08.1–1.08.3): Solid zinc (~23.5–27g), hinge soldered inside a raised rectangular box, raised inscription on BOTH reverse wreath limbs reading "ERNST L. MÜLLER / PFORZHEIM" (often mirrored 'S'/'Z').
    • E. Ferdinand Wiedmann, Frankfurt a.M. (PKZ 19, Kat. 1.09.1–1.09.3): Solid zinc, unmarked or 'W' logo, characteristic wrap-around lilypad/teardrop sheet-metal hinge ("Lilypad Hinge") and crimped sheet catch.
    • F.W. Assmann & Söhne, Lüdenscheid (PKZ 134, Kat. 1.10.1): Molded/die-cast or stamped zinc with raised 'A' Assmann monogram + mold number (1–4) on reverse, integral/crimped hinge.
    • Frank & Reif, Stuttgart (PKZ 12, Kat. 1.11.1–1.11.2): Solid zinc (~31g), unmarked or 'F&R', wide hinge baseplate with distinct bottom-left corner step/cutout, flat-wire pin.
    • Friedrich Linden, Lüdenscheid ('FLL', PKZ 82, Kat. 1.12.1–1.12.4): Early hollow Neusilber/Tombak or solid zinc with raised/stamped 3-ring "FLL" logo (vertical or horizontal), block or crimped hinge.
    • Friedrich Orth, Wien ('f.o.' / L/14, PKZ 15, Kat. 1.13.1–1.13.2): Solid zinc (~27.5g), lowercase "f.o." stamp below sheet-metal hinge block, round-wire catch.
    • Fritz Zimmermann, Stuttgart ('FZS', L/24, Kat. 1.14.1–1.14.2): Thin light solid zinc, raised "FZS" in circle on reverse, crimped hardware.
    • Funcke & Brüninghaus, Lüdenscheid ('F&BL' / 'L/56', PKZ 63, Kat. 1.15.1–1.15.2): Solid zinc, incuse "L/56" or raised "F&BL" stamp, semi-hollowed reverse rifle relief.
    • Gebrüder Wegerhoff, Lüdenscheid ('GWL', PKZ 92, Kat. 1.16.1): Solid zinc, circular "GWL" monogram stamp, machined ball/barrel hinge and '?' catch on round plate.
    • Gottlieb & Wagner, Oberstein/Nahe (PKZ 52, Kat. 1.18.1): Solid zinc, unmarked Oberstein design with rectangular crimped-in block hinge and crimped catch.
    • Gustav Brehmer, Markneukirchen ('G.B.', PKZ 13, Kat. 1.19.1): Solid zinc (~29g), raised "G.B." letters near hinge, soldered/crimped sheet hinge.
    • Hymmen & Co., Lüdenscheid ('H&CL' / 'L/53', PKZ 46, Kat. 1.20.1): Solid zinc, incuse "L/53" stamp on reverse, massive Lüdenscheid wreath relief.
    • Josef Feix & Söhne, Gablonz ('JFS', PKZ 41, Kat. 1.23.1–1.23.3): Crisp solid zinc (~31–32g), raised "JFS" inside rectangular box below crimped sheet hinge, crimped catch (very common in Bronze & Silver; watch out for porous cast fakes with soft JFS box!).
    • C.E. Juncker, Berlin (L/12, PKZ 2, Kat. 1.24.1): Early hollow Nickel-Silver (Neusilber ~18g), unmarked, sharp Berlin eagle, soldered Tombak block hinge + flat-wire C-catch directly soldered without baseplate.
    • Otto Schickle, Pforzheim (L/15, PKZ 105, Kat. 1.27.1): Early hollow Tombak/Buntmetall (~16–19g), unmarked, Pforzheim wreath/eagle die with soldered sheet hinge and round/flat C-catch.
    • Richard Simm & Söhne, Gablonz ('R.S.S.', PKZ 93, Kat. 1.28.1): Solid Tombak/zinc (~29g), raised/incuse "R.S.S." mark, Gablonz ball hinge.
    • Rudolf A. Karneth & Söhne, Gablonz ('R.K.', Kat. 1.29.1): Solid zinc, raised "R.K." mark below Gablonz ball hinge (Kugelscharnier), crimped catch.
    • Rudolf Souval, Wien ('R.S.', PKZ 98 / L/58, Kat. 1.30.1–1.30.2): Solid zinc, raised "R.S." mark, Vienna sheet block hinge (Post-1945 Souval fakes have the 'Souval Claw' catch — flag claw catches as COUNTERFEIT!).
    • Schauerte & Höhfeld, Lüdenscheid ('S&H', L/54, Kat. 1.31.1): Hollow Tombak/zinc (~15–18g), unmarked, unmistakable stamped flat sheet-metal hook catch (Blech-Nadelhaken).
    • Sohni, Heubach & Co., Oberstein ('S.H.u.Co. 41', Kat. 1.32.1–1.32.5): Solid zinc (~29g), raised two-line mark "S.H.u.Co. / 41" (with 4 or 5 wreath veins), crimped Oberstein hinge & catch.
    • Steinhauer & Lück, Lüdenscheid (PKZ 4 / L/16, Kat. 1.33.1–1.33.2): Solid zinc or hollow, unmarked or '4'/'L/16', integral cast-in vertical block hinge with round cross-pin and catch.
    • Wilhelm Deumer, Lüdenscheid (PKZ 3 / L/11, Kat. 1.36.1–1.36.3): Hollow Tombak ("Vertical Crimp" / "Oval Crimp") or solid zinc, unmarked or "L/11" in box, sleek Lüdenscheid eagle.
    • Karl Wurster, Markneukirchen ('w', PKZ 61, Kat. 1.37.1): Heavy solid Tombak or zinc (~33–35g), raised lowercase 'w' Wurster logo next to massive machined block hinge, '?' catch.
    • Wilhelm Hobacher, Wien ('W.H.', PKZ 32, Kat. 1.35.1): Solid zinc, raised "W.H." mark, crimped Vienna sheet-metal hinge.
    • Wiener Design / Pillow Crimp (Unbekannter Wiener Hersteller, Kat. 1.38.1–1.41.1): Cupal or zinc (~16–27g), unmarked Vienna eagle ("Wiener Design"), rectangular pillow-crimped sheet hinge ("Pillow Crimp").
    • 4-Rivet Design (Unbekannter Hersteller, Kat. 1.42.4): Solid zinc (~30.5g), unmarked, factory-riveted hinge plate (2 rivets) AND factory-riveted catch plate (2 rivets) = 4 rivets total (NOT a repair!).
* For Item 8 (Allgemeines Sturmabzeichen in Silber – Frank Heukemes / MilDex Reference Matrix):
  - Identify exact manufacturer from hallmark, hinge, catch, and construction:
    • Rudolf A. Karneth & Söhne, Gablonz ('R.K.', Kat. 1.05.1): Solid zinc, Gablonz ball hinge with raised "R.K." mark.
    • Rudolf Souval, Wien ('R.S.', Kat. 1.15.1): Solid zinc, Vienna sheet hinge with raised "R.S." mark on reverse.
    • Hymmen & Co., Lüdenscheid (Kat. 1.11.1): Early hollow Tombak (Buntmetall hohl) or zinc with 'L/53'.
    • Steinhauer & Lück, Lüdenscheid (Kat. 1.14.1): Solid zinc with soldered block hinge and flat-wire catch on plate (Juncker-style setup).
    • F.W. Assmann & Söhne, Lüdenscheid (Kat. 1.01.1–1.01.4): Die-cast zinc (Kokillenguss) or semi-hollow with 'A' monogram and mold number ('1'–'4') on reverse eagle.
    • Karl Wurster, Markneukirchen ('w', Kat. 1.08.1): Solid Tombak or zinc, massive block hinge with 'w' hallmark on upper-left reverse wreath.
    • Gebrüder Wegerhoff, Lüdenscheid ('GWL', Kat. 1.12.1): Hollow zinc with saw-cut open swastika ("GWL Cut-Out") and ball/barrel hinge.
    • B.H. Mayer / Otto Schickle, Pforzheim (Kat. 1.06.1): Early hollow Tombak, unmarked, sheet hinge and C-catch.
    • Wilhelm Deumer, Lüdenscheid ('W.D.', Kat. 1.20.1): Hollow or solid zinc, unmarked or 'W.D.'.
    • Josef Feix & Söhne, Gablonz ('JFS', Kat. 2.01.1): Multi-piece riveted construction with Engagement Number 25/50 ("Einsatzzahl 25") and raised "JFS" mark.
    • Frank & Reif, Stuttgart ('F&R', Kat. 1.04.1): Solid zinc with raised "F&R" mark on reverse.
    • Cupal / Halbmond Design (Kat. 1.25.1): Lightweight Cupal strike with copper layer visible at edges or crescent-shaped catch plate ("Halbmond-Variante")."""

    /**
     * Builds a per-award summary of the original catalogued maker groups (at most 12 each)
     * for all awards EXCEPT those covered by [ISA_FORENSIC_PROMPT_BLOCK]
     * (ids 1, 2, 8, 54, 55). Returns an empty string when no award yields a line.
     */
    fun buildCatalogMakerSummary(awards: List<AwardResponse>): String {
        // Receives one entry per award whose summary is non-blank, in the same order as the input
        // list; duplicate awards in the input are not merged and each produces its own line.
        val perAwardLines = mutableListOf<String>()
        // These ids are the items ISA_FORENSIC_PROMPT_BLOCK describes in detail. Leaving them out
        // of the generated list keeps the same item from getting a second, shorter and possibly
        // conflicting maker list.
        val staticMatchedIds = setOf(1, 2, 8, 54, 55)
        for (award in awards) {
            // Skipped awards are dropped silently and never appear in the output, not even with a
            // placeholder line.
            if (award.id in staticMatchedIds) continue
            // An award with no maker groups at all is skipped early. An award whose groups are all
            // non-original also ends up without a line, because its summary comes out blank at the
            // check below.
            if (award.makerGroups.isEmpty()) continue

            // Filtering comes before take, so the cap of 12 counts original groups only, in list
            // order. For example, 20 groups of which 15 are original yield the first 12 originals,
            // and non-original groups never use up a slot.
            val originals = award.makerGroups.filter { it.isOriginal }.take(12)
            // Each maker becomes one entry and entries are separated by "; ". The code part keeps
            // only the non-null fields among pkzNumber, ldoNumber and rzmCode. pkzNumber alone
            // gets a "PKZ " prefix, and the remaining values are joined with "/". For example,
            // pkzNumber 26 with ldoNumber "L/18" and no rzmCode gives "PKZ 26/L/18".
            val summary = originals.joinToString("; ") { g ->
                val codes = listOfNotNull(
                    g.pkzNumber?.let { "PKZ $it" },
                    g.ldoNumber,
                    g.rzmCode
                ).joinToString("/")
                // When all three code fields are null, codes is blank and the bare name is used,
                // so no empty "()" is ever printed.
                if (codes.isNotBlank()) "${g.name} ($codes)" else g.name
            }

            // A blank summary here means the award had no original groups. Such an award gets no
            // "Item" line at all rather than a line with an empty list.
            if (summary.isNotBlank()) {
                // The German name is used when present, and name is the fallback when nameDe is
                // null. Twenty leading spaces place these "-" lines one level deeper than the "*"
                // header added at the end.
                perAwardLines.add("                    - Item ${award.id} (${award.nameDe ?: award.name}): $summary")
            }
        }

        // With no lines collected, the header is left out as well, so the text never contains a
        // heading with nothing under it.
        if (perAwardLines.isEmpty()) {
            // An empty string means a caller can append the result unconditionally, and it adds
            // nothing when no award qualified.
            return ""
        }

        // The leading newline puts the header on its own line after whatever text precedes it. The
        // lines are joined with "\n" and no trailing newline is added.
        return "\n                  * Known catalog makers for other items:\n" + perAwardLines.joinToString("\n")
    }
}
