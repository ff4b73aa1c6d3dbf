/*
 * The user's team compositions for each tournament, kept as one JSON file and saved on every
 * change. A composition lists its ships by type, each with the user's fit chosen for it (if any),
 * and notes. Also the compositions' plain-text form, for copying and pasting them.
 */
package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import ixlavik.fits.FitHandle
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A ship of a composition: its type, and the id of the fit chosen for it.
 */
@Serializable
data class CompositionShip(val shipTypeId: Int, val fitId: Int? = null)

@Serializable
data class Composition(val name: String, val ships: List<CompositionShip> = emptyList(), val notes: String = "")

class Compositions private constructor(private val file: File, stored: Map<String, List<Composition>>) {

    private var byTournament by mutableStateOf(stored)

    /** The compositions of the tournament with [tournamentId], in the user's order. */
    fun of(tournamentId: String): List<Composition> = byTournament[tournamentId].orEmpty()

    /**
     * Changes the compositions of the tournament with [tournamentId] through [change], and saves.
     */
    fun update(tournamentId: String, change: MutableList<Composition>.() -> Unit) {
        byTournament = byTournament + (tournamentId to of(tournamentId).toMutableList().apply(change))
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(byTournament))
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The compositions kept in [file]; none when it is missing or unreadable.
         */
        fun load(file: File) = Compositions(
            file,
            runCatching { json.decodeFromString<Map<String, List<Composition>>>(file.readText()) }.getOrDefault(emptyMap())
        )
    }
}

/**
 * The composition as text: its name, then a line for each ship (with its fit's name after a
 * colon), then its notes after an empty line.
 */
fun Composition.toText(eveData: EveData, fits: List<FitHandle>): String = buildString {
    appendLine(name)
    for (ship in ships) {
        append(eveData.shipTypeOrNull(ship.shipTypeId)?.name ?: continue)
        fits.firstOrNull { it.fitId == ship.fitId }?.let { append(": ").append(it.name) }
        appendLine()
    }
    if (notes.isNotEmpty()) append("\n").append(notes)
}

/**
 * The composition written as [text] by [toText], its fits found by name among [fits] of the ship
 * type; null when the text names no ship.
 */
fun compositionFromText(text: String, eveData: EveData, fits: List<FitHandle>): Composition? {
    val lines = text.trim().lines()
    val shipLines = lines.drop(1).takeWhile { it.isNotBlank() }
    val ships = shipLines.map { line ->
        val shipName = line.substringBefore(':').trim()
        val shipType = eveData.shipTypes.firstOrNull { it.name.equals(shipName, ignoreCase = true) } ?: return null
        val fitName = line.substringAfter(':', "").trim()
        CompositionShip(shipType.itemId, fits.firstOrNull { it.shipTypeId == shipType.itemId && it.name == fitName }?.fitId)
    }
    if (ships.isEmpty()) return null
    return Composition(lines.first().trim(), ships, lines.drop(1 + shipLines.size).joinToString("\n").trim())
}
