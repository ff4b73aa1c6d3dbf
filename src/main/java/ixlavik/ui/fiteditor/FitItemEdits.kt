/*
 * FitItemReplacement, the edit of the editor's other sections: it takes an implant, booster,
 * environment, cargo item or drone group out of a fit and puts another in. Also the actions of
 * implant, environment and cargo rows, items' clipboard texts and carousels of variants.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.*
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.items.CargoItem
import ixlavik.tournaments.*

/** An item as an edit puts it into a fit or takes it out. */
sealed interface FitItemInfo {
    fun ModificationScope.addTo(fit: Fit)
    fun ModificationScope.removeFrom(fit: Fit)
}

/** Takes [removed] out of the fit and puts [added] in; either may be null. */
class FitItemReplacement(private val fit: Fit, private val removed: FitItemInfo?, private val added: FitItemInfo?) : FitEditingAction {
    override fun ModificationScope.performEdit() {
        removed?.run { removeFrom(fit) }
        added?.run { addTo(fit) }
    }

    override fun ModificationScope.revertEdit() {
        added?.run { removeFrom(fit) }
        removed?.run { addTo(fit) }
    }
}

typealias ImplantReplacement = FitItemReplacement
typealias EnvironmentReplacement = FitItemReplacement
typealias CargoItemReplacement = FitItemReplacement

data class ImplantInfo(val type: ImplantType, val enabled: Boolean) : FitItemInfo {
    override fun ModificationScope.addTo(fit: Fit) = fit.fitImplant(type).setEnabled(enabled)
    override fun ModificationScope.removeFrom(fit: Fit) = fit.removeImplant(type.slotIndex)
}

data class BoosterInfo(val type: BoosterType, val enabled: Boolean, val activeSideEffects: Set<BoosterType.SideEffect>) : FitItemInfo {
    override fun ModificationScope.addTo(fit: Fit) = fit.fitBooster(type).let { booster ->
        booster.setEnabled(enabled)
        activeSideEffects.forEach { booster.setSideEffectActive(it, true) }
    }

    override fun ModificationScope.removeFrom(fit: Fit) = fit.removeBooster(type.slotIndex)
}

data class EnvironmentInfo(val slotIndex: Int, val type: EnvironmentType, val enabled: Boolean) : FitItemInfo {
    override fun ModificationScope.addTo(fit: Fit) = fit.addEnvironment(type, slotIndex).setEnabled(enabled)
    override fun ModificationScope.removeFrom(fit: Fit) = fit.removeEnvironment(fit.environments[slotIndex])
}

data class CargoItemInfo(val slotIndex: Int, val type: EveItemType, val amount: Int) : FitItemInfo {
    override fun ModificationScope.addTo(fit: Fit) = fit.addCargoItem(type, amount, slotIndex).let {}
    override fun ModificationScope.removeFrom(fit: Fit) = fit.removeCargoItem(fit.cargohold.contents[slotIndex])
}

data class DroneGroupInfo(val index: Int, val type: DroneType, val size: Int, val active: Boolean) : FitItemInfo {
    override fun ModificationScope.addTo(fit: Fit) = fit.addDroneGroup(type, size, index).setActive(active)
    override fun ModificationScope.removeFrom(fit: Fit) = fit.removeDroneGroup(fit.drones.all[index])
}

/** What [bulkAddCargoAction] adds: a new item at [slotIndex], or to the one there. */
class BulkCargoAdditionInfo(val slotIndex: Int, val editExistingItem: Boolean, val type: EveItemType, val amount: Int)

/** The actions of an implant row. */
class ImplantSlotActions(
    private val selectImplant: (ImplantType, Boolean, Boolean) -> Unit,
    removeImplant: () -> Unit,
    val setEnabled: (Boolean) -> Unit,
    val toggleEnabled: () -> Unit,
) {
    val clear = removeImplant

    fun fitImplant(type: ImplantType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        selectImplant(type, preserveEnabledState, triggerCarouselAnimation)
}

/** The actions of an environment row. */
class EnvironmentSlotActions(
    private val select: (EnvironmentType, Boolean, Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    fun setEnvironment(type: EnvironmentType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        select(type, preserveEnabledState, triggerCarouselAnimation)
}

/** The actions of a cargo row; [moveBy] moves its item by an offset, where [canMove]. */
class CargoSlotActions(
    val put: (EveItemType, Int) -> Unit,
    val clear: () -> Unit,
    val addAmount: (Int) -> Unit,
    val moveTo: (Int) -> Unit,
    private val canMove: (Int) -> Boolean,
    private val moveBy: (Int) -> Unit,
) {
    fun canMoveUp() = canMove(-1)
    fun canMoveDown() = canMove(1)
    fun moveUp() = moveBy(-1)
    fun moveDown() = moveBy(1)
}

/** The text an item is copied to the clipboard as: its type's name. */
fun EveItem<*>.clipboardText(): String = type.name

/** The text a cargo item is copied to the clipboard as, such as "Scourge Heavy Missile x100". */
fun CargoItem.clipboardText(): String = "${type.name} x$amount"

fun EveData.implantFromClipboardText(text: String) = typeOrNull(text.trim()) as? ImplantType
fun EveData.boosterFromClipboardText(text: String) = typeOrNull(text.trim()) as? BoosterType
fun EveData.environmentFromClipboardText(text: String) = typeOrNull(text.trim()) as? EnvironmentType

/** The item type and amount a cargo item's [clipboardText] names; null when none. */
fun cargoItemFromClipboardText(eveData: EveData, text: String): Pair<EveItemType, Int?>? {
    val match = Regex("""(.+?)(?: x(\d+))?""").matchEntire(text.trim()) ?: return null
    return eveData.typeOrNull(match.groupValues[1])?.let { it to match.groupValues[2].toIntOrNull() }
}

/** [type] and its variants [legal] accepts, by meta level, as a carousel. */
@Composable
inline fun <reified T : EveItemType> rememberVariantCarousel(type: T, rules: TournamentRules?, crossinline legal: (T) -> Boolean) =
    remember(type, rules) {
        val eveData = IxlavikContext.eveData
        Carousel((eveData.allTypes.filterIsInstance<T>().filter { it != type && it.isVariantOf(type) && legal(it) } + type)
            .sortedWith(compareBy({ it.attributeValues.getOrNull(eveData.attributes.metaLevel) ?: 0.0 }, { it.name })))
    }

@Composable
fun rememberImplantCarousel(type: ImplantType, rules: TournamentRules?) =
    rememberVariantCarousel(type, rules) { it.slot == type.slot && isImplantLegal(IxlavikContext.eveData, rules, it) }

@Composable
fun rememberEnvironmentCarousel(type: EnvironmentType, rules: TournamentRules?) =
    rememberVariantCarousel(type, rules) { isEnvironmentLegal(rules, it) }
