/*
 * The tournaments the program knows, with their rules: how many pilots and points a team may
 * field, the points each ship group costs, the banned item types, and whether boosters, implants
 * and environments are allowed. The pilot, point and ban figures are the game's published rule
 * sets. The legality checks take nullable rules: with no active tournament everything is legal.
 * Tournaments follows the settings' active tournament id.
 */
package ixlavik.tournaments

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.IxlavikSettings

/**
 * The rules of a tournament.
 */
class TournamentRules(
    val maxPilots: Int,
    val maxPoints: Int,
    val pointsByShipGroup: Map<Int, Int>,
    val bannedTypeIds: Set<Int>,
    val boostersAllowed: Boolean,
    val implantsAllowed: Boolean,
    val environmentsAllowed: Boolean,
)

class TournamentDescriptor(val id: String, val name: String, val rules: TournamentRules)

private val AtBanned = setOf(33472, 44993, 44995, 44996, 45534, 11940, 11942, 2078, 32788, 32207, 3516, 2834, 42246, 33397,
    48636, 45530, 35779, 33637, 635, 33553, 34590, 2836, 32209, 3518, 35781, 32790, 42245, 33675, 33395, 45531, 48635,
    11936, 11938, 13202, 26840, 26842, 32811, 4363, 4388, 60765, 60764, 74141, 74316)

private val AgBanned = setOf(33472, 44993, 44995, 44996, 45534, 11011, 11936, 13202, 26840, 26842, 34151, 2836, 29266,
    11938, 42246, 32788, 33675, 33397, 34496, 3532, 32790, 35781, 32207, 3756, 11940, 48636, 35779, 30842, 60764, 33513,
    3516, 32811, 4363, 4388, 32209, 33395, 635, 47466, 2863, 42245, 60765, 4005, 11942, 42685, 33553, 48635, 2834, 3518,
    45531, 34590, 45530, 33673, 2078, 28606, 33685, 42244, 17476, 17480, 17478, 22544, 22548, 33683, 22546, 12729, 12733,
    12735, 12743)

private val Descriptors = listOf(
    TournamentDescriptor(
        "at_xix", "Alliance Tournament XIX",
        TournamentRules(
            maxPilots = 10, maxPoints = 100,
            pointsByShipGroup = mapOf(25 to 2, 26 to 4, 27 to 19, 28 to 2, 237 to 1, 324 to 4, 358 to 12, 419 to 13, 420 to 3,
                540 to 18, 541 to 4, 830 to 3, 831 to 3, 832 to 16, 833 to 14, 834 to 3, 893 to 5, 894 to 12, 898 to 21,
                900 to 24, 906 to 14, 963 to 16, 1201 to 10, 1305 to 4, 1527 to 5, 1534 to 6),
            bannedTypeIds = AtBanned,
            boostersAllowed = false, implantsAllowed = true, environmentsAllowed = false,
        )
    ),
    TournamentDescriptor(
        "ag_2022", "Anger Games 2022",
        TournamentRules(
            maxPilots = 7, maxPoints = 100,
            pointsByShipGroup = mapOf(25 to 2, 26 to 6, 27 to 25, 28 to 3, 237 to 1, 324 to 6, 358 to 17, 419 to 17, 420 to 3,
                540 to 26, 541 to 5, 830 to 3, 831 to 3, 832 to 22, 833 to 18, 834 to 4, 893 to 6, 894 to 15, 898 to 31,
                900 to 32, 906 to 18, 963 to 21, 1201 to 14, 1305 to 7, 1527 to 8, 1534 to 8),
            bannedTypeIds = AgBanned,
            boostersAllowed = true, implantsAllowed = false, environmentsAllowed = false,
        )
    ),
)

/**
 * The known tournaments, by id.
 */
fun getTournamentDescriptorById(): Map<String, TournamentDescriptor> = Descriptors.associateBy { it.id }

/**
 * The tournaments and the one chosen in the settings.
 */
class Tournaments(private val settings: IxlavikSettings) {

    val descriptors: List<TournamentDescriptor> get() = Descriptors

    val activeTournament: TournamentDescriptor? by derivedStateOf {
        settings.activeTournamentId?.let { getTournamentDescriptorById()[it] }
    }

    /** The rules of the active tournament, or null when none is active. */
    val activeRules: TournamentRules? get() = activeTournament?.rules

    fun setActiveTournament(descriptor: TournamentDescriptor?) {
        settings.activeTournamentId = descriptor?.id
    }
}

private fun TournamentRules?.allows(type: EveItemType) = this == null || type.itemId !in bannedTypeIds

/** The points [shipType] costs under these rules, or null when it can't be fielded. */
fun TournamentRules.shipPoints(shipType: ShipType): Int? =
    if (shipType.itemId in bannedTypeIds) null else pointsByShipGroup[shipType.groupId]

fun isShipLegal(rules: TournamentRules?, shipType: ShipType) = rules == null || rules.shipPoints(shipType) != null

fun isModuleLegal(rules: TournamentRules?, moduleType: ModuleType) = rules.allows(moduleType)

fun isBoosterLegal(@Suppress("UNUSED_PARAMETER") eveData: EveData, rules: TournamentRules?, boosterType: BoosterType) =
    rules == null || (rules.boostersAllowed && rules.allows(boosterType))

/** Whether any booster is legal under the rules. */
fun areBoostersLegal(rules: TournamentRules?) = rules == null || rules.boostersAllowed

fun isImplantLegal(@Suppress("UNUSED_PARAMETER") eveData: EveData, rules: TournamentRules?, implantType: ImplantType) =
    rules == null || (rules.implantsAllowed && rules.allows(implantType))

fun isDroneLegal(rules: TournamentRules?, droneType: DroneType) = rules.allows(droneType)

fun isEnvironmentLegal(rules: TournamentRules?, environmentType: EnvironmentType) =
    rules == null || (rules.environmentsAllowed && rules.allows(environmentType))

/** Whether the fits of the tournament may be in environments. */
val TournamentRules?.hasEnvironments: Boolean get() = this == null || environmentsAllowed

/**
 * Whether [type] may be carried in the cargohold: not banned, and not a booster or implant the
 * rules forbid.
 */
fun EveData.isCargoItemLegal(rules: TournamentRules?, type: EveItemType): Boolean = when (type) {
    is BoosterType -> isBoosterLegal(this, rules, type)
    is ImplantType -> isImplantLegal(this, rules, type)
    else -> rules.allows(type)
}
