/*
 * Builds a single-line search text field with a search icon, a clear button, Escape-to-clear,
 * select-all on focus and an optional keyboard shortcut that focuses it. The caller owns the
 * TextFieldState. One remembered FocusRequester is shared by the clear button and the shortcut
 * action. An interaction source tracks focus and decides what the trailing slot shows. The
 * shortcut is passed to the manager from LocalKeyShortcutsManager during every composition in
 * which a shortcut is given.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.LocalKeyShortcutsManager
import compose.utils.SingleLineText

import ixlavik.ui.Icons
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.textFieldTrailingIconPadding
import ixlavik.utils.selectAllTextOnFocus

/**
 * The modifier sizes the outer Box, while textFieldModifier is applied to the text field itself,
 * ahead of the focus and key handling added here.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
fun SearchField(
    state: TextFieldState,
    modifier: Modifier,
    textFieldModifier: Modifier = Modifier,
    placeholderText: String,
    focusKeyShortcut: KeyShortcut? = null,
) {
    // Remembered so that the button and the shortcut keep targeting the requester attached to this
    // field across recompositions.
    val focusRequester = remember(::FocusRequester)
    val interactionSource = remember(::MutableInteractionSource)
    // Turns focus events from the field's interaction source into state, so the trailing slot
    // recomposes when focus changes.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // propagateMinConstraints passes the Box's minimum size down, so a size set through the outer
    // modifier stretches the field.
    Box(modifier, propagateMinConstraints = true) {
        IxlavikTheme.OutlinedTextField(
            state = state,
            modifier = textFieldModifier
                .focusRequester(focusRequester)
                .onKeyShortcut(Key.Escape) {
                    // Empties the query without moving focus away from the field.
                    state.clearText()
                }
                .selectAllTextOnFocus(state),
            placeholder = { SingleLineText(text = placeholderText) },
            leadingIcon = searchIcon,
            trailingIcon = {
                when {
                    // Branch order matters: any text shows the clear button, so the shortcut hint
                    // appears only when the field is empty, unfocused and has a shortcut.
                    state.text.isNotEmpty() -> Icons.ClearContent(
                        modifier = Modifier
                            .onClick(onClick = remember(state) {
                                {
                                    state.clearText()
                                    // Clicking the icon may take focus, so focus is put back on
                                    // the field for further typing.
                                    focusRequester.requestFocus()
                                }
                            })
                            .pointerHoverIcon(PointerIcon.Default)
                            .textFieldTrailingIconPadding()
                    )

                    // Hint at the focus shortcut while the field is empty and unfocused
                    !isFocused && focusKeyShortcut != null -> Text(
                        text = focusKeyShortcut.toString(),
                        modifier = Modifier
                            .textFieldTrailingIconPadding(),
                        style = LocalTextStyle.current.let { style -> style.copy(fontSize = style.fontSize * 0.8) },
                    )

                    else -> Unit
                }
            },
            lineLimits = TextFieldLineLimits.SingleLine,
            interactionSource = interactionSource,
            colors = IxlavikTheme.colors.textFieldColors(
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }

    // Register the search field's focus shortcut
    if (focusKeyShortcut != null) {
        // The action is remembered, so register receives the same lambda instance on every
        // recomposition.
        LocalKeyShortcutsManager.current.register(
            focusKeyShortcut,
            remember { { focusRequester.requestFocus() } },
        )
    }
}
