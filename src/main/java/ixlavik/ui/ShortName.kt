/*
 * Shorter names of item types, for places with little room: faction and grade prefixes become
 * initials, and module names can be shortened further, step by step, until they fit.
 */
package ixlavik.ui

import eve.data.types.*

/**
 * How much a module name is shortened: [sizes] writes size words as letters (Small → S), [words]
 * abbreviates long common words, and [acronyms] turns the remaining words into their initials.
 */
class ModuleShorteningType(
    val sizes: Boolean = false,
    val words: Boolean = false,
    val acronyms: Boolean = false,
) {
    companion object {
        val none = ModuleShorteningType()
    }
}

private val FactionPrefixes = listOf(
    "Caldari Navy", "Republic Fleet", "Imperial Navy", "Federation Navy", "Navy Issue", "Fleet Issue",
)

private val SizeAbbreviations = mapOf("Small" to "S", "Medium" to "M", "Large" to "L", "X-Large" to "XL", "Capital" to "C")

private val Abbreviations = mapOf(
    "Multispectrum" to "Multi", "Energized" to "En.", "Microwarpdrive" to "MWD", "Afterburner" to "AB",
    "Capacitor" to "Cap", "Neutralizer" to "Neut", "Reinforcer" to "Reinf.", "Extender" to "Ext.",
    "Stabilizer" to "Stab.", "Gyrostabilizer" to "Gyro", "Repairer" to "Rep.", "Accelerator" to "Accel.",
    "Diagnostic" to "Diag.", "Ancillary" to "Anc.", "Hardener" to "Hard.", "Membrane" to "Memb.",
)

// Tech levels and numbered sizes ("200mm", "5MN") are kept whole when making acronyms.
private val KeptWord = Regex("""[IVX]+|\d.*|[A-Z]{1,3}""")

/**
 * A faction prefix or suffix (Caldari Navy, Navy Issue) written as its initials.
 */
private fun String.withFactionInitials() = FactionPrefixes.fold(this) { name, prefix ->
    name.replace(prefix, prefix.split(' ').joinToString("") { it.take(1) })
}

/**
 * The name of [moduleType], shortened as [shortening] says.
 */
fun shortName(moduleType: ModuleType, shortening: ModuleShorteningType): String {
    var words = moduleType.name.withFactionInitials().split(' ')
    if (shortening.sizes) words = words.map { SizeAbbreviations[it] ?: it }
    if (shortening.words) words = words.map { Abbreviations[it] ?: it }
    if (shortening.acronyms) {
        // Runs of plain words become one acronym: "Ballistic Control System I" gives "BCS I".
        val result = mutableListOf<String>()
        var acronym = ""
        for (word in words) {
            if (word.matches(KeptWord)) {
                if (acronym.isNotEmpty()) result.add(acronym)
                acronym = ""
                result.add(word)
            } else acronym += word.first().uppercaseChar()
        }
        if (acronym.isNotEmpty()) result.add(acronym)
        words = result
    }
    return words.joinToString(" ")
}

/**
 * The implant's name without its maker and nickname, with its grade as initials: "Zainou 'Gnome'
 * Shield Upgrades SU-603" gives "Shield Upgrades SU-603", "Low-grade Crystal Alpha" gives
 * "LG Crystal Alpha".
 */
fun ImplantType.shortName(): String = name
    .replace(Regex("""^.*?'[^']*'\s+"""), "")
    .replace(Regex("""^(Low|Mid|High)-grade""")) { it.groupValues[1].take(1) + "G" }

/**
 * The ship's name with faction prefixes and suffixes as initials: "Caracal Navy Issue" gives
 * "Caracal NI".
 */
fun shortName(shipType: ShipType): String = shipType.name.withFactionInitials()
