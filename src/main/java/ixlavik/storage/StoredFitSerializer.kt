/*
 * Converts a stored fit to and from a compact binary record and back. readItem and writeItem read
 * and write the fields in one fixed sequence, and each field delegates to a small read/write
 * helper pair. Those helper pairs must stay byte-for-byte symmetric. writeItem always emits every
 * field, while readItem takes a formatVersion and skips fields that older records lack, filling in
 * defaults instead. Module state and charge presence are packed into one byte by ModuleFlags, and
 * drone group size and active state share another byte.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readDouble
import kotlinx.io.readUByte
import kotlinx.io.writeDouble
import kotlinx.io.writeUByte
import ixlavik.fitting.items.Module
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.utils.StoredCollection
import ixlavik.utils.currentTimeMillis
import ixlavik.utils.readBoolean
import ixlavik.utils.readSizeAsByte
import ixlavik.utils.readSizeAsShort
import ixlavik.utils.writeBoolean
import ixlavik.utils.writeSizeAsByte
import ixlavik.utils.writeSizeAsShort

object StoredFitSerializer : StoredCollection.Serializer<StoredFit> {

    /**
     * Reading this property always throws, so callers must take the format version from elsewhere
     * and pass it into readItem.
     */
    override val itemFormatVersion: Int
        get() = error("StoredFit format version is determined by the FitRepoItem serializer")

    private fun Source.readModuleFlags(): ModuleFlags {
        return ModuleFlags(readByte())
    }

    private fun Sink.writeModuleFlags(flags: ModuleFlags) {
        writeByte(flags.packedValue)
    }

    /**
     * A missing optional id stands for "no tactical mode", so the null case needs no separate
     * presence flag.
     */
    private fun Source.readTacticalMode(): StoredFit.StoredTacticalMode? {
        val id = readOptionalEveId()
        return if (id != null) StoredFit.StoredTacticalMode(id) else null
    }

    private fun Sink.writeTacticalMode(tacticalMode: StoredFit.StoredTacticalMode?) {
        writeOptionalEveId(tacticalMode?.itemId)
    }

    /**
     * A boolean presence flag comes first. When it is true, exactly one id follows for every
     * subsystem kind, in enum entry order. This order must match writeSubsystems, and adding or
     * reordering kinds changes how existing records are read.
     */
    private fun Source.readSubsystems(): ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>? {
        return if (readBoolean()) {
            ValueByEnum(
                Array(SubsystemType.Kind.entries.size) { StoredFit.StoredSubsystem(readEveId()) }
            )
        } else {
            null
        }
    }

    private fun Sink.writeSubsystems(subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>?) {
        writeBoolean(subsystems != null)
        if (subsystems != null) {
            // Iterates the kinds in the same entry order that readSubsystems uses to fill its
            // array.
            for (kind in SubsystemType.Kind.entries) {
                writeEveId(subsystems[kind].itemId)
            }
        }
    }

    /**
     * A byte-sized count precedes the slots, and each slot may be empty (null), so the rack keeps
     * its slot positions.
     */
    private fun Source.readModuleRack(formatVersion: Int): List<StoredFit.StoredModule?> {
        val size = readSizeAsByte()
        return List(size) {
            readModule(formatVersion)
        }
    }

    /**
     * Only the rig rack passes true, which changes how ModuleFlags encodes the module's state.
     */
    private fun Sink.writeModuleRack(modules: List<StoredFit.StoredModule?>, isRigRack: Boolean = false) {
        writeSizeAsByte(modules.size)
        modules.forEach { writeModule(it, isRigRack) }
    }

    /**
     * Layout: optional item id, flags byte, charge id only when the flags say one is loaded, then
     * (format 4 or later) a mutation, then extra attributes. A missing item id means an empty
     * slot, and nothing else follows it.
     */
    private fun Source.readModule(formatVersion: Int): StoredFit.StoredModule? {
        val itemId = readOptionalEveId() ?: return null
        val flags = readModuleFlags()
        val chargeId = if (flags.hasLoadedCharge()) {
            readEveId()
        } else {
            null
        }
        // Records older than format 4 have no mutation field, so reading one there would misalign
        // every later field.
        val mutation = if (formatVersion >= 4) readMutation(formatVersion) else null
        val extraAttributes = readExtraModuleAttributes(formatVersion)
        return StoredFit.StoredModule(itemId, flags.moduleState(), chargeId, mutation, extraAttributes)
    }

    /**
     * An empty slot is written as just the absent optional id, which matches the early null return
     * in readModule.
     */
    private fun Sink.writeModule(module: StoredFit.StoredModule?, isRig: Boolean = false) {
        writeOptionalEveId(module?.itemId)
        if (module == null) return
        writeModuleFlags(ModuleFlags.ofModule(module, isRig))
        // The charge id is written only when present. ModuleFlags.ofModule sets the loaded-charge
        // bit under the same condition, so readModule knows whether to read it.
        module.chargeId?.let { writeEveId(it) }
        writeMutation(module.mutation)
        writeExtraModuleAttributes(module.extraAttributes)
    }

    /**
     * Layout: presence boolean, mutaplasmid id, then a short-sized list of attribute id and double
     * value pairs.
     */
    private fun Source.readMutation(formatVersion: Int): StoredFit.StoredMutation? {
        if (!readBoolean()) {
            return null
        }
        val mutaplasmidId = readInt()
        // Records of format 14 or earlier hold a string at this spot. It is read and discarded so
        // that the following fields line up. writeMutation never emits it.
        if (formatVersion <= 14) {
            readUTF()
        }
        val attrCount = readSizeAsShort()
        val attrIdsAndValues = List(attrCount) {
            readInt() to readDouble()
        }
        return StoredFit.StoredMutation(mutaplasmidId, attrIdsAndValues)
    }

    private fun Sink.writeMutation(mutation: StoredFit.StoredMutation?) {
        writeBoolean(mutation != null)
        if (mutation == null) return
        writeInt(mutation.mutaplasmidId)
        writeSizeAsShort(mutation.attributeIdsAndValues.size)
        mutation.attributeIdsAndValues.forEach { (attrId, value) ->
            writeInt(attrId)
            writeDouble(value)
        }
    }

    /**
     * Each attribute is decoded by ExtraFitAttributes, which receives the format version so it can
     * handle older encodings.
     */
    private fun Source.readExtraModuleAttributes(formatVersion: Int): List<ExtraAttribute<Module>> {
        val size = readSizeAsShort()
        return List(size) {
            ExtraFitAttributes.readModuleAttribute(this, formatVersion)
        }
    }

    private fun Sink.writeExtraModuleAttributes(attributes: List<ExtraAttribute<Module>>) {
        writeSizeAsShort(attributes.size)
        attributes.forEach { ExtraFitAttributes.writeModuleAttribute(this, it) }
    }

    /**
     * Each group is an item id, a byte holding the size in its low 7 bits and the active flag in
     * the high bit, and (format 4 or later) a mutation. For example, 0x85 (133) decodes to size 5,
     * active.
     */
    private fun Source.readDroneGroups(formatVersion: Int): List<StoredFit.StoredDroneGroup> {
        val size = readSizeAsByte()
        return List(size) {
            val itemId = readEveId()
            val sizeAndActive = readUByte().toInt()
            val mutation = if (formatVersion >= 4) readMutation(formatVersion) else null
            StoredFit.StoredDroneGroup(
                itemId = itemId,
                size = sizeAndActive and 0x7F,
                active = sizeAndActive and 0x80 != 0,
                mutation = mutation,
            )
        }
    }

    private fun Sink.writeDroneGroups(droneGroups: List<StoredFit.StoredDroneGroup>) {
        writeSizeAsByte(droneGroups.size)
        droneGroups.forEach { droneGroup ->
            writeEveId(droneGroup.itemId)
            // Only 7 bits are available for the size. A group of 128 or more would overlap the
            // active bit, so it throws instead.
            check(droneGroup.size in 0..127) { "Drone group size (${droneGroup.size}) out of range" }
            // The Boolean compareTo(false) yields 1 for true and 0 for false, giving the high bit.
            // For example, size 5 and active gives 5 or 128 = 133.
            val sizeAndActive = droneGroup.size and 0x7F or (droneGroup.active.compareTo(false) shl 7)
            writeUByte(sizeAndActive.toUByte())
            writeMutation(droneGroup.mutation)
        }
    }

    /**
     * The count is short-sized, unlike most lists here, which use a byte-sized count. Each entry
     * is an item id followed by an int amount.
     */
    private fun Source.readCargoItems(): List<StoredFit.StoredCargoItem> {
        val size = readSizeAsShort()
        return List(size) {
            StoredFit.StoredCargoItem(readEveId(), readInt())
        }
    }

    private fun Sink.writeCargoItems(cargoItems: List<StoredFit.StoredCargoItem>) {
        writeSizeAsShort(cargoItems.size)
        cargoItems.forEach { cargoItem ->
            writeEveId(cargoItem.itemId)
            writeInt(cargoItem.amount)
        }
    }

    private fun Source.readImplants(): List<StoredFit.StoredImplant> {
        val size = readSizeAsByte()
        return List(size) {
            StoredFit.StoredImplant(readEveId(), readBoolean())
        }
    }

    private fun Sink.writeImplants(implants: List<StoredFit.StoredImplant>) {
        writeSizeAsByte(implants.size)
        implants.forEach {
            writeEveId(it.itemId)
            writeBoolean(it.enabled)
        }
    }

    /**
     * Boosters from format 6 onward also carry a byte-sized list of attribute ids. Older records
     * get an empty list.
     */
    private fun Source.readBoosters(formatVersion: Int): List<StoredFit.StoredBooster> {
        val size = readSizeAsByte()
        return List(size) {
            StoredFit.StoredBooster(
                itemId = readEveId(),
                enabled = readBoolean(),
                activeSideEffectPenalizedAttributeIds = if (formatVersion >= 6) readAttributeIds() else emptyList(),
            )
        }
    }

    private fun Sink.writeBoosters(boosters: List<StoredFit.StoredBooster>) {
        writeSizeAsByte(boosters.size)
        boosters.forEach {
            writeEveId(it.itemId)
            writeBoolean(it.enabled)
            writeSizeAsByte(it.activeSideEffectPenalizedAttributeIds.size)
            // Each attribute id is written with writeEveId, matching readAttributeIds, which reads
            // them with readEveId.
            it.activeSideEffectPenalizedAttributeIds.forEach { writeEveId(it) }
        }
    }

    private fun Source.readEnvironments(): List<StoredFit.StoredEnvironment> {
        val size = readSizeAsByte()
        return List(size) {
            StoredFit.StoredEnvironment(readEveId(), readBoolean())
        }
    }

    private fun Sink.writeEnvironments(environments: List<StoredFit.StoredEnvironment>) {
        writeSizeAsByte(environments.size)
        environments.forEach {
            writeEveId(it.itemId)
            writeBoolean(it.enabled)
        }
    }

    /**
     * Each effect references another fit by its int id and adds an enabled flag. The same encoding
     * is used for command, hostile and friendly effects.
     */
    private fun Source.readRemoteEffects(): List<StoredFit.StoredRemoteEffect> {
        val size = readSizeAsByte()
        return List(size) {
            StoredFit.StoredRemoteEffect(readInt(), readBoolean())
        }
    }

    private fun Sink.writeRemoteEffects(remoteEffects: List<StoredFit.StoredRemoteEffect>) {
        writeSizeAsByte(remoteEffects.size)
        remoteEffects.forEach {
            writeInt(it.fitId)
            writeBoolean(it.enabled)
        }
    }

    /**
     * These entries are always written from non-null modules, so each read is expected to yield a
     * module. The !! throws if an empty slot is found instead.
     */
    private fun Source.readModuleEffects(formatVersion: Int): List<StoredFit.StoredModule> {
        val size = readSizeAsByte()
        return List(size) {
            readModule(formatVersion)!!
        }
    }

    private fun Sink.writeModuleEffects(modules: List<StoredFit.StoredModule>) {
        writeSizeAsByte(modules.size)
        modules.forEach { writeModule(it) }
    }

    /**
     * Drone effects share the drone group encoding, including the 7-bit size limit.
     */
    private fun Source.readDroneEffects(formatVersion: Int): List<StoredFit.StoredDroneGroup> {
        return readDroneGroups(formatVersion)
    }

    private fun Sink.writeDroneEffects(droneGroups: List<StoredFit.StoredDroneGroup>) {
        writeDroneGroups(droneGroups)
    }

    private fun Source.readAttributeIds(): List<Int> {
        val size = readSizeAsByte()
        return List(size) {
            readEveId()
        }
    }

    /**
     * Each entry is an enabled boolean followed by a one-byte type tag (1 pure damage, 2 fit, 3
     * ammo, 4 drone group) and then that type's payload. An unknown tag aborts the read with an
     * error.
     */
    private fun Source.readIncomingDamageEffects(): List<StoredFit.StoredDamageEffect> {
        val size = readSizeAsShort()
        return List(size) {
            val enabled = readBoolean()
            when (val typeNumber = readUByte().toInt()) {
                1 -> readPureDamageEffect(enabled)
                2 -> readFitDamageEffect(enabled)
                3 -> readAmmoDamageEffect(enabled)
                4 -> readDroneDamageEffect(enabled)
                else -> error("Unknown incoming damage effect type number: $typeNumber")
            }
        }
    }

    private fun Source.readPureDamageEffect(enabled: Boolean): StoredFit.StoredDamageEffect.PureDamage {
        // The damage type is stored as its enum ordinal, so reordering DamageType entries would
        // change the meaning of stored records. An out-of-range byte throws an index exception.
        val type = DamageType.entries[readUByte().toInt()]
        val damage = readDouble()
        return StoredFit.StoredDamageEffect.PureDamage(enabled, type, damage)
    }

    private fun Source.readFitDamageEffect(enabled: Boolean): StoredFit.StoredDamageEffect.Fit {
        val amount = readInt()
        val sourceFitId = readInt()
        return StoredFit.StoredDamageEffect.Fit(enabled, amount, sourceFitId)
    }

    private fun Source.readAmmoDamageEffect(enabled: Boolean): StoredFit.StoredDamageEffect.Ammo {
        val amount = readInt()
        val chargeTypeId = readEveId()
        return StoredFit.StoredDamageEffect.Ammo(enabled, amount, chargeTypeId)
    }

    private fun Source.readDroneDamageEffect(enabled: Boolean): StoredFit.StoredDamageEffect.DroneGroup {
        val amount = readInt()
        val droneTypeId = readEveId()
        return StoredFit.StoredDamageEffect.DroneGroup(enabled, amount, droneTypeId)
    }

    /**
     * The tag bytes written here must stay in step with the when branches in
     * readIncomingDamageEffects.
     */
    private fun Sink.writeIncomingDamageEffects(effects: List<StoredFit.StoredDamageEffect>) {
        // The count is capped at Short.MAX_VALUE (32767). With 40000 effects, only the first 32767
        // are written, and the rest are dropped from the record.
        val size = effects.size.coerceAtMost(Short.MAX_VALUE.toInt())
        writeSizeAsShort(size)
        for (index in 0..<size) {
            val effect = effects[index]
            // The enabled flag comes before the type tag because the reader reads it first and
            // then passes it into each type-specific reader.
            writeBoolean(effect.enabled)
            when (effect) {
                is StoredFit.StoredDamageEffect.PureDamage -> {
                    // writeByte(1) writes the same single byte that the reader later reads back
                    // with readUByte.
                    writeByte(1)
                    writePureDamageEffect(effect)
                }
                is StoredFit.StoredDamageEffect.Fit -> {
                    writeByte(2)
                    writeFitDamageEffect(effect)
                }
                is StoredFit.StoredDamageEffect.Ammo -> {
                    writeByte(3)
                    writeAmmoDamageEffect(effect)
                }
                is StoredFit.StoredDamageEffect.DroneGroup -> {
                    writeByte(4)
                    writeDroneDamageEffect(effect)
                }
            }
        }
    }

    private fun Sink.writePureDamageEffect(effect: StoredFit.StoredDamageEffect.PureDamage) {
        writeUByte(effect.damageType.ordinal.toUByte())
        writeDouble(effect.damage)
    }

    private fun Sink.writeFitDamageEffect(effect: StoredFit.StoredDamageEffect.Fit) {
        writeInt(effect.amount)
        writeInt(effect.sourceFitId)
    }

    private fun Sink.writeAmmoDamageEffect(effect: StoredFit.StoredDamageEffect.Ammo) {
        writeInt(effect.amount)
        writeEveId(effect.chargeItemId)
    }

    private fun Sink.writeDroneDamageEffect(effect: StoredFit.StoredDamageEffect.DroneGroup) {
        writeInt(effect.amount)
        writeEveId(effect.droneItemId)
    }

    /**
     * The count is byte-sized, and each tag is a UTF string.
     */
    private fun Source.readTags(): List<String> {
        val size = readSizeAsByte()
        return List(size) {
            readUTF()
        }
    }

    private fun Sink.writeTags(tags: List<String>) {
        writeSizeAsByte(tags.size)
        tags.forEach { writeUTF(it) }
    }

    /**
     * Fields are read in exactly the order writeItem writes them. Kotlin evaluates named arguments
     * in the order they appear at the call site, so reordering the arguments below would read
     * fields into the wrong places. Each version check skips a field that older records do not
     * contain.
     */
    override fun readItem(input: Source, formatVersion: Int): StoredFit {
        return with(input) {
            val id = readInt()
            // Records before format 10 have no timestamps. Creation time falls back to the time of
            // loading, and last-modified time is set equal to it.
            val creationTime = if (formatVersion >= 10) readLong() else currentTimeMillis()
            val lastModifiedTime = if (formatVersion >= 10) readLong() else creationTime
            StoredFit(
                id = id,
                creationTime = creationTime,
                lastModifiedTime = lastModifiedTime,
                name = readUTF(),
                tags = if (formatVersion >= 11) input.readTags() else emptyList(),
                skillSetId = if (formatVersion >= 5) readOptionalEveId() else null,
                shipTypeId = readEveId(),
                securityStatus = if (formatVersion >= 9) readOptionalSecurityStatus() else null,
                isFlagship = if (formatVersion >= 12) readBoolean() else false,
                tacticalMode = readTacticalMode(),
                subsystems = readSubsystems(),
                highSlotRack = readModuleRack(formatVersion),
                medSlotRack = readModuleRack(formatVersion),
                lowSlotRack = readModuleRack(formatVersion),
                rigs = readModuleRack(formatVersion),
                droneGroups = readDroneGroups(formatVersion),
                cargoItems = readCargoItems(),
                implants = readImplants(),
                boosters = readBoosters(formatVersion),
                environments = if (formatVersion >= 8) readEnvironments() else emptyList(),
                commandEffects = if (formatVersion >= 2) readRemoteEffects() else emptyList(),
                hostileEffects = if (formatVersion >= 3) readRemoteEffects() else emptyList(),
                friendlyEffects = if (formatVersion >= 3) readRemoteEffects() else emptyList(),
                moduleEffects = if (formatVersion >= 3) readModuleEffects(formatVersion) else emptyList(),
                droneEffects = if (formatVersion >= 3) readDroneEffects(formatVersion) else emptyList(),
                incomingDamageEffects = if (formatVersion >= 14) readIncomingDamageEffects() else emptyList(),
            )
        }
    }

    /**
     * Always writes the newest layout with every field present. A fit without an assigned id is
     * rejected before anything is written.
     */
    override fun writeItem(output: Sink, item: StoredFit) {
        val fitId = requireNotNull(item.id) { "Fit has not been assigned an id" }
        output.apply {
            writeInt(fitId)
            writeLong(item.creationTime)
            writeLong(item.lastModifiedTime)
            writeUTF(item.name)
            writeTags(item.tags)
            writeOptionalEveId(item.skillSetId)
            writeEveId(item.shipTypeId)
            writeOptionalSecurityStatus(item.securityStatus)
            writeBoolean(item.isFlagship)
            writeTacticalMode(item.tacticalMode)
            writeSubsystems(item.subsystems)
            writeModuleRack(item.highSlotRack)
            writeModuleRack(item.medSlotRack)
            writeModuleRack(item.lowSlotRack)
            // Passing true makes ModuleFlags encode the rig's on/off state through the enabled bit
            // instead of the state bits.
            writeModuleRack(item.rigs, true)
            writeDroneGroups(item.droneGroups)
            writeCargoItems(item.cargoItems)
            writeImplants(item.implants)
            writeBoosters(item.boosters)
            writeEnvironments(item.environments)
            writeRemoteEffects(item.commandEffects)
            writeRemoteEffects(item.hostileEffects)
            writeRemoteEffects(item.friendlyEffects)
            writeModuleEffects(item.moduleEffects)
            writeDroneEffects(item.droneEffects)
            writeIncomingDamageEffects(item.incomingDamageEffects)
        }
    }

    /**
     * Bit 0 is an enabled flag and bits 1–2 hold the state (0 offline, 1 online, 2 active, 3
     * overloaded). Any higher bit marks a loaded charge.
     */
    @JvmInline
    private value class ModuleFlags(val packedValue: Byte) {

        private val packedInt: Int
            get() = packedValue.toInt()

        /**
         * A clear bit 0 means offline regardless of the state bits, which is how an offline rig
         * round-trips. For example, 13 (binary 1101) has bit 0 set, state bits 2 and a charge, so
         * it reads as ACTIVE with a charge.
         */
        fun moduleState(): Module.State {
            if (packedInt and 0x01 == 0) return Module.State.OFFLINE
            return when (packedInt shr 1 and 0x03) {
                0 -> Module.State.OFFLINE
                1 -> Module.State.ONLINE
                2 -> Module.State.ACTIVE
                3 -> Module.State.OVERLOADED
                else -> error("Module state value not in range")
            }
        }

        fun hasLoadedCharge(): Boolean {
            // Bit 3 is the only higher bit that ofModule ever sets, so a non-zero value after
            // shifting means a charge id follows in the stream.
            return packedInt shr 3 != 0
        }

        companion object {

            /**
             * For a non-rig, the enabled bit is always 1 and the state bits carry the real state.
             * For a rig, the state bits are always ONLINE and the enabled bit carries on/off. An
             * offline rig packs to 2, and an online rig packs to 3.
             */
            fun ofModule(module: StoredFit.StoredModule, isRig: Boolean): ModuleFlags {
                val enabledFlag = if (
                    !isRig || module.state != Module.State.OFFLINE
                ) 0x01 else 0x00
                val storedState = if (isRig) Module.State.ONLINE else module.state
                val stateFlags = when (storedState) {
                    Module.State.OFFLINE -> 0
                    Module.State.ONLINE -> 1
                    Module.State.ACTIVE -> 2
                    Module.State.OVERLOADED -> 3
                } shl 1
                // The byte written here decides whether readModule reads a charge id, so it must
                // agree with writeModule writing one only when chargeId is non-null.
                val hasLoadedChargeFlag = (if (module.chargeId != null) 0x01 else 0x00) shl 3
                val flags = enabledFlag or stateFlags or hasLoadedChargeFlag
                return ModuleFlags(flags.toByte())
            }
        }
    }
}
