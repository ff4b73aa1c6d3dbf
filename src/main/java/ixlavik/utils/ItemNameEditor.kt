/*
 * Shows an inline single-line text field for renaming an item. Enter reports the text through
 * onRename, and then Enter, Esc or loss of focus ends editing. Every ending path goes through
 * callOnEditingFinished, which uses a shared flag to drop repeat calls. A coroutine watches the
 * field's interaction source for focus changes.
 */
package ixlavik.utils

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.utils.requestInitialFocus

/**
 * @param onRename Called when the user confirms the name (by pressing Enter) with the new name.
 * @param onEditingFinished Called either the user confirms the new name (by pressing Enter), or cancels (by removing focus or pressing Esc). In either case this is the last callback that will be called.
 */
@Composable
fun ItemNameEditor(itemName: String, modifier: Modifier = Modifier, onRename: (String) -> Unit, onEditingFinished: () -> Unit) {
    // The text field edits this state, and the Enter handler reads its current text from it when
    // the name is confirmed.
    val textFieldState = rememberTextFieldStateWithAllTextInitiallySelected(itemName)
    
    //We want to call onEditingFinished only once. If the input loses focus after pressing Enter or Esc, onEditingFinished
    //would be called twice. So after it is called we keep track of it and suppress all subsequent calls.
    val calledOnEditingFinished = remember { mutableStateOf(false) }
    // The focus collector below starts once, so it reads the latest callback through this
    val currentOnEditingFinished by rememberUpdatedState(onEditingFinished)
    
    // The same remembered source goes to BasicTextField and to the LaunchedEffect below, which is
    // how focus changes in the field reach the coroutine.
    val interactionSource = remember { MutableInteractionSource() }
    val color = LocalContentColor.current
    val style = LocalTextStyle.current.copy(color = color)
    
    //TODO support multi-line strings, allow using \n for a line break
    BasicTextField(
        state = textFieldState,
        modifier = modifier
            .onKeyShortcut(KeyShortcut.anyEnter(), consume = true) {
                // onRename runs before the finishing callback, so onEditingFinished stays the last
                // call, as the contract above says.
                onRename(textFieldState.text.toString())
                callOnEditingFinished(onEditingFinished, calledOnEditingFinished)
            }
            .onKeyShortcut(Key.Escape, consume = true) {
                callOnEditingFinished(onEditingFinished, calledOnEditingFinished)
            }
            .requestInitialFocus()
            //Take mouse presses on the text field without any further action
            .onMousePress(consume = true) {},
        textStyle = style,
        lineLimits = TextFieldLineLimits.SingleLine,
        interactionSource = interactionSource,
        //Draw the cursor in the content color
        cursorBrush = SolidColor(color),
    )
    
    // The key is the remembered source, so the collector starts once and keeps running for as long
    // as the editor stays in composition.
    LaunchedEffect(interactionSource) {
        var hasFocus = false
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> hasFocus = true
                is FocusInteraction.Unfocus -> {
                    // An Unfocus with no earlier Focus seen by this collector is ignored, so
                    // editing cannot end before the field has been focused.
                    if (hasFocus) {
                        //The focus was lost after having been gained
                        callOnEditingFinished(currentOnEditingFinished, calledOnEditingFinished)
                    }
                    hasFocus = false
                }
            }
        }
    }
}

/**
 * The flag is set before the callback runs, so any call made while the callback is running is
 * dropped.
 */
private fun callOnEditingFinished(onEditingFinished: () -> Unit, calledOnEditingFinished: MutableState<Boolean>) {
    if (!calledOnEditingFinished.value) {
        calledOnEditingFinished.value = true
        onEditingFinished()
    }
}
