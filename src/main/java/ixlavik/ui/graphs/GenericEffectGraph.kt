/*
 * Draws how the strength of a generic distance-based effect changes with range, and lets the user
 * edit its strength, optimal range and falloff range. The pane holds the current GenericEffect,
 * seeded from persisted settings, and passes it to both the graph and the editor. The editor keeps
 * three text fields and checks them on every recomposition to mark errors and enable its button.
 * Ctrl+Enter in any field, or the Apply Changes button, sends all three through applyValues, which
 * reports a new effect only if every field parses. The pane then replaces its state and writes the
 * values back to settings, so the graph redraws and the values persist.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.FixedLineStyle
import compose.widgets.FunctionLineGraph
import compose.widgets.GraphLine
import compose.widgets.defaultGraphProperties
import compose.widgets.rememberAppendSuffixOutputTransformation

import eve.data.asDistance
import eve.data.toDecimalWithSignificantDigitsAtMost

import ixlavik.IxlavikContext
import ixlavik.fitting.effectivenessAtDistance
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base

@Composable
fun GenericEffectGraphPane() {
    val settings = IxlavikContext.settings.graphs.genericEffect
    var effect by rememberSaveable {
        mutableStateOf(
            GenericEffect(
                strength = settings.effectStrength.value,
                optimalRange = settings.optimalRange.value,
                falloffRange = settings.falloffRange.value,
            ),
        )
    }
    // The editor's callback updates the local state first, which redraws the graph, and then
    // stores each value in settings so it is used as the starting effect next time.
    GraphPaneScaffold(
        graph = { modifier ->
            GenericEffectGraph(
                effect = effect,
                modifier = modifier,
            )
        },
        editor = { modifier ->
            GenericEffectEditor(
                effect = effect,
                onSetEffect = { newEffect ->
                    effect = newEffect
                    settings.effectStrength.value = newEffect.strength
                    settings.optimalRange.value = newEffect.optimalRange
                    settings.falloffRange.value = newEffect.falloffRange
                },
                modifier = modifier,
            )
        },
    )
}

@Composable
private fun GenericEffectEditor(
    effect: GenericEffect,
    onSetEffect: (GenericEffect) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each field is seeded once from the effect, formatted to at most 4 significant digits.
        // Because rememberTextFieldState has no key, later changes to effect do not overwrite what
        // the user has typed.
        val effectStrengthTextFieldState = rememberTextFieldState(effect.strength.toDecimalWithSignificantDigitsAtMost(4))
        val optimalRangeTextFieldState = rememberTextFieldState(effect.optimalRange.toDecimalWithSignificantDigitsAtMost(4))
        val falloffRangeTextFieldState = rememberTextFieldState(effect.falloffRange.toDecimalWithSignificantDigitsAtMost(4))

        // Strength may be negative; the field is marked as an error only when its text does not
        // parse as a Double.
        IxlavikTheme.OutlinedTextField(
            state = effectStrengthTextFieldState,
            modifier = Modifier
                .width(EffectStrengthTextFieldWidth)
                .onKeyShortcut(
                    KeyShortcut.anyEnter(),
                    ctrl = true,
                ) {
                    // Ctrl+Enter in any one field applies all three fields at once, exactly as the
                    // button does.
                    applyValues(
                        effectStrengthTextFieldState,
                        optimalRangeTextFieldState,
                        falloffRangeTextFieldState,
                        onSetEffect,
                    )
                },
            label = { Text("Effect Strength") },
            isError = effectStrengthOrNull(effectStrengthTextFieldState) == null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
        // The narrow no-break space and km are added only to the displayed text, so the stored
        // text that distanceOrNull parses stays a bare number.
        val distanceKmSuffix = rememberAppendSuffixOutputTransformation { "\u202Fkm" }
        IxlavikTheme.OutlinedTextField(
            state = optimalRangeTextFieldState,
            modifier = Modifier
                .width(EffectDistanceTextFieldWidth)
                .onKeyShortcut(
                    KeyShortcut.anyEnter(),
                    ctrl = true,
                ) {
                    applyValues(
                        effectStrengthTextFieldState,
                        optimalRangeTextFieldState,
                        falloffRangeTextFieldState,
                        onSetEffect,
                    )
                },
            label = { Text("Optimal Range") },
            isError = distanceOrNull(optimalRangeTextFieldState) == null,
            outputTransformation = distanceKmSuffix,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
        IxlavikTheme.OutlinedTextField(
            state = falloffRangeTextFieldState,
            modifier = Modifier
                .width(EffectDistanceTextFieldWidth)
                .onKeyShortcut(
                    KeyShortcut.anyEnter(),
                    ctrl = true,
                ) {
                    applyValues(
                        effectStrengthTextFieldState,
                        optimalRangeTextFieldState,
                        falloffRangeTextFieldState,
                        onSetEffect,
                    )
                },
            label = { Text("Falloff Range") },
            isError = distanceOrNull(falloffRangeTextFieldState) == null,
            outputTransformation = distanceKmSuffix,
            lineLimits = TextFieldLineLimits.SingleLine,
        )

        // The button is enabled under the same three checks that applyValues makes, so a click
        // always yields a new effect.
        IxlavikTheme.RaisedButtonWithText(
            text = "Apply Changes",
            enabled = effectStrengthOrNull(effectStrengthTextFieldState) != null &&
                distanceOrNull(optimalRangeTextFieldState) != null &&
                distanceOrNull(falloffRangeTextFieldState) != null,
            onClick = {
                applyValues(
                    effectStrengthTextFieldState,
                    optimalRangeTextFieldState,
                    falloffRangeTextFieldState,
                    onSetEffect,
                )
            },
        )
    }
}

@Composable
private fun GenericEffectGraph(
    effect: GenericEffect,
    modifier: Modifier,
) {
    // Ranges are in kilometres, matching the km suffix on the editor fields, so they are
    // multiplied by 1000 before asDistance formats them for the axis and the hover label.
    val formatDistanceForDisplay: (Double) -> String = { distance -> (distance * 1000).asDistance(true) }
    val formatEffectivenessForDisplay = { effectiveness: Double -> effectiveness.toDecimalWithSignificantDigitsAtMost(2) }
    // An empty list is passed as the set of existing sources. The !! assumes a color always comes
    // back for it.
    val color = nextGraphSourceColor(emptyList())!!
    // The x axis spans optimal plus three falloffs; for optimal 10 and falloff 20 it runs from 0
    // to 70. Each plotted point is strength times effectivenessAtDistance for that distance.
    FunctionLineGraph(
        modifier = modifier,
        xRange = 0.0..(effect.optimalRange + 3 * effect.falloffRange),
        yRange = when {
            // The y range is kept ascending whatever the sign, with a 5% margin below zero and 10%
            // headroom. Strength 100 gives -5..110, while strength -100 gives -110..5, so a
            // negative curve is drawn downward from zero.
            effect.strength >= 0.0 -> (-0.05 * effect.strength)..(1.1 * effect.strength)
            else -> (1.1 * effect.strength)..(-0.05 * effect.strength)
        },
        graphProperties = defaultGraphProperties.let { default ->
            default.copy(
                fillColor = LocalContentColor.current.copy(alpha = 0.15f),
                axisLineColor = LocalContentColor.current,
                xAxisLabelHeight = 80.dp,
                yAxisLabelWidth = 100.dp,
                formatXValueAxisLabel = formatDistanceForDisplay,
                formatYValueAxisLabel = formatEffectivenessForDisplay,
                hoverLineProperties = default.hoverLineProperties.copy(
                    lineColor = LocalContentColor.current,
                    formatXValue = formatDistanceForDisplay,
                    formatYValue = { _, _, y -> formatEffectivenessForDisplay(y) },
                    outlineColor = when {
                        // The hover outline is black on a light base color and white otherwise, so
                        // it contrasts with the background.
                        IxlavikTheme.colors.base().isLight -> Color.Black
                        else -> Color.White
                    },
                ),
            )
        },
        graphLines = listOf(
            GraphLine(
                title = "Effectiveness",
                function = { distance ->
                    effect.strength * effectivenessAtDistance(distance, effect.optimalRange, effect.falloffRange)
                },
                lineThickness = 2.0f,
                getLineStyle = FixedLineStyle { defaultLineStyle(color) },
            ),
        ),
    )
}

/**
 * The strength field and the two distance fields each have their own width constant, although both
 * are currently 160 dp.
 */
private val EffectStrengthTextFieldWidth = 160.dp

private val EffectDistanceTextFieldWidth = 160.dp

// Reports the effect only when all three fields hold valid values
private fun applyValues(
    effectStrengthTextFieldState: TextFieldState,
    optimalRangeTextFieldState: TextFieldState,
    falloffRangeTextFieldState: TextFieldState,
    onSetEffect: (GenericEffect) -> Unit,
) {
    // Each `?: return` leaves applyValues before onSetEffect runs, so one invalid field means no
    // callback at all and no partial update. The fields are parsed in the order strength, optimal,
    // falloff.
    onSetEffect(
        GenericEffect(
            effectStrengthOrNull(effectStrengthTextFieldState) ?: return,
            distanceOrNull(optimalRangeTextFieldState) ?: return,
            distanceOrNull(falloffRangeTextFieldState) ?: return,
        ),
    )
}

private fun effectStrengthOrNull(state: TextFieldState): Double? =
    state.text.toString().toDoubleOrNull()

/**
 * Distances also reject negative numbers: "-1" gives null, while "0" is accepted as a zero range.
 */
private fun distanceOrNull(state: TextFieldState): Double? =
    state.text.toString().toDoubleOrNull()?.takeIf { it >= 0.0 }
