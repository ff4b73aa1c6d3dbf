/*
 * Renders a fit's defensive stats: a summary table of effective hitpoints, resist factor and
 * repair rate, followed by a grid of resistances per defense layer and, when showIncomingDamage is
 * true, the incoming damage pattern. DefenseStats stacks HpStats above ResistStats. HpStats builds
 * its three Stat entries with resistFactorStat and repairStat. ResistStats sets up a grid with a
 * caption column, one column per damage type and a flexible summary column; each row fills those
 * cells left to right with a caption cell, one PercentageView per type and a summary cell. Every
 * value is read fresh from fit.defenses and fit.incomingDamage on each composition; the only
 * remembered state is the hover source in IncomingDamageRow.
 */
package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import compose.widgets.SingleLineText

import eve.data.DamageType
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asMultiplicationFactor
import eve.data.asResistFactor
import eve.data.uniformIfNullOrNone

import kotlin.math.abs
import kotlin.math.roundToInt

import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.resistFactor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteraction
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.resistanceIndicatorColors
import ixlavik.ui.widgets.AbsoluteDiffableValue
import ixlavik.ui.widgets.DiffableValue
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.IndicateValueChange
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import ixlavik.utils.DpOffsetY
import ixlavik.utils.localContentColorWithAlpha

/**
 * Draws one damage type's resistance as a bar of 1 − resonance, with a tooltip giving the damage
 * reduction, the EHP against that type, and how it compares with the layer's average resist
 * factor.
 */
@Composable
private fun ResistView(
    damageType: DamageType,
    resonance: Double,
    hitpoints: Double,
    averageResistFactor: Double,
    modifier: Modifier = Modifier,
) {
    val resistFactor = resistFactor(resonance)
    // EHP against this type alone; for example, 1000 raw hitpoints with a resist factor of 2.0
    // gives 2000 EHP.
    val ehp = hitpoints * resistFactor
    // Ratio of this type's factor to the layer average; for example, 2.5 / 2.0 = 1.25.
    val ratio = resistFactor / averageResistFactor
    val colors = IxlavikTheme.colors.resistanceIndicatorColors(damageType)
    PercentageView(
        modifier = modifier
            .fillMaxWidth()
            .tooltip(
                placement = EasyTooltipPlacement.ElementBottomCenter(DpOffsetY(IxlavikTheme.spacing.xxxsmall))
            ) {
                ValueWithDescriptionTable(
                    ValueWithDescription(
                        resistFactor.asResistFactor(),
                        "damage reduction",
                    ),
                    ValueWithDescription(
                        ehp.asHitPoints(ehp = true),
                        "against ${damageType.displayNameLowercase} damage",
                    ),
                    ValueWithDescription(
                        if (abs(resistFactor - averageResistFactor) < 0.0001) "same"
                        else when {
                            // When better, the ratio is shown directly, as in 2.5 / 2.0 = 1.25.
                            resistFactor > averageResistFactor -> ratio.asMultiplicationFactor()
                            // When worse, the ratio is inverted so the factor is still at least 1;
                            // for example, 1.6 / 2.0 = 0.8 is shown as 1 / 0.8 = 1.25 "worse than
                            // average".
                            resistFactor < averageResistFactor -> (1 / ratio).asMultiplicationFactor()
                            else -> "same"
                        },
                        when {
                            abs(resistFactor - averageResistFactor) < 0.0001 -> "as average"
                            resistFactor > averageResistFactor -> "better than average"
                            resistFactor < averageResistFactor -> "worse than average"
                            else -> "as average"
                        },
                    ),
                )
            },
        value = 1f - resonance.toFloat(),
        decimals = 1,
        colors = colors,
    )
}

/**
 * Right-aligned caption for the first grid column; when hoverContent is given, the caption and
 * hoverContent cross-fade according to whether hoveredSource is hovered.
 */
@Composable
private fun GridScope.ResistRowCaptionCell(
    text: String,
    modifier: Modifier = Modifier,
    hoverContent: (@Composable () -> Unit)? = null,
    hoveredSource: InteractionSource? = null,
) {
    Box(
        modifier = modifier
            .gridItem(alignment = Alignment.CenterEnd)
            .padding(end = IxlavikTheme.spacing.xxsmall),
        contentAlignment = Alignment.CenterEnd,
    ) {
        if (hoverContent == null) {
            SingleLineText(text, style = IxlavikTheme.textStyles.caption)
        } else {
            // hoveredSource must be non-null whenever hoverContent is given; the !! throws
            // otherwise.
            val hovered = hoveredSource!!.collectIsHoveredAsState()
            // Both AnimatedVisibility blocks sit in the same Box and overlap, so one fades out
            // while the other fades in.
            AnimatedVisibility(
                visible = !hovered.value,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                SingleLineText(text, style = IxlavikTheme.textStyles.caption)
            }
            AnimatedVisibility(
                visible = hovered.value,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                hoverContent()
            }
        }
    }
}

/**
 * Left-aligned summary cell for the last grid column. It fills the remaining width so the tooltip
 * triggers across the whole cell.
 */
@Composable
private fun GridScope.ResistRowSummaryCell(
    text: String,
    modifier: Modifier = Modifier,
    diffableValue: DiffableValue? = null,
    tooltipContent: (@Composable () -> Unit)? = null,
) {
    Box(
        modifier = modifier
            .gridItem(alignment = Alignment.CenterStart)
            .fillMaxWidth()
            .tooltip(placement = EasyTooltipPlacement.ElementCenterStart, content = tooltipContent),
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding goes on the outer element in both branches, so the text sits at the same
        // place with or without change indication.
        val textModifier = Modifier.padding(start = IxlavikTheme.spacing.xxsmall)
        if (diffableValue == null) {
            SingleLineText(text, textModifier)
        } else {
            IndicateValueChange(diffableValue, textModifier) {
                SingleLineText(text)
            }
        }
    }
}

/**
 * Emits one grid row for a defense layer: caption, one ResistView per damage type, then the
 * layer's EHP. The cells must be emitted in this order to line up with the columns set up in
 * ResistStats.
 */
@Composable
private fun GridScope.ResistsRow(name: String, defense: ItemDefense) {
    val resonances = defense.resonances
    val resistFactor = defense.resistFactor
    val hp = defense.hp.value
    ResistRowCaptionCell(name)
    // Every type gets the layer's raw hitpoints and average resist factor, so each tooltip
    // compares against the same baseline; maxIntrinsicWidth gives each bar a fixed intrinsic
    // width.
    DamageType.entries.forEach { damageType ->
        ResistView(
            damageType = damageType,
            resonance = resonances[damageType].value,
            hitpoints = defense.hp.value,
            averageResistFactor = resistFactor,
            modifier = Modifier.gridItem().maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth),
        )
    }
    val ehp = defense.ehp
    // The layer's EHP is shown without units, and changes are indicated with a signed EHP value.
    ResistRowSummaryCell(
        text = ehp.asHitPoints(ehp = true, withUnits = false),
        diffableValue = AbsoluteDiffableValue(ehp, true) {
            it.asHitPoints(ehp = true, withUnits = false, withSign = true)
        },
        tooltipContent = {
            val description = defense.name.lowercase()
            ValueWithDescriptionTable(
                ValueWithDescription(resistFactor.asResistFactor(), "$description damage reduction"),
                ValueWithDescription(hp.asHitPoints(withUnits = false), "raw hitpoints"),
            )
        },
    )
}

/**
 * Emits the incoming damage row: a "Damage" caption, each type's value from the normalized
 * pattern, and the total DPS. Editing is offered only when fitEditorInteractionSource is non-null.
 */
@Composable
private fun GridScope.IncomingDamageRow(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
) {
    // Remembered so hover state survives recomposition. The same source is attached to the
    // caption, every bar and the summary cell, so hovering anywhere on the row reveals "Edit".
    val hoveredSource = remember { MutableInteractionSource() }
    // Without an interaction source nothing tracks hovering, and the caption stays plain.
    val hoverableModifier = if (fitEditorInteractionSource == null) {
        Modifier
    } else {
        Modifier.hoverable(hoveredSource)
    }
    val hoverContent = when (fitEditorInteractionSource) {
        null -> null
        else -> (@Composable {
            val shape = IxlavikTheme.shapes.smallCorners
            val caption = IxlavikTheme.textStyles.caption
            // Clicking sends FocusIncomingDamage to the fit editor. canFocus = false keeps this
            // small button out of keyboard focus traversal.
            SingleLineText(
                text = "Edit",
                modifier = Modifier
                    .clip(shape)
                    .clickable { fitEditorInteractionSource.trySend(FitEditorInteraction.FocusIncomingDamage) }
                    .focusProperties { canFocus = false }
                    .border(
                        width = 1.dp,
                        color = localContentColorWithAlpha().copy(alpha = 0.15f),
                        shape = shape,
                    )
                    .padding(
                        horizontal = IxlavikTheme.spacing.xsmall,
                        vertical = IxlavikTheme.spacing.xxsmall,
                    ),
                style = caption
            )
        })
    }

    ResistRowCaptionCell(
        text = "Damage",
        modifier = hoverableModifier,
        hoverContent = hoverContent,
        hoveredSource = hoveredSource,
    )

    val damagePattern = fit.incomingDamage.pattern
    // With no pattern set, a uniform one is used, so the bars still show values; the !! assumes
    // normalized() returns non-null for that pattern.
    val normalizedPattern = damagePattern.uniformIfNullOrNone().normalized()!!

    DamageType.entries.forEach { damageType ->
        val colors = IxlavikTheme.colors.resistanceIndicatorColors(damageType)
        // The bar shows the normalized value, while the tooltip shows the absolute DPS from the
        // raw pattern.
        PercentageView(
            modifier = Modifier
                .gridItem()
                .maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
                .then(hoverableModifier)
                .tooltip(
                    "${damagePattern[damageType].asDps(withUnits = true)} incoming " +
                        "${damageType.displayNameLowercase} damage"
                ),
            value = normalizedPattern[damageType].toFloat(),
            decimals = 0,
            colors = colors,
        )
    }

    val totalIncomingDamage = damagePattern.totalDamage
    ResistRowSummaryCell(
        text = when (totalIncomingDamage) {
            // A total of exactly zero is shown as "N/A" instead of a zero DPS figure.
            0.0 -> "N/A"
            else -> totalIncomingDamage.asDps(withUnits = false)
        },
        modifier = hoverableModifier,
        tooltipContent = {
            buildList {
                add(ValueWithDescription(
                    value = totalIncomingDamage.asDps(withUnits = true),
                    description = "total incoming damage",
                ))

                // damageByTypeOrdinal is indexed by DamageType ordinal, so index i maps back to
                // its type through DamageType.entries[i].
                damagePattern.damageByTypeOrdinal.forEachIndexed { i, amount ->
                    add(ValueWithDescription(
                        value = amount.asDps(withUnits = true),
                        description = "${DamageType.entries[i].displayName} damage",
                    ))
                }
            }.let { ValueWithDescriptionTable(it) }
        }
    )
}

/**
 * Measures the content normally, but reports [maxWidth] as its maximum intrinsic width.
 */
private fun Modifier.maxIntrinsicWidth(maxWidth: Dp) = then(object : LayoutModifier {
    // Measures and places the content unchanged, so only intrinsic width queries see the override.
    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }

    // Always reports the given width, whatever the content, so each damage type column that sizes
    // from max intrinsic width gets the same width.
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurable: IntrinsicMeasurable, height: Int) =
        maxWidth.roundToPx()
})

/**
 * Top stats table: EHP with a change indicator and a tooltip of rounded effective and raw
 * hitpoints, plus the resist factor and repair stats.
 */
@Composable
private fun HpStats(fit: Fit) {
    val defenses = fit.defenses
    val hp = defenses.hp
    val ehp = defenses.ehp

    StatsTable(
        3,
        Stat(
            caption = "Hitpoints",
            value = ehp.asHitPoints(ehp = true, withUnits = true),
            diffProvider = AbsoluteDiffableValue(ehp, true) {
                it.asHitPoints(ehp = true, withUnits = true, withSign = true)
            },
            tooltipLines = listOf(
                ValueWithDescription(value = ehp.roundToInt().toString(), description = "effective hitpoints"),
                ValueWithDescription(value = hp.roundToInt().toString(), description = "raw hitpoints"),
            ),
        ),
        resistFactorStat(fit),
        repairStat(fit),
    )
}

@Composable
private fun resistFactorStat(fit: Fit): Stat {
    val defenses = fit.defenses
    val defenseList = listOf(defenses.shield, defenses.armor, defenses.structure)
    // maxBy returns the first of equal maxima, so ties go to shield, then armor, then hull. For
    // example, with no shield repairs and 50 EHP/s on armor, armor is chosen.
    val defenseWithMostRepairs = defenseList.associateWith { it.ehpRepairedLocally + it.ehpRepairedRemotely }
        .maxBy { it.value }
    val defenseWithHighestEhp = defenseList.associateWith { it.ehp }
        .maxBy { it.value }
    // The defense layer being repaired the most, or, without repairs, the one with the most EHP
    val defense = if (defenseWithMostRepairs.value > 0) {
        defenseWithMostRepairs.key
    } else {
        defenseWithHighestEhp.key
    }
    val defenseResistFactors = defenseList.associateWith { it.resistFactor }
    // The key is always present because defense comes from defenseList itself.
    val resistFactor = defenseResistFactors[defense]!!

    return Stat(
        caption = "Resist Factor",
        value = "${resistFactor.asResistFactor()} (${defense.name.lowercase()})",
        diffProvider = DiffableResistFactor(resistFactor, defense.name),
        displayEnd = Alignment.CenterStart,
        tooltipLines = defenseList.map {
            val resistFactor = defenseResistFactors[it]!!.asResistFactor()
            val description = it.name.lowercase()
            ValueWithDescription(resistFactor, "$description damage reduction")
        },
    )
}

/**
 * Sums local and remote repairs on every layer, plus shield peak regen when it applies, into one
 * EHP/s stat. The tooltip lists each non-zero source as a pair of EHP/s and HP/s rows.
 */
private fun repairStat(fit: Fit): Stat {
    data class HpRepair(
        val ehpAmount: Double,
        val hpAmount: Double,
        val defense: ItemDefense,
        val descriptionSuffix: String,
    )

    val defenses = fit.defenses
    val defenseList = listOf(defenses.shield, defenses.armor, defenses.structure)
    val repairs = mutableListOf<HpRepair>()
    // Each layer always adds two entries, local first, then remote; so the shield's two entries
    // are always at indices 0 and 1.
    defenseList.forEach { defense ->
        HpRepair(defense.ehpRepairedLocally, defense.hpRepairedLocally, defense, "repaired locally")
            .let(repairs::add)
        HpRepair(defense.ehpRepairedRemotely, defense.hpRepairedRemotely, defense, "repaired remotely")
            .let(repairs::add)
    }
    val shieldHasRepairs = repairs.any { it.ehpAmount > 0.0 && it.defense == defenses.shield }
    val armorHasRepairs = repairs.any { it.ehpAmount > 0.0 && it.defense == defenses.armor }
    val hullHasRepairs = repairs.any { it.ehpAmount > 0.0 && it.defense == defenses.structure }

    // Shield regen only counts towards the total when the shield is repaired, or nothing else is;
    // otherwise it is marked with an asterisk and explained in the footer
    val includeShieldRegenInTotal = shieldHasRepairs || (!armorHasRepairs && !hullHasRepairs)
    val shieldRegen = HpRepair(
        ehpAmount = defenses.shield.peakRegenEhpPerSecond,
        hpAmount = defenses.shield.peakRegenHpPerSecond,
        defense = defenses.shield,
        descriptionSuffix = "peak regen" + (if (!includeShieldRegenInTotal) "*" else ""),
    )
    val totalEhpRepairedPerSecond = repairs.sumOf { it.ehpAmount } +
        (if (includeShieldRegenInTotal) shieldRegen.ehpAmount else 0.0)
    // Placing regen right after the last shield entry (index 1, so at index 2) keeps it grouped
    // with the shield repairs in the tooltip.
    if (includeShieldRegenInTotal) {
        repairs.indexOfLast { it.defense == defenses.shield }
            .let { repairs.add(index = it + 1, element = shieldRegen) }
    } else {
        // An excluded regen goes last, after the hull entries, next to the footer that explains
        // its asterisk.
        repairs.add(shieldRegen)
    }

    return Stat(
        caption = "Repairs",
        value = totalEhpRepairedPerSecond.asHitpointsPerSecond(ehp = true, withUnits = true),
        diffProvider = AbsoluteDiffableValue(totalEhpRepairedPerSecond, true) {
            it.asHitpointsPerSecond(ehp = true, withUnits = true, withSign = true)
        },
        tooltipLines = buildList {
            // Sources with exactly zero EHP/s, including regen, are skipped, so the tooltip lists
            // only active ones.
            repairs.forEach { repair ->
                if (repair.ehpAmount == 0.0) {
                    return@forEach
                }
                ValueWithDescription(
                    value = repair.ehpAmount.roundToInt().toString(),
                    description = "${repair.defense.name.lowercase()} EHP/s ${repair.descriptionSuffix}",
                ).let(::add)
                ValueWithDescription(
                    value = repair.hpAmount.roundToInt().toString(),
                    description = "${repair.defense.name.lowercase()} HP/s ${repair.descriptionSuffix}",
                ).let(::add)
            }
        },
        tooltipFooter = if (includeShieldRegenInTotal) null else notIncludedInTotalFootnote,
    )
}

/**
 * Lays out the resist grid. The caption column has a fixed width, each damage type gets an Auto
 * column, and the summary column takes the rest of the width.
 */
@Composable
fun ResistStats(fit: Fit, fitEditorInteractionSource: FitEditorInteractionSource?) {
    Grid(
        config = {
            column(IxlavikTheme.sizes.fitStatsCaptionColumnWidth)
            repeat(DamageType.entries.size) { column(GridTrackSize.Auto) }
            column(1.fr)
            columnGap(IxlavikTheme.spacing.xxsmall)
            rowGap(IxlavikTheme.spacing.xsmall)
        }
    ) {
        val defenses = fit.defenses

        ResistsRow("Shield", defenses.shield)
        ResistsRow("Armor", defenses.armor)
        ResistsRow("Hull", defenses.structure)
        // A thin spacer adds extra space before the incoming damage row.
        if (showIncomingDamage) {
            Spacer(Modifier.gridItem(columnSpan = 6).height(IxlavikTheme.spacing.xxxsmall))
            IncomingDamageRow(fit, fitEditorInteractionSource)
        }
    }
}

/**
 * Public entry point. Passing a null fitEditorInteractionSource shows the incoming damage row
 * without its "Edit" button.
 */
@Composable
fun DefenseStats(fit: Fit, fitEditorInteractionSource: FitEditorInteractionSource?) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
        horizontalAlignment = Alignment.Start,
    ) {
        HpStats(fit)
        ResistStats(fit, fitEditorInteractionSource)
    }
}
