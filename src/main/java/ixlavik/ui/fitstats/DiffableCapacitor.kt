/*
 * Compares two capacitor snapshots of a fit and reduces their difference to one ValueChange for
 * display. changeFrom checks the figures in a fixed order (capacity, then stability, peak gain,
 * average drain and peak recharge rate) and returns the first change it gets. stabilityChangeFrom
 * handles the second step, where the stable and unstable states need different treatment.
 */
package ixlavik.ui.fitstats

import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import kotlin.math.abs
import ixlavik.fitting.CapacitorStability
import ixlavik.ui.widgets.DiffableValue
import ixlavik.ui.widgets.ValueChange
import ixlavik.ui.widgets.valueChange

/**
 * Holds one snapshot of capacitor figures. Energy values are shown as capacitor energy or energy
 * per second, and average drain is the only figure where a rise counts as bad.
 */
internal class DiffableCapacitor(
    private val stability: CapacitorStability,
    private val capacity: Double,
    private val peakGain: Double,
    private val averageDrain: Double,
    private val peakRechargeRate: Double,
) : DiffableValue {
    /**
     * Comparing with any other DiffableValue type yields null. The steps are joined with ?:, so
     * only one change is ever returned: if a capacity change is produced, a stability or recharge
     * difference in the same comparison is not reported.
     */
    override fun changeFrom(previous: DiffableValue): ValueChange? =
        if (previous !is DiffableCapacitor) null
        else {
            // Capacity is compared first, and a larger capacity counts as an improvement.
            valueChange(capacity - previous.capacity, increaseIsGood = true) {
                "${it.asCapacitorEnergy(showDecimalIfUnderOne = true)} capacity"
            }
                ?: stabilityChangeFrom(previous.stability)
                ?: valueChange(peakGain - previous.peakGain, increaseIsGood = true) {
                    "${it.asCapacitorEnergyPerSecond(showDecimalIfUnderOne = true)} peak gain"
                }
                ?: valueChange(averageDrain - previous.averageDrain, increaseIsGood = false) {
                    "${it.asCapacitorEnergyPerSecond(showDecimalIfUnderOne = true)} average drain"
                }
                ?: valueChange(peakRechargeRate - previous.peakRechargeRate, increaseIsGood = true) {
                    "${it.asCapacitorEnergyPerSecond(showDecimalIfUnderOne = true)} peak recharge"
                }
        }

    /**
     * There are four cases, chosen by the current and old state. When both are stable, the result
     * is the change in minimum relative capacity as a signed whole percentage; for example, 0.40
     * to 0.55 gives a difference of 0.15. Becoming stable gives a bold, positive "Stable", and
     * becoming unstable gives a plain, negative "Unstable". When both are unstable, the result is
     * the change in time until depleted; for example, 60 s to 90 s gives 30000 ms, and the sign is
     * added by hand because abs removes it.
     */
    private fun stabilityChangeFrom(oldStability: CapacitorStability): ValueChange? =
        when (stability) {
            is CapacitorStability.Stable -> when (oldStability) {
                is CapacitorStability.Stable -> valueChange(
                    stability.minCapacityRelative - oldStability.minCapacityRelative,
                    increaseIsGood = true,
                ) {
                    it.fractionAsPercentage(0, showSignIfPositive = true)
                }
                is CapacitorStability.Unstable -> ValueChange(
                    title = "Stable",
                    isTitleBold = true,
                    isPositive = true,
                )
            }
            is CapacitorStability.Unstable -> when (oldStability) {
                is CapacitorStability.Stable -> ValueChange(
                    title = "Unstable",
                    isTitleBold = false,
                    isPositive = false,
                )
                is CapacitorStability.Unstable ->
                    // Time until depleted is in seconds; the formatter takes milliseconds
                    valueChange(
                        (stability.timeUntilDepleted - oldStability.timeUntilDepleted) * 1000.0,
                        increaseIsGood = true,
                    ) {
                        (if (it < 0) "-" else "+") + abs(it).millisAsTime(showTenth = true)
                    }
            }
        }
}
