/*
 * The fit editor's sections for what the ship itself is set to: a strategic cruiser's subsystem of
 * each kind, a tactical destroyer's tactical mode (each switched through its ship's choices as a
 * carousel, or picked in a selector), and the pilot's security status.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.*
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import compose.input.*
import compose.widgets.*
import eve.data.EveItemType
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.fitting.*
import ixlavik.ui.*
import ixlavik.ui.fiteditor.effects.*
import ixlavik.ui.widgets.*
import kotlin.jvm.internal.Ref

/** The row of [type], replaced through [replace] by a type picked in a selector or through the carousel of [choices]. */
@Composable
private fun <T : EveItemType> GridScope.TypeChoiceRow(
    rowIndex: Int, type: T, choices: List<T>, autoSuggest: suspend (String) -> List<T>,
    itemContent: @Composable RowScope.(T, String, Boolean) -> Unit, replace: (T) -> FitEditingAction,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    val queue = LocalFitEditorUndoRedoQueue.current
    val carousel = Carousel(choices)
    CompositionLocalProvider(LocalRowIndex provides rowIndex) {
        SlotRow(
            keyShortcuts = Modifier.carouselShortcuts(carousel, type) { queue.performAndAppend(replace(it).withDesktopCarouselAnimation(true)) },
            editingContent = { done -> ItemSelectorRow({ queue.performAndAppend(replace(it)); done() }, done, autoSuggest, itemContent, "Name") },
        ) {
            cell(1) { DefaultSuggestedEveItemTypeIcon(type) }
            cell(2) { CarouselSlotContent(carousel, type, Modifier.fillMaxWidth(), singleTextOption(EveItemType::name)) }
            content()
        }
    }
}

/** The subsystems of [fit], one per kind, if its ship takes them; returns the rows used. */
@Composable
fun GridScope.SubsystemsSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val subsystems = fit.subsystemByKind ?: return 0
    val shipType = fit.ship.type
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Subsystems"))
    for ((index, kind) in SubsystemType.Kind.entries.withIndex()) {
        val type = subsystems[kind]?.type ?: continue
        TypeChoiceRow(
            firstRowIndex + 1 + index, type, shipType.subsystemTypes[kind].orEmpty(), IxlavikContext.autoSuggest.subsystemTypes(shipType, kind),
            `ComposableSingletons$Subsystems_desktopKt`.subsystemItemContent, { changeAction(type, it) { new -> fit.setSubsystem(new) } },
        ) {
            cell(4) { Text(displayedSubsystemFitResources(type)?.condensedDesc ?: "", maxLines = 1) }
            cell(6) { ItemEffectsCell(listOfNotNull(shortEffectDescription(IxlavikContext.eveData, type))) }
            PriceCell(type)
        }
    }
    return 1 + SubsystemType.Kind.entries.size
}

/** The tactical mode of [fit], if its ship has them; returns the rows used. */
@Composable
fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val mode = fit.tacticalMode ?: return 0
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Tactical Mode"))
    TypeChoiceRow(
        firstRowIndex + 1, mode.type, fit.ship.type.tacticalModes, IxlavikContext.autoSuggest.tacticalModeTypes(fit.ship.type),
        `ComposableSingletons$TacticalModes_desktopKt`.tacticalModeItemContent, { changeAction(mode.type, it) { new -> fit.setTacticalMode(new) } },
    ) {
        cell(6) { ItemEffectsCell(displayedTacticalModeEffects(mode)) }
    }
    return 2
}

private val securityStatusText = maxPrecisionFormatter(2)

/** Sets [fit]'s pilot security status to the number typed (within ±10), or shows the current one again. */
internal fun <T : Number> applyTextFieldValue(textFieldState: TextFieldState, securityStatus: AttributeProperty<T>, undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit) {
    val old = securityStatus.baseValue
    val new = textFieldState.text.toString().trim().toDoubleOrNull()?.coerceIn(-10.0, 10.0)
    if (new != null && new != old)
        undoRedoQueue.performAndAppend(changeAction(old, new) { fit.ship.setPilotSecurityStatus(this, it) })
    textFieldState.setTextAndPlaceCursorAtEnd(securityStatusText(new ?: old))
}

/** The pilot's security status, applied on Enter or when its field loses focus; returns the rows used. */
@Composable
fun GridScope.SecurityStatusSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val queue = LocalFitEditorUndoRedoQueue.current
    val securityStatus = fit.ship.property(fit.attributes.securityStatus)
    val textFieldState = remember(fit) { TextFieldState() }
    val hasFocus = remember(fit) { Ref.BooleanRef() }
    val interactionSource = remember(fit) { MutableInteractionSource() }
    val value = securityStatus.baseValue
    // The text follows the value (as undone or redone) unless being edited, and each fit's text starts with its value
    LaunchedEffect(textFieldState, value) { if (!hasFocus.element) textFieldState.setTextAndPlaceCursorAtEnd(securityStatusText(value)) }
    LaunchedEffect(interactionSource) { interactionSource.interactions.collect(SecurityStatusFocusCollector(hasFocus, textFieldState, securityStatus, queue, fit)) }
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Pilot Security Status"))
    row(rowIndex = firstRowIndex + 1) {
        cell(2) {
            val apply = { applyTextFieldValue(textFieldState, securityStatus, queue, fit) }
            IxlavikTheme.OutlinedTextField(textFieldState, Modifier.width(fitEditorColumnWidth(4)).onKeyShortcut(KeyShortcut.anyEnter(), action = apply), interactionSource = interactionSource)
        }
    }
    return 2
}
