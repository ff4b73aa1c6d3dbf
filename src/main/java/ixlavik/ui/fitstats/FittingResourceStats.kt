/*
 * Shows a fit's CPU and power use as two rows of a three-column grid. FittingResourceStats sets up
 * the grid and hands each resource, its colours and its formatter to ResourceRow. ResourceRow
 * fills one row from the resource's used and total amounts: a caption, a percentage bar with a
 * tooltip, and the amount left over or exceeded.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.Text
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import eve.data.addSign
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.cpuIndicatorColors
import ixlavik.ui.invalidContent
import ixlavik.ui.powerIndicatorColors
import ixlavik.ui.widgets.IndicateValueChange
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.DpOffsetX
import kotlin.math.abs

/**
 * The caption and bar columns have fixed theme widths, and the third column takes the remaining
 * width. There is one max-content row for each ResourceRow call.
 */
@Composable
fun FittingResourceStats(fit: Fit, modifier: Modifier = Modifier) {
    Grid(
        config = {
            column(IxlavikTheme.sizes.fitStatsCaptionColumnWidth)
            column(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
            column(1.fr)
            row(GridTrackSize.MaxContent)
            row(GridTrackSize.MaxContent)
            columnGap(IxlavikTheme.spacing.xxsmall)
            rowGap(IxlavikTheme.spacing.xsmall)
        },
        modifier = modifier.fillMaxWidth()
    ) {
        ResourceRow(
            resourceName = "CPU",
            resource = fit.fitting.cpu,
            colors = IxlavikTheme.colors.cpuIndicatorColors(),
            valueToString = { value, appendUnit -> cpuToString(value, appendUnit) }
        )
        ResourceRow(
            resourceName = "Power",
            resource = fit.fitting.power,
            colors = IxlavikTheme.colors.powerIndicatorColors(),
            valueToString = { value, appendUnit -> powerToString(value, appendUnit) }
        )
    }
}

/**
 * Lays out one resource across columns 1 to 3. The valueToString function formats an amount and
 * adds the unit only when its flag is true.
 */
@Composable
private fun GridScope.ResourceRow(
    resourceName: String,
    resource: Fit.Resource<Double>,
    colors: PercentageViewColors,
    valueToString: (Double, appendUnit: Boolean) -> String
) {
    val used = resource.used
    val total = resource.total
    val available = total - used
    // A zero total would divide by zero, so the bar shows 0 in that case. For example, 300 used of
    // 400 gives 0.75.
    val usedPercentage = if (total == 0.0) 0.0 else used / total

    Text(
        text = resourceName,
        modifier = Modifier
            .gridItem(column = 1, alignment = Alignment.CenterEnd)
            .padding(end = IxlavikTheme.spacing.xxsmall),
        style = IxlavikTheme.textStyles.caption,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    // Resource used percentage
    ResourcePercentageView(
        modifier = Modifier
            .gridItem(column = 2)
            .fillMaxWidth()
            .tooltip(
                placement = EasyTooltipPlacement.ElementCenterEnd(
                    DpOffsetX(IxlavikTheme.spacing.xxxsmall)
                )
            ) {
                "${valueToString(used, false)} of ${valueToString(total, true)} used"
            },
        value = usedPercentage.toFloat(),
        colors = colors,
    )
    // Amount available
    val formatDiff = remember(valueToString) { { value: Double -> addSign(valueToString(value, true), true) } }
    // Passes available and the signed formatter to IndicateValueChange, which wraps the
    // available/over text.
    IndicateValueChange(
        diffableValue = DiffableResource(available, formatDiff),
        modifier = Modifier
            .gridItem(column = 3, alignment = Alignment.CenterStart),
        floatingTextAlignment = Alignment.CenterStart
    ) {
        // A negative available amount is shown as a positive number followed by "over". For
        // example, 450 used of 400 shows "50 … over" in the invalid colour.
        Text(
            text = "${valueToString(abs(available), true)} ${if (available >= 0.0) "available" else "over"}",
            modifier = Modifier,
            color = IxlavikTheme.colors.invalidContent(available >= 0.0)
        )
    }
}

/**
 * Draws the fill fraction with a fixed border thickness of 1.
 */
@Composable
fun ResourcePercentageView(value: Float, colors: PercentageViewColors, modifier: Modifier = Modifier) =
    PercentageView(modifier = modifier, value = value, borderThickness = 1, colors = colors)
