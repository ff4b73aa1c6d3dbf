/*
 * Creates a temporary fit in a fitting engine, lets callers change it only through a checking
 * wrapper, and removes every fit it made when disposed. Each call to modify opens one
 * recalculating engine modification and hands the block a ModificationScope that checks the
 * affected fit against the fits set before passing the call to the engine. Fits created through
 * that wrapper join the set, and removing one through it takes it out again. copyFit makes a
 * target fit match a source fit section by section, changing only what differs. copyItems handles
 * the list sections, either updating matching items in place or rebuilding the whole list.
 */
package ixlavik.fits

import eve.data.Attribute
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.ModuleEffect
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.SkillSet
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode

/**
 * Allows creating and modifying temporary fits, which are removed from the fitting engine when the scope is disposed.
 *
 * Only fits created in this scope, and their auxiliary fits, may be modified through it.
 */
class TempFittingScope(
    private val fittingEngine: FittingEngine,
    shipType: ShipType,
) {
    /**
     * Fits created through this scope; checkFit accepts only these and their auxiliary fits. It
     * must be declared before tempFit, because tempFit's initializer calls newFit, which adds to
     * this set while the constructor runs.
     */
    private val fits = mutableSetOf<Fit>()
    /**
     * Built while the constructor runs, blocking the calling thread until the engine modification
     * completes. Because it goes through modify and newFit, the fit is registered in fits and is
     * removed by dispose.
     */
    val tempFit: Fit = runBlocking { modify { newFit(shipType) } }

    val mutex = Mutex()
    /**
     * Marked volatile so that a thread reading the flag sees the write made by dispose on another
     * thread.
     */
    @Volatile
    var isDisposed = false
        private set

    /**
     * The block's receiver is declared as the engine's scope type, but the object passed in is
     * this class's ModificationScope. Every change the block makes therefore goes through checkFit
     * before it reaches the engine, and the engine recalculates when the modification ends.
     */
    suspend fun <T> modify(block: FittingEngine.ModificationScope.() -> T): T =
        fittingEngine.modify(reCalculate = true) {
            block(ModificationScope(this))
        }

    /**
     * Sets the flag before the early return, so a scope that owns no fits still reads as disposed.
     */
    suspend fun dispose() {
        isDisposed = true
        if (fits.isEmpty()) {
            return
        }
        // All tracked fits are removed in a single recalculating modification. Here it.remove()
        // resolves to the engine's own scope, not the wrapper, so the fits set is not changed
        // while forEach iterates over it.
        fittingEngine.modify(reCalculate = true) {
            fits.forEach {
                it.remove()
            }
        }
    }

    /**
     * Makes [target] match [source], changing only what differs between them.
     */
    fun FittingEngine.ModificationScope.copyFit(source: Fit, target: Fit) {

        /* skills */

        source.character.skillSet.let { sourceSkillSet ->
            target.character.skillSet.let { targetSkillSet ->
                if (sourceSkillSet != targetSkillSet) {
                    // Assigns the source's existing SkillSet object rather than building a new
                    // one, which the wrapper allows even though it refuses newSkillSet and
                    // setLevels.
                    target.setSkillSet(sourceSkillSet)
                }
            }
        }


        /* ship */

        source.ship.pilotSecurityStatus?.let { oldPilotSecurityStatus ->
            val oldSecurityStatus = oldPilotSecurityStatus.value
            // Copied only when the source has a security status. If the source's is null, the
            // target keeps whatever value it has.
            if (target.ship.pilotSecurityStatus?.value != oldSecurityStatus) {
                target.ship.setPilotSecurityStatus(this, oldSecurityStatus)
            }
        }

        // As with security status, a source without a tactical mode leaves the target's tactical
        // mode unchanged.
        source.tacticalMode?.let { oldTacticalMode ->
            if (target.tacticalMode?.type != oldTacticalMode.type) {
                target.setTacticalMode(oldTacticalMode.type)
            }
        }

        // Matches subsystems by kind: for each kind the source fills, the target's subsystem of
        // the same kind is compared by type and replaced only when it differs. Kinds that are null
        // on the source are skipped.
        source.subsystemByKind?.values?.let { subsystems ->
            subsystems.forEach { oldSubsystem ->
                if (oldSubsystem != null) {
                    if (target.subsystemByKind?.get(oldSubsystem.type.kind)?.type != oldSubsystem.type) {
                        target.setSubsystem(oldSubsystem.type)
                    }
                }
            }
        }


        /* modules */

        ModuleSlotType.entries.forEach { slotType ->

            val sourceSlots = source.modules.slotsInRack(slotType).iterator()
            // The loop runs once per target slot and takes one source slot per step. The source
            // rack must therefore have at least as many slots as the target's, or next() throws
            // NoSuchElementException. Any source slots past the target's count are ignored.
            val targetSlots = target.modules.slotsInRack(slotType).toList()

            // Example: source rack [A, empty, B] against target [A, C, empty]. Index 0 keeps A.
            // Index 1 removes C and fits nothing. Index 2 removes nothing and fits B at index 2.
            repeat(targetSlots.size) { index ->

                val oldModule = sourceSlots.next()
                // Keeps the target module only if it has the same type as the source slot's
                // module. If the source slot is empty, oldModule?.type is null, so any target
                // module there is removed. An empty target slot yields null.
                val newModule =
                    targetSlots[index]?.run {
                        if (type != oldModule?.type) {
                            target.removeModule(this)
                            null
                        } else {
                            this
                        }
                    }

                // Charge, state and cycle settings are synced only when the source slot holds a
                // module. A removed or already empty target slot stays empty otherwise.
                if (oldModule != null) {

                    // A freshly fitted module goes into the same index as the source's, so slot
                    // positions are kept.
                    val moduleToPrepare =
                        newModule ?: target.fitModule(oldModule.type, index)

                    val oldCharge = oldModule.loadedCharge?.type
                    val newCharge = moduleToPrepare.loadedCharge?.type

                    // Both sides are compared by charge type. A differing source charge is loaded,
                    // and a source without a charge causes the target's charge to be removed.
                    if (newCharge != oldCharge) {
                        if (oldCharge != null) {
                            moduleToPrepare.setCharge(oldCharge)
                        } else {
                            moduleToPrepare.removeCharge()
                        }
                    }

                    // The state is set after the charge has been synced.
                    if (moduleToPrepare.state != oldModule.state) {
                        moduleToPrepare.setState(oldModule.state)
                    }
                    // Copied only when the source module has spoolup cycles. A null value on the
                    // source leaves the target's setting as it is. isSameAs decides equality by
                    // variant and value.
                    oldModule.spoolupCycles?.let { oldSpoolupCycles ->
                        if (!oldSpoolupCycles.isSameAs(moduleToPrepare.spoolupCycles)) {
                            moduleToPrepare.setSpoolupCycles(this, oldSpoolupCycles)
                        }
                    }
                    // Follows the same rule as spoolup: copied only when the source has a value
                    // and isSameAs reports a difference.
                    oldModule.adaptationCycles?.let { oldAdaptationCycles ->
                        if (!oldAdaptationCycles.isSameAs(moduleToPrepare.adaptationCycles)) {
                            moduleToPrepare.setAdaptationCycles(this, oldAdaptationCycles)
                        }
                    }
                }
            }
        }


        /* drones */

        copyItems(
            sourceItems = source.drones.all,
            targetItems = target.drones.all,
            isSame = { g1, g2 -> g1.type == g2.type && g1.size == g2.size },
            remove = { target.removeDroneGroup(it) },
            add = { target.addDroneGroup(it.type, it.size) },
            update = { sourceDroneGroup, targetDroneGroup ->
                if (targetDroneGroup.active != sourceDroneGroup.active) {
                    // Drone groups match only on both type and size. A resized group therefore
                    // makes the lists unequal, and every target group is removed and re-added
                    // rather than resized. The active flag is copied for kept and new groups
                    // alike, because copyItems calls update after add.
                    targetDroneGroup.setActive(sourceDroneGroup.active)
                }
            }
        )


        /* implants */

        copyItems(
            sourceItems = source.implants.fitted,
            targetItems = target.implants.fitted,
            isSame = { i1, i2 -> i1.type == i2.type },
            remove = { target.removeImplant(it) },
            add = { target.fitImplant(it.type) },
            update = { sourceImplant, targetImplant ->
                if (targetImplant.enabled != sourceImplant.enabled) {
                    // Implants match by type alone, so a kept implant only has its enabled flag
                    // brought into line.
                    targetImplant.setEnabled(sourceImplant.enabled)
                }
            }
        )

        // Boosters match by type. update then copies the enabled flag and, one by one, each side
        // effect that the source booster's type defines.
        copyItems(
            sourceItems = source.boosters.fitted,
            targetItems = target.boosters.fitted,
            isSame = { b1, b2 -> b1.type == b2.type },
            remove = { target.removeBooster(it) },
            add = { target.fitBooster(it.type) },
            update = { sourceBooster, targetBooster ->
                if (targetBooster.enabled != sourceBooster.enabled) {
                    targetBooster.setEnabled(sourceBooster.enabled)
                }
                sourceBooster.type.sideEffects.forEach { sideEffect ->
                    val isActive = sourceBooster.isSideEffectActive(sideEffect)
                    // Each side effect is compared on its own and set only where the active state
                    // differs, so side effects that already match are left untouched.
                    if (targetBooster.isSideEffectActive(sideEffect) != isActive) {
                        targetBooster.setSideEffectActive(sideEffect, isActive)
                    }
                }
            }
        )


        /* remote effects */

        copyItems(
            sourceItems = source.remoteEffects.command.allExcludingAuxiliary,
            targetItems = target.remoteEffects.command.allExcludingAuxiliary,
            isSame = { e1, e2 -> e1.source == e2.source },
            remove = { target.removeCommandEffect(it) },
            add = { target.addCommandEffect(it.source) },
            update = { sourceEffect, targetEffect ->
                if (targetEffect.enabled != sourceEffect.enabled) {
                    // Command effects match by the fit they come from, in list order. The
                    // wrapper's add checks only the receiving fit, so the source fit may be any
                    // fit. Auxiliary effects are not part of either list.
                    targetEffect.setEnabled(sourceEffect.enabled)
                }
            }
        )

        // Friendly effects follow the same matching and enabled-flag rule as command effects.
        copyItems(
            sourceItems = source.remoteEffects.friendly.allExcludingAuxiliary,
            targetItems = target.remoteEffects.friendly.allExcludingAuxiliary,
            isSame = { e1, e2 -> e1.source == e2.source },
            remove = { target.removeFriendlyEffect(it) },
            add = { target.addFriendlyEffect(it.source) },
            update = { sourceEffect, targetEffect ->
                if (targetEffect.enabled != sourceEffect.enabled) {
                    targetEffect.setEnabled(sourceEffect.enabled)
                }
            }
        )

        // Hostile effects follow the same matching and enabled-flag rule as command effects.
        copyItems(
            sourceItems = source.remoteEffects.hostile.allExcludingAuxiliary,
            targetItems = target.remoteEffects.hostile.allExcludingAuxiliary,
            isSame = { e1, e2 -> e1.source == e2.source },
            remove = { target.removeHostileEffect(it) },
            add = { target.addHostileEffect(it.source) },
            update = { sourceEffect, targetEffect ->
                if (targetEffect.enabled != sourceEffect.enabled) {
                    targetEffect.setEnabled(sourceEffect.enabled)
                }
            }
        )

        // Module effects match by module type. add asserts the engine's nullable result with !!,
        // so a module type for which the engine returns null makes the copy throw
        // NullPointerException.
        copyItems(
            sourceItems = source.remoteEffects.allModule,
            targetItems = target.remoteEffects.allModule,
            isSame = { e1, e2 -> e1.module.type == e2.module.type },
            remove = { target.removeModuleEffect(it) },
            add = { target.addModuleEffect(it.module.type)!! },
            update = { sourceEffect, targetEffect ->
                val sourceModule = sourceEffect.module
                val targetModule = targetEffect.module

                val oldCharge = sourceModule.loadedCharge?.type
                val newCharge = targetModule.loadedCharge?.type

                if (newCharge != oldCharge) {
                    // The charge of the remote module is synced by type, just as for fitted
                    // modules: the source charge is loaded, or the target's is removed when the
                    // source has none.
                    if (oldCharge != null)
                        targetModule.setCharge(oldCharge)
                    else
                        targetModule.removeCharge()
                }

                if (targetModule.state != sourceModule.state) {
                    // The state is synced after the charge, the same order used for fitted
                    // modules.
                    targetModule.setState(sourceModule.state)
                }
            }
        )

        // Drone effects match on drone type and group size, so a changed size rebuilds the whole
        // list rather than resizing.
        copyItems(
            sourceItems = source.remoteEffects.allDrone,
            targetItems = target.remoteEffects.allDrone,
            isSame = { e1, e2 ->
                e1.droneGroup.type == e2.droneGroup.type && e1.droneGroup.size == e2.droneGroup.size
            },
            remove = { target.removeDroneEffect(it) },
            add = { target.addDroneEffect(it.droneGroup.type, it.droneGroup.size) },
            update = { sourceEffect, targetEffect ->
                if (targetEffect.droneGroup.active != sourceEffect.droneGroup.active) {
                    // The active flag sits on the effect's drone group, not on the effect itself.
                    targetEffect.droneGroup.setActive(sourceEffect.droneGroup.active)
                }
            }
        )


        /* damage */

        copyItems(
            sourceItems = source.incomingDamage.effects,
            targetItems = target.incomingDamage.effects,
            isSame = { e1, e2 ->
                when (e1) {
                    is DamageEffect.Fit ->
                        e2 is DamageEffect.Fit &&
                                e1.amount == e2.amount &&
                                e1.source == e2.source
                    is DamageEffect.Ammo ->
                        e2 is DamageEffect.Ammo &&
                                e1.amount == e2.amount &&
                                e1.chargeType == e2.chargeType
                    is DamageEffect.ExactType ->
                        e2 is DamageEffect.ExactType &&
                                e1.damageType == e2.damageType &&
                                e1.damage == e2.damage
                    is DamageEffect.Drone ->
                        e2 is DamageEffect.Drone &&
                                e1.droneGroup.type == e2.droneGroup.type &&
                                e1.droneGroup.size == e2.droneGroup.size
                }
            },
            remove = { target.removeDamageEffect(it) },
            add = { oldEffect ->
                when (oldEffect) {
                    is DamageEffect.Fit -> target.addDamageEffect(oldEffect.amount, oldEffect.source)
                    is DamageEffect.Ammo -> target.addDamageEffect(oldEffect.amount, oldEffect.chargeType)
                    is DamageEffect.ExactType -> target.addDamageEffect(oldEffect.damageType, oldEffect.damage)
                    is DamageEffect.Drone -> target.addDamageEffect(oldEffect.droneGroup.size, oldEffect.droneGroup.type)
                }
            },
            update = { oldEffect, newEffect ->
                if (newEffect.enabled != oldEffect.enabled) {
                    // isSame treats effects of different variants as never equal, so any change in
                    // the mix rebuilds the list. A drone damage effect is re-added with the group
                    // size as its amount. This setEnabled takes the modification scope as an
                    // argument, so copyFit's receiver is passed explicitly.
                    newEffect.setEnabled(
                        this,
                        oldEffect.enabled,
                    )
                }
            }
        )

        /* environments */

        copyItems(
            sourceItems = source.environments,
            targetItems = target.environments,
            isSame = { e1, e2 -> e1.type == e2.type },
            remove = { target.removeEnvironment(it) },
            add = { target.addEnvironment(it.type) },
            update = { environment, tempEnvironment ->
                if (tempEnvironment.enabled != environment.enabled) {
                    // Environments match by type, and only the enabled flag is synced.
                    tempEnvironment.setEnabled(environment.enabled)
                }
            }
        )


        /* cargo hold */

        copyItems(
            sourceItems = source.cargohold.contents,
            targetItems = target.cargohold.contents,
            isSame = { i1, i2 -> i1.type == i2.type },
            remove = { target.removeCargoItem(it) },
            add = { target.addCargoItem(it.type, it.amount) },
            update = { oldItem, newItem ->
                if (newItem.amount != oldItem.amount) {
                    // Cargo items match by type, so a changed amount is updated in place rather
                    // than the item being re-added.
                    newItem.setAmount(oldItem.amount)
                }
            }
        )
    }

    /**
     * If the target items match the source items one by one, updates each target item from its source item;
     * otherwise removes all target items and adds a new one for each source item.
     */
    private inline fun <T> copyItems(
        sourceItems: List<T>,
        targetItems: List<T>,
        isSame: (T, T) -> Boolean,
        remove: (T) -> Unit,
        add: (T) -> T,
        update: (source: T, target: T) -> Unit,
    ) {
        // This is all-or-nothing: any length mismatch or any unequal pair at the same index
        // rebuilds the whole list. Example: source [A, B] against target [A, C] fails at index 1,
        // so A and C are removed and then A and B are added. Two empty lists count as the same,
        // and nothing happens.
        val isSameItems = sourceItems.size == targetItems.size &&
                sourceItems.indices.all { isSame(sourceItems[it], targetItems[it]) }
        if (isSameItems) {
            // Pairs are aligned by index, which is valid only because the check above proved equal
            // sizes and item-by-item matches.
            sourceItems.indices.forEach { update(sourceItems[it], targetItems[it]) }
        } else {
            // Every target item is removed before any are added, and the source order is kept when
            // adding.
            targetItems.forEach { remove(it) }
            // update runs on each newly added item, so flags such as enabled or active are copied
            // even when the item was just created with defaults.
            sourceItems.forEach { update(it, add(it)) }
        }
    }

    /**
     * Maximum equals only Maximum, and Number equals only a Number with the same value. A null
     * other is never the same, so the caller then copies the source's value.
     */
    private fun SpoolupCycles.isSameAs(other: SpoolupCycles?): Boolean =
        when (this) {
            is SpoolupCycles.Maximum -> other is SpoolupCycles.Maximum
            is SpoolupCycles.Number -> other is SpoolupCycles.Number && other.value == value
        }

    private fun AdaptationCycles.isSameAs(other: AdaptationCycles?): Boolean =
        when (this) {
            is AdaptationCycles.Maximum -> other is AdaptationCycles.Maximum
            is AdaptationCycles.Number -> other is AdaptationCycles.Number && other.cycleCount == cycleCount
        }

    /**
     * Throws IllegalArgumentException via require unless the fit was created in this scope or is
     * an auxiliary fit of one of those fits.
     */
    private fun checkFit(fit: Fit) {
        require(fit in fits || fits.any { fit.auxiliaryFitOf == it }) {
            "Attempting to modify an unrelated fit in a temporary fitting scope"
        }
    }

    /**
     * Forwards each engine operation to the wrapped engine scope, first calling checkFit on the
     * fit that owns the affected item. It also refuses all skill-set creation and editing.
     */
    private inner class ModificationScope(
        private val engineModificationScope: FittingEngine.ModificationScope
    ) : FittingEngine.ModificationScope {

        /**
         * error throws IllegalStateException, so any attempt to create a skill set inside modify
         * fails.
         */
        override fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet =
            error("Custom skill sets are not supported in temporary modifications")

        override fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>) {
            error("Custom skill sets are not supported in temporary modifications")
        }

        override fun SkillSet.remove() {
            error("Custom skill sets are not supported in temporary modifications")
        }

        /**
         * The created fit is added to fits, which both allows later changes to it and makes
         * dispose remove it.
         */
        override fun newFit(shipType: ShipType, skillSet: SkillSet?): Fit =
            engineModificationScope.newFit(shipType, skillSet).also { fits.add(it) }

        /**
         * The fit is checked before removal and dropped from the tracked set only after the engine
         * has removed it.
         */
        override fun Fit.remove(): Collection<Fit> = engineModificationScope.run {
            checkFit(this@remove)
            remove().also { fits.remove(this@remove) }
        }

        override fun Fit.setSkillSet(skillSet: SkillSet) {
            checkFit(this)
            // Assigning an existing skill set is passed through, unlike creating or editing one.
            engineModificationScope.run { setSkillSet(skillSet) }
        }

        override fun Fit.setTacticalMode(tacticalModeType: TacticalModeType): TacticalMode {
            checkFit(this)
            return engineModificationScope.run { setTacticalMode(tacticalModeType) }
        }

        override fun Fit.setSubsystem(subsystemType: SubsystemType): Subsystem {
            checkFit(this)
            return engineModificationScope.run { setSubsystem(subsystemType) }
        }

        /**
         * Like every Fit operation below, it checks the receiving fit, then calls the engine's
         * same-named method inside engineModificationScope.run so that the call resolves to the
         * engine's version.
         */
        override fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int): Module {
            checkFit(this)
            return engineModificationScope.run { fitModule(moduleType, slotIndex) }
        }

        override fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int) {
            checkFit(this)
            engineModificationScope.run { removeModule(slotType, slotIndex) }
        }

        override fun Fit.removeModule(module: Module) {
            checkFit(this)
            engineModificationScope.run { removeModule(module) }
        }

        override fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (oldIndex: Int) -> Int) {
            checkFit(this)
            engineModificationScope.run { reorderModules(slotType, newOrder) }
        }

        /**
         * Item-level operations check the item's owning fit rather than the item itself.
         */
        override fun Module.setState(newState: Module.State) {
            checkFit(fit)
            engineModificationScope.run { setState(newState) }
        }

        override fun Module.setCharge(charge: ChargeType): Charge {
            checkFit(fit)
            return engineModificationScope.run { setCharge(charge) }
        }

        override fun Module.removeCharge() {
            checkFit(fit)
            engineModificationScope.run { removeCharge() }
        }

        override fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int?): DroneGroup {
            checkFit(this)
            return engineModificationScope.run { addDroneGroup(droneType, size, index) }
        }

        override fun Fit.removeDroneGroup(droneGroup: DroneGroup) {
            checkFit(this)
            engineModificationScope.run { removeDroneGroup(droneGroup) }
        }

        override fun DroneGroup.setActive(isActive: Boolean) {
            checkFit(fit)
            engineModificationScope.run { setActive(isActive) }
        }

        override fun DroneGroup.setSize(size: Int) {
            checkFit(fit)
            engineModificationScope.run { setSize(size) }
        }

        override fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int?): CargoItem {
            checkFit(this)
            return engineModificationScope.run { addCargoItem(itemType, amount, index) }
        }

        override fun Fit.removeCargoItem(cargoItem: CargoItem) {
            checkFit(this)
            engineModificationScope.run { removeCargoItem(cargoItem) }
        }

        override fun CargoItem.setAmount(amount: Int) {
            checkFit(fit)
            engineModificationScope.run { setAmount(amount) }
        }

        override fun CargoItem.moveTo(index: Int) {
            checkFit(fit)
            engineModificationScope.run { moveTo(index) }
        }

        override fun Fit.fitImplant(implantType: ImplantType): Implant {
            checkFit(this)
            return engineModificationScope.run { fitImplant(implantType) }
        }

        override fun Fit.removeImplant(slotIndex: Int) {
            checkFit(this)
            engineModificationScope.run { removeImplant(slotIndex) }
        }

        override fun Fit.fitBooster(boosterType: BoosterType): Booster {
            checkFit(this)
            return engineModificationScope.run { fitBooster(boosterType) }
        }

        override fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) {
            checkFit(fit)
            engineModificationScope.run { setSideEffectActive(sideEffect, active) }
        }

        override fun Fit.removeBooster(slotIndex: Int) {
            checkFit(this)
            engineModificationScope.run { removeBooster(slotIndex) }
        }

        override fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int?): Environment {
            checkFit(this)
            return engineModificationScope.run { addEnvironment(environmentType, index) }
        }

        override fun Fit.removeEnvironment(environment: Environment) {
            checkFit(this)
            engineModificationScope.run { removeEnvironment(environment) }
        }

        /**
         * The check runs inside run, with the same effect as checking first. Only the receiving
         * fit is checked, not the source fit.
         */
        override fun Fit.addCommandEffect(source: Fit, index: Int?): RemoteEffect =
            engineModificationScope.run {
                checkFit(this@addCommandEffect)
                addCommandEffect(source, index)
            }

        override fun Fit.removeCommandEffect(effect: RemoteEffect) {
            checkFit(this)
            engineModificationScope.run { removeCommandEffect(effect) }
        }

        override fun Fit.addHostileEffect(source: Fit, index: Int?): RemoteEffect =
            engineModificationScope.run {
                checkFit(this@addHostileEffect)
                addHostileEffect(source, index)
            }

        override fun Fit.removeHostileEffect(effect: RemoteEffect) {
            checkFit(this)
            engineModificationScope.run { removeHostileEffect(effect) }
        }

        override fun Fit.addFriendlyEffect(source: Fit, index: Int?): RemoteEffect =
            engineModificationScope.run {
                checkFit(this@addFriendlyEffect)
                addFriendlyEffect(source, index)
            }

        override fun Fit.removeFriendlyEffect(effect: RemoteEffect) {
            checkFit(this)
            engineModificationScope.run { removeFriendlyEffect(effect) }
        }

        /**
         * The engine's nullable result is passed through unchanged, leaving callers to handle
         * null.
         */
        override fun Fit.addModuleEffect(moduleType: ModuleType, index: Int?): ModuleEffect? {
            checkFit(this)
            return engineModificationScope.run { addModuleEffect(moduleType, index) }
        }

        override fun Fit.removeModuleEffect(effect: ModuleEffect) {
            checkFit(this)
            engineModificationScope.run { removeModuleEffect(effect) }
        }

        override fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int?): DroneEffect {
            checkFit(this)
            return engineModificationScope.run { addDroneEffect(droneType, size, index) }
        }

        override fun Fit.removeDroneEffect(effect: DroneEffect) {
            checkFit(this)
            engineModificationScope.run { removeDroneEffect(effect) }
        }

        /**
         * This is the same pattern as the remote-effect adds. The damaging fit is not checked,
         * only the fit receiving the damage.
         */
        override fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int?): DamageEffect.Fit =
            engineModificationScope.run {
                checkFit(this@addDamageEffect)
                addDamageEffect(amount, damagingFit, index)
            }

        override fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int?): DamageEffect.Ammo =
            engineModificationScope.run {
                checkFit(this@addDamageEffect)
                addDamageEffect(amount, chargeType, index)
            }

        override fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int?): DamageEffect.Drone =
            engineModificationScope.run {
                checkFit(this@addDamageEffect)
                addDamageEffect(amount, droneType, index)
            }

        override fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int?): DamageEffect.ExactType =
            engineModificationScope.run {
                checkFit(this@addDamageEffect)
                addDamageEffect(damageType, damage, index)
            }

        override fun Fit.removeDamageEffect(effect: DamageEffect) {
            checkFit(this)
            engineModificationScope.run { removeDamageEffect(effect) }
        }

        override fun <T> T.pinPropertyValue(
            attribute: Attribute<*>,
            dependencies: Collection<AttributeProperty<*>>,
            valueComputation: (dependencyEvaluator: (AttributeProperty<*>) -> Double) -> Double
        ) where T : EveItem<*>, T : FitItem {
            // The receiver is qualified so that fit refers to the pinned item's owning fit.
            checkFit(this@pinPropertyValue.fit)
            engineModificationScope.run {
                pinPropertyValue(attribute, dependencies, valueComputation)
            }
        }

        override fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem {
            checkFit(fit)
            engineModificationScope.run {
                unpinPropertyValue(attribute)
            }
        }

        /**
         * Covers every item type that implements FitItemWithEnabledState, each checked against its
         * owning fit.
         */
        override fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean) {
            checkFit(fit)
            engineModificationScope.run { setEnabled(isEnabled) }
        }

        /**
         * This acts on an item type rather than on a fit item, so there is no owning fit to check,
         * and the call is forwarded directly.
         */
        override fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double) {
            engineModificationScope.run { setMutatedAttributeValue(attribute, value) }
        }

        override fun touch(fit: Fit) {
            checkFit(fit)
            engineModificationScope.touch(fit)
        }
    }
}
