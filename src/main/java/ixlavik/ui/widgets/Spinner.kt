/*
 * Builds a spinner: a text field from a SpinnerTextFieldProvider with up and down arrow buttons as
 * its suffix. Each button asks the SpinnerModel for the next value from the current text and
 * writes it into the shared TextFieldState, with the cursor at the end.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

import compose.widgets.IconButton

import ixlavik.ui.IxlavikTheme

@Composable
fun Spinner(
  state: TextFieldState,
  textFieldProvider: SpinnerTextFieldProvider,
  upArrow: @Composable () -> Unit = {},
  downArrow: @Composable () -> Unit = {},
  model: SpinnerModel
) {
  textFieldProvider.textField(state) {
    // The text is read once per recomposition only to set the enabled state; clicks re-read
    // state.text, so they use the text at click time.
    val value = state.text.toString()
    Column(
      Modifier.pointerHoverIcon(PointerIcon.Default),
      verticalArrangement = Arrangement.SpaceEvenly,
      horizontalAlignment = Alignment.Start
    ) {
      // Click lambdas are remembered per state and model, so they stay the same across
      // recompositions.
      IconButton(
        onClick = remember(state, model) {
          { state.setTextAndPlaceCursorAtEnd(model.upValue(state.text.toString())) }
        },
        content = upArrow,
        enabled = model.hasUpValue(value)
      )
      IconButton(
        onClick = remember(state, model) {
          { state.setTextAndPlaceCursorAtEnd(model.downValue(state.text.toString())) }
        },
        content = downArrow,
        enabled = model.hasDownValue(value)
      )
    }
  }
}

@Composable
internal fun SpinnerArrow(imageVector: ImageVector) {
  // The icon size comes from the theme's spinnerArrowIcon.
  Icon(
    imageVector = imageVector,
    contentDescription = "",
    modifier = Modifier.size(IxlavikTheme.sizes.spinnerArrowIcon)
  )
}
