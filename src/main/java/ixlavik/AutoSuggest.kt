/*
 * The name searches the item selectors use: each is a suspending function from the typed query
 * to the matching items. An item matches when every word of the query appears in its name; exact
 * names come first, then names starting with the query, then names where every word starts a word
 * of the name, then the rest, shorter names first.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.ModuleSlotType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The items of [items] whose [name] matches [query], best matches first, at most [limit].
 */
fun <T> matchByName(query: String, items: Collection<T>, name: (T) -> String, limit: Int = 100): List<T> {
    val lowercaseQuery = query.trim().lowercase()
    val words = lowercaseQuery.split(' ').filter { it.isNotEmpty() }
    if (words.isEmpty()) return emptyList()
    fun rank(itemName: String): Int {
        val nameWords = itemName.split(' ', '-', '\'')
        return when {
            itemName == lowercaseQuery -> 0
            itemName.startsWith(lowercaseQuery) -> 1
            words.all { word -> nameWords.any { it.startsWith(word) } } -> 2
            else -> 3
        }
    }
    return items.asSequence()
        .map { it to name(it).lowercase() }
        .filter { (_, itemName) -> words.all { it in itemName } }
        .sortedWith(compareBy({ rank(it.second) }, { it.second.length }, { it.second }))
        .take(limit)
        .map { it.first }
        .toList()
}

/**
 * A search of [items] by name, run off the main thread.
 */
fun <T> nameSearch(name: (T) -> String, items: () -> Collection<T>): suspend (String) -> List<T> = { query ->
    withContext(Dispatchers.Default) { matchByName(query, items(), name) }
}

private fun <T : EveItemType> typeSearch(items: () -> Collection<T>) = nameSearch(EveItemType::name, items)

class AutoSuggest(private val eveData: EveData) {

    private val marketItems by lazy { eveData.allTypes.filter { it.marketGroup != null } }

    val cargoItemTypes: suspend (String) -> List<EveItemType> = typeSearch { marketItems }
    // The market tree shows only the results, so a blank search gives every item, not none.
    val allMarketItems: suspend (String) -> List<EveItemType> = { if (it.isBlank()) marketItems else cargoItemTypes(it) }
    val pricedItemTypes: suspend (String) -> List<EveItemType> = typeSearch { eveData.pricedItemTypes }
    val shipTypes: suspend (String) -> List<ShipType> = typeSearch { eveData.shipTypes }
    val droneTypes: suspend (String) -> List<DroneType> = typeSearch { eveData.droneTypes }
    val boosterTypes: suspend (String) -> List<BoosterType> = typeSearch { eveData.boosterTypes }
    val implantTypes: suspend (String) -> List<ImplantType> = typeSearch { eveData.implantTypes }
    val environmentTypes: suspend (String) -> List<EnvironmentType> = typeSearch { eveData.environmentTypes }
    val implantSets: suspend (String) -> List<ImplantSet> = nameSearch(ImplantSet::displayName) { eveData.implantSets }

    /** The modules for a rack. */
    fun moduleTypes(slotType: ModuleSlotType): suspend (String) -> List<ModuleType> =
        typeSearch { eveData.moduleTypes.filter { it.slotType == slotType } }

    /** Every module type, of any rack (for module effects). */
    val moduleTypes: suspend (String) -> List<ModuleType> = typeSearch { eveData.moduleTypes }

    /** The charges [moduleType] can load. */
    fun chargeTypes(moduleType: ModuleType): suspend (String) -> List<ChargeType> =
        typeSearch { eveData.chargesForModule(moduleType) }

    /** Every charge type (for ammo damage). */
    val chargeTypes: suspend (String) -> List<ChargeType> = typeSearch { eveData.chargeTypes }

    fun subsystemTypes(shipType: ShipType, kind: SubsystemType.Kind): suspend (String) -> List<SubsystemType> =
        typeSearch { shipType.subsystemTypes[kind].orEmpty() }

    fun tacticalModeTypes(shipType: ShipType): suspend (String) -> List<TacticalModeType> = typeSearch { shipType.tacticalModes }

    /** The booster types that go into [slot]. */
    @Composable
    fun rememberForBoosterTypes(slot: Int): suspend (String) -> List<BoosterType> =
        remember(slot) { typeSearch { eveData.boosterTypes.filter { it.slot == slot } } }

    /** The implant types that go into [slot]. */
    @Composable
    fun rememberForImplantTypes(slot: Int): suspend (String) -> List<ImplantType> =
        remember(slot) { typeSearch { eveData.implantTypes.filter { it.slot == slot } } }
}
