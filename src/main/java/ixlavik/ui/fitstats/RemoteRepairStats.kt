/*
 * Sums a fit's remote shield, armor and structure repair rates separately for modules and drones.
 * It then shows both totals and their sum as one row of three stats, all built by repairStat.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.AbsoluteDiffableValue
import ixlavik.ui.widgets.ValueWithDescription

@Composable
fun RemoteRepairStats(fit: Fit) {
    Row(verticalAlignment = Alignment.Top) {
        val totals = fit.remoteRepairs
        // The three rates are added into one HP/s figure, e.g. 100 + 50 + 0 gives 150.
        val moduleTotal = with(totals.modules) { shieldHpBoostedPerSecond + armorHpRepairedPerSecond + structureHpRepairedPerSecond }
        val droneTotal = with(totals.drones) { shieldHpBoostedPerSecond + armorHpRepairedPerSecond + structureHpRepairedPerSecond }
        // The combined stat passes indicateChanges = false, so it gets no diff.
        StatsTable(
            statsPerRow = 3,
            stats = arrayOf(
                repairStat("Modules", moduleTotal),
                repairStat("Drones", droneTotal),
                repairStat("Combined", moduleTotal + droneTotal, indicateChanges = false)
            )
        )
    }
}

/**
 * Builds one stat from a rate. The diff is null when indicateChanges is false, and the detail
 * value repeats the rate without units.
 */
private fun repairStat(title: String, hpPerSecond: Double, indicateChanges: Boolean = true): Stat =
    Stat(
        caption = title,
        value = hpPerSecond.asHitpointsPerSecond(shortForm = true),
        diffProvider = if (indicateChanges) AbsoluteDiffableValue(hpPerSecond, goodValueIsHigh = true) { it.asHitpointsPerSecond(shortForm = true, spaceBeforeUnit = true) } else null,
        tooltipLines = listOf(
            ValueWithDescription(
                value = hpPerSecond.asHitPoints(withUnits = false),
                description = "hitpoints per second"
            )
        )
    )
