/*
 * The fit's figures, in panels under titles: fitting resources, defenses, capacitor, mobility and
 * remote repairs. A panel's figures are Stats laid out by StatsTable: each shows its caption and
 * value, indicates its change when the fit changes, and lists details in its tooltip.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.utils.SingleLineText
import compose.utils.tooltip
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.widgets.DiffableValue
import ixlavik.ui.widgets.IndicateValueChange
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable

/** Whether the defense panel shows the incoming damage row; its title toggles it. */
internal var showIncomingDamage by mutableStateOf(true)

/**
 * One figure of a stats table: its [caption] over its [value], which indicates the change of
 * [diffProvider] when the fit changes, with [tooltipLines] (and [tooltipFooter]) as its tooltip.
 */
class Stat(
    val caption: String,
    val value: String,
    val diffProvider: DiffableValue? = null,
    val tooltipLines: List<ValueWithDescription> = emptyList(),
    val displayEnd: Alignment = Alignment.CenterStart,
    val tooltipFooter: (@Composable ColumnScope.() -> Unit)? = null,
)

/**
 * [stats] in rows of [statsPerRow].
 */
@Composable
fun StatsTable(statsPerRow: Int, vararg stats: Stat) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        stats.toList().chunked(statsPerRow).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { stat -> StatCell(stat, Modifier.weight(1f)) }
                repeat(statsPerRow - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun StatCell(stat: Stat, modifier: Modifier) {
    val tooltip: (@Composable () -> Unit)? = if (stat.tooltipLines.isEmpty() && stat.tooltipFooter == null) null else {
        {
            Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
                ValueWithDescriptionTable(stat.tooltipLines)
                stat.tooltipFooter?.invoke(this)
            }
        }
    }
    Column(modifier.tooltip(content = tooltip), horizontalAlignment = Alignment.Start) {
        SingleLineText(stat.caption, style = IxlavikTheme.textStyles.caption)
        val diff = stat.diffProvider
        if (diff == null)
            SingleLineText(stat.value)
        else
            IndicateValueChange(diff, floatingTextAlignment = stat.displayEnd) { SingleLineText(stat.value) }
    }
}

@Composable
private fun StatsPanel(title: String, onTitleClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Text(
            title,
            style = IxlavikTheme.textStyles.mediumHeading,
            modifier = if (onTitleClick == null) Modifier else Modifier.clickable(onClick = onTitleClick)
                .tooltip("Show or hide the incoming damage"),
        )
        content()
    }
}

/**
 * The capacitor's figures: capacity, stability (with the level it keeps, or how long it lasts) and
 * its energy flows.
 */
@Composable
fun CapacitorStats(fit: Fit) {
    val capacitor = fit.capacitor
    val capacity = capacitor.capacity.value
    val stability = capacitor.stability
    val diff = DiffableCapacitor(stability, capacity, capacitor.peakGain, capacitor.averageDrain, capacitor.peakRechargeRate)
    StatsTable(
        3,
        Stat("Capacity", capacity.asCapacitorEnergy(), diff, listOf(
            ValueWithDescription(capacitor.peakRechargeRate.asCapacitorEnergyPerSecond(), "peak recharge"),
            ValueWithDescription((capacitor.rechargeTime.value).millisAsTime(), "full recharge time"),
        )),
        Stat(
            "Stability",
            when (stability) {
                is CapacitorStability.Stable -> "Stable at ${stability.minCapacityRelative.fractionAsPercentage(0)}"
                is CapacitorStability.Unstable -> "Lasts ${(stability.timeUntilDepleted * 1000).millisAsTime()}"
            },
        ),
        Stat("Use", capacitor.averageDrain.asCapacitorEnergyPerSecond(), tooltipLines = listOf(
            ValueWithDescription(capacitor.averageDrain.asCapacitorEnergyPerSecond(), "average drain"),
            ValueWithDescription(capacitor.peakGain.asCapacitorEnergyPerSecond(), "boosted"),
        )),
    )
}

/**
 * The fit's figures. [fitEditorInteractionSource] lets the defense panel send the fit editor to
 * the incoming damage section.
 */
@Composable
fun FitStats(fit: Fit, fitEditorInteractionSource: FitEditorInteractionSource? = null, modifier: Modifier = Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger),
    ) {
        StatsPanel("Fitting") { FittingResourceStats(fit) }
        StatsPanel("Defense", onTitleClick = { showIncomingDamage = !showIncomingDamage }) {
            DefenseStats(fit, fitEditorInteractionSource)
        }
        StatsPanel("Capacitor") { CapacitorStats(fit) }
        StatsPanel("Mobility") { MobilityStats(fit) }
        StatsPanel("Remote Repairs") { RemoteRepairStats(fit) }
    }
}

/** A CPU amount, in teraflops. */
fun cpuToString(value: Double, appendUnit: Boolean): String =
    value.toDecimalWithPrecisionAtMost(2) + if (appendUnit) " tf" else ""

/** A power grid amount, in megawatts. */
fun powerToString(value: Double, appendUnit: Boolean): String =
    value.toDecimalWithPrecisionAtMost(2) + if (appendUnit) " MW" else ""
