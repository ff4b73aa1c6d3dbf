/*
 * Tracks a text field's focus through its interaction flow and commits the typed security status
 * when focus is lost. A Focus interaction sets the shared hasFocus flag, and an Unfocus
 * interaction applies the field's text through applyTextFieldValue and then clears the flag. Any
 * other interaction is ignored. The flag is a Ref, so the caller that created it can read the same
 * focus state.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.text.input.TextFieldState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal class SecurityStatusFocusCollector<T: Number>(
    private val hasFocus: Ref.BooleanRef,
    private val textFieldState: TextFieldState,
    private val securityStatus: AttributeProperty<T>,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fit: Fit,
): FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is FocusInteraction.Focus -> {
                // Gained focus
                hasFocus.element = true
            }
            is FocusInteraction.Unfocus -> {
                // Lost focus - apply the text if field had focus
                if (hasFocus.element) {
                    // The text is applied only if a Focus came first, so an Unfocus with no
                    // matching Focus commits nothing.
                    applyTextFieldValue(textFieldState, securityStatus, undoRedoQueue, fit)
                }
                // The flag is reset even when nothing was applied, so the next commit needs a
                // fresh Focus.
                hasFocus.element = false
            }
        }
    }
}
