/*
 * Converts between the fits of the fitting engine and the fits the repository keeps. A stored fit
 * is built into the engine in two steps: first everything of its own, then the effects of other
 * fits on it, once those fits are in the engine too. An engine fit is read back into a stored fit
 * over the values the engine doesn't hold (id, name, tags, times). Items whose types the game
 * data doesn't have are left out.
 */
package ixlavik.fits

import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.Mutaplasmid
import eve.data.types.ModuleType
import eve.data.types.DroneType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.SkillSet
import ixlavik.fitting.items.Module
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredRemoteEffect

/** [base], mutated as [mutation] says. */
private fun <T : EveItemType> EveData.typeOf(
    base: T?,
    mutation: StoredMutation?,
    mutated: T.(Mutaplasmid, Map<Attribute<*>, Double>) -> T,
): T? {
    // With no mutation, or a mutaplasmid id the game data doesn't have, the base type comes back
    // unmutated; a null base stays null either way.
    val mutaplasmid = mutation?.let { mutaplasmidById[it.mutaplasmidId] } ?: return base
    // Attribute ids the game data doesn't know are dropped, so a mutation stored as (known id,
    // 1.1) and (unknown id, 0.9) mutates only the known attribute; with duplicate ids, toMap keeps
    // the last value.
    return base?.mutated(mutaplasmid, mutation.attributeIdsAndValues.mapNotNull { (id, value) -> attributes.getOrNull(id)?.let { it to value } }.toMap())
}

/**
 * The module's type with its stored mutation applied, or null when the game data lacks the item
 * id, in which case callers leave the module out.
 */
private fun EveData.moduleTypeOf(module: StoredModule) =
    typeOf(moduleTypeOrNull(module.itemId), module.mutation, ModuleType::mutatedWithDefaultName)

/**
 * Takes the item id and mutation separately because drone groups and drone effects both carry them
 * but aren't stored modules.
 */
private fun EveData.droneTypeOf(itemId: Int, mutation: StoredMutation?) =
    typeOf(droneTypeOrNull(itemId), mutation, DroneType::mutatedWithDefaultName)

/**
 * The inverse of typeOf: the mutaplasmid's id and each mutated attribute's id with its value, or
 * null for an unmutated type.
 */
private fun EveItemType.storedMutation() =
    mutation?.let { StoredMutation(it.mutaplasmid.id, it.mutatedAttributeValues.map { (attribute, value) -> attribute.id to value }) }

/** The ids of the fits whose effects reach this fit. */
internal fun StoredFit.affectingFitIds(): List<Int> = (commandEffects + hostileEffects + friendlyEffects).map { it.fitId } +
    incomingDamageEffects.filterIsInstance<StoredDamageEffect.Fit>().map { it.sourceFitId }

/** This fit without the effects of fit [fitId]. */
internal fun StoredFit.withoutEffectsOf(fitId: Int) = copy(
    commandEffects = commandEffects.filter { it.fitId != fitId },
    hostileEffects = hostileEffects.filter { it.fitId != fitId },
    friendlyEffects = friendlyEffects.filter { it.fitId != fitId },
    incomingDamageEffects = incomingDamageEffects.filter { it !is StoredDamageEffect.Fit || it.sourceFitId != fitId },
)

/**
 * Shared by fitted modules and module effects, so both restore the same state, charge and cycle
 * counts.
 */
private fun FittingEngine.ModificationScope.setUp(module: Module, stored: StoredModule, eveData: EveData) {
    module.setState(stored.state)
    // No charge id, or one the game data doesn't have, leaves the module's charge untouched.
    stored.chargeId?.let(eveData::chargeTypeOrNull)?.let { module.setCharge(it) }
    // Each extra attribute sets its own cycle count; toStoredModule writes one only when the
    // module has that value, so each kind appears at most once per stored module.
    for (attribute in stored.extraAttributes) when (attribute) {
        is SpoolupCyclesExtraAttribute -> module.setSpoolupCycles(this, attribute.cycles)
        is AdaptationCyclesExtraAttribute -> module.setAdaptationCycles(this, attribute.cycles)
    }
}

/**
 * Builds [stored] into a new engine fit of [shipType] with [skillSet]: everything but the effects
 * of other fits, which [addEffectsOfFits] adds. A ship with tactical modes or subsystems that the
 * stored fit lacks gets the first of each.
 */
internal fun FittingEngine.ModificationScope.newFit(stored: StoredFit, shipType: ShipType, skillSet: SkillSet): Fit {
    // The engine's own newFit overload creates the empty fit; the game data is then read from that
    // fit.
    val fit = newFit(shipType, skillSet)
    val eveData = fit.eveData
    // A null security status leaves the pilot's value as the new fit starts with it.
    stored.securityStatus?.let { fit.ship.setPilotSecurityStatus(this, it) }
    (stored.tacticalMode?.let { eveData.tacticalModeTypeOrNull(it.itemId) } ?: shipType.tacticalModes.firstOrNull())
        ?.let { fit.setTacticalMode(it) }
    // Runs only for ships that use subsystems, so any stored subsystems on other ships are
    // ignored; a kind with neither a known stored type nor a default stays empty.
    if (shipType.usesSubsystems) for (kind in SubsystemType.Kind.entries) {
        (stored.subsystems?.get(kind)?.let { eveData.subsystemTypeOrNull(it.itemId) } ?: shipType.subsystemTypes[kind]?.firstOrNull())
            ?.let { fit.setSubsystem(it) }
    }
    // Each rack list is indexed by slot, so a null entry keeps the modules after it in their own
    // slots.
    for (rack in listOf(stored.highSlotRack, stored.medSlotRack, stored.lowSlotRack, stored.rigs)) {
        // A null entry or an unknown type skips only that slot: a rack stored as [A, null, B] fits
        // A at slot 0 and B at slot 2.
        rack.forEachIndexed { index, module ->
            val type = module?.let(eveData::moduleTypeOf) ?: return@forEachIndexed
            setUp(fit.fitModule(type, index), module, eveData)
        }
    }
    // Drone groups of unknown types are dropped; the rest get their stored size and active flag.
    for (group in stored.droneGroups)
        eveData.droneTypeOf(group.itemId, group.mutation)?.let { fit.addDroneGroup(it, group.size).setActive(group.active) }
    for (item in stored.cargoItems)
        // Cargo accepts any item type the game data has, not just one kind.
        eveData.typeOrNull(item.itemId)?.let { fit.addCargoItem(it, item.amount) }
    for (implant in stored.implants)
        eveData.implantTypeOrNull(implant.itemId)?.let { fit.fitImplant(it).setEnabled(implant.enabled) }
    // Unknown booster types are skipped before any side effect is looked at.
    for (booster in stored.boosters) {
        val type = eveData.boosterTypeOrNull(booster.itemId) ?: continue
        val fitted = fit.fitBooster(type).also { it.setEnabled(booster.enabled) }
        // A side effect is switched on when the id of the attribute it penalizes is in the stored
        // list, which toStoredFit builds from the active side effects.
        type.sideEffects.filter { it.penalizedAttribute.id in booster.activeSideEffectPenalizedAttributeIds }
            .forEach { fitted.setSideEffectActive(it, true) }
    }
    for (environment in stored.environments)
        eveData.environmentTypeOrNull(environment.itemId)?.let { fit.addEnvironment(it).setEnabled(environment.enabled) }
    // Module effects are the fit's own modules projected onto it, with no source fit, so they can
    // be built here rather than in addEffectsOfFits.
    for (module in stored.moduleEffects) {
        val effect = eveData.moduleTypeOf(module)?.let { fit.addModuleEffect(it) } ?: continue
        // A stored OFFLINE state means the effect was disabled, as toStoredFit writes it; such an
        // effect is switched off and its module keeps its defaults.
        if (module.state == Module.State.OFFLINE) effect.setEnabled(false) else setUp(effect.module, module, eveData)
    }
    for (group in stored.droneEffects)
        // A drone effect's stored active flag becomes the effect's enabled flag.
        eveData.droneTypeOf(group.itemId, group.mutation)?.let { fit.addDroneEffect(it, group.size).setEnabled(group.active) }
    // The fit still lacks the effects of other fits; addEffectsOfFits adds them once the fits they
    // come from are in the engine.
    return fit
}

/**
 * Adds to [fit] the remote effects and incoming damage of [stored]; [fitById] gives the engine
 * fits of the fits they come from.
 */
internal fun FittingEngine.ModificationScope.addEffectsOfFits(fit: Fit, stored: StoredFit, fitById: (Int) -> Fit?) {
    val eveData = fit.eveData
    // An effect whose source fit fitById can't supply is skipped, and the rest get their stored
    // enabled flag.
    fun addEach(effects: List<StoredRemoteEffect>, add: (Fit) -> RemoteEffect) =
        effects.forEach { effect -> fitById(effect.fitId)?.let(add)?.setEnabled(effect.enabled) }
    addEach(stored.commandEffects) { fit.addCommandEffect(it) }
    addEach(stored.hostileEffects) { fit.addHostileEffect(it) }
    addEach(stored.friendlyEffects) { fit.addFriendlyEffect(it) }
    // Each branch yields null for a source fit, charge or drone type that can't be found, so
    // ?.setEnabled skips it; pure damage is always added.
    for (effect in stored.incomingDamageEffects) {
        when (effect) {
            is StoredDamageEffect.Fit -> fitById(effect.sourceFitId)?.let { fit.addDamageEffect(effect.amount, it) }
            is StoredDamageEffect.Ammo -> eveData.chargeTypeOrNull(effect.chargeItemId)?.let { fit.addDamageEffect(effect.amount, it) }
            is StoredDamageEffect.DroneGroup -> eveData.droneTypeOrNull(effect.droneItemId)?.let { fit.addDamageEffect(effect.amount, it) }
            is StoredDamageEffect.PureDamage -> fit.addDamageEffect(effect.damageType, effect.damage)
        }?.setEnabled(effect.enabled)
    }
}

/**
 * Only the cycle counts the module has go into the extra attributes, so a module with neither
 * stores an empty list.
 */
private fun Module.toStoredModule() = StoredModule(
    itemId = type.itemId,
    state = state,
    chargeId = loadedCharge?.type?.itemId,
    mutation = type.storedMutation(),
    extraAttributes = listOfNotNull(spoolupCycles?.let(::SpoolupCyclesExtraAttribute), adaptationCycles?.let(::AdaptationCyclesExtraAttribute)),
)

/**
 * This engine fit as a stored fit over [base], which gives what the engine doesn't hold, with
 * skill set [skillSetId]; [fitIdOf] gives the ids of the fits whose effects reach it.
 */
internal fun Fit.toStoredFit(base: StoredFit, skillSetId: Int?, fitIdOf: (Fit) -> Int?): StoredFit {
    // Empty slots come back as null and trailing ones are trimmed, so a rack of [A, empty, B,
    // empty, empty] stores [A, null, B], which newFit reads back by index.
    fun rack(slotType: ModuleSlotType) = modules.slotsInRack(slotType).map { it?.toStoredModule() }.dropLastWhile { it == null }
    // Remote effects whose source fit has no id from fitIdOf are left out of the stored fit.
    fun List<RemoteEffect>.stored() = mapNotNull { effect -> fitIdOf(effect.source)?.let { StoredRemoteEffect(it, effect.enabled) } }
    // Every field not named below keeps the value it has in base.
    return base.copy(
        skillSetId = skillSetId,
        shipTypeId = ship.type.itemId,
        securityStatus = ship.pilotSecurityStatus?.baseValue,
        tacticalMode = tacticalMode?.let { StoredFit.StoredTacticalMode(it.type.itemId) },
        subsystems = subsystemByKind?.let { byKind ->
            ValueByEnum.of(SubsystemType.Kind.entries) { kind ->
                StoredFit.StoredSubsystem((byKind[kind]?.type ?: ship.type.subsystemTypes.getValue(kind).first()).itemId)
            }
        },
        highSlotRack = rack(ModuleSlotType.HIGH),
        medSlotRack = rack(ModuleSlotType.MEDIUM),
        lowSlotRack = rack(ModuleSlotType.LOW),
        rigs = rack(ModuleSlotType.RIG),
        droneGroups = drones.all.map { StoredFit.StoredDroneGroup(it.type.itemId, it.size, it.active, it.type.storedMutation()) },
        cargoItems = cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        implants = implants.fitted.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
        boosters = boosters.fitted.map { booster ->
            StoredFit.StoredBooster(
                booster.type.itemId,
                booster.enabled,
                booster.type.sideEffects.filter(booster::isSideEffectActive).map { it.penalizedAttribute.id },
            )
        },
        environments = environments.map { StoredFit.StoredEnvironment(it.type.itemId, it.enabled) },
        commandEffects = remoteEffects.command.allExcludingAuxiliary.stored(),
        hostileEffects = remoteEffects.hostile.allExcludingAuxiliary.stored(),
        friendlyEffects = remoteEffects.friendly.allExcludingAuxiliary.stored(),
        moduleEffects = remoteEffects.allModule.map { effect ->
            effect.module.toStoredModule().let { if (effect.enabled) it else it.copy(state = Module.State.OFFLINE) }
        },
        droneEffects = remoteEffects.allDrone.map {
            // The effect's enabled flag is written into the stored group's active field, which
            // newFit reads back as the effect's enabled flag.
            StoredFit.StoredDroneGroup(it.droneGroup.type.itemId, it.droneGroup.size, it.enabled, it.droneGroup.type.storedMutation())
        },
        incomingDamageEffects = incomingDamage.effects.mapNotNull { effect ->
            when (effect) {
                is DamageEffect.Fit -> fitIdOf(effect.source)?.let { StoredDamageEffect.Fit(effect.enabled, effect.amount, it) }
                is DamageEffect.Ammo -> StoredDamageEffect.Ammo(effect.enabled, effect.amount, effect.chargeType.itemId)
                is DamageEffect.Drone -> StoredDamageEffect.DroneGroup(effect.enabled, effect.droneGroup.size, effect.droneGroup.type.itemId)
                is DamageEffect.ExactType -> StoredDamageEffect.PureDamage(effect.enabled, effect.damageType, effect.damage)
            }
        },
    )
}
