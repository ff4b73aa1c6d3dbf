/*
 * What a fit needs in its cargohold for a battle of a given duration: the charges its modules use.
 */
package ixlavik.ui.fiteditor

import eve.data.typeid.isNaniteRepairPaste
import eve.data.types.ChargeType
import ixlavik.fitting.Fit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * The charges [fit]'s modules use in [durationMillis] beyond those loaded in them: each with a
 * charge loaded, or taking nanite paste, uses one a cycle, and reloads when it has used its load.
 */
fun packForBattleCargo(fit: Fit, durationMillis: Double): List<Pair<ChargeType, Int>> =
    fit.modules.all.mapNotNull { module ->
        val loaded = module.loadedCharge?.type
        val chargeType = loaded ?: fit.eveData.chargesForModule(module.type).firstOrNull { it.isNaniteRepairPaste() } ?: return@mapNotNull null
        val cycleMillis = module.activationDuration?.doubleValue?.takeIf { it > 0 } ?: return@mapNotNull null
        // The small epsilon keeps a capacity that is a whole number of charges from rounding down
        val perLoad = floor(module.property(fit.attributes.capacity).doubleValue / chargeType.volume + 1e-9).toInt().coerceAtLeast(1)
        val loadMillis = perLoad * cycleMillis + (module.propertyOrNull(fit.attributes.reloadTime)?.doubleValue ?: 0.0)
        val loads = floor(durationMillis / loadMillis).toInt()
        val used = loads * perLoad + min(perLoad, ceil((durationMillis - loads * loadMillis) / cycleMillis).toInt())
        chargeType to used - (if (loaded != null) perLoad else 0)
    }.groupBy({ it.first }, { it.second }).map { (type, amounts) -> type to amounts.sum() }.filter { it.second > 0 }
