/*
 * The fitting engine: it holds fits and skill sets, and lets them be changed only inside modify,
 * whose block runs in a ModificationScope. Every operation on a fit marks it changed; when the
 * block ends, the changed fits, and the fits their effects reach, are recalculated (attribute
 * values by the game's rules, then the capacitor) and the new values appear in one snapshot.
 */
package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot
import eve.data.Attribute
import eve.data.DamageType
import eve.data.Effect
import eve.data.EveData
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
import eve.data.utils.ValueByEnum
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.EnableableItem
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fits, skill sets and pinned values change only through EngineScope operations. Those run inside
 * modify, together with recalculate, so every write to this state happens while the mutex is held.
 */
class FittingEngine(val eveData: EveData) {

    /**
     * Serialises modify calls. A second caller suspends until the first block and its
     * recalculation have finished, so two scopes never interleave edits to fitList or to snapshot
     * state.
     */
    private val mutex = Mutex()

    /**
     * Also holds the auxiliary fits that auxiliaryFit creates. recalculate walks this list to find
     * affected fits and caps its number of recalculations by its size.
     */
    private val fitList = mutableListOf<Fit>()

    /** The fits in the engine, auxiliary fits included. */
    val fits: List<Fit> get() = fitList.toList()

    /**
     * Keyed by item and attribute, so an item can pin several attributes and pinning the same pair
     * again replaces the computation. Fit.remove drops every entry whose item belongs to a removed
     * fit.
     */
    internal val pinnedValues = mutableMapOf<Pair<EveItem<*>, Attribute<*>>, PinnedValue>()

    /** The skill set of fits created without one: every skill at level 5. */
    val defaultSkillSet = SkillSet(eveData.skillTypes.associateWith { 5 })

    /**
     * Runs [block] in a modification scope, then, when [reCalculate], recalculates what it changed.
     * Modifications don't run concurrently, and their results appear at once.
     */
    suspend fun <T> modify(reCalculate: Boolean = true, block: ModificationScope.() -> T): T = mutex.withLock {
        // All state written by the block and by the recalculation goes into one mutable snapshot.
        // It is applied at once when the block returns, and it is discarded if anything inside
        // throws.
        Snapshot.withMutableSnapshot {
            // A fresh scope per call, so changedFits starts empty and only records what this block
            // touches.
            val scope = EngineScope()
            val result = scope.block()
            // With reCalculate false the state changes are still applied, but changedFits is
            // dropped with the scope. Those fits are recalculated only after a later modify
            // touches them again.
            if (reCalculate)
                // Runs inside the same snapshot, so readers never see the new item lists alongside
                // attribute values from before the change.
                recalculate(scope.changedFits)
            result
        }
    }

    /**
     * The operations that change fits and skill sets.
     */
    interface ModificationScope {
        /**
         * Asks levelOfSkill for every skill type. The set affects no fit until it is passed to
         * newFit or setSkillSet.
         */
        fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet
        fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>)
        fun SkillSet.remove()
        fun newFit(shipType: ShipType, skillSet: SkillSet? = null): Fit
        /**
         * Returns the fit together with its auxiliary fits, since they are removed with it.
         */
        fun Fit.remove(): Collection<Fit>
        fun Fit.setSkillSet(skillSet: SkillSet)
        fun Fit.setTacticalMode(tacticalModeType: TacticalModeType): TacticalMode
        fun Fit.setSubsystem(subsystemType: SubsystemType): Subsystem
        /**
         * slotIndex may lie beyond the ship's slot count; the rack is padded with empty slots up
         * to it, and any module already there is replaced.
         */
        fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int): Module
        fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int)
        fun Fit.removeModule(module: Module)
        /**
         * newOrder must map each old index to a distinct index below the rack size. An index out
         * of range throws, and two modules mapped to one index leave only the later one.
         */
        fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (oldIndex: Int) -> Int)
        fun Module.setState(newState: Module.State)
        fun Module.setCharge(charge: ChargeType): Charge
        fun Module.removeCharge()
        fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int? = null): DroneGroup
        fun Fit.removeDroneGroup(droneGroup: DroneGroup)
        fun DroneGroup.setActive(isActive: Boolean)
        fun DroneGroup.setSize(size: Int)
        fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int? = null): CargoItem
        fun Fit.removeCargoItem(cargoItem: CargoItem)
        fun CargoItem.setAmount(amount: Int)
        fun CargoItem.moveTo(index: Int)
        fun Fit.fitImplant(implantType: ImplantType): Implant
        fun Fit.removeImplant(slotIndex: Int)
        fun Fit.removeImplant(implant: Implant) = removeImplant(implant.slotIndex)
        fun Fit.fitBooster(boosterType: BoosterType): Booster
        fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean)
        fun Fit.removeBooster(slotIndex: Int)
        fun Fit.removeBooster(booster: Booster) = removeBooster(booster.slotIndex)
        fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int? = null): Environment
        fun Fit.removeEnvironment(environment: Environment)
        fun Fit.addCommandEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeCommandEffect(effect: RemoteEffect)
        fun Fit.addHostileEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeHostileEffect(effect: RemoteEffect)
        fun Fit.addFriendlyEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeFriendlyEffect(effect: RemoteEffect)
        /** Returns null when there is no room left for a module effect of the type's slot type. */
        fun Fit.addModuleEffect(moduleType: ModuleType, index: Int? = null): ModuleEffect?
        fun Fit.removeModuleEffect(effect: ModuleEffect)
        fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int? = null): DroneEffect
        fun Fit.removeDroneEffect(effect: DroneEffect)
        fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int? = null): DamageEffect.Fit
        fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int? = null): DamageEffect.Ammo
        fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int? = null): DamageEffect.Drone
        fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int? = null): DamageEffect.ExactType
        fun Fit.removeDamageEffect(effect: DamageEffect)
        /**
         * The computation receives an evaluator for the listed dependencies, which gives their
         * current values.
         */
        fun <T> T.pinPropertyValue(
            attribute: Attribute<*>,
            dependencies: Collection<AttributeProperty<*>>,
            valueComputation: (dependencyEvaluator: (AttributeProperty<*>) -> Double) -> Double
        ) where T : EveItem<*>, T : FitItem
        fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem
        fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean)
        /**
         * Throws unless the type has a mutation. Otherwise it touches every fit whose modules or
         * drones use this very type instance.
         */
        fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double)
        /** Marks [fit] changed, for the setters its items hold themselves (such as the security status). */
        fun touch(fit: Fit)
    }

    /**
     * The engine's own scope; it records which fits its operations change.
     */
    internal inner class EngineScope : ModificationScope {

        /**
         * An insertion-ordered set: touching a fit twice adds it once, and recalculate starts with
         * fits in the order they were first touched.
         */
        val changedFits = linkedSetOf<Fit>()

        override fun touch(fit: Fit) {
            changedFits.add(fit)
        }

        /**
         * A null index appends; any other index inserts there and shifts later items. An index
         * above the size throws.
         */
        private inline fun <T> MutableList<T>.insert(index: Int?, item: T) = if (index == null) add(item) else add(index, item)

        /**
         * Builds a new list rather than changing the old one, so assigning it to a state property
         * records a write that readers observe.
         */
        private fun <T> List<T>.inserted(index: Int?, item: T) = toMutableList().apply { insert(index, item) }

        override fun newSkillSet(levelOfSkill: (SkillType) -> Int) = SkillSet(eveData.skillTypes.associateWith(levelOfSkill))

        override fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>) {
            // Pairs given here override existing levels and leave other skills as they were, e.g.
            // {A=5, B=5} plus [(A, 3)] gives {A=3, B=5}.
            levels = levels + skillAndLevelList
            // SkillSet has no equals of its own, so this finds fits that share this very instance,
            // auxiliary fits included, since they are created with their owner's set.
            fitList.filter { it.character.skillSet == this }.forEach(::touch)
        }

        override fun SkillSet.remove() {
            // Each affected fit falls back to the default set through setSkillSet, which also
            // touches it and its auxiliary fits.
            fitList.filter { it.character.skillSet == this }.forEach { it.setSkillSet(defaultSkillSet) }
        }

        override fun newFit(shipType: ShipType, skillSet: SkillSet?): Fit =
            Fit(this@FittingEngine, shipType, skillSet ?: defaultSkillSet).also {
                fitList.add(it)
                // Touched so that the enclosing modify computes the new fit's values.
                touch(it)
            }

        override fun Fit.remove(): Collection<Fit> {
            // Auxiliary fits exist only for their owner, so they go with it.
            val removed = listOf(this) + auxiliaryFits.values
            fitList.removeAll(removed)
            // Keeps recalculate from spending iterations on fits that are gone; it would also skip
            // them because they are no longer in fitList.
            changedFits.removeAll(removed.toSet())
            // Keys whose item is not a FitItem are kept.
            pinnedValues.keys.removeAll { key -> (key.first as? FitItem)?.fit in removed }
            // Other fits lose the effects of the removed fit
            for (fit in fitList) {
                // Counting before and after means only fits that actually lost an effect from the
                // removed fit are touched and recalculated.
                val before = fit.commandEffects.size + fit.hostileEffects.size + fit.friendlyEffects.size + fit.damageEffects.size
                fit.commandEffects = fit.commandEffects.filter { it.source != this }
                fit.hostileEffects = fit.hostileEffects.filter { it.source != this }
                fit.friendlyEffects = fit.friendlyEffects.filter { it.source != this }
                // Only damage effects of the Fit kind name a source fit; other kinds of damage
                // effect are kept.
                fit.damageEffects = fit.damageEffects.filter { it !is DamageEffect.Fit || it.source != this }
                if (before != fit.commandEffects.size + fit.hostileEffects.size + fit.friendlyEffects.size + fit.damageEffects.size)
                    touch(fit)
            }
            return removed
        }

        override fun Fit.setSkillSet(skillSet: SkillSet) {
            character.skillSet = skillSet
            // Auxiliary fits take the same skills, so module and drone effects applied on this
            // fit's behalf use its character's levels.
            auxiliaryFits.values.forEach { it.setSkillSet(skillSet) }
            touch(this)
        }

        override fun Fit.setTacticalMode(tacticalModeType: TacticalModeType): TacticalMode {
            touch(this)
            // Replaces any previous tactical mode; a fit holds at most one.
            return TacticalMode(this, tacticalModeType).also { tacticalModeItem = it }
        }

        override fun Fit.setSubsystem(subsystemType: SubsystemType): Subsystem {
            touch(this)
            val subsystem = Subsystem(this, subsystemType)
            // The fit is touched before this check, so a ship without subsystems throws. The whole
            // modify snapshot is then discarded.
            val current = subsystems ?: error("${ship.type.name} takes no subsystems")
            // Copies the slots and replaces only the one of this subsystem's kind. With subsystems
            // at ordinals 0 and 1, setting a kind of ordinal 1 keeps entry 0 and replaces entry 1.
            subsystems = ValueByEnum(Array(SubsystemType.Kind.entries.size) {
                if (it == subsystemType.kind.ordinal) subsystem else current[SubsystemType.Kind.entries[it]]
            })
            return subsystem
        }

        override fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int): Module {
            touch(this)
            val module = Module(this, moduleType)
            val rack = racks.getValue(moduleType.slotType)
            val slots = rack.value.toMutableList()
            // Pads with empty slots, e.g. a rack of size 2 with slotIndex 4 gains nulls at 2, 3
            // and 4, and then 4 is filled.
            while (slots.size <= slotIndex) slots.add(null)
            slots[slotIndex] = module
            rack.value = slots
            return module
        }

        override fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int) {
            touch(this)
            val rack = racks.getValue(slotType)
            // Empties the slot, then trims trailing empty slots: [A, B, C] without index 2 becomes
            // [A, B], and without index 1 becomes [A, null, C].
            rack.value = rack.value.mapIndexed { index, module -> if (index == slotIndex) null else module }.dropLastWhile { it == null }
        }

        override fun Fit.removeModule(module: Module) {
            // A module that is not in this fit's rack gives -1, and then nothing is removed or
            // touched.
            val index = modules.slotsInRack(module.type.slotType).indexOf(module)
            if (index >= 0) removeModule(module.type.slotType, index)
        }

        override fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (oldIndex: Int) -> Int) {
            touch(this)
            // slotsInRack pads to the ship's slot count, so newOrder may move modules into empty
            // slots up to that count.
            val old = modules.slotsInRack(slotType)
            val reordered = arrayOfNulls<Module>(old.size)
            old.forEachIndexed { index, module -> reordered[newOrder(index)] = module }
            // Trailing empty slots are trimmed, as in removeModule, so only the stored part of the
            // rack grows with occupied slots.
            racks.getValue(slotType).value = reordered.toList().dropLastWhile { it == null }
        }

        override fun Module.setState(newState: Module.State) {
            touch(fit)
            state = newState
        }

        override fun Module.setCharge(charge: ChargeType): Charge {
            touch(fit)
            // A new Charge replaces whatever the module had loaded.
            return Charge(this, charge).also { loadedCharge = it }
        }

        override fun Module.removeCharge() {
            touch(fit)
            loadedCharge = null
        }

        override fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int?): DroneGroup {
            touch(this)
            // The group's size is stored as given; illegality is only reported later by
            // droneIllegalityReason.
            return DroneGroup(this, droneType, size).also { droneList = droneList.inserted(index, it) }
        }

        override fun Fit.removeDroneGroup(droneGroup: DroneGroup) {
            touch(this)
            // Removes the first element equal to droneGroup; a group not in the list leaves it
            // unchanged, but the fit is still touched.
            droneList = droneList - droneGroup
        }

        override fun DroneGroup.setActive(isActive: Boolean) {
            touch(fit)
            active = isActive
        }

        override fun DroneGroup.setSize(size: Int) {
            touch(fit)
            this.size = size
        }

        override fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int?): CargoItem {
            touch(this)
            return CargoItem(this, itemType, amount).also { cargoList = cargoList.inserted(index, it) }
        }

        override fun Fit.removeCargoItem(cargoItem: CargoItem) {
            touch(this)
            cargoList = cargoList - cargoItem
        }

        override fun CargoItem.setAmount(amount: Int) {
            touch(fit)
            this.amount = amount
        }

        override fun CargoItem.moveTo(index: Int) {
            touch(fit)
            // The index refers to the list without this item: moving A of [A, B, C] to 2 gives [B,
            // C, A].
            fit.cargoList = (fit.cargoList - this).inserted(index, this)
        }

        override fun Fit.fitImplant(implantType: ImplantType): Implant {
            touch(this)
            val implant = Implant(this, implantType)
            // One implant per slot index: an implant in the same slot is replaced, and the list
            // stays sorted by slot.
            implantList = (implantList.filter { it.slotIndex != implantType.slotIndex } + implant).sortedBy { it.slotIndex }
            return implant
        }

        override fun Fit.removeImplant(slotIndex: Int) {
            touch(this)
            implantList = implantList.filter { it.slotIndex != slotIndex }
        }

        override fun Fit.fitBooster(boosterType: BoosterType): Booster {
            touch(this)
            val booster = Booster(this, boosterType)
            // Boosters follow the same one-per-slot, sorted rule as implants.
            boosterList = (boosterList.filter { it.slotIndex != boosterType.slotIndex } + booster).sortedBy { it.slotIndex }
            return booster
        }

        override fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) {
            touch(fit)
            activeSideEffects = if (active) activeSideEffects + sideEffect else activeSideEffects - sideEffect
        }

        override fun Fit.removeBooster(slotIndex: Int) {
            touch(this)
            boosterList = boosterList.filter { it.slotIndex != slotIndex }
        }

        override fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int?): Environment {
            touch(this)
            return Environment(this, environmentType).also { environmentList = environmentList.inserted(index, it) }
        }

        override fun Fit.removeEnvironment(environment: Environment) {
            touch(this)
            environmentList = environmentList - environment
        }

        override fun Fit.addCommandEffect(source: Fit, index: Int?): RemoteEffect =
            RemoteEffect(this, source).also { touch(this); commandEffects = commandEffects.inserted(index, it) }

        override fun Fit.removeCommandEffect(effect: RemoteEffect) {
            touch(this)
            commandEffects = commandEffects - effect
        }

        override fun Fit.addHostileEffect(source: Fit, index: Int?): RemoteEffect =
            RemoteEffect(this, source).also { touch(this); hostileEffects = hostileEffects.inserted(index, it) }

        override fun Fit.removeHostileEffect(effect: RemoteEffect) {
            touch(this)
            hostileEffects = hostileEffects - effect
        }

        override fun Fit.addFriendlyEffect(source: Fit, index: Int?): RemoteEffect =
            RemoteEffect(this, source).also { touch(this); friendlyEffects = friendlyEffects.inserted(index, it) }

        override fun Fit.removeFriendlyEffect(effect: RemoteEffect) {
            touch(this)
            friendlyEffects = friendlyEffects - effect
        }

        /**
         * The auxiliary fit holding this fit's hostile or friendly module and drone effects.
         */
        private fun Fit.auxiliaryFit(hostile: Boolean): Fit = auxiliaryFits.getOrPut(hostile) {
            // Created with the owner's ship type and skill set and added to fitList so recalculate
            // covers it. It is not touched here; fitting a module or drone group on it touches it.
            Fit(this@FittingEngine, ship.type, character.skillSet, auxiliaryFitOf = this).also { fitList.add(it) }
        }

        /**
         * Types without an offensive target effect go to the friendly auxiliary fit.
         */
        private fun EveItemType.isHostile() = hasTargetEffect(hostile = true)

        override fun Fit.addModuleEffect(moduleType: ModuleType, index: Int?): ModuleEffect? {
            val auxiliaryFit = auxiliaryFit(moduleType.isHostile())
            val rack = auxiliaryFit.modules.slotsInRack(moduleType.slotType)
            // Takes the first empty slot of the auxiliary rack, or the next one after it, and
            // refuses once that reaches AUXILIARY_SLOTS_PER_RACK. A rack [M, null, M] gives 1, and
            // eight occupied slots give null.
            val slotIndex = (rack.indices.firstOrNull { rack[it] == null } ?: rack.size).takeIf { it < AUXILIARY_SLOTS_PER_RACK }
                ?: return null
            val module = auxiliaryFit.fitModule(moduleType, slotIndex)
            // Activable modules are set active so that their effects reach the target.
            if (moduleType.isActivable) module.setState(Module.State.ACTIVE)
            touch(this)
            return ModuleEffect(this, module).also { moduleEffects = moduleEffects.inserted(index, it) }
        }

        override fun Fit.removeModuleEffect(effect: ModuleEffect) {
            touch(this)
            // The module lives in the auxiliary fit, so it is removed there, which also touches
            // that fit.
            effect.module.fit.removeModule(effect.module)
            moduleEffects = moduleEffects - effect
        }

        override fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int?): DroneEffect {
            // Drone effects always come from an active group in the auxiliary fit that matches the
            // type's hostility.
            val droneGroup = auxiliaryFit(droneType.isHostile()).addDroneGroup(droneType, size).also { it.setActive(true) }
            touch(this)
            return DroneEffect(this, droneGroup).also { droneEffects = droneEffects.inserted(index, it) }
        }

        override fun Fit.removeDroneEffect(effect: DroneEffect) {
            touch(this)
            effect.droneGroup.fit.removeDroneGroup(effect.droneGroup)
            droneEffects = droneEffects - effect
        }

        /**
         * The damage-effect overloads add through here, so each of them touches the fit and
         * honours the insert index.
         */
        private fun <T : DamageEffect> Fit.addDamage(effect: T, index: Int?): T {
            touch(this)
            damageEffects = damageEffects.inserted(index, effect)
            return effect
        }

        override fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int?) =
            addDamage(DamageEffect.Fit(this, amount, damagingFit), index)

        override fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int?) =
            addDamage(DamageEffect.Ammo(this, amount, chargeType), index)

        override fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int?): DamageEffect.Drone {
            // Drone damage always uses the hostile auxiliary fit; amount becomes the group's size.
            val droneGroup = auxiliaryFit(hostile = true).addDroneGroup(droneType, amount).also { it.setActive(true) }
            return addDamage(DamageEffect.Drone(this, droneGroup), index)
        }

        override fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int?) =
            addDamage(DamageEffect.ExactType(this, damageType, damage), index)

        override fun Fit.removeDamageEffect(effect: DamageEffect) {
            touch(this)
            // A drone damage effect owns its group, so removing the effect also removes the group
            // from the auxiliary fit.
            if (effect is DamageEffect.Drone) effect.droneGroup.fit.removeDroneGroup(effect.droneGroup)
            damageEffects = damageEffects - effect
        }

        override fun <T> T.pinPropertyValue(
            attribute: Attribute<*>,
            dependencies: Collection<AttributeProperty<*>>,
            valueComputation: (dependencyEvaluator: (AttributeProperty<*>) -> Double) -> Double
        ) where T : EveItem<*>, T : FitItem {
            touch(fit)
            // Pinning an already pinned attribute replaces the previous computation.
            pinnedValues[this to attribute] = PinnedValue(valueComputation)
        }

        override fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem {
            touch(fit)
            pinnedValues.remove(this to attribute)
        }

        override fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean) {
            touch(fit)
            // The fit is touched before dispatch, so an unhandled implementation throws and the
            // snapshot is discarded.
            when (this) {
                is EnableableItem<*> -> enabled = isEnabled
                is RemoteEffect -> enabled = isEnabled
                is ModuleEffect -> enabled = isEnabled
                is DroneEffect -> enabled = isEnabled
                is DamageEffect -> enabled = isEnabled
                else -> error("Unknown item: $this")
            }
        }

        override fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double) {
            val mutation = mutation ?: error("$name is not mutated")
            mutation.setValue(this, attribute, value)
            // Matches by identity, so only items sharing this type instance are affected; cargo
            // items are not looked at.
            fitList.filter { fit -> fit.modules.all.any { it.type === this } || fit.drones.all.any { it.type === this } }
                .forEach(::touch)
        }
    }

    /**
     * Recalculates [changed] fits, then the fits their effects reach, until nothing else changes.
     */
    private fun recalculate(changed: Set<Fit>) {
        val pending = ArrayDeque(changed)
        // Caps work at twice the number of fits, e.g. 3 fits allow 6 recalculations. Fits that
        // project effects on each other keep queueing each other until the cap stops them.
        var recalculations = 0  // Not fits: fits that affect each other queue each other again
        while (pending.isNotEmpty() && recalculations < fitList.size * 2) {
            val fit = pending.removeFirst()
            // Fits removed in the same block may still be in the queue; they are skipped.
            if (fit !in fitList) continue
            // Attribute values are written first because the capacitor simulation reads the
            // capacity and recharge time properties computed here.
            Dogma(fit).writeValues()
            fit.capacitorStability = simulateCapacitor(
                fit.capacitor.capacity.doubleValue,
                fit.capacitor.rechargeTime.doubleValue,
                fit.capacitorFlows(),
            )
            recalculations++
            for (other in fitList) {
                // Queues every fit whose remote or damage effects come from this fit or whose
                // auxiliary fit it is, and the owner of an auxiliary fit. A fit already
                // recalculated may be queued again, because only presence in the queue is checked.
                if (other !in pending && (other.affectingFits.contains(fit) || fit.auxiliaryFitOf == other))
                    pending.add(other)
            }
        }
    }

    /**
     * The per-rack limit that addModuleEffect enforces on each auxiliary fit.
     */
    companion object {
        /** How many modules of each slot type can act on a fit as module effects. */
        const val AUXILIARY_SLOTS_PER_RACK = 8
    }
}

/** Whether the type has a [hostile] (offensive), or else an assisting, effect on the ships it targets. */
fun EveItemType.hasTargetEffect(hostile: Boolean) =
    effects.any { it.category == Effect.Category.TARGET && if (hostile) it.isOffensive else it.isAssistance }
