/*
 * Shows a fit's propulsion figures as one row of three stats: maximum velocity, align time and
 * warp speed. Each stat pairs a short subtitle with an AbsoluteDiffableValue that holds the raw
 * number, whether higher is better, and a formatter. Velocity and align time also list detail
 * values, and for align time these are mass and inertia modifier.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import eve.data.asAlignTime
import eve.data.asInertiaModifier
import eve.data.asShipMass
import eve.data.asSpeed
import eve.data.asWarpSpeed
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.AbsoluteDiffableValue
import ixlavik.ui.widgets.ValueWithDescription

@Composable
fun MobilityStats(fit: Fit) {
    // Inside this block, maxVelocity, alignTime, warpSpeed, mass and inertiaModifier resolve to
    // members of the fit's propulsion.
    with(fit.propulsion) {
        // These locals shadow the propulsion members of the same names, but each right side still
        // reads the member. From here on, mass and inertiaModifier mean the plain Doubles.
        val inertiaModifier = inertiaModifier.value
        val mass = mass.value
        // Align time passes goodValueIsHigh = false, so a lower value counts as better. Velocity's
        // detail uses maxDecimals = Int.MAX_VALUE to show the unrounded figure.
        StatsTable(
            statsPerRow = 3,
            stats = arrayOf(
                Stat(
                    caption = "Max. Velocity",
                    value = maxVelocity.asSpeed(shortForm = true),
                    diffProvider = AbsoluteDiffableValue(maxVelocity, goodValueIsHigh = true) { it.asSpeed(shortForm = true, spaceBeforeUnit = true) },
                    tooltipLines = listOf(
                        ValueWithDescription(
                            value = maxVelocity.asSpeed(shortForm = true, maxDecimals = Int.MAX_VALUE),
                            description = "maximum velocity"
                        )
                    )
                ),
                Stat(
                    caption = "Align Time",
                    value = alignTime.asAlignTime(shortForm = true, unit = "s"),
                    diffProvider = AbsoluteDiffableValue(
                        value = alignTime,
                        goodValueIsHigh = false
                    ) { it.asAlignTime(shortForm = true, spaceBeforeUnit = true, unit = "s") },
                    tooltipLines = listOf(
                        ValueWithDescription(
                            value = mass.asShipMass(shortForm = true),
                            description = "mass"
                        ),
                        ValueWithDescription(
                            value = inertiaModifier.asInertiaModifier(shortForm = true),
                            description = "inertia modifier"
                        )
                    )
                ),
                Stat(
                    caption = "Warp Speed",
                    value = warpSpeed.asWarpSpeed(shortForm = true),
                    diffProvider = AbsoluteDiffableValue(warpSpeed, goodValueIsHigh = true) { it.asWarpSpeed(shortForm = true, spaceBeforeUnit = true) }
                )
            )
        )
    }
}
