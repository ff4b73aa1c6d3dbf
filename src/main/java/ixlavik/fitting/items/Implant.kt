/*
 * The implants and boosters plugged into a fit's character, and the other items a fit holds that
 * can be switched off: environments, and the tactical mode and subsystems of special ships.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.types.BoosterType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FitItemWithEnabledState

/**
 * An item that can be switched off; its effects apply only while enabled.
 */
abstract class EnableableItem<T : eve.data.EveItemType>(type: T) : EveItem<T>(type), FitItemWithEnabledState {

    override var enabled: Boolean by mutableStateOf(true)
        internal set

    /** Why the item can't be used, or null when it can: the character lacks its required skills. */
    open val illegalFittingReason: String?
        get() = if (fit.character.skillSet.fulfillsAllRequirements(type)) null else "Required skills not trained"
}

class Implant internal constructor(override val fit: Fit, type: ImplantType) : EnableableItem<ImplantType>(type) {
    val slotIndex: Int get() = type.slotIndex
}

class Booster internal constructor(override val fit: Fit, type: BoosterType) : EnableableItem<BoosterType>(type) {

    val slotIndex: Int get() = type.slotIndex

    internal var activeSideEffects: Set<BoosterType.SideEffect> by mutableStateOf(emptySet())

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect) = sideEffect in activeSideEffects
}

class Environment internal constructor(override val fit: Fit, type: EnvironmentType) : EnableableItem<EnvironmentType>(type) {

    /** An environment repeated in the fit affects it only once. */
    override val illegalFittingReason: String?
        get() = if (fit.environments.first { it.type == type } != this) "Already affected by this environment" else null
}

class TacticalMode internal constructor(override val fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(type), FitItem

class Subsystem internal constructor(override val fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(type), FitItem
