/*
 * Fits in EFT text, the plain text format fits are shared in: a "[Ship, Fit name]" line, then
 * sections separated by blank lines: the low, medium and high slot racks, rigs and subsystems, one
 * module per line (a loaded charge after a comma, " /OFFLINE" after an offline module,
 * "[Empty Low slot]" for an empty slot), then drones and cargo as "Name x5", and implants and
 * boosters by name. Drones are the first section of "Name x5" lines, when it holds only drones.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fits.defaultState
import ixlavik.fitting.items.Module
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.utils.currentTimeMillis

private const val OFFLINE_SUFFIX = "/OFFLINE"

// The name of each rack in "[Empty X slot]"
private val EftSlotNames = mapOf(
    ModuleSlotType.LOW to "Low",
    ModuleSlotType.MEDIUM to "Med",
    ModuleSlotType.HIGH to "High",
    ModuleSlotType.RIG to "Rig",
)

private val HeaderRegex = Regex("""\[([^,\]]+),(.*)]""")
private val EmptySlotRegex = Regex("""\[Empty (\w+) slot]""", RegexOption.IGNORE_CASE)
private val AmountRegex = Regex("""(.+) x(\d+)""")

/**
 * The EFT text of [fit].
 */
fun eftText(eveData: EveData, fit: StoredFit): String {
    fun name(itemId: Int) = eveData.typeOrNull(itemId)?.name
    fun rack(modules: List<StoredModule?>, slotType: ModuleSlotType) = modules.mapNotNull { module ->
        if (module == null) return@mapNotNull "[Empty ${EftSlotNames[slotType]} slot]"
        val chargeName = module.chargeId?.let(::name)
        (name(module.itemId) ?: return@mapNotNull null) + (chargeName?.let { ", $it" } ?: "") +
            (if (module.state == Module.State.OFFLINE) " $OFFLINE_SUFFIX" else "")
    }
    fun amounts(items: List<Pair<Int, Int>>) = items.mapNotNull { (itemId, amount) -> name(itemId)?.let { "$it x$amount" } }
    val sections = listOf(
        rack(fit.lowSlotRack, ModuleSlotType.LOW),
        rack(fit.medSlotRack, ModuleSlotType.MEDIUM),
        rack(fit.highSlotRack, ModuleSlotType.HIGH),
        rack(fit.rigs, ModuleSlotType.RIG),
        fit.subsystems?.values.orEmpty().mapNotNull { name(it.itemId) },
        amounts(fit.droneGroups.map { it.itemId to it.size }),
        fit.implants.mapNotNull { name(it.itemId) },
        fit.boosters.mapNotNull { name(it.itemId) },
        amounts(fit.cargoItems.map { it.itemId to it.amount }),
    )
    return "[${name(fit.shipTypeId)}, ${fit.name}]\n" +
        sections.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") } + "\n"
}

/**
 * Reads the fit in EFT [text], or returns null when the text is no fit. Lines naming items the
 * game data doesn't have are skipped; modules get their default state.
 */
fun fitFromEft(eveData: EveData, text: String): StoredFit? {
    val lines = text.lines().map { it.trim() }.dropWhile { it.isEmpty() }
    val header = HeaderRegex.matchEntire(lines.firstOrNull() ?: return null) ?: return null
    val shipType = eveData.typeOrNull(header.groupValues[1].trim()) as? ShipType ?: return null

    val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredModule?>() }
    val subsystems = mutableMapOf<SubsystemType.Kind, StoredFit.StoredSubsystem>()
    val drones = mutableListOf<StoredFit.StoredDroneGroup>()
    val cargo = mutableListOf<StoredFit.StoredCargoItem>()
    val implants = mutableListOf<StoredFit.StoredImplant>()
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    val sections = lines.drop(1).joinToString("\n").split(Regex("\n{2,}")).map { it.lines().filter(String::isNotEmpty) }
    for (section in sections.filter { it.isNotEmpty() }) {
        val amounts = section.map { AmountRegex.matchEntire(it) }
        if (amounts.all { it != null }) {
            val items = amounts.mapNotNull { match ->
                eveData.typeOrNull(match!!.groupValues[1])?.let { it to match.groupValues[2].toInt() }
            }
            if (drones.isEmpty() && cargo.isEmpty() && items.all { it.first is DroneType })
                items.mapTo(drones) { (type, amount) -> StoredFit.StoredDroneGroup(type.itemId, amount, active = false) }
            else
                items.mapTo(cargo) { (type, amount) -> StoredFit.StoredCargoItem(type.itemId, amount) }
            continue
        }
        for (line in section) {
            EmptySlotRegex.matchEntire(line)?.let { match ->
                val slotType = EftSlotNames.entries.firstOrNull { it.value.equals(match.groupValues[1], ignoreCase = true) }?.key
                slotType?.let { racks.getValue(it).add(null) }
                continue
            }
            val isOffline = line.endsWith(OFFLINE_SUFFIX, ignoreCase = true)
            val names = line.dropLast(if (isOffline) OFFLINE_SUFFIX.length else 0).split(",").map { it.trim() }
            when (val type = eveData.typeOrNull(names[0])) {
                is ModuleType -> racks.getValue(type.slotType).add(StoredModule(
                    itemId = type.itemId,
                    state = if (isOffline) Module.State.OFFLINE else eveData.defaultState(type),
                    chargeId = (names.getOrNull(1)?.let(eveData::typeOrNull) as? ChargeType)?.itemId,
                ))
                is SubsystemType -> subsystems[type.kind] = StoredFit.StoredSubsystem(type.itemId)
                is ImplantType -> implants.add(StoredFit.StoredImplant(type.itemId, enabled = true))
                is BoosterType -> boosters.add(StoredFit.StoredBooster(type.itemId, enabled = true, emptyList()))
                else -> {}
            }
        }
    }

    fun rack(slotType: ModuleSlotType) = racks.getValue(slotType).dropLastWhile { it == null }
    val now = currentTimeMillis()
    return StoredFit(
        id = null,
        creationTime = now,
        lastModifiedTime = now,
        name = header.groupValues[2].trim(),
        shipTypeId = shipType.itemId,
        subsystems = if (shipType.usesSubsystems) ValueByEnum.of(SubsystemType.Kind.entries) {
            subsystems[it] ?: StoredFit.StoredSubsystem(shipType.subsystemTypes.getValue(it).first().itemId)
        } else null,
        highSlotRack = rack(ModuleSlotType.HIGH),
        medSlotRack = rack(ModuleSlotType.MEDIUM),
        lowSlotRack = rack(ModuleSlotType.LOW),
        rigs = rack(ModuleSlotType.RIG),
        droneGroups = drones,
        cargoItems = cargo,
        implants = implants,
        boosters = boosters,
    )
}
