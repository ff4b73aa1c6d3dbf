/*
 * OptimizeFitDialog: where the user picks an optimization goal for a fit, sets its choices, runs
 * the optimizer (off the main thread, with progress and a stop button), sees the score before and
 * after and any unmet minimums, and adds the fit found to the fit list.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import compose.utils.localEnabled
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.base
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * A goal the dialog offers, under the heading [layer] (none for whole-fit goals): a preset, or a
 * compound goal made for the fit from the two choices the dialog shows for it.
 */
private class GoalChoice(
    val layer: String?,
    val preset: OptimizationGoal?,
    val compound: ((Fit, useLowestResistance: Boolean, useLayerEhp: Boolean) -> OptimizationGoal)? = null,
) {
    val label get() = preset?.name ?: "EHP & resistance"
}

private val GoalChoices = listOf(
    GoalChoice(null, OptimizationGoal.TotalEhp),
    GoalChoice("Shield", OptimizationGoal.ShieldEhp),
    GoalChoice("Shield", OptimizationGoal.LowestShieldResistance),
    GoalChoice("Shield", OptimizationGoal.ShieldResistanceFactor),
    GoalChoice("Shield", null, OptimizationGoal::ehpAndShieldResistance),
    GoalChoice("Armor", OptimizationGoal.ArmorEhp),
    GoalChoice("Armor", OptimizationGoal.LowestArmorResistance),
    GoalChoice("Armor", OptimizationGoal.ArmorResistanceFactor),
    GoalChoice("Armor", null, OptimizationGoal::ehpAndArmorResistance),
)

/** A checkbox bound to [state] labelled [text], which can be disabled. */
@Composable
private fun ChoiceCheckbox(text: String, state: MutableState<Boolean>, enabled: Boolean) {
    Row(Modifier.toggleable(state.value, enabled, Role.Checkbox) { state.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, onCheckedChange = null, enabled = enabled)
        Text(text)
    }
}

/**
 * The dialog optimizing the fit of [handle]; the fit found is added to the fit list as
 * "<name> (optimized)", leaving the fit itself as it is. [onDismiss] closes it.
 */
@Composable
fun OptimizeFitDialog(handle: FitHandle, onDismiss: () -> Unit) {
    val fit by produceState<Fit?>(null, handle) { value = IxlavikContext.fits.engineFitOf(handle) }
    var choice by remember { mutableStateOf(GoalChoices.first()) }
    val useLowestResistance = remember { mutableStateOf(false) }
    val useLayerEhp = remember { mutableStateOf(true) }
    val includeActiveModules = remember { mutableStateOf(true) }
    // Off at first, as a reactive hardener's resistances depend on how it adapts to the damage taken
    val includeReactiveHardeners = remember { mutableStateOf(false) }
    val goal = remember(fit, choice, useLowestResistance.value, useLayerEhp.value) {
        fit?.let { choice.preset ?: choice.compound!!(it, useLowestResistance.value, useLayerEhp.value) }
    }
    // New whenever the weight or a minimum, which the goal's score reads, changes: an earlier result no longer holds
    val settingsKey by remember(goal) { derivedStateOf { fit?.let { goal?.eval(it) }; Any() } }
    var result by remember(goal, settingsKey) { mutableStateOf<OptimizedFit?>(null) }
    var progress by remember { mutableStateOf(0.0) }
    var job by remember { mutableStateOf<Job?>(null) }
    val running = job != null
    val coroutineScope = rememberCoroutineScope()

    InnerDialog(
        "Optimize \"${handle.name}\"", "Add fit", "Close",
        onConfirm = {
            val optimized = result ?: return@InnerDialog
            // The dialog closes at once, so the fit is added outside the dialog's own coroutines
            coroutineScope.launch(NonCancellable) { IxlavikContext.fits.addOptimizedFit(handle, optimized) }
        },
        onDismiss = onDismiss,
        confirmButtonEnabled = !running && result?.run { isValid && changesFit } == true,
        footerContent = {
            IxlavikTheme.RaisedButtonWithText(if (running) "Stop" else "Optimize", enabled = goal != null) {
                if (running) {
                    job?.cancel()
                    return@RaisedButtonWithText
                }
                val optimizedGoal = goal ?: return@RaisedButtonWithText
                val optimizedFit = fit ?: return@RaisedButtonWithText
                progress = 0.0
                result = null
                // Started once assigned, so that clearing it at the end can't come first
                val newJob = coroutineScope.launch(Dispatchers.Default, CoroutineStart.LAZY) {
                    try {
                        result = optimizeFit(
                            optimizedFit,
                            optimizedGoal,
                            includeActiveModules.value || !optimizedGoal.activeModulesInclusionChoice,
                            includeReactiveHardeners.value || !optimizedGoal.reactiveHardenersInclusionChoice,
                        ) { progress = it }
                    } finally {
                        job = null
                    }
                }
                job = newJob
                newJob.start()
            }
        },
    ) {
        Row(Modifier.width(560.dp), horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger)) {
            Column(Modifier.width(160.dp)) {
                for ((index, goalChoice) in GoalChoices.withIndex()) {
                    if (goalChoice.layer != GoalChoices.getOrNull(index - 1)?.layer)
                        Text(goalChoice.layer.orEmpty(), style = IxlavikTheme.textStyles.mediumHeading)
                    Row(
                        Modifier.fillMaxWidth().selectable(goalChoice == choice, !running, Role.RadioButton) { choice = goalChoice },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(goalChoice == choice, onClick = null, enabled = !running)
                        Text(goalChoice.label)
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                val currentGoal = goal ?: return@Column
                val currentFit = fit ?: return@Column
                CompositionLocalProvider(localEnabled provides !running) {
                    if (choice.compound != null) {
                        ChoiceCheckbox("Lowest resistance, rather than average", useLowestResistance, !running)
                        ChoiceCheckbox("${choice.layer} EHP, rather than total EHP", useLayerEhp, !running)
                    }
                    currentGoal.extraUi?.let { extraUi -> Column { extraUi() } }
                    if (currentGoal.activeModulesInclusionChoice)
                        ChoiceCheckbox("Include active modules", includeActiveModules, !running)
                    if (currentGoal.reactiveHardenersInclusionChoice)
                        ChoiceCheckbox("Include reactive hardeners", includeReactiveHardeners, !running)
                }
                if (running)
                    LinearProgressIndicator(progress.toFloat(), Modifier.fillMaxWidth())
                val optimized = result
                Text(
                    "Score: " + (optimized?.startScore ?: currentGoal.eval(currentFit)).toDecimalWithPrecisionAtMost(2) +
                        (optimized?.takeIf { it.isValid }?.let { " → " + it.score.toDecimalWithPrecisionAtMost(2) } ?: "")
                )
                val message = when {
                    optimized == null -> null
                    !optimized.isValid -> "No fit within the ship's resources and limits was found"
                    !optimized.changesFit -> "No better fit was found"
                    else -> optimized.unmetMinimumsWarning
                }
                if (message != null)
                    Text(message, color = IxlavikTheme.colors.base().warningContent)
            }
        }
    }
}
